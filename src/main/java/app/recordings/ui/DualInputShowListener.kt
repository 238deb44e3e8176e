package app.recordings.ui

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class DualInputShowListener(
    val editText: EditText,
    val context: Context,
    val dialog0: AlertDialog,
    val dialog1: AlertDialog
) : DialogInterface.OnShowListener {
    override fun onShow(
        dialog: DialogInterface?
    ) {
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
            SizeClickListener(this)
        )
    }
}
