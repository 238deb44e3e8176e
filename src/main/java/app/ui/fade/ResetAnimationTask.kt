/*
 * Polls every 50 ms on the main thread until the snap animator reports 0, then zeroes the owner's
 * slot offset and marks the slot unoccupied.
 */
package app.ui.fade

import android.animation.ObjectAnimator
import app.util.AppUtils

class ResetAnimationTask(@JvmField val owner: FadeUpdateListener,
						 @JvmField val animator: ObjectAnimator): Runnable {

	override fun run() {

		val offset = animator.animatedValue as Float

		if (offset == 0f) {
			owner.state.offsets[owner.index] = 0f
			owner.state.occupied[owner.index] = false
		}
		else AppUtils.postOnMainThreadDelayed(this, 50)
	}
}
