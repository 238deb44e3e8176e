/*
 * Hides a DrawLine when run, as a task that can be posted instead of called directly; INVISIBLE
 * keeps the line's layout space.
 */
package app.ui.fade;

import android.view.View;

import com.lorsabex.ugvassistant.views.DrawLine;

public final class HideLineRunnable implements Runnable
{
    public final DrawLine line;

    public HideLineRunnable(DrawLine line)
    {
        this.line = line;
    }

    @Override
    public final void run()
    {
        line.setVisibility(View.INVISIBLE);
    }
}
