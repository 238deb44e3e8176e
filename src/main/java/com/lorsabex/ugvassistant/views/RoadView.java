/*
 * Keeps the latest lane set, decides whether the car's path band meets either lane, and paints the
 * road between the lanes green or red. setDisplayParams, setCarWidthPx and setPoints only store
 * values for the next setLanes. setLanes works out the warning, tells the listener when it changes
 * and invalidates. onDraw then reads the same fields to build a filled road shape and two lane
 * lines.
 */
package com.lorsabex.ugvassistant.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.util.AppUtils;

import org.opencv.core.Point;

/**
 * Draws the two lanes LaneDetector found and raises the lane warning when the car's path meets
 * one of them. Lanes come in road coordinates: previewHeight wide and viewHeight high, so x is
 * scaled by zoomX and y is already a view row. Each start x is the lane's x on the bottom row.
 */
public class RoadView extends View {

	/**
	 * Receives the warning state; resumeAudio is called from setLanes only when mWarning flips,
	 * never on a frame that keeps the same state.
	 */
	public interface RoadWarningListener {
		void resumeAudio(boolean appeared);
	}

	/**
	 * These are null until the first setLanes, and onDraw draws nothing until then; each call
	 * replaces all five together, so ends, starts and crossing always come from one lane set.
	 */
	public Point mLeftStart, mLeftEnd, mRightStart, mRightEnd, mCrossing;
	// The trajectory's edges at 7 m, in view pixels; set from the frame thread.
	public android.graphics.Point mLeftPoint, mRightPoint;
	public int mCarWidthPx, mViewWidth, mViewHeight;
	public double mZoomX = 1.0;
	public RoadWarningListener mListener;
	public boolean mWarning;

	public final Paint mLanePaint = new Paint();
	public final Paint mRoadPaint = new Paint();
	public final Path mRoadPath = new Path();

	public RoadView(final Context context) {
		super(context);
		initPaints();
	}

	public RoadView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public RoadView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public final void initPaints() {
		mLanePaint.setStyle(Paint.Style.STROKE);
		mLanePaint.setStrokeWidth(10f);
		mLanePaint.setAntiAlias(true);
		mRoadPaint.setStyle(Paint.Style.FILL);
	}

	public void setCarWidthPx(final int carWidthPx) {
		mCarWidthPx = carWidthPx;
	}

	/**
	 * zoomY is not needed: the road is viewHeight rows high, so its rows are view rows already.
	 */
	public void setDisplayParams(final int viewWidth, final int viewHeight, final double zoomX,
			final double zoomY) {
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		mZoomX = zoomX;
	}

	public void setRoadWarningListener(final RoadWarningListener listener) {
		mListener = listener;
	}

	public void setPoints(final android.graphics.Point left, final android.graphics.Point right) {
		mLeftPoint = left;
		mRightPoint = right;
	}

	/**
	 * Main thread only. crossing is where the lanes meet, or (0, 0) when they do not; the lanes
	 * are drawn up to it, or else up to their ends. The listener hears when the warning appears
	 * (true) and when it goes (false); a set arriving while the view is hidden starts afresh.
	 */
	public void setLanes(final Point leftStart, final Point leftEnd, final Point rightStart,
			final Point rightEnd, final Point crossing) {
		mLeftStart = leftStart;
		mLeftEnd = leftEnd;
		mRightStart = rightStart;
		mRightEnd = rightEnd;
		mCrossing = crossing;

		// Dropping the old state here means a set that still warns after the view is shown again
		// reports true once more, instead of matching the stale true and staying silent.
		if (getVisibility() != View.VISIBLE)
			mWarning = false;

		// The path is a band carWidthPx wide, centred at the bottom, widening to the trajectory
		// edges at 7 m when those are known.
		final double half = mViewWidth / 2.0;
		// Worked example: with a 720-pixel-wide view and a 300-pixel car, half is 360, so the
		// bottom row warns when the left lane lies right of 210 or the right lane lies left of
		// 510.
		boolean warning = laneX(leftStart, leftEnd, mViewHeight) > half - mCarWidthPx / 2.0
				|| laneX(rightStart, rightEnd, mViewHeight) < half + mCarWidthPx / 2.0;
		// Each lane is compared with the trajectory edge on that edge's own row, so the path can
		// meet a lane higher up even when the bottom row is clear.
		if (mLeftPoint != null && mRightPoint != null) {
			warning |= laneX(leftStart, leftEnd, mLeftPoint.y) > mLeftPoint.x
					|| laneX(rightStart, rightEnd, mRightPoint.y) < mRightPoint.x;
		}

		if (warning != mWarning) {
			mWarning = warning;
			if (mListener != null)
				mListener.resumeAudio(warning);
		}
		invalidate();
	}

	/**
	 * The lane's x in view pixels on view row y.
	 */
	public final double laneX(final Point start, final Point end, final double y) {
		// The bottom row and the end's row go to AppUtils.mapRange together with the start and end
		// x, and the result, still in road x, is multiplied by mZoomX.
		return AppUtils.mapRange(mViewHeight, y, end.y, start.x, end.x) * mZoomX;
	}

	@Override
	public void onDraw(final Canvas canvas) {
		if (mLeftStart == null)
			return;

		// A crossing of exactly (0, 0) is read as no crossing; when there is one, both lanes stop
		// at it and the road shape closes into a triangle.
		final boolean crossed = mCrossing.x != 0 || mCrossing.y != 0;
		final Point leftTop = crossed ? mCrossing : mLeftEnd;
		final Point rightTop = crossed ? mCrossing : mRightEnd;

		mRoadPath.reset();
		// Only x is scaled: the bottom is the view's height row and the ends' y are already view
		// rows.
		mRoadPath.moveTo((float) (mLeftStart.x * mZoomX), mViewHeight);
		mRoadPath.lineTo((float) (leftTop.x * mZoomX), (float) leftTop.y);
		mRoadPath.lineTo((float) (rightTop.x * mZoomX), (float) rightTop.y);
		mRoadPath.lineTo((float) (mRightStart.x * mZoomX), mViewHeight);

		final int color = mWarning ? Color.RED : Color.GREEN;
		mRoadPaint.setColor(color);
		// setAlpha must follow setColor, since setColor takes the alpha from the opaque colour and
		// would undo it; the fill is made fainter than the lines.
		mRoadPaint.setAlpha(50);
		mLanePaint.setColor(color);
		mLanePaint.setAlpha(160);

		canvas.drawPath(mRoadPath, mRoadPaint);
		canvas.drawLine((float) (mLeftStart.x * mZoomX), mViewHeight,
				(float) (leftTop.x * mZoomX), (float) leftTop.y, mLanePaint);
		canvas.drawLine((float) (rightTop.x * mZoomX), (float) rightTop.y,
				(float) (mRightStart.x * mZoomX), mViewHeight, mLanePaint);
	}
}
