package app.ui.fade

import android.animation.ObjectAnimator
import app.util.AppUtils
import kotlin.jvm.internal.Ref

class HideAnimationTask(@JvmField val holder: HistoryAnimateRunnable,
						@JvmField val animator: ObjectAnimator,
						@JvmField val hideWhenDone: Boolean,
						@JvmField val indexRef: Ref.IntRef): Runnable {

	override fun run() {

		val offset = animator.animatedValue as Float

		// Polls every 50 ms; only when the animator reports offset 0 with hideWhenDone set is the
		// slot shown.
		if (offset == 0f && hideWhenDone) {

			val state = holder.history

			state.offsets[indexRef.element] = 0f

			// images at this index must be non-null here, or this throws.
			state.showImage(indexRef.element, state.images[indexRef.element]!!)
		}
		else AppUtils.postOnMainThreadDelayed(this, 50)
	}
}
