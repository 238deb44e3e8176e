package app.ui.fade;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;

import app.util.AppUtils;

public final class HistoryAnimateRunnable implements Runnable
{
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
        final SignHistoryView history = this.history;

        for (int index = 0; index < history.slotCount; ++index)
        {
            final float x = this.history.offsets[index];
            if (x < this.history.imageSize)
            {
                if (this.history.occupied[index])
                {
                    startClear = false;
                }
            }
        }

        final d.d.b.f_2 availableSlot = new d.d.b.f_2();
        availableSlot.a = 0;
        boolean availableFound = false;

        // Finds the first free slot. If every slot is occupied, the index reaches slotCount and is
        // clamped to the last slot.
        while (availableSlot.a < history.slotCount)
        {
            if (!history.occupied[availableSlot.a])
            {
                availableFound = true;
                break;
            }
            availableSlot.a = availableSlot.a + 1;
        }
        if (availableSlot.a >= history.slotCount)
        {
            availableSlot.a = this.history.occupied.length - 1;
        }

        if (!availableFound)
        {
            // No free slot: reuse the one that has moved furthest
            float maxOffset = 0.0F;
            for (int index = 0; index < history.slotCount; ++index)
            {
                final float offset = history.offsets[index];
                // Offsets start at 0, so if none is positive, the clamped last slot is reused.
                if (offset > maxOffset)
                {
                    maxOffset = offset;
                    availableSlot.a = index;
                }
            }
        }
        final ImageView imageWrapper = history.images[availableSlot.a];
        if (imageWrapper != null)
        {
            imageWrapper.setImageResource(imageRes);
        }
        else
        {
            d.d.b.d_2.a();
            throw null;
        }
        // A reused slot is hidden, its running set is cancelled and its x is jumped to 0, and then
        // a HideAnimationTask is posted.
        if (!availableFound)
        {
            history.occupied[availableSlot.a] = true;
            final ImageView normalImage = history.images[availableSlot.a];
            if (normalImage != null)
            {
                normalImage.setVisibility(View.GONE);
            }
            else
            {
                d.d.b.d_2.a();
                throw null;
            }

            AnimatorSet set = history.animators[availableSlot.a];
            if (set != null)
            {
                if (set.isRunning())
                {
                    set = history.animators[availableSlot.a];
                    if (set != null)
                    {
                        set.cancel();
                    }
                    else
                    {
                        d.d.b.d_2.a();
                        throw null;
                    }
                }

                final ImageView finalImage = history.images[availableSlot.a];
                final ObjectAnimator objectAnimatorEnd = ObjectAnimator.ofFloat(finalImage, "x", 0.0F);
                d.d.b.d_2.a(objectAnimatorEnd, "objectAnimatorEnd");
                objectAnimatorEnd.setDuration(0L);
                objectAnimatorEnd.start();

                AppUtils.postOnMainThread(new HideAnimationTask(this, objectAnimatorEnd, startClear, availableSlot));
            }
            else
            {
                d.d.b.d_2.a();
                throw null;
            }
        }
        else if (startClear)
        {
            final int index = availableSlot.a;
            history.showImage(index, history.images[index]);
        }
        else
        {
            AppUtils.postOnMainThreadDelayed(this, 50);
        }
    }
}
