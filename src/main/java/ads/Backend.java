/*
 * Sends one request to the backend's base address and parses the reply body as JSON. A null form
 * means a plain GET; otherwise the form, already encoded by the caller, is written as a UTF-8 POST
 * body. The body is read whatever the HTTP status, so callers judge success from the JSON code and
 * not from the status.
 */
package ads;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后端接口请求：返回 {code, data, msg}
 */
final class Backend {
    private static final String BASE_URL = "http://stats.example";

    private Backend() {}

    /** GET when form is null, else a form POST; call off the main thread. */
    static JSONObject call(String path, String form) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // A non-2xx answer such as 404 is still parsed, from the error stream, so its JSON msg
            // reaches the caller.
            try (InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            }
        } finally {
            connection.disconnect();
        }
    }
}
