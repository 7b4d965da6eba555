package pl.beltavia.fontel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP(S) requests that run on the calling (background) thread.
 */
abstract class NetworkUtils2 {
    /**
     * The timeout applies to connecting and to each read separately, so a whole request can take
     * longer.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Posts formBody as application/x-www-form-urlencoded and returns the response body. The body
     * must already be encoded. Returns null when the connection fails or the server answers with an
     * error status.
     */
    public static String postRequest(String url, String formBody) {
        HttpURLConnection connection = null;
        try {
            // Encoded first so that the fixed length is counted in bytes, not characters.
            byte[] body = formBody.getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length streaming sends the body without buffering it and sets Content-Length.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int status = connection.getResponseCode();
            // Checked before getInputStream, which throws for error statuses.
            if (status < 200 || status >= 300) {
                RecorderService.logError(5, "NetworkUtils2", "postRequest: HTTP status " + status);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0)
                response.write(buffer, 0, read);
            in.close();
            // Decoded as UTF-8 whatever charset the response declares.
            return response.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            RecorderService.logError(5, "NetworkUtils2", "postRequest: " + e);
            return null;
        } finally {
            // Runs in every case, including after an error status or an exception.
            if (connection != null)
                connection.disconnect();
        }
    }
}
