/*
 * Replaces the positive button's click handling on the shown dialog with a SizeClickListener,
 * which gets this listener and with it the text field, context and both dialogs.
 */
package app.recordings.ui

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class DualInputShowListener(
    @JvmField val editText: EditText,
    @JvmField val context: Context,
    @JvmField val heightDialog: AlertDialog,
    @JvmField val widthDialog: AlertDialog
) : DialogInterface.OnShowListener {
    /**
     * The button exists only once the dialog is shown, and the new listener replaces the default
     * one that would close the dialog.
     */
    override fun onShow(
        dialog: DialogInterface?
    ) {
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
            SizeClickListener(this)
        )
    }
}
