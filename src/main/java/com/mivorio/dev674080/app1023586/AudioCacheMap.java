package com.mivorio.dev674080.app1023586;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: one {@link CacheItem} per track URL. The helper services read and write it
 * on their worker threads, so the entries live in a concurrent map.
 */
public class AudioCacheMap {

    /** Told of each file the map deletes itself. */
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheCallbacks.CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;

    /**
     * ConcurrentHashMap takes no null keys or values: find() answers null for a null key, but
     * itemFor and the setters throw.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Reads a map written by {@link #write}. */
    public static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less reads as an empty map. Fields are read in the order write()
        // writes them.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.local = in.readBoolean();
            // valueOf throws IllegalArgumentException on an unknown status name, which callers
            // catching IOException do not catch.
            item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    public void write(OutputStream stream) throws IOException {
        // Copying first keeps the written count equal to the entries written, even if other
        // threads change the map meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // fileName and status must not be null; writeUTF and name() fail on null.
            out.writeUTF(item.fileName);
            out.writeBoolean(item.local);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Adds the other map's entries. Where both maps hold a URL, the other map's entry wins unless
     * only this map's entry has its file on disk; a file of a replaced entry is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // Mine is kept only when its file is on disk and theirs is not. E.g. mine "a.mp3" on
            // disk, theirs "b.mp3" also on disk: theirs wins and a.mp3 is deleted.
            if (mine == null || hasFile(theirs) || !hasFile(mine)) {
                items.put(key, theirs);
                if (mine != null)
                    deleteReplaced(key, mine.fileName, theirs.fileName);
            }
        }
    }

    /** True when the URL's file is downloaded (its entry is local and has a file name). */
    public boolean isInCache(String key) {
        CacheItem item = find(key);
        // A local entry with an empty file name does not count as cached.
        return item != null && item.local && item.fileName.length() > 0;
    }

    public boolean isTracked(String key) {
        return find(key) != null;
    }

    /** The path of the URL's file, or "" when it has none. */
    public String getPath(String key) {
        CacheItem item = find(key);
        if (item == null || item.fileName.length() == 0)
            return "";
        return new File(getCacheDirectory(), item.fileName).getPath();
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        // Checked before itemFor adds the entry, so the first status of a new URL is always
        // reported.
        boolean isNew = find(key) == null;
        CacheItem item = itemFor(key);
        if (isNew || item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = find(key);
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    /**
     * The folder of the downloaded files: "audio" in java.io.tmpdir, which Android sets to the
     * app's cache directory when the app starts.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A file name for the URL's download, taken from the URL's last path segment and numbered
     * when a file or another entry has it already.
     */
    public String createFilename(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[?#].*", "").replaceAll("[^A-Za-z0-9._-]", "_");
        // Empty names and names of dots only, like "..", become "audio".
        if (name.replace(".", "").length() == 0)
            name = "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so ".mp3" has no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Counts up until neither a file nor an entry uses the name: "a.mp3", "a-1.mp3",
        // "a-2.mp3".
        for (int i = 1; isTaken(candidate); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    /** Sets the URL's file name; a different file the entry had is deleted. */
    public void setFilename(String key, String fileName) {
        CacheItem item = itemFor(key);
        String old = item.fileName;
        item.fileName = fileName;
        deleteReplaced(key, old, fileName);
    }

    /** Marks the URL's file as available offline or not. */
    public void setDownloaded(String key, boolean downloaded) {
        itemFor(key).local = downloaded;
    }

    public void setProgress(String key, int progressPercent) {
        itemFor(key).progress = progressPercent;
    }

    /** The URL's entry, or an empty one when the URL is not tracked. */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private boolean hasFile(CacheItem item) {
        return item.fileName.length() > 0 && new File(getCacheDirectory(), item.fileName).exists();
    }

    private boolean isTaken(String fileName) {
        if (new File(getCacheDirectory(), fileName).exists())
            return true;
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName))
                return true;
        }
        return false;
    }

    private void deleteReplaced(String key, String oldName, String newName) {
        // Nothing is deleted for an empty old name or an unchanged one; the listener hears only of
        // files that existed.
        if (oldName.length() == 0 || oldName.equals(newName))
            return;
        File file = new File(getCacheDirectory(), oldName);
        if (file.exists()) {
            boolean ok = file.delete();
            if (deleteListener != null)
                deleteListener.onDeleted(key, file.getPath(), ok);
        }
    }
}
