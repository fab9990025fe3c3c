package com.mivorio.dev137436.app386011;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of feeds and tags (RFC 822 as in RSS, W3C-DTF / ISO 8601 as in Atom, down to a
 * bare year) and writes the app's own stamps, which sort as text in time order.
 */
public final class DateParser {

    /** The app's stamps: UTC, to the millisecond, with the ISO zone "Z". */
    private static final String STAMP = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** Most precise first; an ISO zone ("Z", "+01:00") is read as RFC 822 ("+0000", "+0100"). */
    private static final String[] FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd",
            "yyyy-MM",
            "yyyy"
    };

    private DateParser() {
    }

    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(STAMP, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String nowString() {
        return format(new Date());
    }

    /** The date text names, or null when text is null or in none of the formats. */
    public static Date parse(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.length() > 10 && s.charAt(10) == 'T') {
            s = s.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        }
        for (String pattern : FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            if (date != null && position.getIndex() == s.length()) return date;
        }
        return null;
    }

    /** "5 minutes ago", "2 days ago" ...: date as seen from now. */
    public static String formatRelative(Date date, Date now) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
