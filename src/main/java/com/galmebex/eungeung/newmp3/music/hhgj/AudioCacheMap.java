/*
 * Keeps per-uri download state in memory and persists it through a versioned binary file. Mutators
 * hold the map's lock only while they change the entry, and they report to the callbacks after
 * releasing it. File reads and writes also share one static lock, and entries are snapshotted
 * before that lock is taken, so the two locks never nest. Any setter creates an entry for a key
 * that is not yet tracked.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache: each track's CacheItem by its uri. AudioCacheService changes it on the main
 * thread while AudioCacheSaver and AudioCacheUpdater write it on theirs, so every access holds
 * the map's lock. A state or downloaded change is reported to statusCallback; a file that the map
 * itself removes (a replaced path) is reported to deleteCallback.
 * <p>
 * The cache file (in the app's files dir, under the name AudioCacheService gives) is written by
 * write and read by read: an int version, an int count, then per entry the uri, the state name,
 * the downloaded flag, whether it has a path, the path ("" for none), and the saved position.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String uri, String path, boolean isDeleted);
    }

    /**
     * Written first in every file; read rejects a file whose first int differs.
     */
    private static final int FILE_VERSION = 1;
    /**
     * Static, so it keeps file access apart across every map instance, not just within one.
     */
    private static final Object fileLock = new Object();

    /** Shared stand-in for "no map". */
    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /** Where downloads go; AudioCacheService sets it, since a map has no Context. */
    static volatile String directory;

    /**
     * Volatile because it is set and read on different threads; each use reads it once into a
     * local.
     */
    volatile DeleteCallback deleteCallback;
    volatile CachePlaybackTask.CacheStatusCallback statusCallback;

    /**
     * Guarded by this; read fills a new map's entries before that map is returned to anyone.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /** The entry, or CacheItem.empty() when the key is not tracked. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Never null: a null or unknown key gets CacheItem.empty(), so getState needs no null
        // check.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** Tracks the key if needed; a new state is reported to statusCallback. */
    public void setState(String key, CacheItem.CacheState state) {
        if (key == null || state == null) return;
        synchronized (this) {
            CacheItem item = obtain(key);
            // An unchanged state returns without reporting, so listeners hear only real changes.
            if (item.state == state) return;
            item.state = state;
        }
        // Reported after the lock is released, so the callback never runs while this map is
        // locked.
        reportStatus(key, state);
    }

    /** Tracks the key if needed; a changed flag is reported to statusCallback with the state. */
    public void setDownloaded(String key, boolean downloaded) {
        if (key == null) return;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.downloaded == downloaded) return;
            item.downloaded = downloaded;
            // The state is read under the same lock, so the report pairs the new flag with the
            // state current at that moment.
            state = item.state;
        }
        reportStatus(key, state);
    }

    public synchronized boolean isInCache(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // An entry marked downloaded but without a path does not count as cached.
        return item != null && item.downloaded && item.filePath != null;
    }

    /**
     * The path recorded for a tracked key. Any other argument is taken as a file name or path:
     * an absolute path comes back as it is, a name is resolved against getDirectory().
     */
    public synchronized String getFilePath(String key) {
        if (key == null) return null;
        CacheItem item = items.get(key);
        if (item != null && item.filePath != null) return item.filePath;
        // Example: with directory /d, the untracked "a.mp3" gives /d/a.mp3. "/x/a.mp3" comes back
        // unchanged, and so does any name while directory is null.
        if (new File(key).isAbsolute() || directory == null) return key;
        return new File(directory, key).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path under getDirectory() that only this uri maps to: the SHA-1 of the uri, plus the
     * extension of the uri's last path segment when it has a short one.
     */
    public String createPath(String key) {
        StringBuilder name = new StringBuilder();
        try {
            // Each byte becomes two lowercase hex digits, so the name is 40 characters before any
            // extension. A null key fails here with a NullPointerException.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // Example: "song.mp3" has its dot at 4 and length 8; 8-4=4 ≤ 6 and "mp3" is alphanumeric,
        // so ".mp3" is kept. "file.download" gives 13-4=9, so it gets no extension. A trailing dot
        // fails the pattern.
        if (dot >= 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            name.append(segment.substring(dot));
        }
        return new File(getDirectory(), name.toString()).getPath();
    }

    /** Tracks the key if needed. A different file the key had before is deleted. */
    public void setPath(String key, String path) {
        if (key == null) return;
        String oldPath;
        synchronized (this) {
            CacheItem item = obtain(key);
            // The old path is captured under the lock, so the file deleted afterwards is the one
            // this call replaced.
            oldPath = item.filePath;
            item.filePath = path;
        }
        // Runs outside the lock. Passing null as the new path still deletes an existing old file.
        deleteReplaced(key, oldPath, path);
    }

    public synchronized void setProgress(String key, int progress) {
        if (key != null) obtain(key).progress = progress;
    }

    /**
     * Copies other's entries into this map; they replace this map's entries for the same keys
     * (an entry without a path keeps the one it replaces). A file that loses its entry this way
     * is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot holds only other's lock, and each entry is then applied under this map's
        // lock, so the two locks are never held together.
        Map<String, CacheItem> copies = other.snapshot();
        for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
            String oldPath;
            CacheItem copy = entry.getValue();
            synchronized (this) {
                CacheItem old = items.put(entry.getKey(), copy);
                oldPath = old != null ? old.filePath : null;
                // copy belongs to the snapshot, so filling in its path does not change other.
                if (copy.filePath == null) copy.filePath = oldPath;
            }
            // Example: an old entry /d/a replaced by an incoming /d/b deletes /d/a. An incoming
            // entry without a path inherits /d/a, and nothing is deleted.
            deleteReplaced(entry.getKey(), oldPath, copy.filePath);
        }
    }

    /** Reads a cache file; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The new map has no callbacks, so none of its changes are reported until a caller sets
        // them.
        AudioCacheMap map = new AudioCacheMap(null);
        synchronized (fileLock) {
            // AtomicFile.openRead throws FileNotFoundException when there is no file;
            // try-with-resources closes the stream on every exit.
            try (DataInputStream in = new DataInputStream(new AtomicFile(context.getFileStreamPath(filename)).openRead())) {
                if (in.readInt() != FILE_VERSION) throw new IOException("Unknown cache file version: " + filename);
                // Fields are read in exactly the order write emits them. A count of zero or less
                // reads no entries.
                for (int n = in.readInt(); n > 0; n--) {
                    String key = in.readUTF();
                    CacheItem item = new CacheItem();
                    try {
                        item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    } catch (IllegalArgumentException e) {
                        // One unknown state name makes the whole file fail rather than dropping a
                        // single entry.
                        throw new IOException("Bad cache state in " + filename, e);
                    }
                    item.downloaded = in.readBoolean();
                    boolean hasPath = in.readBoolean();
                    // The path string is always present in the file, so it is read even when
                    // hasPath is false; this keeps the following fields aligned.
                    String path = in.readUTF();
                    item.filePath = hasPath ? path : null;
                    item.progress = in.readInt();
                    map.items.put(key, item);
                }
            }
        }
        return map;
    }

    /** Writes this map to a cache file, replacing the old file only once the new one is whole. */
    void write(Context context, String filename) throws IOException {
        // Copied before fileLock is taken, so other threads can keep changing the map during the
        // write.
        Map<String, CacheItem> copies = snapshot();
        synchronized (fileLock) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream stream = file.startWrite();
            try {
                DataOutputStream out = new DataOutputStream(stream);
                out.writeInt(FILE_VERSION);
                out.writeInt(copies.size());
                for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                    CacheItem item = entry.getValue();
                    // writeUTF throws UTFDataFormatException, an IOException, for any string over
                    // 65535 encoded bytes, and that aborts the whole write.
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.downloaded);
                    out.writeBoolean(item.filePath != null);
                    out.writeUTF(item.filePath != null ? item.filePath : "");
                    out.writeInt(item.progress);
                }
                out.flush();
                file.finishWrite(stream);
            } catch (IOException e) {
                // failWrite discards the partial new file so the previous file stays, and the
                // error is then rethrown.
                file.failWrite(stream);
                throw e;
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copies = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Each entry goes through new CacheItem(...), so the snapshot holds its own CacheItem
            // objects.
            copies.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copies;
    }

    /**
     * The caller must hold this map's lock; every caller here does.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void reportStatus(String key, CacheItem.CacheState state) {
        // Read once, so the null check and the call use the same callback even if it is replaced
        // meanwhile.
        CachePlaybackTask.CacheStatusCallback callback = statusCallback;
        if (callback != null) callback.onStatusChanged(key, state);
    }

    private void deleteReplaced(String key, String oldPath, String newPath) {
        // Nothing happens when there is no old path, the path is unchanged, or the file is already
        // gone; in those cases the callback is not called either.
        if (oldPath == null || oldPath.equals(newPath) || !new File(oldPath).exists()) return;
        boolean deleted = new File(oldPath).delete();
        DeleteCallback callback = deleteCallback;
        // isDeleted is File.delete's result, so failed deletions are reported too.
        if (callback != null) callback.onDelete(key, oldPath, deleted);
    }
}
