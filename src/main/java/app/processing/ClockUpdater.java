/*
 * Once a second on the main thread, stores the current time text on the service. When the app is
 * initialized, it also shows the date text in the activity's date view.
 */
package app.processing;

import android.widget.TextView;

import app.settings.ActivityListener;
import app.util.AppUtils;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.AppService;

import java.util.Calendar;
import java.util.Date;

public class ClockUpdater implements Runnable {

    public final AppService service;

    public ClockUpdater(AppService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Rescheduling comes first, so the tick continues even if a later step throws.
        AppUtils.postOnMainThreadDelayed(this, 1000);
        Date date = Calendar.getInstance(service.locale).getTime();

        service.addressText = service.timeFormat.format(date);

        if (App.initialized) {
            String dateText = service.dateFormat.format(date);

            FrameProcessor listener = (FrameProcessor) service.frameListener;
            TextView dateTimeView = ((ActivityListener) listener.controller.host).activity.findViewById(ViewIds.dateTimeText);
            // The lookup can return null when the current layout lacks the date view.
            if (dateTimeView != null)
                dateTimeView.setText(dateText);
        }
    }
}
