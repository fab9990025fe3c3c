// Stands in for a SHOUTcast v1 server, the host of the podcasts' live stream: on 127.0.0.1 it
// broadcasts stubs/host/audio/live.mp3 (or the MP3 files of a folder) in a loop, at their bitrate,
// to every listener of /stream (also / and /;), and serves /7.html, the v1 statistics page,
// computed from its own live listeners: current,status,peak,max,unique,bitrate,song title.
// Run alone: java stubs/server/ShoutcastStandIn.java [port=18000] [file or folder=stubs/host/audio/live.mp3] [max=32]
package com.mivorio.dev137436.app386011;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Runs one shared broadcast thread that cuts the songs into chunks, plus an accept thread and one
 * thread per connection, all sharing the listeners list. Every read or change of that list and of
 * peakListeners happens while holding its lock. The bitrate, songTitle and running fields are
 * volatile because the broadcast thread writes them while serve and statistics read them.
 */
public class ShoutcastStandIn {
    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final ServerSocket server;
    private final File[] songs;
    private final int maxListeners;
    private final List<Listener> listeners = new ArrayList<>();
    private int peakListeners;
    private volatile String songTitle = "";
    private volatile int bitrate = 128;
    private volatile boolean running = true;

    private static final class Listener {
        final InetAddress address;
        /**
         * Holds up to 50 chunks, about five seconds of audio. The broadcast uses offer, so a
         * listener that falls this far behind loses new chunks instead of stalling every other
         * listener.
         */
        final BlockingQueue<byte[]> chunks = new ArrayBlockingQueue<>(50);

        Listener(InetAddress address) {
            this.address = address;
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18000;
        File audio = new File(args.length > 1 ? args[1] : "stubs/host/audio/live.mp3");
        ShoutcastStandIn standIn = start(port, audio, args.length > 2 ? Integer.parseInt(args[2]) : 32);
        System.out.println("SHOUTcast v1 stand-in on http://127.0.0.1:" + standIn.port() + "/stream and /7.html");
        // The server threads are daemons, so joining the main thread on itself keeps the JVM alive
        // until it is killed.
        Thread.currentThread().join();
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port) the file or the MP3 files of a folder. */
    public static ShoutcastStandIn start(int port, File audio, int maxListeners) throws IOException {
        // With a folder, only names ending in .mp3 are played. Sorting File objects orders them by
        // path, so the loop plays them alphabetically.
        File[] songs = audio.isDirectory() ? audio.listFiles((dir, name) -> name.endsWith(".mp3")) : new File[] {audio};
        Arrays.sort(songs);
        ShoutcastStandIn standIn = new ShoutcastStandIn(port, songs, maxListeners);
        standIn.thread(standIn::accept);
        standIn.thread(standIn::broadcast);
        return standIn;
    }

    private ShoutcastStandIn(int port, File[] songs, int maxListeners) throws IOException {
        this.server = new ServerSocket();
        // Reuse must be enabled before bind to take effect. It lets a port that was just closed be
        // bound again.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.songs = songs;
        this.maxListeners = maxListeners;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        running = false;
        // Closing the socket makes the blocked accept throw, which ends the accept thread.
        // Clearing running ends the broadcast loop at its next check.
        server.close();
    }

