package com.zf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;

import com.zf.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZResourceLoader {
    static final String assets = "assets://";
    static final String external = "external://";
    public static final String TAG = "ZResourceLoader";
    static final String internal = "internal://";

    GLSurfaceView mainView;
    private Activity activity;

    private AssetManager assetManager;

    public ZResourceLoader(Activity a, GLSurfaceView view) {
        activity = a;
        assetManager = a.getAssets();
        mainView = view;
    }

    /**
     * Used in finally blocks so a close error cannot replace the result or the original exception.
     */
    private static void quietlyClose(Closeable is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or unreadable internal file yields null instead of an exception, while a missing
     * asset throws IOException from open.
     */
    private static InputStream getInputStream(Activity activity, AssetManager assetManager, String path) throws IOException {
        InputStream is;
        if (path.startsWith(internal)) {
            path = path.replace(internal, "");
            File file = new File(activity.getFilesDir(), path);
            try {
                is = new FileInputStream(file);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
                is = null;
            }
        } else {
            if (path.startsWith(assets)) {
                path = path.replace(assets, "");
            }
            is = assetManager.open(path);
        }
        return is;
    }

    /**
     * Lists only the direct entries of an internal folder whose names start with prefix and end
     * with suf; for example "save" and ".dat" match "save1.dat".
     */
    public String[] getFiles(String path, String prefix, String suf) {
        ArrayList files = new ArrayList();
        if (path.startsWith(internal)) {
            path = path.replace(internal, "");
            File dir = new File(activity.getFilesDir(), path);
            File[] fileArray = dir.listFiles();
            if (fileArray != null) {
                for (File file : fileArray) {

                    String name = file.getName();
                    if (name.startsWith(prefix) && name.endsWith(suf)) {
                        files.add(name);
                    }
                }
            }
        } else {
            Logger.info(TAG, "Folder not exists");
        }

        int len = files.size();
        String[] out;
        // Both no match and a non-internal path return null rather than an empty array.
        if (len == 0) {
            out = null;
        } else {
            out = new String[len];
            files.toArray(out);
        }


        return out;
    }

    public void remove(String path) {
        if (path.startsWith(internal)) {
            path = path.replace(internal, "");
            File dir = new File(activity.getFilesDir(), path);
            // File.delete also removes an empty directory, but not one with contents.
            dir.delete();
        } else {
            Logger.info(TAG, "Can't remove anything from assets");
        }
    }

    /**
     * Deletes only the direct children and then the folder; a child folder that still holds files
     * cannot be deleted, so the folder stays as well.
     */
    public void removeFolder(String path) {
        if (path.startsWith(internal)) {
            path = path.replace(internal, "");
            File dir = new File(activity.getFilesDir(), path);
            File[] dirs = dir.listFiles();
            for (File f : dirs
                    ) {
                f.delete();
            }
            dir.delete();
        } else {
            Logger.info(TAG, "Can't remove anything from assets");
        }
    }

    /**
     * Returns the whole file, or null on any failure.
     */
    public byte[] loadData(String path) {
        byte[] buffer = null;
        InputStream is = null;
        try {
            is = getInputStream(activity, assetManager, path);
            // The buffer is sized from available() and filled by as many reads as it takes. A null
            // stream from a missing internal file ends in the catch, and the method returns null.
            buffer = new byte[is.available()];
            new DataInputStream(is).readFully(buffer);
        } catch (Exception e) {
            Logger.info(TAG, "Can't load data: " + path);
            e.printStackTrace();
            buffer = null;
        } finally {
            quietlyClose(is);
        }

        return buffer;
    }

    /**
     * Returns the first matching entry's bytes. Null arguments give null, while a missing entry or
     * a read error gives an empty array.
     */
    public byte[] loadZip(String archivePath, String filePath) {
        byte[] result = null;

        if (archivePath == null || filePath == null) return result;

        InputStream is = null;
        ZipInputStream zis = null;
        try {
            is = getInputStream(activity, assetManager, archivePath);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // The match is case-insensitive, on the full entry name or on its last path part:
                // "Data.json" matches "res/data.json" but not "mydata.json".
                if (!ze.getName().equalsIgnoreCase(filePath) && !ze.getName().toLowerCase().endsWith("/" + filePath.toLowerCase()))
                    continue;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;

                // read returns -1 at the end of the current entry, not the end of the archive.
                while ((count = zis.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }

                result = os.toByteArray();

                return result;
            }

            Logger.error(TAG, String.format("File '%s' is not found in archive '%s'", filePath, archivePath));

            result = new byte[0];
        } catch (Exception e) {
            Logger.error(TAG, "Can't load data: " + archivePath);
            e.printStackTrace();
            result = new byte[0];
        } finally {
            quietlyClose(zis);
            quietlyClose(is);
        }
        return result;
    }

    public boolean hasZipEntry(String archivePath, String entryPath) {
        InputStream is = null;
        ZipInputStream zis = null;
        try {
            if (archivePath == null || entryPath == null)
                return false;

            is = getInputStream(activity, assetManager, archivePath);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {
                // Uses the same matching rule as loadZip.
                if (ze.getName().equalsIgnoreCase(entryPath) || ze.getName().toLowerCase().endsWith("/" + entryPath.toLowerCase())) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            Logger.error(TAG, "Error while reading zip file: " + archivePath);
            e.printStackTrace();
            return false;
        } finally {
            quietlyClose(zis);
            quietlyClose(is);
        }
    }

    public void saveData(byte[] data, String path) {

        OutputStream os = null;
        File file;
        try {
            if (path.startsWith(internal)) {
                // Remove internal://
                path = path.replace(internal, "");
                // Extract path, empty for a file in the internal root
                String parents = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
                // Extract file name
                String name = path.substring(path.lastIndexOf('/') + 1);

                File dir = new File(activity.getFilesDir(), parents);
                dir.mkdirs();

                file = new File(dir, name);

                os = new BufferedOutputStream(new FileOutputStream(file));
            } else {
                Logger.info(TAG, "No rule for writing");
            }
            os.write(data);
            os.close();

        } catch (Exception e) {
            Logger.info(TAG, "Can't save data: " + path);
            e.printStackTrace();
        } finally {
            quietlyClose(os);
        }
    }

    public boolean isFileExists(String fileName) {
        boolean result = true;
        if (fileName.startsWith(internal)) {
            // Remove internal://
            fileName = fileName.replace(internal, "");
            // Get file object
            File file = new File(activity.getFilesDir(), fileName);
            // Check is file exists
            result = file.exists();
        }        // Files outside internal storage are reported as existing
        return result;
    }
}
