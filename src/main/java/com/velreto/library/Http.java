/*
 * Sends one blocking HTTP request per call and returns the response body decoded as UTF-8. get and
 * post both go through request, which writes a JSON body only when data is non-null and throws an
 * IOException naming the code and URL for any status outside 200 to 299. The connection is always
 * disconnected in the finally block, whether the call succeeds or throws.
 */
package com.velreto.library;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// HTTP client for the debugger service, the body of a 2xx answer is returned, else IOException.
public class Http {

    public static String get(String url) throws IOException {
        return request(url, "GET", null);
    }

    public static String post(String url, String data) throws IOException {
        return request(url, "POST", data);
    }

    private static String request(String url, String method, String data) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);

            if (data != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                os.write(data.getBytes("UTF-8"));
                os.close();
            }

            int code = conn.getResponseCode();
            // Integer division groups the status by hundreds: 204 gives 2 and passes, while 302
            // gives 3 and 500 gives 5, and both throw before any body is read.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + url);
            }

            InputStream is = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The loop reads 4096-byte chunks until read returns -1 and decodes only once at the
            // end, so a multi-byte UTF-8 character split across two chunks is still decoded whole.
            while ((n = is.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            is.close();

            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

}
