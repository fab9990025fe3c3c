package com.mivorio.dev137436.app386011;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Texts for playback times and download sizes, and the scale of the download progress bars. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** m:ss, or h:mm:ss from an hour on. */
    public static String formatMillis(long millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(long seconds) {
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** A byte count in the progress bars' unit, kilobytes, so that it fits an int. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }

    public static String formatBytes(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    public static String formatProgress(Context context, long bytes, long totalBytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }
}
