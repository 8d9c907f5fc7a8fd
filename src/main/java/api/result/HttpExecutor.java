/*
 * Sends a form-encoded POST synchronously through OkHttp and returns the body parsed as a JSON
 * object. Each response header is copied into the caller's extras map. All calls share one client
 * with a 30-second read timeout, and execute blocks the calling thread until the whole body has
 * been read.
 */
package api.result;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.fenlerel.connect.client.utils.Logger;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpExecutor {
    static {
        MediaType.get("application/json; charset=utf-8");
    }

    public final static MediaType formMediaType = MediaType.get("application/x-www-form-urlencoded; charset=utf-8");

    private static OkHttpClient httpClient = new OkHttpClient.Builder()
            .readTimeout(30L, TimeUnit.SECONDS)
            .build();

    public static JSONObject execute(String url, Map<String, String> params, Map<String, String> headers, Map<String, String> extras) throws IOException, JSONException {
        String result = sendForm(url, params, headers, extras);
        return new JSONObject(result);
    }

    /**
     * requestHeaders here is the params map from execute. Each pair is URL-encoded as key=value
     * followed by '&'; for example {a: "1", b: "x y"} becomes "a=1&b=x+y&".
     */
    private static String sendForm(String url, Map<String, String> requestHeaders, Map<String, String> headers, Map<String, String> extras) throws IOException {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : requestHeaders.entrySet()) {
                sb.append(URLEncoder.encode(param.getKey(), "utf-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(param.getValue(), "utf-8"));
                sb.append('&');
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody params = null;
        try {
            params = RequestBody.create(formMediaType, sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(params);
        // These are the caller's common values; addHeader appends and does not replace an existing
        // header of the same name.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        Request request = builder.build();

        Logger.log("OkHttp calling", url);
        // The status code is not inspected; the body of any response is returned for JSON parsing.
        Response response = httpClient.newCall(request).execute();
        String body;
        try {
            body = response.body().string();
            Logger.log("OkHttp response", body);
            Headers responseHeaders = response.headers();
            // A header name that repeats overwrites its earlier entry, so extras keeps the last
            // value for each name.
            for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                String name = responseHeaders.name(i);
                String value = responseHeaders.value(i);
                if (name != null) {
                    extras.put(name, value);
                }
            }
        } catch (Throwable e) {
            // If reading fails, the response is closed before rethrowing, and any close error is
            // attached as suppressed. On success it is closed after the headers are copied.
            if (response != null) {
                try {
                    response.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
            }

            throw e;
        }

        if (response != null) {
            response.close();
        }

        return body;
    }
}
