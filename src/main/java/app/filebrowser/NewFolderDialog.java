package app.filebrowser;

import a.b.a.l;
import a.h.a.e_2;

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
public abstract class NewFolderDialog extends e_2 {

    public interface NewFolderListener {

    }

    public NewFolderListener listener = null;

    /**
     * Check if entered string is a valid folder name in a parent scope
     * @param name New folder name
     * @return Whether name is acceptable or not
     */
    @SuppressWarnings("JavadocReference")
    public abstract boolean isValidName(String name);

    @Override
    public void a(Activity activity) {
        F_2 = true;
    }

    @Override
    public Dialog f(Bundle savedInstanceState) {
        l.a_2 builder = new l.a_2(h());
        // content view inflated from a layout resource
        builder.a_5.z = null;
        builder.a_5.y = R.layout.browser_dialog_folder_name;
        builder.a_5.E = false;
        builder.b(R.string.browser_new_folder);
        builder.a(android.R.string.cancel, null);
        builder.b(android.R.string.ok, null);
        Dialog dialog = builder.a();
        // Button handlers are attached once the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final l dialog = (l)dialogInterface;
                final EditText text = (EditText)Objects.requireNonNull(dialog.a().a(R.id.edit_text), "");
                dialog.a(l.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                Button button = dialog.a(l.BUTTON_POSITIVE);
                // OK starts disabled; the button is handed to NameTextWatcher together with this
                // dialog.
                button.setEnabled(false);
                // Dismisses only for a valid name, so an invalid entry keeps the dialog open.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String name = text.getText().toString();
                        if (isValidName(name)) {
                            // listener must be a FileBrowserFragment, since it is cast to one.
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
