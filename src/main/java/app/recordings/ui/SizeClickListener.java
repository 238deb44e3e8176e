/*
 * Checks a camera height in cm typed into the first of two input dialogs. A value from 80 to 400
 * is saved, the height dialog is closed and the width dialog is opened next. Any other value shows
 * the allowed range and leaves the height dialog up.
 */
package app.recordings.ui;

import android.view.View;
import android.widget.EditText;

import app.util.AppUtils;
import app.util.Preferences;

import com.lorsabex.ugvassistant.R;

public final class SizeClickListener implements View.OnClickListener {

    public final DualInputShowListener showListener;

    public SizeClickListener(DualInputShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public final void onClick(View view) {
        EditText edit = showListener.editText;
        String edit_string = edit.getText().toString();
        int cameraHeight = 0;
        // One character or none leaves 0, which always fails the check below; longer non-numeric
        // text makes parseInt throw.
        if (edit_string.length() > 1) {
            cameraHeight = Integer.parseInt(edit_string);
        }
        // Both bounds are inclusive: 80 and 400 pass, while 79 and 401 are rejected.
        if (cameraHeight < 80 || cameraHeight > 400) {
            AppUtils.postShortMessage(showListener.context.getString(R.string.value_should_in_range, 80, 400) + " " + showListener.context.getString(R.string.cm));
            return;
        } else {
            Preferences.setCameraHeight(cameraHeight);
            showListener.heightDialog.dismiss();
            showListener.widthDialog.show();
        }
    }
}
