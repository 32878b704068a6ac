package com.obmeza.android.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Small key-value cache kept in files under the app's cache directory: one file per key, holding
 * the serialized value. Values survive restarts until the system clears the cache directory.
 */
public class DiskCache {

    private static final String CACHE_DIR_NAME = "DiskCache";
    private static final Map<String, DiskCache> INSTANCES = new HashMap<String, DiskCache>();

    private final File cacheDir;

    private DiskCache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * The cache of the application the context belongs to; one instance per directory.
     */
    public static DiskCache get(Context context) {
        File dir = new File(context.getApplicationContext().getCacheDir(), CACHE_DIR_NAME);
        synchronized (INSTANCES) {
            DiskCache cache = INSTANCES.get(dir.getAbsolutePath());
            if (cache == null) {
                if (!dir.exists() && !dir.mkdirs()) {
                    Timber.w("DiskCache : cannot create %s", dir);
                }
                cache = new DiskCache(dir);
                INSTANCES.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    /**
     * Stores any serializable value (strings, boxed values, models) under key, replacing the old
     * one. A null value removes the key.
     */
    public void put(String key, @Nullable Serializable value) {
        File file = fileFor(key);
        if (value == null) {
            remove(file);
            return;
        }
        synchronized (this) {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                out.writeObject(value);
            } catch (IOException e) {
                Timber.e(e, "DiskCache : put %s", key);
                remove(file);
            } finally {
                closeQuietly(out);
            }
        }
    }

    public void put(String key, boolean value) {
        put(key, Boolean.valueOf(value));
    }

    /**
     * The stored value, or null when the key is missing or its file cannot be read.
     */
    @Nullable
    public Object getAsObject(String key) {
        File file = fileFor(key);
        synchronized (this) {
            if (!file.exists()) {
                return null;
            }
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
                return in.readObject();
            } catch (Exception e) {
                Timber.e(e, "DiskCache : get %s", key);
                return null;
            } finally {
                closeQuietly(in);
            }
        }
    }

    /**
     * The stored value as text (toString of a non-string value), or null when missing.
     */
    @Nullable
    public String getAsString(String key) {
        Object value = getAsObject(key);
        return value == null ? null : value.toString();
    }

    /**
     * The stored boolean; a stored "true"/"false" text counts too. Anything else gives
     * defaultValue.
     */
    public boolean getAsBoolean(String key, boolean defaultValue) {
        Object value = getAsObject(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            if ("true".equalsIgnoreCase((String) value)) {
                return true;
            }
            if ("false".equalsIgnoreCase((String) value)) {
                return false;
            }
        }
        return defaultValue;
    }

    private File fileFor(String key) {
        // Keys may hold characters that are not allowed in file names, so the MD5 of the key names
        // the file.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(key.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(cacheDir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void remove(File file) {
        if (file.exists() && !file.delete()) {
            Timber.w("DiskCache : cannot delete %s", file);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
