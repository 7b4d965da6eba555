/*
 * A dialog preference that holds an integer picked with a SeekBar from 0 to maxValue. While the
 * dialog is open, the slider position is kept in pendingValue and shown through summaryFormat.
 * Only a positive close that the change listener accepts copies it into value via setValue, which
 * persists it and updates the summary.
 */
package pl.beltavia.fontel;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SliderPreference extends DialogPreference {
    /**
     * value is the committed setting; pendingValue is the slider position while the dialog is open
     * and is discarded on cancel.
     */
    protected int value;
    protected int pendingValue;
    /**
     * A String.format pattern that receives the int value. While it is null, the summary is left
     * as is, but the dialog label formats it without a check, so it must be set before the dialog
     * opens.
     */
    protected String summaryFormat = null;
    protected int maxValue = 100;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDialogLayout(context, attrs);
    }

    public SliderPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDialogLayout(context, attrs);
    }

    private void updateSummary() {
        if(summaryFormat != null)
            setSummary(String.format(summaryFormat, value));
    }

    private void initDialogLayout(Context context, AttributeSet attrs) {
        setDialogLayoutResource(R.layout.slider_preference_dialog);
    }

    public void setSummaryFormat(String format) {
        summaryFormat = format;
        updateSummary();
    }

    /**
     * Takes effect the next time the dialog view is built, since the SeekBar's max is applied in
     * onCreateDialogView.
     */
    public void setMaxValue(int i) {
        maxValue = i;
    }

    /**
     * The value is persisted even when unchanged, but listeners and the summary are refreshed only
     * on a real change; e.g. with value 40, setValue(40) writes 40 and does not notify.
     */
    public void setValue(int newValue) {
        if (shouldPersist()) {
            persistInt(newValue);
        }
        if (newValue != value) {
            value = newValue;
            notifyChanged();
            updateSummary();
        }
    }

    @Override
    protected View onCreateDialogView() {
        // Starts each dialog from the committed value, so a drag in an earlier, cancelled dialog
        // does not carry over.
        pendingValue = value;
        View v = super.onCreateDialogView();
        final TextView summary = v.findViewById(R.id.value);
        summary.setText(String.format(summaryFormat, value));
        SeekBar seekBar = v.findViewById(R.id.slider_preference_seekbar);
        seekBar.setMax(maxValue);
        seekBar.setProgress(pendingValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the pending value and label; progress set from code is
                // ignored.
                if (fromUser) {
                    pendingValue = progress;
                    summary.setText(String.format(summaryFormat, progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not used
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Not used
            }
        });
        return v;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        int newValue = pendingValue;
        if (positiveResult) {
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
        super.onDialogClosed(positiveResult);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // On restore, the current value (0 on a fresh instance) is the fallback when nothing is
        // persisted. Otherwise the XML default, read by onGetDefaultValue as an int that falls
        // back to 0, is used.
        setValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
    }
}
