/*
 * Puts a new sign image into a slot of SignHistoryView and starts or schedules its move. It first
 * checks whether any occupied slot still sits within one image width of the start, then takes the
 * first unoccupied slot. With a free slot it calls showImage when the start is clear; otherwise it
 * re-posts itself after 50 ms to try again. When every slot is occupied it reuses the one with the
 * largest offset, snaps it back to x = 0 and passes on to HideAnimationTask.
 */
package app.ui.fade;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;

import app.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class HistoryAnimateRunnable implements Runnable
{
    /**
     * Drawable resource that is set on the chosen slot's ImageView.
     */
    public final int imageRes;
    public final SignHistoryView history;

    public HistoryAnimateRunnable(final SignHistoryView history, final int imageRes)
    {
        this.history = history;
        this.imageRes = imageRes;
    }

    @Override
    public void run()
    {
        // True unless an occupied slot has not yet moved one image width away from the start
        boolean startClear = true;

        for (int index = 0; index < history.slotCount; ++index)
        {
            final float x = history.offsets[index];
            // For example, with imageSize 96 an occupied slot at offset 40 still overlaps the
            // start, so a new image has to wait.
            if (x < history.imageSize)
            {
                if (history.occupied[index])
                {
                    startClear = false;
                }
            }
        }

        // Held in an IntRef so the chosen index can be passed to HideAnimationTask.
        final Ref.IntRef availableSlot = new Ref.IntRef();
        availableSlot.element = 0;
        boolean availableFound = false;

        while (availableSlot.element < history.slotCount)
        {
            if (!history.occupied[availableSlot.element])
            {
                availableFound = true;
                break;
            }
            availableSlot.element = availableSlot.element + 1;
        }
        // The loop ran past the end, so there is no free slot; the last index is the fallback if
        // no offset beats 0 below.
        if (availableSlot.element >= history.slotCount)
        {
            availableSlot.element = history.occupied.length - 1;
        }

        if (!availableFound)
        {
            // No free slot: reuse the one that has moved furthest
            float maxOffset = 0.0F;
            // The test is strictly greater than 0, so with all offsets at 0 the last slot chosen
            // above is kept.
            for (int index = 0; index < history.slotCount; ++index)
            {
                final float offset = history.offsets[index];
                if (offset > maxOffset)
                {
                    maxOffset = offset;
                    availableSlot.element = index;
                }
            }
        }
        // The image is set before branching, so the chosen slot gets the new resource on every
        // path, including the retry.
        final ImageView imageWrapper = history.images[availableSlot.element];
        if (imageWrapper != null)
        {
            imageWrapper.setImageResource(imageRes);
        }
        else
        {
            Intrinsics.throwNpe();
            throw null;
        }
        if (!availableFound)
        {
            history.occupied[availableSlot.element] = true;
            final ImageView normalImage = history.images[availableSlot.element];
            if (normalImage != null)
            {
                normalImage.setVisibility(View.GONE);
            }
            else
            {
                Intrinsics.throwNpe();
                throw null;
            }

            // A running set on the reused slot is cancelled so its old move no longer drives the
            // view.
            AnimatorSet set = history.animators[availableSlot.element];
            if (set != null)
            {
                if (set.isRunning())
                {
                    set = history.animators[availableSlot.element];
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

                final ImageView finalImage = history.images[availableSlot.element];
                final ObjectAnimator objectAnimatorEnd = ObjectAnimator.ofFloat(finalImage, "x", 0.0F);
                Intrinsics.checkNotNullExpressionValue(objectAnimatorEnd, "objectAnimatorEnd");
                // Zero duration applies x = 0 at once instead of animating back.
                objectAnimatorEnd.setDuration(0L);
                objectAnimatorEnd.start();

                AppUtils.postOnMainThread(new HideAnimationTask(this, objectAnimatorEnd, startClear, availableSlot));
            }
            else
            {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        else if (startClear)
        {
            final int index = availableSlot.element;
            history.showImage(index, history.images[index]);
        }
        else
        {
            // The start is not clear yet, so this runs again in 50 ms; it keeps doing so while an
            // occupied slot sits within imageSize of the start.
            AppUtils.postOnMainThreadDelayed(this, 50);
        }
    }
}
