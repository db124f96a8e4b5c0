/*
 * Performs a blocking HTTP GET and reads the response into a string. webDataUsingGet opens the
 * connection with fixed timeouts, picks the error stream or the normal stream by status code, and
 * hands it to convertStreamToString, which drains and closes it.
 */
package com.soldanix.app.httpconnections;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtilityGet {
    String Url= "";

    public  HttpUtilityGet() {

    }

    public String webDataUsingGet(String myurl) throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A read that stalls for 10 seconds, or a connect that takes over 15 seconds, throws
            // SocketTimeoutException, which propagates to the caller.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            int status = conn.getResponseCode();
            Log.e("status/responsecode",""+status);
            Log.e("status/conn",""+conn);
            // Any status other than 200, including other 2xx codes, still returns text: the error
            // body, or an empty string when none was sent, so a non-empty result does not mean
            // success.
            if (status != HttpURLConnection.HTTP_OK) {
                InputStream errorStream = conn.getErrorStream();
                return errorStream == null ? "" : convertStreamToString(errorStream);
            }
            else {
                is = conn.getInputStream();
                String responseString = convertStreamToString(is);
                is.close();
                return responseString;
            }

        } finally {
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Appends a newline after every line, so "a\r\nb" becomes "a\nb\n" and an empty stream gives
     * "". It closes the given stream, and on a read error prints it and returns the text read so
     * far.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
