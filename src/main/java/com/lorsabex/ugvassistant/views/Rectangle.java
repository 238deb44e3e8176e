/*
 * Draws one stroked rectangle in view pixels; setRegion scales frame coordinates, makes the view
 * visible and asks for a redraw.
 */
package com.lorsabex.ugvassistant.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The outline of one sign search region, shown when the regions are to be drawn.
 */
public class Rectangle extends View {

	public final Paint mPaint = new Paint();
	/**
	 * All zero until setRegion.
	 */
	public final RectF mRegion = new RectF();

	public Rectangle(final Context context) {
		super(context);
		initPaint();
	}

	public Rectangle(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public Rectangle(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public final void initPaint() {
		mPaint.setColor(Color.YELLOW);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3f);
	}

	/**
	 * Corners in frame pixels; the zoom factors turn them into view pixels. Shows the view.
	 */
	public void setRegion(final double x1, final double y1, final double x2, final double y2,
			final double zoomX, final double zoomY) {
		// Example: x1 = 100 with zoomX 1.5 becomes 150; x and y have separate factors, so frame
		// and view may differ in aspect.
		mRegion.set((float) (x1 * zoomX), (float) (y1 * zoomY), (float) (x2 * zoomX),
				(float) (y2 * zoomY));
		setVisibility(View.VISIBLE);
		// Nothing is posted here, unlike DrawLine, so setRegion must be called on the main thread.
		invalidate();
	}

	@Override
	public void onDraw(final Canvas canvas) {
		canvas.drawRect(mRegion, mPaint);
	}
}
