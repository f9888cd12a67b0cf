/*
 * Provides one process-wide OkHttp client, built lazily, with a shared in-memory cookie store and
 * fixed timeouts. Callers get requests from newGetRequest or buildRequest, which merge the
 * instance's default headers with per-call ones. They run them with execute, a blocking call
 * routed through the Firebase Performance wrapper.
 */
package cz.dornetix.tools;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

    private final OkHttpClient client;
    /**
     * Default headers copied into every request; a per-call header with the same name replaces its
     * value.
     */
    private final Map headers = new HashMap();
    /**
     * Cookies set by any response are kept in memory and sent on later requests from this client
     * for the life of the process.
     */
    private final CookieManager cookieManager = new CookieManager();

    /**
     * Holder idiom: the JVM creates the instance the first time getInstance touches this class,
     * and class initialization makes that thread-safe without explicit locking.
     */
    private static abstract class InstanceHolder { 
        static final HttpClient instance = new HttpClient(); 
    } 

    private HttpClient() {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .cookieJar(new JavaNetCookieJar(cookieManager));

        // Connecting and each read may take up to 10 seconds and writes up to 30 before the call
        // fails with an exception.
        client = builder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    } 

    public static HttpClient getInstance() { 
        return InstanceHolder.instance; 
    }

    public Request newGetRequest(String url, Map headers) {
        return buildRequest(url, null, headers);
    }

    public Request buildRequest(String url, RequestBody body, Map headers) {
        Request.Builder builder = new Request.Builder().url(url);

        // Per-call entries with a null key or value are skipped; for example, defaults {A=1} plus
        // {A=2, B=null} send only A: 2.
        Map _headers = new HashMap(this.headers);
        if (headers != null) {
            for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) headers.entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                if (key != null && value != null) {
                    _headers.put(key, value);
                }
            }
        }

        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) _headers.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            if (key != null && value != null) {
                builder.addHeader(key, value);
            }
        }

        // Without a body the builder keeps its default GET method.
        if (body != null) {
            builder.post(body);
        }

        return builder.build();
    }

    /**
     * Blocks until the response arrives; the caller owns the returned Response and must close it.
     */
    public Response execute(Request request) throws IOException {
        Call call = this.client.newCall(request);
        return FirebasePerfOkHttpClient.execute(call);
    }

    public OkHttpClient getClient() {
        return client;
    }
}
