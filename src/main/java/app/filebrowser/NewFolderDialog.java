/*
 * Asks for a new folder name in an AlertDialog and passes an accepted name to the listener. The
 * buttons get their real click handlers in onShow, once the dialog exists: cancel closes it, and
 * OK, disabled at first, creates the folder and dismisses only when isValidName accepts the text,
 * so an invalid name leaves the dialog open. A NameTextWatcher receives the OK button along with
 * this dialog.
 */
package app.filebrowser;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorsabex.ugvassistant.R;

import java.util.Objects;

/**
 * Subclasses must implement at least isValidName method
 */
public abstract class NewFolderDialog extends DialogFragment {

    public interface NewFolderListener {

    }

    /**
     * Must be a FileBrowserFragment when set, since OK casts it; while null, a valid name only
     * closes the dialog.
     */
    public NewFolderListener listener = null;

    /**
     * Check if entered string is a valid folder name in a parent scope
     * @param name New folder name
     * @return Whether name is acceptable or not
     */
    @SuppressWarnings("JavadocReference")
    public abstract boolean isValidName(String name);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // content view inflated from a layout resource
        builder.setView(R.layout.browser_dialog_folder_name);
        builder.setTitle(R.string.browser_new_folder);
        builder.setNegativeButton(android.R.string.cancel, null);
        // The null listeners only create the buttons; the handlers set in onShow replace the
        // default one, which would close the dialog on any click.
        builder.setPositiveButton(android.R.string.ok, null);
        Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final AlertDialog dialog = (AlertDialog)dialogInterface;
                // Throws NullPointerException if the inflated layout has no edit_text view.
                final EditText text = Objects.requireNonNull(dialog.findViewById(R.id.edit_text), "");
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Stays disabled until something else enables it; the watcher added below is given
                // this button.
                button.setEnabled(false);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String name = text.getText().toString();
                        if (isValidName(name)) {
                            if (listener != null) {
                                ((FileBrowserFragment)listener).createFolder(name);
                            }
                            dialog.dismiss();
                        }
                    }
                });
                text.addTextChangedListener(new NameTextWatcher(NewFolderDialog.this, button));
            }
        });
        return dialog;
    }

}
