/*
 * Fetches a URL with a default GET and returns the body as one string.
 */
package com.soldanix.app.httpconnections;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestHandler {

    // Returns the response body, or null if the request fails
    public String sendGetRequest(String uri) {

        HttpURLConnection con = null;
        try {

            URL url = new URL(uri);

            con = (HttpURLConnection) url.openConnection();

            // For statuses of 400 and above, getInputStream throws, so those requests end in the
            // null return below.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));

            StringBuilder sb = new StringBuilder();

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // Line breaks are dropped: a body of "a\nb" comes back as "ab".
                sb.append(line);
            }

            bufferedReader.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }


    }
}
