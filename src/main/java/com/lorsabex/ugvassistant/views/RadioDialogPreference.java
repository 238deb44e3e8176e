/*
 * DialogPreference subtype that adds nothing: the settings screen recognises it by type to open
 * the sound dialog, and its pass-through constructors allow declaring it in preference XML.
 */
package com.lorsabex.ugvassistant.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Opens the warning sound dialog. SettingsFragment routes it to its own dialog
 * fragment, which reads and stores the values itself.
 */
public class RadioDialogPreference extends DialogPreference {
	public RadioDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public RadioDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public RadioDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadioDialogPreference(Context context) {
		super(context);
	}
}
