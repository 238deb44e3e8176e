/*
 * An int preference edited with a seek bar: the value is clamped to min..max, persisted as an int
 * and shown either as is or divided by divisor. The constructor reads the bounds from XML.
 * onBindViewHolder wires the bound seek bar and text to key and progress listeners from
 * app.ui.fade, which use the static accessors and syncValueInternal to turn a drag into a stored
 * value. setValue is the other way in, and instance state is saved only when the value is not
 * persisted.
 */
package com.lorsabex.ugvassistant.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.R;

import app.ui.fade.SavedStateCreator;
import app.ui.fade.SeekBarKeyListener;
import app.ui.fade.SeekBarProgressListener;

/**
 * A seek bar preference that stores an int. When set to decimal, the value is shown divided by
 * the divisor: a stored 50 with divisor 10 reads 5.0.
 */
public class SeekBarPreferenceDouble extends Preference {
	/**
	 * Always within min and max after setValueInternal; the seek bar shows it as seekBarValue −
	 * min.
	 */
	int seekBarValue;
	int min;
	int max;
	int seekBarIncrement;
	boolean trackingTouch;
	/**
	 * Views from the latest bind; valueTextView is left null when the value is hidden, so later
	 * updates skip it.
	 */
	SeekBar seekBar;
	TextView valueTextView;
	boolean adjustable;
	boolean showSeekBarValue;
	boolean decimal;
	double divisor = 1.0;

