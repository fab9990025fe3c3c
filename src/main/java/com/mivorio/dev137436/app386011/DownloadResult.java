package com.mivorio.dev137436.app386011;

/**
 * A live stream's statistics: the seven fields of a SHOUTcast v1 /7.html page
 * (currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle).
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /** The "no statistics" result; callers compare it by reference. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The current song title, never null. */
    public String getTitle() {
        return title;
    }

    /** Parses the 7.html page; null when its body is not the seven comma-separated fields. */
    static DownloadResult parse(String html) {
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new DownloadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
