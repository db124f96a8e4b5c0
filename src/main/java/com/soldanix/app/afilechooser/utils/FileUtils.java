package com.soldanix.app.afilechooser.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    // A readable file path for a file:// or content:// uri; content without one is copied to a new folder in the cache dir.
    public static String getPath(Context ctx, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String data = queryColumn(ctx, uri, MediaStore.MediaColumns.DATA);
        // A DATA path that cannot be read falls through to the copy.
        if (data != null && new File(data).canRead()) {
            return data;
        }
        String name = queryColumn(ctx, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null) {
            // Without a display name the uri's last path segment is used, and "attachment" if even
            // that is null.
            name = uri.getLastPathSegment();
        }
        File out;
        try {
            // Each copy gets a folder of its own, so documents that share a name keep their own bytes.
            File dir = File.createTempFile("pick", "", ctx.getCacheDir());
            if (!dir.delete() || !dir.mkdir()) {
                return null;
            }
            // getName keeps only the last component of the name, so a name like "../x.pdf" still
            // lands inside dir as x.pdf.
            out = new File(dir, new File(name == null ? "attachment" : name).getName());
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    os.write(buf, 0, n);
                }
            } finally {
                in.close();
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return out.getAbsolutePath();
    }

    public static File getFile(Context ctx, Uri uri) {
        String path = getPath(ctx, uri);
        return path == null ? null : new File(path);
    }

    private static String queryColumn(Context ctx, Uri uri, String column) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri, new String[]{column}, null, null, null);
            // A null cursor, an empty result or a missing column all give null, as does a provider
            // that throws on the query.
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(column);
                if (i >= 0) {
                    return c.getString(i);
                }
            }
        } catch (Exception e) {
            // provider does not offer this column
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
