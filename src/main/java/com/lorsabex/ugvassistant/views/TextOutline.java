/*
 * Draws the text twice per frame, outline then fill, by switching the shared paint's style and the
 * view's text colour around two calls to the normal TextView drawing.
 */
package com.lorsabex.ugvassistant.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text is drawn twice: stroked in black for the outline, then filled in the text
 * colour, so it stays readable over the camera picture.
 */
public class TextOutline extends TextView {

	/**
	 * True only inside onDraw, where it keeps invalidate from scheduling another draw.
	 */
	public boolean mDrawing;

	public TextOutline(final Context context) {
		super(context);
	}

	public TextOutline(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public TextOutline(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDraw(final Canvas canvas) {
		final ColorStateList fill = getTextColors();
		final Paint paint = getPaint();

		// The colour swaps below would each ask for a redraw; invalidate ignores them meanwhile.
		mDrawing = true;
		paint.setStyle(Paint.Style.STROKE);
		// Three density-independent pixels: on a density of 2 the stroke is 6 pixels wide.
		paint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
		setTextColor(Color.BLACK);
		super.onDraw(canvas);

		paint.setStyle(Paint.Style.FILL);
		// The saved ColorStateList is put back, so state colours such as the disabled one survive
		// the black pass.
		setTextColor(fill);
		super.onDraw(canvas);
		mDrawing = false;
	}

	@Override
	public void invalidate() {
		if (!mDrawing)
			super.invalidate();
	}
}
