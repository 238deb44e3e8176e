/*
 * Draws one stroked segment between two stored points. setLine, show and hide may be called off
 * the main thread, so they post runnables; onDraw runs on the main thread with the last stored
 * points.
 */
package com.lorsabex.ugvassistant.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.ui.fade.HideLineRunnable;
import app.ui.fade.InvalidateLineRunnable;
import app.ui.fade.ShowLineRunnable;
import app.util.AppUtils;

/**
 * One straight line over the camera picture: the pitch or roll guide of the camera setup. The
 * sensor thread sets and shows it, so every view change is posted to the main thread.
 */
public class DrawLine extends View {

	public final Paint mPaint = new Paint();
	/**
	 * End points in view pixels; all zero, which gives an empty line, until setLine.
	 */
	public float mX1, mY1, mX2, mY2;

	public DrawLine(final Context context) {
		super(context);
		initPaint();
	}

	public DrawLine(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public DrawLine(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	/**
	 * Called by every constructor; only a later markAsPitch changes the colour.
	 */
	public final void initPaint() {
		mPaint.setColor(Color.YELLOW);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(6f);
		mPaint.setAntiAlias(true);
	}

	/**
	 * The pitch line is drawn in cyan, the roll line keeps yellow.
	 */
	public void markAsPitch() {
		mPaint.setColor(Color.CYAN);
	}

	public void setLine(final float x1, final float y1, final float x2, final float y2) {
		mX1 = x1;
		mY1 = y1;
		mX2 = x2;
		mY2 = y2;
		// The invalidate is posted because a view may only be redrawn from the main thread.
		AppUtils.postOnMainThread(new InvalidateLineRunnable(this));
	}

	public void show() {
		AppUtils.postOnMainThread(new ShowLineRunnable(this));
	}

	public void hide() {
		AppUtils.postOnMainThread(new HideLineRunnable(this));
	}

	@Override
	public void onDraw(final Canvas canvas) {
		canvas.drawLine(mX1, mY1, mX2, mY2, mPaint);
	}
}
