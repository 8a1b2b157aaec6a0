/*
 * Draws its image clipped to the largest circle that fits the view and then strokes a ring on top.
 * The constructor reads the border width, colour and overlay from the CircleImageView styleable
 * attributes. onDraw rebuilds the clip path on every frame from the current size, so it follows
 * layout changes.
 */
package com.evvidor.melonclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evvidor.melonclient.R;

/**
 * An ImageView drawn in a circle, with an optional ring (border_width, border_color). With
 * border_overlay the ring lies over the image, otherwise the image sits inside it.
 */
public class CircleImageView extends ImageView {

	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clipPath = new Path();
	private int borderWidth;
	private boolean borderOverlay;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		// A width of 0, the default, draws no ring.
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
		borderOverlay = a.getBoolean(R.styleable.CircleImageView_border_overlay, false);
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		clipPath.reset();
		// Without overlay, the clip shrinks by the full border width, so the image ends where the
		// ring begins.
		clipPath.addCircle(cx, cy, borderOverlay ? radius : radius - borderWidth, Path.Direction.CW);
		// save and restore confine the clip to the image, so the ring drawn afterwards is not cut
		// off.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0) {
			// A stroke is centred on its path, so radius minus half the width keeps the whole ring
			// inside the view; e.g. radius 50 and width 4 stroke at 48, covering 46 to 50.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
