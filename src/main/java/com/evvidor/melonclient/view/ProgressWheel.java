/*
 * Draws a circular progress indicator. The constructor reads sizes and colours from the
 * ProgressWheel styleable attributes into five paints. setProgress and setText store a value and
 * call invalidate. onDraw computes the centre and radius from the padded size on every frame. It
 * then paints, in order, the filled centre, the rim, the progress arc, the optional contour rings
 * and the text.
 */
package com.evvidor.melonclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evvidor.melonclient.R;

/**
 * A round progress: a rim with a bar drawn clockwise from the top over `progress` degrees
 * (360 = full), a filled centre and a centred text.
 */
public class ProgressWheel extends View {

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int barWidth;
	private int rimWidth;
	private int contourSize;
	/**
	 * A positive radius from the attributes fixes the ring size; 0, the default, fits the ring to
	 * the view.
	 */
	private int radius;
	/**
	 * A sweep in degrees, not percent; a value of 360 or more draws the full circle.
	 */
	private int progress;
	private String text;

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		text = a.getString(R.styleable.ProgressWheel_text);
		if (text == null) {
			// An unset text attribute becomes "", so onDraw has text to draw by default.
			text = "";
		}
		textPaint.setColor(a.getColor(R.styleable.ProgressWheel_textColor, 0xff000000));
		// getDimension returns pixels, and the default of 20 is in pixels too.
		textPaint.setTextSize(a.getDimension(R.styleable.ProgressWheel_textSize, 20));
		textPaint.setTextAlign(Paint.Align.CENTER);
		barWidth = a.getDimensionPixelSize(R.styleable.ProgressWheel_barWidth, 20);
		rimWidth = a.getDimensionPixelSize(R.styleable.ProgressWheel_rimWidth, 20);
		contourSize = a.getDimensionPixelSize(R.styleable.ProgressWheel_contourSize, 0);
		radius = a.getDimensionPixelSize(R.styleable.ProgressWheel_radius, 0);
		setStroke(barPaint, a.getColor(R.styleable.ProgressWheel_barColor, 0xaa000000), barWidth);
		setStroke(rimPaint, a.getColor(R.styleable.ProgressWheel_rimColor, 0xaadddddd), rimWidth);
		setStroke(contourPaint, a.getColor(R.styleable.ProgressWheel_contourColor, 0xaa000000), contourSize);
		circlePaint.setColor(a.getColor(R.styleable.ProgressWheel_circleColor, 0x00000000));
		a.recycle();
	}

	/**
	 * Bar, rim and contour are all drawn as outlines of this width, centred on their circles.
	 */
	private static void setStroke(Paint paint, int color, int width) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		// Half the thicker of bar and rim, so that both strokes fit on the same radius inside the
		// view.
		float halfStroke = Math.max(barWidth, rimWidth) / 2f;
		// Example: a 200x200 padded area with bar 20, rim 20 and no contour gives r = 100 - 10 - 0
		// = 90, so the strokes cover 80 to 100 from the centre.
		float r = radius > 0 ? radius : Math.min(width, height) / 2f - halfStroke - contourSize;
		oval.set(cx - r, cy - r, cx + r, cy + r);
		// The fill stops at the inner edge of the strokes; the default colour is 0x00000000, so
		// nothing shows unless circleColor is set.
		canvas.drawCircle(cx, cy, r - halfStroke, circlePaint);
		canvas.drawCircle(cx, cy, r, rimPaint);
		// -90 degrees is twelve o'clock, because angles start at three o'clock and grow clockwise;
		// oval is the same circle the rim is drawn on.
		canvas.drawArc(oval, -90, progress, false, barPaint);
		if (contourSize > 0) {
			// The outer contour lies just outside the strokes and the inner one just inside them,
			// each centred half its width away.
			canvas.drawCircle(cx, cy, r + halfStroke + contourSize / 2f, contourPaint);
			canvas.drawCircle(cx, cy, r - halfStroke - contourSize / 2f, contourPaint);
		}
		// Moving the baseline by half of descent plus ascent centres the glyphs vertically; ascent
		// is negative, so e.g. ascent -15 and descent 5 put the baseline 5 pixels below cy.
		canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
