/*
 * Builds a multipart/form-data body in memory, then POSTs it and parses the reply as a JSON
 * object. Parts appear in the order addFormField and addFilePart are called; execute has to come
 * last, since it writes the closing boundary and sends everything. The whole body, file contents
 * included, is held in a byte array so that an exact Content-Length can be set.
 */
package com.soldanix.app.httpconnections;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

// multipart/form-data POST (UTF-8); the reply is parsed as JSON
public class multipartUtility {
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final URL url;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public multipartUtility(String requestURL) throws IOException {
        url = new URL(requestURL);
        // The boundary is the creation time in milliseconds framed by "===", and it is reused for
        // every part and for the closing line.
        boundary = "===" + System.currentTimeMillis() + "===";
    }

    private void write(String s) throws IOException {
        body.write(s.getBytes("UTF-8"));
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
        write("Content-Type: text/plain; charset=UTF-8" + LINE_FEED + LINE_FEED);
        // A null value is sent as an empty field; the trailing CRLF ends the part before the next
        // boundary.
        write((value == null ? "" : value) + LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // The part's type is guessed from the file name's extension, with application/octet-stream
        // when the extension is unknown.
        String type = URLConnection.guessContentTypeFromName(fileName);
        write("--" + boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED);
        write("Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE_FEED + LINE_FEED);
        InputStream in = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        write(LINE_FEED);
    }

    public JSONObject execute() throws IOException, JSONException {
        // The closing boundary has two trailing dashes, which marks the end of the body.
        write("--" + boundary + "--" + LINE_FEED);
        byte[] data = body.toByteArray();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            int status = conn.getResponseCode();
            // A non-200 reply is read from the error stream and still parsed as JSON; with no
            // error stream, an IOException carries the status.
            InputStream in = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                throw new IOException("Server returned status " + status);
            }
            return new JSONObject(HttpUtilityGet.convertStreamToString(in));
        } finally {
            conn.disconnect();
        }
    }
}
