package com.dalrovik.harmonize;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by track URL. The files themselves live in the
 * cache directory on external storage; a record holds only the file's name there. The map is
 * written to and read from a file in the app's files (see save and load).
 */
public class AudioCacheMap {

    /**
     * Told when a file the map removes itself (a duplicate dropped by mergeFrom) is deleted.
     */
    public interface DeleteListener {
        void onDeleteResult(String id, String fileName, boolean deleted);
    }

    // Shared placeholder; the service replaces it with a map of its own
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int VERSION = 1;                  // Version of the saved file format

    public AudioCacheOperations.StatusListener statusListener;
    public DeleteListener deleteListener;

    // Read from the background by CacheSyncTask, the loader and the player, so it is concurrent
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Adds the other map's records, which are the newer ones: they win, except that a cached
     * record is kept over one that is not. When both are cached in different files, this map's
     * file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String id = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(id);
            if (mine != null && mine.cached && !theirs.cached) {
                if (theirs.savedPosition != 0)
                    mine.savedPosition = theirs.savedPosition;
                continue;
            }
            if (mine != null && mine.cached && !mine.fileName.equals(theirs.fileName)) {
                String path = getFilePath(id);
                boolean deleted = new File(path).delete();
                if (deleteListener != null)
                    deleteListener.onDeleteResult(id, path, deleted);
            }
            items.put(id, theirs);
        }
    }

    public boolean isCached(String id) {
        CacheItem item = (id != null) ? items.get(id) : null;
        return (item != null) && item.cached;
    }

    /**
     * The full path of a track's file. A name that is not a track URL is taken as a file name in
     * the cache directory (CacheSyncTask passes the record's file name).
     */
    public String getFilePath(String id) {
        if (id == null || id.isEmpty())
            return "";
        CacheItem item = items.get(id);
        String name = (item != null) ? item.fileName : id;
        if (name.isEmpty() || (item == null && name.indexOf('/') >= 0))
            return "";
        return new File(getDirectory(), name).getPath();
    }

    public void setCached(String id, boolean cached) {
        if (id != null)
            getOrAdd(id).cached = cached;
    }

    /**
     * Records a download status as the item's cache state and tells the status listener.
     */
    public void setStatus(String id, CacheItem.Status status) {
        if (id == null)
            return;
        CacheItem item = getOrAdd(id);
        switch (status) {
            case QUEUED:
                item.state = CacheItem.CacheState.QUEUED;
                break;
            case DOWNLOADING:
                item.state = CacheItem.CacheState.DOWNLOADING;
                break;
            case DOWNLOADED:
                item.state = CacheItem.CacheState.DOWNLOADED;
                break;
            default:
                // READY, CANCELLED and ERROR leave nothing in progress
                item.state = item.cached ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
                break;
        }
        if (statusListener != null)
            statusListener.onStatusChanged(id, status);
    }

    public void setProgress(String id, int progress) {
        if (id != null)
            getOrAdd(id).progress = progress;
    }

    // The record, or an empty one not added to the map
    public CacheItem getItem(String id) {
        CacheItem item = (id != null) ? items.get(id) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean contains(String id) {
        return (id != null) && items.containsKey(id);
    }

    // The cache folder on external storage
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Harmonize/AudioCache").getPath();
    }

    /**
     * A file name for a track URL: the URL's last segment (keeping the extension the player goes
     * by), made unique with the URL's hash.
     */
    public String makeFileName(String id) {
        String path = id;
        int query = path.indexOf('?');
        if (query >= 0)
            path = path.substring(0, query);
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(id.hashCode()) + "_" + name;
    }

    public void setFileName(String id, String fileName) {
        if (id != null)
            getOrAdd(id).fileName = (fileName != null) ? new File(fileName).getName() : "";
    }

    public CacheItem.CacheState getState(String id) {
        return getItem(id).state;
    }

    // Resume position of a track in ms
    public int getSavedPosition(String id) {
        return getItem(id).savedPosition;
    }

    public void setSavedPosition(String id, int position) {
        if (id != null)
            getOrAdd(id).savedPosition = Math.max(position, 0);
    }

    private CacheItem getOrAdd(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem();
            items.put(id, item);
        }
        return item;
    }

    /**
     * Writes the map to fileName in the app's files, through a temporary file so a failed write
     * keeps the old file.
     */
    public void save(Context context, String fileName) throws IOException {
        File tmp = context.getFileStreamPath(fileName + ".tmp");
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(tmp.getName(), Context.MODE_PRIVATE))) {
            out.writeInt(VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.savedPosition);
            }
        }
        if (!tmp.renameTo(context.getFileStreamPath(fileName)))
            throw new IOException("Unable to replace " + fileName);
    }

    /**
     * Reads a map saved by save. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            if (in.readInt() != VERSION)
                throw new IOException("Unknown cache file version");
            for (int count = in.readInt(); count > 0; count--) {
                String id = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.savedPosition = in.readInt();
                // A download that was running when the file was written is queued again
                if (item.state == CacheItem.CacheState.DOWNLOADING)
                    item.state = CacheItem.CacheState.QUEUED;
                map.items.put(id, item);
            }
        }
        catch (IllegalArgumentException e) {
            throw new IOException("Bad cache state", e);
        }
        return map;
    }
}
