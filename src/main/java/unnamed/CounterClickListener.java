/*
 * Handles clicks on MainActivity's tip controls, chosen by kind. Every kind first plays the given
 * AlphaAnimation on the clicked view. It then changes the activity's tipStep and calls updateTips
 * so the screen shows the new value.
 */
package unnamed;

import android.view.View;
import android.view.animation.AlphaAnimation;

import com.lorsabex.ugvassistant.ui.MainActivity;

public final class CounterClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object animation;

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                v.startAnimation((AlphaAnimation) animation);
                MainActivity activity = (MainActivity) owner;
                // Kind 0 adds one with no upper bound checked here.
                activity.tipStep = activity.tipStep + 1;
                ((MainActivity) owner).updateTips();
                break;

            case 1:
                v.startAnimation((AlphaAnimation) animation);

                ((MainActivity) owner).tipStep = -1;
                ((MainActivity) owner).updateTips();
                break;

            case 2:
                v.startAnimation((AlphaAnimation) animation);
                // Kind 2 never steps below 0 from a non-negative value. From tipStep 1 a click
                // gives 0 and refreshes; from 0 the step is unchanged and updateTips is not
                // called.
                if (((MainActivity) owner).tipStep != 0) {
                    MainActivity mainActivity = (MainActivity) owner;
                    mainActivity.tipStep = mainActivity.tipStep - 1;
                    ((MainActivity) owner).updateTips();
                }
                break;

            default:
                // Any kind other than 0, 1 or 2 throws a NullPointerException.
                throw null;
        }
    }

    public CounterClickListener(int kind, Object owner, Object animation) {
        this.kind = kind;
        this.owner = owner;
        this.animation = animation;
    }
}