    private void thread(Runnable body) {
        Thread thread = new Thread(body, "shoutcast-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (running) {
            try {
                Socket socket = server.accept();
                thread(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // If the client closes before sending a line, readLine gives null and String.valueOf
            // turns it into "null". That splits into one element, so path becomes "" and the
            // client gets a 404.
            String[] request = String.valueOf(in.readLine()).split(" ");
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // headers are not needed
            }
            String path = request.length > 1 ? request[1] : "";
            if (path.equals("/7.html")) {
                String body = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + statistics() + "</body></html>";
                // Content-Length uses the character count. This equals the byte count because
                // ISO-8859-1 encodes each character as one byte.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                        .getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.equals("/stream") || path.equals("/") || path.equals("/;")) {
                Listener listener = new Listener(s.getInetAddress());
                synchronized (listeners) {
                    // The capacity check and the add happen under the same lock, so two
                    // connections arriving together cannot both take the last free slot.
                    if (listeners.size() >= maxListeners) {
                        out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                        return;
                    }
                    listeners.add(listener);
                    // The peak only ever grows. It is updated while the lock is still held so that
                    // it matches the size just reached.
                    peakListeners = Math.max(peakListeners, listeners.size());
                }
                try {
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Stand-in live stream\r\nicy-br: "
                            + bitrate + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    while (running) {
                        // Blocks until the broadcast hands over the next chunk. A write to a
                        // closed client throws IOException, and the finally block then frees the
                        // slot.
                        out.write(listener.chunks.take());
                    }
                } finally {
                    synchronized (listeners) {
                        listeners.remove(listener);
                    }
                }
            } else {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    private String statistics() {
        synchronized (listeners) {
            Set<InetAddress> unique = new HashSet<>();
            for (Listener listener : listeners) {
                unique.add(listener.address);
            }
            // Current listeners, then a fixed status of 1, peak, max, distinct client addresses,
            // bitrate and title, all joined by commas. For example, two connections from one
            // address under a limit of 32 give "2,1,2,32,1,128,live".
            return listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + unique.size() + ","
                    + bitrate + "," + songTitle;
        }
    }

    /** The one source: plays the songs in a loop in tenths of a second and hands each to every listener. */
    private void broadcast() {
        try {
            while (running) {
                for (File song : songs) {
                    byte[] data = Files.readAllBytes(song.toPath());
                    // Each song sets its own bitrate before its chunks go out, so the statistics
                    // page and new listeners' icy-br follow the song being played.
                    bitrate = bitrate(data);
                    songTitle = song.getName().replaceFirst("\\.mp3$", "");
                    // One chunk is a tenth of a second of audio at that bitrate, for example 128 *
                    // 1000 / 8 / 10 = 1600 bytes. Sleeping 100 ms per chunk keeps the stream at
                    // real time.
                    int chunk = bitrate * 1000 / 8 / 10;
                    for (int at = 0; at < data.length && running; at += chunk) {
                        byte[] bytes = Arrays.copyOfRange(data, at, Math.min(data.length, at + chunk));
                        synchronized (listeners) {
                            for (Listener listener : listeners) {
                                listener.chunks.offer(bytes);
                            }
                        }
                        Thread.sleep(100);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // A failed read ends the broadcast and clears running, which also stops the accept
            // loop and every listener's loop at their next check.
            running = false;
        }
    }

    /** The bitrate of the first MPEG audio layer III frame after any ID3v2 tag, 128 if none is found. */
    private static int bitrate(byte[] data) {
        int at = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // An ID3v2 size is stored in four bytes of 7 bits each (syncsafe) and does not count
            // the 10-byte header. A size of 0 0 2 1, for example, skips 10 + 257 = 267 bytes.
            at = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        for (; at + 2 < data.length; at++) {
            // Looks for eleven set sync bits (0xff, then the top three bits of the next byte)
            // followed by layer bits 01, which mean layer III. The two version bits are not
            // checked, so both 0xfb and 0xf3 match.
            if ((data[at] & 0xff) == 0xff && (data[at + 1] & 0xe6) == 0xe2) {
                int index = (data[at + 2] & 0xf0) >> 4;
                if (index > 0 && index < 15) {
                    // A set version bit (0x08) selects the MPEG-1 table. For example, a third byte
                    // of 0x90 gives index 9, which is 128 for MPEG-1 or 80 otherwise.
                    return (data[at + 1] & 0x08) != 0 ? MPEG1_L3_KBPS[index] : MPEG2_L3_KBPS[index];
                }
            }
        }
        // Index 0 and index 15 are skipped by the search. A file with no matching frame falls back
        // to 128.
        return 128;
    }
}
