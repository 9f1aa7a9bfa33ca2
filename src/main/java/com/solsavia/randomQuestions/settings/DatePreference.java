/*
 * Backs a date setting with a string preference. The dialog's DatePicker is filled from the stored
 * date; on a positive close, the picked date is formatted and persisted if the change listener
 * accepts it. The static getDateFor and getDateForString let code outside the settings screen read
 * the same value without the preference object.
 */
package com.solsavia.randomQuestions.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A preference that picks a date in a dialog and stores it as a "yyyy-MM-dd" string under its
 * key.
 */
public class DatePreference extends DialogPreference {
    private final String TAG = DatePreference.class.getSimpleName();

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private DatePicker mDatePicker;

    public DatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        // A new picker is made for each dialog, and onBindDialogView fills it afterwards.
        mDatePicker = new DatePicker(getContext());
        return mDatePicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        Calendar date = getDateFor(getSharedPreferences(), getKey());
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        mDatePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            Calendar date = Calendar.getInstance();
            // Only the date fields are set; the time of day left over from getInstance is dropped
            // by the format.
            date.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());

            // Locale.US keeps the digits plain, so getDateFor's parser with the same pattern reads
            // the value back whatever the device locale.
            String value = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date.getTime());
            if (callChangeListener(value)) {
                persistString(value);
            }
        }
    }

    /**
     * The stored date, or today when none is stored.
     */
    public static Calendar getDateFor(SharedPreferences prefs, String key) {
        Calendar date = Calendar.getInstance();
        String value = prefs.getString(key, null);

        if (value != null) {
            try {
                date.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value));
            } catch (ParseException e) {
                // An unreadable value counts as none stored.
            }
        }

        return date;
    }

    /**
     * The stored date, or today, in the default date format.
     */
    public static String getDateForString(SharedPreferences prefs, String key) {
        // Formats in the device's default date style for display, unlike the fixed stored pattern.
        return DateFormat.getDateInstance().format(getDateFor(prefs, key).getTime());
    }
}
