/*
 * Keeps an in-memory map of a SharedPreferences file, loaded once at construction, and serves
 * every getter from that map. Each mutator changes the map at once on the calling thread. It then
 * hands the matching editor change to a background executor, which commits there when the commit
 * flag is true. All queued work goes through the one shared editor, so writes made with commit
 * false reach disk only with a later commit, commitAsync or committing write. waitForPendingWrites
 * blocks until the executor reports that every submitted task has finished.
 */
package com.zf;

import android.content.Context;
import android.content.SharedPreferences;

import com.zf.utils.ThreadPools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Handy prefs wrapper which buffers and writes data to disk asynchronously
 */

public class PrefsCache
{

    private SharedPreferences prefs;
    /**
     * One editor is shared by every write. Edits queued with commit set to false stay pending in
     * it until a later commit; clear replaces it, which drops them.
     */
    private volatile SharedPreferences.Editor editor;
    private Map<String, Object> cache;
    private ThreadPoolExecutor executor = ThreadPools.create(1, 59);

    public PrefsCache(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        cache = new HashMap<String, Object>();
        // Copied once; later changes made to the same preferences file outside this object are not
        // reflected in the cache.
        Map<String, ?> map = prefs.getAll();

        // fill the cache
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                cache.put(entry.getKey(), entry.getValue());
            }
        }

        editor = prefs.edit();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * Any stored Number is narrowed with intValue, so 2.7f reads as 2; a missing key or a
     * non-numeric value such as a String returns defValue.
     */
    public int getInt(String key, int defValue) {

        Object value = cache.get(key);
        int result = defValue;

        if (value != null && value instanceof Number) {
            result = ((Number) value).intValue();
        }

        return result;
    }

    public void commitAsync() {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                PrefsCache.this.commit();
            }
        });
    }

    public void putFloat(final String key, final float value, final boolean commit) {

        // The cache changes before the queued edit runs, so getters see the new value at once even
        // when the disk write lags.
        cache.put(key, value);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                editor.putFloat(key, value);

                if (commit) {
                    editor.commit();
                }
            }
        });
    }

    public void putInt(final String key, final int value, final boolean commit) {

        cache.put(key, value);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                editor.putInt(key, value);

                if (commit) {
                    editor.commit();
                }
            }
        });
    }

    public void putLong(final String key, final long value, final boolean commit) {

        cache.put(key, value);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                editor.putLong(key, value);

                if (commit) {
                    editor.commit();
                }
            }
        });

    }

    public void putString(final String key, final String value, final boolean commit) {

        cache.put(key, value);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                editor.putString(key, value);

                if (commit) {
                    editor.commit();
                }
            }
        });
    }

    public void remove(final String key, final boolean commit) {

        cache.remove(key);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                editor.remove(key);

                if (commit) {
                    editor.commit();
                }
            }
        });
    }

    public void putBoolean(final String key, final boolean value, final boolean commit) {

        cache.put(key, value);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                editor.putBoolean(key, value);

                if (commit) {
                    editor.commit();
                }
            }
        });
    }

    public void clear(final boolean commit) {

        cache.clear();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh editor drops the edits still pending in the old one, which its clear
                // would not: commit applies clear before them.
                editor = prefs.edit();
                editor.clear();

                if (commit) {
                    editor.commit();
                }
            }
        });
    }

    public long getLong(String key) {

        Object value = cache.get(key);
        long result = 0;

        // Only a Long counts: a value saved with putInt is held as an Integer and reads back as 0.
        if (value != null && value instanceof Long) {
            result = ((Long) value).longValue();
        }

        return result;
    }

    public void commit() {
        // Runs on the calling thread and writes only the edits the executor has already applied to
        // the editor.
        editor.commit();
    }

    public void removeByPrefix(String prefix, final boolean commit) {

        final ArrayList<String> keys = new ArrayList<String>();

        // Matching keys are gathered first and removed afterwards, because removing from the map
        // while iterating its entry set would throw ConcurrentModificationException. An empty
        // prefix matches every key.
        for (Map.Entry<String, Object> entry : cache.entrySet()) {
            String key = entry.getKey();

            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }

        for (String key : keys) {
            cache.remove(key);
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (String key : keys) {
                    editor.remove(key);
                }

                if (commit) {
                    editor.commit();
                }
            }
        });
    }

    public float getFloat(String key) {

        Object value = cache.get(key);
        float result = 0;

        // Any Number counts here, unlike getLong, so an int saved with putInt reads back as a
        // float.
        if (value != null && value instanceof Number) {
            result = ((Number) value).floatValue();
        }

        return result;
    }

    public void waitForPendingWrites() {

        try {
            // Polls every 500 ms; an interrupt is caught by the handler below and ends the wait
            // early. Returns at once when nothing was ever submitted or everything has finished.
            while (executor.getTaskCount() != executor.getCompletedTaskCount()) {
                Thread.sleep(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getBoolean(String key) {

        Object value = cache.get(key);
        boolean result = false;

        // Only a Boolean counts; any other stored type reads as false.
        if (value != null && value instanceof Boolean) {
            result = ((Boolean) value).booleanValue();
        }

        return result;
    }

    public String getString(String key) {

        // Any non-null value is converted with toString, so an int 5 reads as "5"; a missing key
        // gives null.
        Object value = cache.get(key);
        String result = null;

        if (value != null) {
            result = value.toString();
        }

        return result;
    }
}
