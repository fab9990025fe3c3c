package com.mivorio.dev137436.app386011;

import android.os.Environment;
import android.util.AtomicFile;
import android.webkit.URLUtil;

import com.mivorio.dev137436.app386011.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by episode URL. Every change is reported to the listener
 * with the entry's state. Saved to and read from a file in the app's files by the saver, loader
 * and updater services.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String filename, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheLookup.Listener listener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Creates the entry on the first change of a key
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void stored(String key, CacheItem item) {
        CacheLookup.Listener l = listener;
        if (l != null)
            l.onItemStored(key, item.status);
    }

    final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    final synchronized CacheState getState(String key) {
        return getItem(key).status;
    }

    final synchronized void setProgressWithStatus(String key, int progress, CacheState status) {
        CacheItem item = obtain(key);
        item.position = progress;
        item.status = status;
        stored(key, item);
    }

    final synchronized void setProgress2(String key, int progress) {
        CacheItem item = obtain(key);
        item.position = progress;
        stored(key, item);
    }

    final synchronized void setStatus(String key, CacheState status) {
        CacheItem item = obtain(key);
        item.status = status;
        stored(key, item);
    }

    final synchronized void setKeepFlag(String key, boolean keep) {
        CacheItem item = obtain(key);
        item.keep = keep;
        stored(key, item);
    }

    final synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        item.fileName = path;
        stored(key, item);
    }

    final synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    final synchronized int getIndex(String key) {
        return getItem(key).position;
    }

    /**
     * A key is cached while its downloaded file is kept.
     */
    final synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep && item.fileName != null && item.fileName.length() > 0;
    }

    final synchronized String getFilePath(String key) {
        return getItem(key).fileName;
    }

    /**
     * The app's own folder on external storage, which needs no storage permission.
     */
    final String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev137436.app386011/files/" + Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /**
     * The file a download of the key is written to; the hash of the URL keeps equal file names
     * of different episodes apart.
     */
    final String getTempPath(String key) {
        return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    /**
     * The entries of the other map replace entries of this one under the same key.
     */
    final void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    final void writeTo(File file) throws IOException {
        Map<String, CacheItem> copy;
        synchronized (this) {
            copy = new HashMap<>(items);
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream fos = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.keep);
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeInt(item.position);
            }
            out.flush();
            atomicFile.finishWrite(fos);
        } catch (IOException e) {
            atomicFile.failWrite(fos);
            throw e;
        }
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()));
        try {
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.status = CacheState.valueOf(in.readUTF());
                item.keep = in.readBoolean();
                item.fileName = in.readUTF();
                item.position = in.readInt();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
