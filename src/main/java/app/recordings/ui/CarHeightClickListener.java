/*
 * Checks a car width typed into the single-input dialog and, when it lies between 140 and 250 cm
 * inclusive, saves it to preferences and closes the dialog; otherwise it shows a short message
 * with that range and leaves the dialog open.
 */
package app.recordings.ui;

import android.view.View;
import android.widget.EditText;

import app.util.AppUtils;
import app.util.Preferences;

import com.lorsabex.ugvassistant.R;

public final class CarHeightClickListener implements View.OnClickListener {

    public final SingleInputShowListener showListener;

    public CarHeightClickListener(SingleInputShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public final void onClick(View view) {
        // The first-run flag is cleared on every click, even when the value is then rejected.
        Preferences.setFirstRun(false);
        int carWidth = 0;
        EditText edit = showListener.editText;
        String edit_string = edit.getText().toString();
        // Two characters or fewer leave 0, which fails the range check, so "99" is rejected this
        // way.
        if (edit_string.length() > 2) {
            carWidth = Integer.parseInt(edit_string);
        }
        if (carWidth < 140 || carWidth > 250) {
            AppUtils.postShortMessage(showListener.context.getString(R.string.value_should_in_range, 140, 250) + " " + showListener.context.getString(R.string.cm));
        } else {
            Preferences.setCarWidth(carWidth);
            showListener.dialog.dismiss();
        }
    }
}
