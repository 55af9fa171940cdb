package com.vellavan.wander2;

import android.graphics.Color;
import android.util.Patterns;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static date, email and colour helpers.
 */
public class Function {

    /** The latest allowed birth instant, in ms, for someone at least the given years old. */
    public static long getBirthdateTimestamp(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        return c.getTimeInMillis();
    }

    /** Birthdate value of the realtime geo tree for an age: a larger age gives a smaller value. */
    public static long getBirthdate(int age) {
        return getBirthdateTimestamp(age);
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Display form of a date; "" for none. */
    public static String DateToString(Date date) {
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static String DateToStringMySql(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /** Parses "yyyy-M-d" (padded or not); null when the text is null or not a date. */
    public static Date StringToDateMySql(String date) {
        if (date == null) return null;
        try {
            return new SimpleDateFormat("yyyy-M-d", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Seconds since the epoch. */
    public static int nowTS() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Colour between cA (t = 0) and cB (t = 1). */
    public static int Transform(int cA, int cB, float t) {
        return Color.argb(
                (int) (Color.alpha(cA) + (Color.alpha(cB) - Color.alpha(cA)) * t),
                (int) (Color.red(cA) + (Color.red(cB) - Color.red(cA)) * t),
                (int) (Color.green(cA) + (Color.green(cB) - Color.green(cA)) * t),
                (int) (Color.blue(cA) + (Color.blue(cB) - Color.blue(cA)) * t));
    }
}
