/*
 * Small static string helpers: null-or-empty and email checks, SQL literal quoting, and parsing of
 * a fixed date-time text form.
 */
package net.lanlemex.viewer.utils;

import android.util.Patterns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtilities {

    public static boolean isNullOrEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }

    public static boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Deprecated
    public static String getStringForQuery(String queryParam) {
        // single quotes are doubled so the value stays inside the SQL literal
        return "'" + (queryParam == null ? null : queryParam.replace("'", "''")) + "'";
    }

    public static Date getDateFromString (String _date) {
        Date date = null;

        SimpleDateFormat dateFormat = null;
        try {
            // The pattern uses the default locale and time zone; text that does not match makes
            // the method return null after printing the stack trace.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = dateFormat.parse(_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

}
