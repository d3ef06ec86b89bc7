/*
 * Keeps decoded bitmaps in memory under string keys and drops the least recently used one once
 * more than capacity are held. The map is made lazily by init or the first put, and release drops
 * it, so until then get answers null and size answers 0.
 */
package com.lorsalix.mamamia.dialogs;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory bitmap cache keyed by String, least recently used first out once it holds more than
 * capacity entries.
 */
public class BitmapCache
{
    public enum CacheMode
    {
        MEM_ONLY
    }

    private final CacheMode mode;
    private int capacity = 50;
    private LinkedHashMap<String, Bitmap> map;

    public BitmapCache(CacheMode mode)
    {
        this.mode = mode;
    }

    public CacheMode getMode()
    {
        return mode;
    }

    public synchronized void setCapacity(int capacity)
    {
        this.capacity = capacity;
    }

    public synchronized boolean isReady()
    {
        return map != null;
    }

    public synchronized void init()
    {
        if (map == null) {
            // The true flag orders entries by access, so get also marks an entry as recently used;
            // with capacity 50, the 51st put evicts the entry touched longest ago.
            map = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    return size() > capacity;
                }
            };
        }
    }

    public synchronized Bitmap get(String key)
    {
        return map == null || key == null ? null : map.get(key);
    }

    public synchronized void put(String key, Bitmap bitmap)
    {
        init();
        if (key != null && bitmap != null)
            map.put(key, bitmap);
    }

    public synchronized int size()
    {
        return map == null ? 0 : map.size();
    }

    public synchronized void release()
    {
        if (map != null)
            map.clear();
        map = null;
    }
}
