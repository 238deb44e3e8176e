/*
 * DialogPreference subtype with no behaviour of its own: its type alone lets the settings screen
 * choose the dialog. The constructors pass straight through, so it can be declared in preference
 * XML.
 */
package com.lorsabex.ugvassistant.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Opens a check-box dialog (encode, sounds, AR elements). SettingsFragment routes it to its own dialog
 * fragment, which reads and stores the values itself.
 */
public class CheckDialogPreference extends DialogPreference {
	public CheckDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CheckDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CheckDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckDialogPreference(Context context) {
		super(context);
	}
}
