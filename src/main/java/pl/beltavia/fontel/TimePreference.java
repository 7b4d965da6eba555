/*
 * A dialog preference that stores a time of day as an "HH:mm" string, edited with a 24-hour
 * TimePicker. The string is split into the hour and minute fields when the initial value is set.
 * The picker is loaded from those fields, and on a positive close the fields are read back and the
 * zero-padded string is persisted if the change listener accepts it. The summary is always built
 * from the fields.
 */
package pl.beltavia.fontel;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class TimePreference extends DialogPreference {

    private int hour = 0;
    private int minute = 0;
    private TimePicker picker = null;

    public TimePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);
    }

    /**
     * Returns 0 for input that is not exactly two colon-separated parts or not numeric, e.g.
     * "7:05" gives 7, while "7" and "ab:05" give 0. The range is not checked, so "25:00" gives 25.
     */
    public static int parseHour(String time) {
        String[] pieces = time.split(":");

        if(pieces.length != 2)
            return 0;

        try {
            return Integer.parseInt(pieces[0]);
        } catch(NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Same rules as parseHour for the second part, e.g. "07:5" gives 5.
     */
    public static int parseMinute(String time) {
        String[] pieces = time.split(":");

        if(pieces.length != 2)
            return 0;

        try {
            return Integer.parseInt(pieces[1]);
        } catch(NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public CharSequence getSummary() {
        return String.format("%02d:%02d", hour, minute);
    }

    /**
     * The picker already exists here because onCreateDialogView runs first and assigns it.
     */
    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
    }

    @Override
    protected View onCreateDialogView() {
        picker=new TimePicker(getContext());
        picker.setIs24HourView(true);
        return(picker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if(positiveResult) {
            hour = picker.getCurrentHour();
            minute = picker.getCurrentMinute();

            String time=String.format("%02d:%02d",
                    hour,
                    minute);

            if (callChangeListener(time)) {
                persistString(time);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String time=null;

        if (restoreValue) {
            // A null default on restore falls back to midnight when nothing is persisted.
            if (defaultValue==null) {
                time = getPersistedString("00:00");
            }
            else {
                time = getPersistedString(defaultValue.toString());
            }
        }
        else {
            time = defaultValue.toString();
        }

        hour=parseHour(time);
        minute=parseMinute(time);
        // Passes the freshly formatted time through setSummary, so the displayed preference
        // updates.
        setSummary(getSummary());
    }
}
