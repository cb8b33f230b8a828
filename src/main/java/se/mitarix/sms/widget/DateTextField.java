/*
 * Shows a Unix time given as decimal seconds as a localized date and time, and keeps the raw text
 * for getUnixTime.
 */
package se.mitarix.sms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class DateTextField extends TextView {

    /**
     * Shared by every instance and built with the default locale's date and time styles.
     */
    private static final DateFormat dateFormat = DateFormat.getDateTimeInstance();
    CharSequence unixTime;

    public DateTextField(Context context) {
        super(context);
    }

    public DateTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharSequence getUnixTime() {
        return unixTime;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // matches needs the whole string to be digits, so text like "17a" or "-5" is shown blank;
        // unixTime then keeps its earlier value.
        if (text != null && text.toString().matches("^[\\d]{1,}")) {
            unixTime = text;
            // Unix time is given in seconds, Date expects milliseconds
            super.setText(dateFormat.format(new Date(Long.valueOf(text.toString()) * 1000)), type);
        } else {
            super.setText("", type);
        }
    }
}
