/*
 * TextWatcher that reruns the dialog's name check after every edit and mirrors the result in the
 * button's enabled state.
 */
package app.filebrowser;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Enables the new-folder dialog's OK button only while the entered name is valid.
 */
public class NameTextWatcher implements TextWatcher {

    public final NewFolderDialog dialog;
    public final Button button;

    public NameTextWatcher(NewFolderDialog dialog, Button button) {
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only this callback acts; the other two are empty because the whole text is checked after
        // each change.
        button.setEnabled(dialog.isValidName(s.toString()));
    }
}
