package com.prilato.TheChainsmokers.CloserftHalsey;

import android.net.Uri;

import com.prilato.TheChainsmokers.CloserftHalsey.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread-safe map from a track's source uri to its CacheItem, kept in least-recently-used order.
 * Beyond its capacity the oldest idle entry is dropped and its downloaded file deleted, which is
 * reported to the DeleteListener. Every change of an entry is reported to the StatusListener
 * (outside the lock). Saved as JSON by AudioCacheSaver and read back by AudioCacheLoader.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String sourceFilePath, String destFilePath, boolean success);
    }

    // placeholder map, replaced by AudioCacheService before use
    static final AudioCacheMap DEFAULT = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    volatile StatusListener statusListener;

    volatile DeleteListener deleteListener;

    private final int capacity;

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    // the directory downloads of this map go to
    public String getDirectory() {
        return CachePrefs.getCacheDirectory();
    }

    public synchronized boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    // true while the downloaded copy is recorded as present
    public synchronized boolean isReady(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    public synchronized CacheItemStatus getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItemStatus.NONE;
    }

    // the path a download in progress writes to ("" once downloaded or when none)
    public synchronized String getTempPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && !item.downloaded ? item.path : "";
    }

    // the path last given to setPath ("" when none)
    public synchronized String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.path : "";
    }

    // a copy of the entry, or an empty item for an unknown key
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    // a path in the cache directory named after the uri's last segment, used by no file and no entry
    public synchronized String createTempPath(String key) {
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        if (name != null)
            name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name == null || name.length() == 0 || name.startsWith("."))
            name = "audio" + (name != null ? name : "");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++)
            file = new File(getDirectory(), base + "-" + i + ext);
        return file.getPath();
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values())
            if (path.equals(item.path))
                return true;
        return false;
    }

    public void setPath(String key, String path) {
        CacheItem item = change(key);
        if (item != null) {
            synchronized (this) {
                item.path = path != null ? path : "";
                item.fileName = item.path.length() > 0 ? new File(item.path).getName() : "";
            }
            changed(key, item);
        }
    }

    public void setFileSize(String key, int fileSize) {
        CacheItem item = change(key);
        if (item != null) {
            synchronized (this) {
                item.size = fileSize;
            }
            changed(key, item);
        }
    }

    public void setFileSizeAndStatus(String key, int fileSize, CacheItemStatus status) {
        CacheItem item = change(key);
        if (item != null) {
            synchronized (this) {
                item.size = fileSize;
                item.status = status;
            }
            changed(key, item);
        }
    }

    public void setStatus(String key, CacheItemStatus status) {
        CacheItem item = change(key);
        if (item != null) {
            synchronized (this) {
                item.status = status;
            }
            changed(key, item);
        }
    }

    public void setDownloadedFlag(String key, boolean downloaded) {
        CacheItem item = change(key);
        if (item != null) {
            synchronized (this) {
                item.downloaded = downloaded;
            }
            changed(key, item);
        }
    }

    // the entry to change, made if missing (null for an invalid key); trims the map to capacity
    private CacheItem change(String key) {
        if (key == null || key.length() == 0)
            return null;
        CacheItem item;
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
                Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
                while (items.size() > capacity && it.hasNext()) {
                    Map.Entry<String, CacheItem> eldest = it.next();
                    CacheItemStatus status = eldest.getValue().status;
                    if (eldest.getValue() != item && status != CacheItemStatus.QUEUED && status != CacheItemStatus.DOWNLOADING) {
                        evicted.add(eldest);
                        it.remove();
                    }
                }
            }
        }
        for (Map.Entry<String, CacheItem> entry : evicted) {
            String path = entry.getValue().path;
            if (path.length() > 0 && new File(path).exists()) {
                boolean success = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onFileDeleted(entry.getKey(), path, success);
            }
        }
        return item;
    }

    // tells the status listener (outside the lock)
    private void changed(String key, CacheItem item) {
        CacheItemStatus status;
        synchronized (this) {
            status = item.status;
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    // copies the other map's entries into this one; they win over this map's, except that an entry
    // knowing no local copy keeps this map's copy (and its status when it has none)
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        LinkedHashMap<String, CacheItem> incoming = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                incoming.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem merged = entry.getValue();
                CacheItem existing = items.get(entry.getKey());
                if (existing != null && merged.path.length() == 0) {
                    merged.path = existing.path;
                    merged.fileName = existing.fileName;
                    merged.downloaded = existing.downloaded;
                    if (merged.status == CacheItemStatus.NONE)
                        merged.status = existing.status;
                }
                items.put(entry.getKey(), merged);
            }
        }
    }

    // writes the entries as JSON, oldest first
    void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("path", item.path)
                            .put("downloaded", item.downloaded)
                            .put("status", item.status.name())
                            .put("size", item.size));
                }
            }
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // reads what write wrote; a download that was running when it was saved is queued again
    static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.optString("path", "");
                item.fileName = item.path.length() > 0 ? new File(item.path).getName() : "";
                item.downloaded = object.optBoolean("downloaded");
                item.status = CacheItemStatus.valueOf(object.getString("status"));
                if (item.status == CacheItemStatus.DOWNLOADING)
                    item.status = CacheItemStatus.QUEUED;
                item.size = object.optInt("size");
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("bad cache file", e);
        }
        return map;
    }
}
