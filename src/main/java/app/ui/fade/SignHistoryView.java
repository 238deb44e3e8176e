/*
 * State for a row of sign-history slots: each slot has an ImageView, an AnimatorSet, an occupied
 * flag and an x offset, all at the same index. The constructor only sizes the arrays and registers
 * HistoryLayoutListener, which fills them after layout and sets ready; until then images and
 * animators are null. showImage sends one slot's image across the row and claims the slot, while
 * HistoryAnimateRunnable chooses which slot to use.
 */
package app.ui.fade;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorsabex.ugvassistant.R;

import kotlin.jvm.internal.Intrinsics;

public final class SignHistoryView
{
    public final ImageView[] images;
    public final AnimatorSet[] animators;
    public final boolean[] occupied;
    public final float[] offsets;
    public final int slotCount;
    /**
     * Animation length in milliseconds, applied to both the move and the fade.
     */
    public final int duration;
    public int imageSize;
    public int width;

    /**
     * Set by HistoryLayoutListener once every slot is filled.
     */
    public boolean ready;

    public SignHistoryView(final Context context, final View view, final int duration)
    {
        if (context == null) { Intrinsics.checkNotNullParameter(context, "context");throw null;}
        if (view == null) { Intrinsics.checkNotNullParameter(view, "view");throw null;}
        this.duration = duration;

        // The slot count is fixed at 8, so views histImage0 to histImage7 are expected in the
        // layout.
        slotCount = 8;
        offsets = new float[slotCount];
        occupied = new boolean[slotCount];
        animators = new AnimatorSet[slotCount];
        images = new ImageView[slotCount];

        final RelativeLayout layout = view.findViewById(R.id.signHistory);

        final ViewTreeObserver treeObserver = layout.getViewTreeObserver();

        // An observer that is no longer alive gets no listener, so ready stays false.
        if (treeObserver.isAlive())
        {
            treeObserver.addOnGlobalLayoutListener(new HistoryLayoutListener(this, layout, context, view));
        }
    }

    public final void showImage(final int index, final ImageView imageWrapper)
    {
        // Moves x to the row width stored at layout, while alpha goes to 0.001 over the same time.
        final ObjectAnimator objectAnimatorMove = ObjectAnimator.ofFloat(imageWrapper, "x", width);
        final ObjectAnimator objectAnimatorFade = ObjectAnimator.ofFloat(imageWrapper, "alpha", 0.001F);
        objectAnimatorMove.addUpdateListener(new FadeUpdateListener(this, index, objectAnimatorMove, imageWrapper));

        imageWrapper.setVisibility(View.VISIBLE);
        // A still-running set for this slot is cancelled first so the old and new animations do
        // not both drive the view.
        AnimatorSet set = animators[index];

        if (set != null)
        {
            if (set.isRunning())
            {
                set = animators[index];
                if (set != null)
                {
                    set.cancel();
                }
                else
                {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }
        }
        else
        {
            Intrinsics.throwNpe();
            throw null;
        }

        set = animators[index];
        if (set != null)
        {
            set.setInterpolator(new LinearInterpolator());
        }
        else
        {
            Intrinsics.throwNpe();
            throw null;
        }

        set = animators[index];
        if (set != null)
        {
            set.setDuration(duration);
        }
        else
        {
            Intrinsics.throwNpe();
            throw null;
        }

        ImageView view = images[index];
        if (view != null)
        {
            // Drawable alpha of 128 out of 255, about half opacity, before the fade starts.
            view.setImageAlpha(128);
        }
        else
        {
            Intrinsics.throwNpe();
            throw null;
        }

        set = animators[index];
        if (set != null)
        {
            set.playTogether(objectAnimatorMove, objectAnimatorFade);
        }
        else
        {
            Intrinsics.throwNpe();
            throw null;
        }

        set = animators[index];
        if (set != null)
        {
            set.start();
        }
        else
        {
            Intrinsics.throwNpe();
            throw null;
        }

        // The free-slot path of HistoryAnimateRunnable relies on this to claim the slot.
        occupied[index] = true;
    }
}
