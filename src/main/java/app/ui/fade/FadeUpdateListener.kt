/*
 * Records one slot's slide offset in the shared SignHistoryView on each frame; once it reaches the
 * view width, the image is hidden, snapped back to x 0 and its slot queued for release.
 */
package app.ui.fade

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import app.util.AppUtils

class FadeUpdateListener(@JvmField val state: SignHistoryView,
						 @JvmField val index: Int,
						 @JvmField val animator: ObjectAnimator,
						 @JvmField val view: ImageView): AnimatorUpdateListener {

	override fun onAnimationUpdate(animation: ValueAnimator) {

		state.offsets[index] = animation.animatedValue as Float

		// With a width of 300, the first frame valued at 300 or more ends the slide.
		if (state.offsets[index] >= state.width) {

			animator.removeAllListeners()

			animator.removeAllUpdateListeners()

			if (state.animators[index]!!.isRunning) state.animators[index]!!.cancel()

			view.visibility = View.GONE

			val translateXAnimator = ObjectAnimator.ofFloat(view, "x", 0F)
			translateXAnimator.interpolator = LinearInterpolator()
			translateXAnimator.duration = 0
			translateXAnimator.start()

			// ResetAnimationTask frees the slot only after the snap animator reports 0.
			AppUtils.postOnMainThread(ResetAnimationTask(this, translateXAnimator))
		}
	}
}
