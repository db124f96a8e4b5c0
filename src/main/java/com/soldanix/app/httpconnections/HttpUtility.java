/*
 * Sends a URL-encoded form as a POST and returns the reply as text. createQueryStringForParameters
 * has to be called before executeRequest, since it stores the encoded body that executeRequest
 * sends; without it the body is empty. A non-200 reply returns the error stream's text, or an
 * empty string when there is none.
 */
package com.soldanix.app.httpconnections;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtility {
    String requestURL;
    String body = "";

    public HttpUtility(String url) {
        requestURL = url;
    }

    public String createQueryStringForParameters(Map<String, String> parameters) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> e : parameters.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are UTF-8 percent-encoded and a null value is sent as empty;
                // e.g. {name: "a b"} becomes name=a+b.
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        }
        body = sb.toString();
        return body;
    }

    public String executeRequest() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
        try {
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] data = body.getBytes("UTF-8");
            // Fixed-length mode sends a Content-Length of the exact byte count instead of chunking
            // the body.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                InputStream err = conn.getErrorStream();
                return err == null ? "" : HttpUtilityGet.convertStreamToString(err);
            }
            return HttpUtilityGet.convertStreamToString(conn.getInputStream());
        } finally {
            // disconnect runs on every path, including exceptions.
            conn.disconnect();
        }
    }
}
