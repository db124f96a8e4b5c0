/*
 * Downloads an image over HTTP and decodes it into a Bitmap, closing the stream and disconnecting
 * even on failure; data that BitmapFactory cannot decode gives null.
 */
package com.soldanix.app.httpconnections;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utility {

    public static Bitmap getBitmapFromURL(String src) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
        try {
            conn.setDoInput(true);
            conn.connect();
            // getInputStream throws an IOException for error status codes, so those reach the
            // caller as exceptions.
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
