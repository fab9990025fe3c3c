package com.mivorio.dev137436.app386011;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The tags of an audio file (title, artist, album, year), read from its ID3v2 tag (versions 2.3
 * and 2.4: frames TIT2, TPE1, TALB, TYER, TDRC) or, when it has none, its ID3v1 tag. Tags the
 * file lacks are empty strings.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * Reads the tags from the start of the file; length is the file's length in bytes, or -1 when
     * unknown (then no ID3v1 tag is looked for).
     */
    static TrackInfo read(InputStream stream, long length) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        TrackInfo info = new TrackInfo();
        byte[] header = new byte[10];
        int n = 0;
        for (int r; n < 10 && (r = in.read(header, n, 10 - n)) > 0; ) {
            n += r;
        }
        if (n == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3'
                && (header[3] == 3 || header[3] == 4)) {
            int version = header[3];
            byte[] tag = new byte[syncsafe(header, 6)];
            in.readFully(tag);
            int pos = 0;
            if ((header[5] & 0x40) != 0) {
                // extended header: v2.4 counts its own size field, v2.3 does not
                pos = version == 4 ? syncsafe(tag, 0) : 4 + bigEndian(tag, 0);
            }
            while (pos + 10 <= tag.length && tag[pos] != 0) {
                String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
                int size = version == 4 ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + 4);
                pos += 10;
                if (size <= 0 || pos + size > tag.length) {
                    break;
                }
                String text = text(tag, pos, size);
                if (id.equals("TIT2")) {
                    info.title = text;
                } else if (id.equals("TPE1")) {
                    info.artist = text;
                } else if (id.equals("TALB")) {
                    info.album = text;
                } else if (id.equals("TYER") || id.equals("TDRC")) {
                    info.year = text.length() > 4 ? text.substring(0, 4) : text;
                }
                pos += size;
            }
            return info;
        }
        if (length >= 128 + n) {
            long skip = length - 128 - n;
            while (skip > 0) {
                long s = in.skip(skip);
                if (s <= 0) {
                    throw new EOFException();
                }
                skip -= s;
            }
            byte[] v1 = new byte[128];
            in.readFully(v1);
            if (v1[0] == 'T' && v1[1] == 'A' && v1[2] == 'G') {
                info.title = latin1(v1, 3, 30);
                info.artist = latin1(v1, 33, 30);
                info.album = latin1(v1, 63, 30);
                info.year = latin1(v1, 93, 4);
            }
        }
        return info;
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    /** A text frame: one encoding byte (0 Latin-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8), then text. */
    private static String text(byte[] b, int at, int size) {
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        int encoding = b[at];
        if (encoding < 0 || encoding > 3) {
            return "";
        }
        return untilNul(new String(b, at + 1, size - 1, charsets[encoding]));
    }

    private static String latin1(byte[] b, int at, int size) {
        return untilNul(new String(b, at, size, StandardCharsets.ISO_8859_1));
    }

    private static String untilNul(String s) {
        int end = s.indexOf('\0');
        return (end >= 0 ? s.substring(0, end) : s).trim();
    }
}
