/*
 * Scales LinearLayout sizes so photos keep their aspect ratios and together fill a given width;
 * each int is multiplied by a float and Java's compound assignment truncates, so totals can fall a
 * pixel short.
 */
package com.evvidor.melonclient.photogroup;

import android.widget.LinearLayout;

import java.util.List;

public class ImageLayoutHelper {

	/**
	 * Brings every photo to the shortest one's height, then scales all by one ratio so their
	 * widths sum to layoutWidth.
	 */
	public static void adjustLayout4HorizontalImage(List<LinearLayout.LayoutParams> params, int layoutWidth) {
		int minHeight = Integer.MAX_VALUE;
		for (LinearLayout.LayoutParams param : params) {
			if (param.height < minHeight) {
				minHeight = param.height;
			}
		}

		for (LinearLayout.LayoutParams param : params) {
			scaleToSpecifiedHeight(param, minHeight);
		}

		int sumWidth = 0;
		for (LinearLayout.LayoutParams param : params) {
			sumWidth += param.width;
		}

		float ratio = (float) layoutWidth / sumWidth;
		for (LinearLayout.LayoutParams param : params) {
			scaleByRatio(param, ratio);
		}
	}

	/**
	 * Lays out one photo on the left beside two photos stacked on the right, filling the given width.
	 */
	public static void adjustLayout4MixedImage(LinearLayout.LayoutParams left, LinearLayout.LayoutParams rightTop, LinearLayout.LayoutParams rightBottom, int layoutWidth) {
		// For example left 600x800 and right 400x300 and 800x600 on 1080 pixels: the bottom
		// becomes 400x300, the left shrinks to 450x600 to match the 600-pixel column, and scaling
		// by 1080/850 gives 571x762 and two 508x381.
		if (rightTop.width < rightBottom.width) {
			scaleToSpecifiedWidth(rightBottom, rightTop.width);
		} else {
			scaleToSpecifiedWidth(rightTop, rightBottom.width); // scale the wider right photo down to the narrower width
		}

		int part2SumHeight = rightTop.height + rightBottom.height;
		if (left.height < part2SumHeight) {
			float ratio = (float) left.height / part2SumHeight;
			scaleByRatio(rightTop, ratio);
			scaleByRatio(rightBottom, ratio);
		} else {
			scaleToSpecifiedHeight(left, part2SumHeight);
		}

		int sumWidth = left.width + rightTop.width;
		float ratio = (float) layoutWidth / sumWidth;
		scaleByRatio(left, ratio);
		scaleByRatio(rightTop, ratio);
		scaleByRatio(rightBottom, ratio);
	}

	private static void scaleToSpecifiedWidth(LinearLayout.LayoutParams param, int width) {
		float ratio = (float) width / param.width;
		param.width = width;
		param.height *= ratio;
	}

	private static void scaleToSpecifiedHeight(LinearLayout.LayoutParams param, int height) {
		float ratio = (float) height / param.height;
		param.width *= ratio;
		param.height = height;
	}

	private static void scaleByRatio(LinearLayout.LayoutParams param, float ratio) {
		param.height *= ratio;
		param.width *= ratio;
	}

}
