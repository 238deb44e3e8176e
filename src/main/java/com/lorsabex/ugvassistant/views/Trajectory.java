/*
 * Draws a tapered zone that rises from two base points at the bottom edge to a cursor point near
 * the origin. The edges are cubic curves when Preferences.isAzimuth() is true and straight lines
 * otherwise. The band within mBottomOffset pixels of the bottom is filled red, and the part above
 * it is filled green. setUp must run first, because it creates the rectangles and the four record
 * points and sets mReady. computeSafeZone then places the cursor and control points and requests a
 * redraw. onDraw rebuilds the paths, rewrites the shared safe-zone list in scaled units, hands
 * edge points to the TrajectoryListener's controller and repositions distance markers.
 */
package com.lorsabex.ugvassistant.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.processing.TrajectoryListener;
import app.ugv.core.ui.LayoutListener;
import app.util.AppUtils;
import app.util.Preferences;

import com.lorsabex.ugvassistant.R;

import java.util.ArrayList;
import java.util.List;

/**
 * mCallbacks must be set, and must be a TrajectoryListener, before the first draw, because onDraw
 * and layoutMarker call it unconditionally.
 */
public class Trajectory extends View {

	public static interface Callbacks {
		/**
		 * Returns a pixel offset up from mBottomY for a distance; callers use mBottomY minus the
		 * result as a screen row.
		 */
		int distanceToIndex(double y);

		/**
		 * Receives a marker's window coordinates and its marker number, 1 to 4.
		 */
		void onPointMoved(int[] p, int which);
	}

	/**
	 * All geometry is in view pixels; only the safe-zone list is divided by AppUtils.scaleX and
	 * scaleY.
	 */
	public Point mOrigin = new Point(0, 0);
	public Point mLeftLimit = new Point(0, 0);
	public Point mRightLimit = new Point(0, 0);
	public Point mCursorPoint = new Point(0, 0);
	public Point mLeftBasePoint = new Point(0, 0);
	public Point mRightBasePoint = new Point(0, 0);
	public Point mLeftControlPoint = new Point(0, 0);
	public Point mRightControlPoint = new Point(0, 0);

	public Path mTrajectoryPath = new Path();

	/**
	 * Rebuilt on every onDraw; hitTest and the controller points read the left and right edge
	 * paths from the last draw.
	 */
	public Path mRightPath = new Path(), mCenterPath = new Path(), mLeftEdgePath = new Path();

	public int mMidY, mBottomY, mWidth, mZoneWidth, mLeftX, mRightX, mBottomOffset = 250;
	public Paint mDashedPaint = new Paint();
	public Paint mStrokePaint = new Paint();
	public Paint mClipPaint = new Paint();
	public Paint mRedFillPaint;
	public Paint mGreenFillPaint;
	public Rect mTopRect;
	public Rect mBottomRect;

	public boolean mReady = false;
	/**
	 * Holds four points once setUp has run: bottom-left, bottom-right, then left and right at the
	 * red band's top edge.
	 */
	public List<Point> mSafeZoneRecordList = new ArrayList<Point>();
	public Callbacks mCallbacks;
	public View mMarkerView5, mMarkerView10, mMarkerView20, mMarkerView40;
	public TextOutline mLabelView5, mLabelView10, mLabelView20, mLabelView40;
	public double mAngle;

	/**
	 * One flag per marker; true means the next layoutMarker call registers a global layout
	 * listener instead of reading the position directly.
	 */
	public boolean[] mLayoutDone = { true, true, true, true };
	/**
	 * Set by computeSafeZone and cleared by onDraw, so markers move once per cursor change rather
	 * than every frame.
	 */
	public boolean mLayoutOnNextDraw;
	/**
	 * In straight mode this limits the controller update to the first draw.
	 */
	public boolean mInitialized;

