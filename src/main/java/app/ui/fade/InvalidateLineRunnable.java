/*
 * Redraws a DrawLine when run, so an invalidate can be posted instead of called directly.
 */
package app.ui.fade;

import com.lorsabex.ugvassistant.views.DrawLine;

public final class InvalidateLineRunnable implements Runnable
{
    public final DrawLine line;

    public InvalidateLineRunnable(DrawLine line)
    {
        this.line = line;
    }

    @Override
    public final void run()
    {
        line.invalidate();
    }
}
