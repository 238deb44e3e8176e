package app.ui.fade

import android.animation.ObjectAnimator
import app.util.AppUtils
import kotlin.jvm.internal.Ref

class HideAnimationTask(@JvmField val holder: HistoryAnimateRunnable,
						@JvmField val animator: ObjectAnimator,
						@JvmField val startClear: Boolean,
						@JvmField val indexRef: Ref.IntRef): Runnable {

	override fun run() {

		val offset = animator.animatedValue as Float

		// Polls every 50 ms until the animator reports offset 0. Then the slot is shown if the start
		// was clear; otherwise it is freed and the holder runs again, waiting as for a free slot.
		if (offset == 0f) {

			val state = holder.history

			state.offsets[indexRef.element] = 0f

			// images at this index must be non-null here, or this throws.
			if (startClear) state.showImage(indexRef.element, state.images[indexRef.element]!!)
			else {
				state.occupied[indexRef.element] = false
				AppUtils.postOnMainThread(holder)
			}
		}
		else AppUtils.postOnMainThreadDelayed(this, 50)
	}
}
