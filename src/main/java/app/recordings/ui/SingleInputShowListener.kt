/*
 * Once the dialog is shown, its positive button's default click handling is replaced with a
 * CarHeightClickListener that receives this listener's text field, context and dialog.
 */
package app.recordings.ui

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class SingleInputShowListener(
    @JvmField val editText: EditText,
    @JvmField val context: Context,
    @JvmField val dialog: AlertDialog
) : DialogInterface.OnShowListener {
    /**
     * The replaced handler is the one that would have dismissed the dialog.
     */
    override fun onShow(
        dialog: DialogInterface?
    ) {
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
            CarHeightClickListener(this)
        )
    }
}
