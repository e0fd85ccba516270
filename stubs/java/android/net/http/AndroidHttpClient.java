// Stand-in for android.net.http.AndroidHttpClient, which the SDK 35 jar no longer holds: the
// members the app calls, handing the work on to httpclient's DefaultHttpClient. As on a device,
// it refuses a request made on the main thread.
package android.net.http;

import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;

public final class AndroidHttpClient {

    private final DefaultHttpClient client = new DefaultHttpClient();

    private AndroidHttpClient() {
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient androidHttpClient = new AndroidHttpClient();
        // The real client also sets timeouts and turns redirects off; only the agent is set here.
        androidHttpClient.client.getParams().setParameter("http.useragent", userAgent);
        return androidHttpClient;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("HTTP request on the main thread");
        }
        return client.execute(request);
    }

    public void close() {
        client.getConnectionManager().shutdown();
    }
}