	public SeekBarPreferenceDouble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// Reads the same styleable as androidx's SeekBarPreference, so it takes the same XML
		// attributes. min is stored before setMax and setSeekBarIncrement because both clamp
		// against it: max is raised to min, and the increment is capped at max − min.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference, defStyleAttr, defStyleRes);
		min = a.getInt(R.styleable.SeekBarPreference_min, 0);
		setMax(a.getInt(R.styleable.SeekBarPreference_android_max, 100));
		// An increment of 0 leaves the field unchanged, and onBindViewHolder then adopts the seek
		// bar's own key increment.
		setSeekBarIncrement(a.getInt(R.styleable.SeekBarPreference_seekBarIncrement, 0));
		adjustable = a.getBoolean(R.styleable.SeekBarPreference_adjustable, true);
		showSeekBarValue = a.getBoolean(R.styleable.SeekBarPreference_showSeekBarValue, true);
		a.recycle();
	}

	public SeekBarPreferenceDouble(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public SeekBarPreferenceDouble(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.seekBarPreferenceStyle);
	}

	public SeekBarPreferenceDouble(Context context) {
		this(context, null);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		holder.itemView.setOnKeyListener(new SeekBarKeyListener(this));
		seekBar = (SeekBar) holder.findViewById(R.id.seekbar);
		valueTextView = (TextView) holder.findViewById(R.id.seekbar_value);
		if (valueTextView != null) {
			if (showSeekBarValue) {
				valueTextView.setVisibility(View.VISIBLE);
			} else {
				valueTextView.setVisibility(View.GONE);
				valueTextView = null;
			}
		}
		if (seekBar == null) {
			return;
		}
		seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this));
		// The bar runs from 0 to max − min and its progress is the value less min: with min 10,
		// max 60 and value 25, the bar gets max 50 and progress 15.
		seekBar.setMax(max - min);
		if (seekBarIncrement != 0) {
			seekBar.setKeyProgressIncrement(seekBarIncrement);
		} else {
			seekBarIncrement = seekBar.getKeyProgressIncrement();
		}
		seekBar.setProgress(seekBarValue - min);
		if (valueTextView != null) {
			valueTextView.setText(formatValue(seekBarValue));
		}
		seekBar.setEnabled(isEnabled());
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		// The persisted int wins over the default; a default that is not an Integer fails the
		// cast.
		setValue(getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue));
	}

	public void setMin(int min) {
		if (min > max) {
			min = max;
		}
		if (min != this.min) {
			this.min = min;
			notifyChanged();
		}
	}

	public void setMax(int max) {
		if (max < min) {
			max = min;
		}
		if (max != this.max) {
			this.max = max;
			notifyChanged();
		}
	}

	public final void setSeekBarIncrement(int seekBarIncrement) {
		if (seekBarIncrement != this.seekBarIncrement) {
			// Negative steps count as positive and are capped at the range: with min 0 and max
			// 100, −150 gives 100.
			this.seekBarIncrement = Math.min(max - min, Math.abs(seekBarIncrement));
			notifyChanged();
		}
	}

	public void setDecimal(boolean decimal) {
		this.decimal = decimal;
		notifyChanged();
	}

	public void setDivisor(double divisor) {
		this.divisor = divisor;
		notifyChanged();
	}

	public void setValue(int value) {
		setValueInternal(value, true);
	}

	public int getValue() {
		return seekBarValue;
	}

	private String formatValue(int value) {
		// An int divided by a double keeps the fraction: 25 with divisor 10 shows 2.5, and with
		// divisor 1 a decimal 50 shows 50.0.
		return decimal ? String.valueOf(value / divisor) : String.valueOf(value);
	}

	/**
	 * Clamps first, then acts only on a real change: the text, the persisted int and, when asked,
	 * notifyChanged. Passing false skips the rebind when the bar itself is the source.
	 */
	private void setValueInternal(int value, boolean notifyChanged) {
		if (value < min) {
			value = min;
		}
		if (value > max) {
			value = max;
		}
		if (value != seekBarValue) {
			seekBarValue = value;
			if (valueTextView != null) {
				valueTextView.setText(formatValue(seekBarValue));
			}
			persistInt(value);
			if (notifyChanged) {
				notifyChanged();
			}
		}
	}

	/**
	 * Stores the seek bar's position when the change listener accepts it; otherwise the seek bar
	 * goes back to the stored value.
	 */
	public static void syncValueInternal(SeekBarPreferenceDouble preference, SeekBar seekBar) {
		// Progress is offset by min, so progress 15 with min 10 means value 25.
		int value = preference.min + seekBar.getProgress();
		if (value != preference.seekBarValue) {
			if (preference.callChangeListener(value)) {
				preference.setValueInternal(value, false);
			} else {
				seekBar.setProgress(preference.seekBarValue - preference.min);
			}
		}
	}

	/**
	 * The fields are package-private and the listeners live in app.ui.fade, another package, so
	 * these static accessors are how that code reaches them.
	 */
	public static boolean isAdjustable(SeekBarPreferenceDouble preference) {
		return preference.adjustable;
	}

	public static SeekBar getSeekBar(SeekBarPreferenceDouble preference) {
		return preference.seekBar;
	}

	public static TextView getValueTextView(SeekBarPreferenceDouble preference) {
		return preference.valueTextView;
	}

	public static boolean isDecimal(SeekBarPreferenceDouble preference) {
		return preference.decimal;
	}

	public static int getMinValue(SeekBarPreferenceDouble preference) {
		return preference.min;
	}

	public static double getDivisor(SeekBarPreferenceDouble preference) {
		return preference.divisor;
	}

	public static boolean isTrackingTouch(SeekBarPreferenceDouble preference) {
		return preference.trackingTouch;
	}

	public static void setTrackingTouch(SeekBarPreferenceDouble preference, boolean trackingTouch) {
		preference.trackingTouch = trackingTouch;
	}

	public static int getSeekBarValue(SeekBarPreferenceDouble preference) {
		return preference.seekBarValue;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// The value is stored, so there is nothing to keep.
			return superState;
		}
		final SavedState state = new SavedState(superState);
		state.seekBarValue = seekBarValue;
		state.min = min;
		state.max = max;
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only this exact SavedState class is unpacked; null or any other state goes straight to
		// the superclass.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		seekBarValue = savedState.seekBarValue;
		min = savedState.min;
		max = savedState.max;
		// notifyChanged rebinds the row, so the bar and text show the restored numbers.
		notifyChanged();
	}

	/**
	 * Writes and reads seekBarValue, min and max in the same order after the superclass state;
	 * changing one side alone breaks restoring.
	 */
	public static class SavedState extends BaseSavedState {
		@SuppressWarnings("unchecked")
		public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();

		int seekBarValue;
		int min;
		int max;

		public SavedState(Parcel source) {
			super(source);
			seekBarValue = source.readInt();
			min = source.readInt();
			max = source.readInt();
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(seekBarValue);
			dest.writeInt(min);
			dest.writeInt(max);
		}
	}
}