	/**
	 * Accepts only points in the red band, from mBottomY - mBottomOffset down to the bottom.
	 */
	public boolean hitTest(final float x, final float y) {
		if (y >= mBottomY - mBottomOffset) {
			// Curved mode finds the edge x by walking each edge path to the fraction scaleY(y),
			// where 0 is the base and 1 is the cursor. Before the first draw the paths are empty,
			// so both points stay at (0, 0).
			if (Preferences.isAzimuth()) {
				PointF p1 = pointOnPath(mLeftEdgePath, scaleY(y));
				PointF p2 = pointOnPath(mRightPath, scaleY(y));
				return x >= p1.x && x <= p2.x;
			} else {
				// Straight mode interpolates x on the line from each limit to the origin, not to
				// the current cursor.
				final double l = AppUtils.mapRange(mLeftLimit.y, y, mOrigin.y, mLeftLimit.x,
						mOrigin.x);
				final double r = AppUtils.mapRange(mRightLimit.y, y, mOrigin.y, mRightLimit.x,
						mOrigin.x);
				return x >= l && x <= r;
			}
		}
		return false;
	}

	public Trajectory(final Context context) {
		super(context);
		initPaints(context);
	}

	public Trajectory(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	public Trajectory(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	public static Callbacks getCallbacks(final Trajectory trajectory) {
		return trajectory.mCallbacks;
	}

	/**
	 * Passes mBottomY as the 0 end and the cursor's y as the 1 end, matching the edge paths, which
	 * start at the base and end at the cursor.
	 */
	public final double scaleY(final double y) {
		return AppUtils.mapRange(mBottomY, y, mCursorPoint.y, 0, 1);
	}

	public final double scaleY(final int y) {
		return AppUtils.mapRange(mBottomY, y, mCursorPoint.y, 0, 1);
	}

	/**
	 * Uses an open PathMeasure. The tangent array is null, so only the position is filled in.
	 */
	public final PointF pointOnPath(final Path path, double value) {
		PathMeasure pm = new PathMeasure(path, false);
		float[] coords = { 0, 0 };
		float[] tan = null;
		// For example, value 0.5 on a 400-pixel path asks for distance 200. PathMeasure pins
		// distances outside 0 to length to the path's ends.
		pm.getPosTan(pm.getLength() * (float) value, coords, tan);
		return new PointF(coords[0], coords[1]);
	}

	@Override
	public void onDraw(final Canvas canvas) {

		if (!mReady)
			return; // nothing to draw until setUp has run

		mTrajectoryPath.reset();

		if (Preferences.isAzimuth()) {

			// curve bottom RHS to drop with angle near cursor point
			mTrajectoryPath.moveTo(mRightBasePoint.x, mRightBasePoint.y);
			// Each curve's first control point equals its start point, so the edge leaves the base
			// heading toward the shared control point at mMidY.
			mTrajectoryPath.cubicTo(mRightBasePoint.x, mRightBasePoint.y, mRightControlPoint.x,
					mRightControlPoint.y, mCursorPoint.x, mCursorPoint.y);

			// curve up LHS to bottom LHS
			mTrajectoryPath.cubicTo(mCursorPoint.x, mCursorPoint.y, mLeftControlPoint.x,
					mLeftControlPoint.y, mLeftBasePoint.x, mLeftBasePoint.y);

			// Both rectangles are split at the canvas height minus mBottomOffset, so
			// setBottomOffset takes effect here without calling setUp again.
			mTopRect.top = canvas.getHeight() - mBottomOffset;
			mBottomRect.bottom = canvas.getHeight() - mBottomOffset;

			// The clip is never restored, so the border and center line drawn afterwards are also
			// limited to the inside of the shape.
			canvas.clipPath(mTrajectoryPath);
			canvas.drawPath(mTrajectoryPath, mClipPaint); // hide below and around path
			canvas.drawRect(mTopRect, mRedFillPaint); // red
			canvas.drawRect(mBottomRect, mGreenFillPaint); // green
			canvas.drawPath(mTrajectoryPath, mDashedPaint); // border

			// draw additional radial paths
			mCenterPath.reset();
			mCenterPath.moveTo(mWidth / 2.0f, mBottomY);
			// The control x is the midpoint of the two control points, keeping the center curve
			// between the edges.
			mCenterPath.cubicTo(mWidth / 2.0f, mBottomY, mLeftControlPoint.x + (mRightControlPoint.x
					- mLeftControlPoint.x) / 2.0f, mLeftControlPoint.y, mCursorPoint.x, mCursorPoint.y);
			canvas.drawPath(mCenterPath, mStrokePaint);

			// The edge paths are only measured, not drawn.
			mLeftEdgePath.reset();
			mLeftEdgePath.moveTo(mLeftBasePoint.x, mLeftBasePoint.y);
			mLeftEdgePath.cubicTo(mLeftBasePoint.x, mLeftBasePoint.y, mLeftControlPoint.x,
					mLeftControlPoint.y, mCursorPoint.x, mCursorPoint.y);

			mRightPath.reset();
			mRightPath.moveTo(mRightBasePoint.x, mRightBasePoint.y);
			mRightPath.cubicTo(mRightBasePoint.x, mRightBasePoint.y, mRightControlPoint.x,
					mRightControlPoint.y, mCursorPoint.x, mCursorPoint.y);

		} else {

			// line bottom RHS to drop with angle near cursor point
			mTrajectoryPath.moveTo(mRightBasePoint.x, mRightBasePoint.y);
			mTrajectoryPath.lineTo(mCursorPoint.x, mCursorPoint.y);

			// line up LHS to bottom LHS
			mTrajectoryPath.lineTo(mLeftBasePoint.x, mLeftBasePoint.y);

			mTopRect.top = canvas.getHeight() - mBottomOffset;
			mBottomRect.bottom = canvas.getHeight() - mBottomOffset;

			canvas.clipPath(mTrajectoryPath);
			canvas.drawPath(mTrajectoryPath, mClipPaint); // hide below and around path
			canvas.drawRect(mTopRect, mRedFillPaint); // red
			canvas.drawRect(mBottomRect, mGreenFillPaint); // green
			canvas.drawPath(mTrajectoryPath, mDashedPaint); // border

			// draw additional radial paths
			mCenterPath.reset();
			mCenterPath.moveTo(mWidth / 2.0f, mBottomY);
			mCenterPath.lineTo(mCursorPoint.x, mCursorPoint.y);
			canvas.drawPath(mCenterPath, mStrokePaint);

			mLeftEdgePath.reset();
			mLeftEdgePath.moveTo(mLeftBasePoint.x, mLeftBasePoint.y);
			mLeftEdgePath.lineTo(mCursorPoint.x, mCursorPoint.y);

			mRightPath.reset();
			mRightPath.moveTo(mRightBasePoint.x, mRightBasePoint.y);
			mRightPath.lineTo(mCursorPoint.x, mCursorPoint.y);
		}

		// The list entries are mutated in place, so holders of the list returned by
		// computeSafeZone or setBottomOffset see the values after the next draw. The list must
		// already hold four points from setUp.
		mSafeZoneRecordList.get(0).x = (int) (mLeftBasePoint.x / AppUtils.scaleX);
		mSafeZoneRecordList.get(0).y = (int) (mBottomY / AppUtils.scaleY - 1);
		mSafeZoneRecordList.get(1).x = (int) (mRightBasePoint.x / AppUtils.scaleX);
		mSafeZoneRecordList.get(1).y = (int) (mBottomY / AppUtils.scaleY - 1);
		// The band-top corners are interpolated on straight base-to-cursor lines in both modes,
		// converted to scaled units.
		mSafeZoneRecordList.get(2).x = (int) AppUtils.mapRange(mLeftBasePoint.y /
				AppUtils.scaleY, mTopRect.top / AppUtils.scaleY, mCursorPoint.y / AppUtils.scaleY,
		mLeftBasePoint.x / AppUtils.scaleX, mCursorPoint.x / AppUtils.scaleX);
		mSafeZoneRecordList.get(2).y = (int) (mTopRect.top / AppUtils.scaleY -1);
		mSafeZoneRecordList.get(3).x = (int) AppUtils.mapRange(mRightBasePoint.y /
				AppUtils.scaleY, mTopRect.top / AppUtils.scaleY, mCursorPoint.y / AppUtils.scaleY,
		mRightBasePoint.x / AppUtils.scaleX, mCursorPoint.x / AppUtils.scaleX);
		mSafeZoneRecordList.get(3).y = (int) (mTopRect.top / AppUtils.scaleY - 1);
		Log.i("Trajectory", "mSafeZoneRecordList " + mSafeZoneRecordList.get(0)
				+ " " + mSafeZoneRecordList.get(1)
				+ " " + mSafeZoneRecordList.get(2)
				+ " " + mSafeZoneRecordList.get(3));

		// In curved mode this runs on every draw. In straight mode it runs only on the first draw,
		// so later cursor moves leave the controller points unchanged.
		if (Preferences.isAzimuth() || (!Preferences.isAzimuth() && !mInitialized)) {

			// Fails with ClassCastException if the callbacks are any other Callbacks
			// implementation.
			final TrajectoryListener listener = (TrajectoryListener) mCallbacks;

			// Takes the edge points at the row distanceToIndex(7.0) above the bottom, as fractions
			// along each edge.
			final Point leftPoint = pointAt(mLeftEdgePath,
					scaleY(mBottomY - listener.distanceToIndex(7.0)));
			final Point rightPoint = pointAt(mRightPath, scaleY(mBottomY -
					listener.distanceToIndex(7.0)));

			listener.controller.leftPoint = leftPoint;
			listener.controller.rightPoint = rightPoint;
			mInitialized = true;
		}

		if (mLayoutOnNextDraw) {
			mLayoutOnNextDraw = false;

			// Near markers are hidden at wider angles: 5 below 180 and 10 below 320, while 20 and
			// 40 are always laid out. Nothing in this class makes hidden views visible again.
			if (mAngle < 180) {
				layoutMarker(5, mMarkerView5, mLabelView5, 1);
			} else {
				mLabelView5.setVisibility(View.GONE);
				mMarkerView5.setVisibility(View.GONE);
			}

			if (mAngle < 320) {
				layoutMarker(10, mMarkerView10, mLabelView10, 2);
			} else {
				mLabelView10.setVisibility(View.GONE);
				mMarkerView10.setVisibility(View.GONE);
			}
			layoutMarker(20, mMarkerView20, mLabelView20, 3);
			layoutMarker(40, mMarkerView40, mLabelView40, 4);
		}
	}

	/**
	 * Reset the trajectory
	 */
	public void clearTrajectory() {
		mTrajectoryPath.reset();
	}

	/**
	 * Set up carrying all necessary params for rendering trajectory window
	 * 
	 * @param width
	 * @param bottom
	 * @param left
	 * @param right
	 * @param center
	 */
	public void setUp(final int width, final int bottom, final Point left, final Point right,
			final Point center, final View mainView, final double angle) {

		mWidth = width;
		mBottomY = bottom;

		// onDraw reads indices 0 to 3 of this list by position.
		mSafeZoneRecordList.add(new Point());
		mSafeZoneRecordList.add(new Point());
		mSafeZoneRecordList.add(new Point());
		mSafeZoneRecordList.add(new Point());
		mTopRect = new Rect(0, mBottomY, mWidth, mBottomY);
		mBottomRect = new Rect(0, center.y, mWidth, mBottomY);

		// labels and rect markers
		mMarkerView5 = mainView.findViewById(R.id.m5l);
		mMarkerView10 = mainView.findViewById(R.id.m10l);
		mMarkerView20 = mainView.findViewById(R.id.m20l);
		mMarkerView40 = mainView.findViewById(R.id.m40l);
		mAngle = angle;

		mLabelView5 = mainView.findViewById(R.id.m5t);
		mLabelView10 = mainView.findViewById(R.id.m10t);
		mLabelView20 = mainView.findViewById(R.id.m20t);
		mLabelView40 = mainView.findViewById(R.id.m40t);

		// reset with the bottom offset applied
		mTopRect = new Rect(0, mBottomY - mBottomOffset, mWidth, mBottomY);
		mBottomRect = new Rect(0, center.y, mWidth, mBottomY - mBottomOffset);

		// Integer division; for example, center.y 400 gives mMidY 600.
		mMidY = center.y / 2 + center.y;

		// interpolate to edge of base lines for complete safe zone area
		mLeftX = (int) AppUtils.mapRange(center.y, mMidY, left.y, center.x, left.x);
		mRightX = (int) AppUtils.mapRange(center.y, mMidY, right.y, center.x, right.x);
		// The zone width measured at mMidY stays fixed and sets the spacing between control points
		// in computeSafeZone.
		mZoneWidth = (mRightX - mLeftX);

		// These keep references to the caller's Point objects, so later changes to them move the
		// limits.
		mOrigin = center;
		mLeftLimit = left;
		mRightLimit = right;

		// Until this flag is set, onDraw returns immediately.
		mReady = true;
	}

	/**
	 * number must be 1 to 4, because it indexes mLayoutDone.
	 */
	public final void layoutMarker(final int distance, final View marker, final TextView label,
			final int number) {
		// Markers go along mCenterPath, the drawn radial line, at the row for the given distance.
		final int yPos = mBottomY - mCallbacks.distanceToIndex(distance);
		// Centers the marker horizontally on the center path at its row.
		final PointF p = pointOnPath(mCenterPath, scaleY(yPos));

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) marker.getLayoutParams();
		params.setMargins((int) p.x - marker.getMeasuredWidth() / 2, yPos, 0, 0);

		marker.setLayoutParams(params);

		// ensure that layout completed before we can get screen coordinates
		if (mLayoutDone[number - 1]) {
			// The first call for a marker defers reporting to the layout listener, because the
			// window position is not valid until layout finishes.
			mLayoutDone[number - 1] = false;
			final ViewTreeObserver observer = marker.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new LayoutListener(this, marker, number, observer));

		} else {
			// Later calls read the already laid-out position, which reflects the previous layout
			// pass rather than the margins just set.
			final int[] location = new int[2];
			marker.getLocationInWindow(location);
			mCallbacks.onPointMoved(location, number);
		}

		params = (RelativeLayout.LayoutParams) label.getLayoutParams();
		// Labels sit 5 pixels from the left and are centered vertically on the marker row.
		params.setMargins(5, yPos - label.getMeasuredHeight() / 2, 0, 0);
		label.setShadowLayer(5, 0, 0, AppUtils.getColor(R.color.black));
		label.setLayoutParams(params);
	}

