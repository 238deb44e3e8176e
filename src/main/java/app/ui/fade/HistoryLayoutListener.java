/*
 * Finishes SignHistoryView's setup after its row has been laid out. It records the row width and
 * image size, then gives each slot a new AnimatorSet, zero offset, free flag and its ImageView at
 * a square size. ready is set only after every slot is filled.
 */
package app.ui.fade;

import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.lorsabex.ugvassistant.R;

import kotlin.jvm.internal.Intrinsics;

public final class HistoryLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    public final RelativeLayout layout;
    public final Context context;
    public final View root;
    public final SignHistoryView history;

    public HistoryLayoutListener(final SignHistoryView history, final RelativeLayout layout, final Context context, final View root)
    {
        this.history = history;
        this.layout = layout;
        this.context = context;
        this.root = root;
    }

    @Override
    public void onGlobalLayout()
    {
        // Unregistered first so the setup runs only on the first layout pass.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // getWidth is only known after layout; showImage moves images to this x.
        history.width = layout.getWidth();
        history.imageSize = (int) context.getResources().getDimension(R.dimen.image_wrapper_size);

        for (int i = 0; i < history.slotCount; ++i)
        {
            history.animators[i] = new AnimatorSet();
            history.offsets[i] = 0.0F;
            history.occupied[i] = false;
            // Views are found by the names histImage0 upward; a missing one throws
            // NullPointerException below, and ready stays false.
            final int resourceId = context.getResources().getIdentifier("histImage" + i, "id", context.getPackageName());
            history.images[i] = root.findViewById(resourceId);

            if (history.images[i] == null)
            {
                Intrinsics.throwNpe();
                throw null;
            }
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(history.imageSize, history.imageSize);
            history.images[i].setLayoutParams(params);
        }
        history.ready = true;
    }
}
