package api.result;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.fenlerel.connect.client.utils.Logger;
import org.json.b_2;
import org.json.c_2;
import p6.q_2;
import p6.t_2;
import p6.u_2;
import p6.x_2;
import p6.y_2;
import p6.z_2;

public class HttpExecutor {
    static {
        // The media type is created and discarded.
        t_2.d("application/json; charset=utf-8");
    }

    /**
     * Form body type used for every request sent by this class.
     */
    public final static t_2 formMediaType = t_2.d("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * One shared client for all calls from this class.
     */
    private static u_2 httpClient = new u_2.b_2()
            .b(30L, TimeUnit.SECONDS)
            .a();

    /**
     * params become the form body, headers are added as request headers, and response headers are
     * written into extras.
     */
    public static c_2 execute2(String url, Map<String, String> params, Map<String, String> headers, Map<String, String> extras) throws IOException, b_2 {
        String result = sendForm(url, params, headers, extras);
        return new c_2(result);
    }

    private static String sendForm(String url, Map<String, String> requestHeaders, Map<String, String> headers, Map<String, String> extras) throws IOException {
        StringBuilder sb = new StringBuilder();
        try {
            // Each pair ends with '&', so a non-empty body has a trailing separator; an empty map
            // yields an empty body.
            for (Map.Entry<String, String> param : requestHeaders.entrySet()) {
                sb.append(URLEncoder.encode(param.getKey(), "utf-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(param.getValue(), "utf-8"));
                sb.append('&');
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        y_2 params = null;
        try {
            params = y_2.c(formMediaType, sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        x_2.a_2 builder = new x_2.a_2()
                .h(url)
                .f(params);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.a(header.getKey(), header.getValue());
        }
        x_2 request = builder.b();

        Logger.log("OkHttp calling", url);
        z_2 response = httpClient.q(request).execute();
        String body;
        try {
            body = response.f().s();
            Logger.log("OkHttp response", body);
            q_2 responseHeaders = response.s();
            // the loop is bounded by the number of entries already in extras
            for (int i = 0, size = extras.size(); i < size; i++) {
                String name = responseHeaders.e(i);
                String value = responseHeaders.h(i);
                if (name != null) {
                    extras.put(name, value);
                }
            }
        } catch (Throwable e) {
            // Closes the response before rethrowing; a close failure is attached as suppressed so
            // the first error is kept.
            if (response != null) {
                try {
                    response.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
            }

            throw e;
        }

        // Reached only on success; the failure path closed the response already.
        if (response != null) {
            response.close();
        }

        return body;
    }
}
