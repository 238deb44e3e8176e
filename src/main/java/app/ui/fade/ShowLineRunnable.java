/*
 * Makes a DrawLine visible when run, as a task that can be posted instead of called directly.
 */
package app.ui.fade;

import android.view.View;

import com.lorsabex.ugvassistant.views.DrawLine;

public final class ShowLineRunnable implements Runnable
{
    public final DrawLine line;

    public ShowLineRunnable(DrawLine line)
    {
        this.line = line;
    }

    @Override
    public final void run()
    {
        line.setVisibility(View.VISIBLE);
    }
}