	public final void initPaints(final Context context) {
		// setAlpha comes after setColor because setColor also resets alpha; reversing the order
		// would make the paints opaque.
		mStrokePaint = new Paint();
		mStrokePaint.setColor(Color.GREEN);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(3f);
		mStrokePaint.setAlpha(70);
		mStrokePaint.setAntiAlias(true);

		mGreenFillPaint = new Paint();
		mGreenFillPaint.setColor(Color.GREEN);
		mGreenFillPaint.setStyle(Paint.Style.FILL);
		mGreenFillPaint.setAlpha(80);

		// mClipPaint and mDashedPaint keep their field-initializer instances and are only
		// configured here.
		mClipPaint.setStyle(Paint.Style.FILL);
		mClipPaint.setAlpha(0);

		mRedFillPaint = new Paint();
		mRedFillPaint.setColor(Color.RED);
		mRedFillPaint.setStyle(Paint.Style.FILL);
		mRedFillPaint.setAlpha(80);

		mDashedPaint.setColor(Color.BLACK);
		mDashedPaint.setStrokeWidth(8f);
		mDashedPaint.setAlpha(80);
		// Dashes are 25 pixels on and 25 off, starting at phase 0.
		mDashedPaint.setPathEffect(new DashPathEffect(new float[] { 25, 25 }, 0));
		mDashedPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Same walk as pointOnPath, but the coordinates are truncated to int.
	 */
	public final Point pointAt(final Path path, double value) {
		PathMeasure pathMeasure = new PathMeasure(path, false);

		float[] position = { 0, 0 };
		float[] tan = null;

		final float length = pathMeasure.getLength();
		pathMeasure.getPosTan(length * (float) value, position, tan);

		return new Point((int) position[0], (int) position[1]);
	}

	/**
	 * Compute up safe zone and its top down distance
	 * 
	 * @param baseAngle x position of the cursor point
	 * @return safe zone record list
	 */
	public List<Point> computeSafeZone(final int baseAngle) {

		// An unchanged cursor x skips all work and the redraw. Because mCursorPoint starts at (0,
		// 0), a first call with 0 also returns before any points are set.
		if (mCursorPoint.x == baseAngle) {
			return mSafeZoneRecordList;
		}

		// Finds each edge's x at mMidY on the line from the new cursor to that limit.
		mLeftX = (int) AppUtils.mapRange(mOrigin.y, mMidY, mLeftLimit.y, baseAngle, mLeftLimit.x);
		mRightX = (int) AppUtils.mapRange(mOrigin.y, mMidY, mRightLimit.y, baseAngle, mRightLimit.x);

		// phase in cursor to zone edge
		if (mOrigin.x > baseAngle) {
			// A cursor left of the origin pulls the left edge inward. mapRange maps baseAngle from
			// 0..mOrigin.x onto 0.4·mZoneWidth..0, so with mZoneWidth 200 the shift is at most 80
			// pixels.
			mLeftX += (int) AppUtils.mapRange(0, baseAngle, mOrigin.x, ((double) mZoneWidth) * 0.4, 0);
		}

		if (mOrigin.x < baseAngle) {
			// The mirror case maps mOrigin.x..mWidth onto 0..0.4·mZoneWidth.
			mRightX -= (int) AppUtils.mapRange(mOrigin.x, baseAngle, mWidth, 0, ((double) mZoneWidth) * 0.4);
		}

		// The base points use the limits' x but sit on mBottomY.
		mCursorPoint = new Point(baseAngle, mOrigin.y);
		mLeftBasePoint = new Point(mLeftLimit.x, mBottomY);
		mRightBasePoint = new Point(mRightLimit.x, mBottomY);

		// The control point on the side nearer the cursor keeps its adjusted x, and the other is
		// placed mZoneWidth away. Ties go to the right side.
		if (Math.abs(baseAngle - mLeftLimit.x) < Math.abs(baseAngle - mRightLimit.x)) {
			mLeftControlPoint = new Point(mLeftX, mMidY);
			mRightControlPoint = new Point(mLeftX + mZoneWidth, mMidY);
		} else {
			mLeftControlPoint = new Point(mRightX - mZoneWidth, mMidY);
			mRightControlPoint = new Point(mRightX, mMidY);
		}

		// Only requests a redraw; the returned list is refreshed when onDraw next runs.
		mLayoutOnNextDraw = true;

		invalidate(); // redraw
		return mSafeZoneRecordList;
	}

	/**
	 * Adjust visible offset
	 * 
	 * @param offset
	 * @return safe zone record list
	 */
	public List<Point> setBottomOffset(final int offset) {
		// An unchanged offset skips the redraw.
		if (mBottomOffset == offset) {
			return mSafeZoneRecordList;
		} else {
			mBottomOffset = offset;
		}
		invalidate(); // redraw
		return mSafeZoneRecordList;
	}

	/**
	 * Return the safe zone points
	 * 
	 * @return trajectory points
	 */
	public List<Point> getSafeZoneRecordList() {
		// Contents are current as of the last onDraw.
		return mSafeZoneRecordList;
	}

	/**
	 * Set callbacks for trajectory
	 * 
	 * @param callbacks
	 */
	public void setTrajectoryCallbacks(final Callbacks callbacks) {
		mCallbacks = callbacks;
	}
}
