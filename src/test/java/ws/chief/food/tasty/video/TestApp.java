/*
 * Resets what the previous test left behind, then points the app at the local Graph server before
 * AppApplication.onCreate runs. The order matters. The old queue's fetches are cancelled and its
 * threads stopped before the singletons are cleared. The Facebook domain and config URL are set
 * before super.onCreate, so the app's own startup already talks to the local server. cancelFetches
 * is public so a test can also drop late config responses itself.
 */
package ws.chief.food.tasty.video;

import static org.robolectric.Shadows.shadowOf;

import com.android.volley.RequestQueue;
import com.facebook.FacebookSdk;

import org.robolectric.util.ReflectionHelpers;

import stubs.GraphServer;
import wind.studio.sdk.ads.AdManager;
import wind.studio.sdk.config.ConfigManager;
import wind.studio.sdk.config.SdkConfig;
import wind.studio.sdk.network.ImageLoaderProvider;

/**
 * AppApplication as the manifest names it, started against the Graph API replacement in stubs/:
 * the Facebook SDK and the config URL point at the local server before the app starts.
 */
public class TestApp extends AppApplication {
    @Override
    public void onCreate() {
        // Robolectric makes an application per test in one class loader, a device one per process:
        // the last test's singletons go, and its config fetches still in flight are dropped.
        RequestQueue queue = cancelFetches();
        if (queue != null) {
            queue.stop();
        }
        // Each listed class must keep its singleton in a static field named instance; clearing it
        // makes the next getInstance build a fresh object for this application.
        for (Class<?> c : new Class<?>[] {AnalyticsTrackers.class, ConfigManager.class, AdManager.class, ImageLoaderProvider.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Robolectric hands back a null binder; the Facebook SDK's ad-id lookup must not bind.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // A device grants the manifest's normal permissions at install; Robolectric grants none by itself.
        shadowOf(this).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        GraphServer server = GraphServer.start();
        // URL.setURLStreamHandlerFactory may be called only once per JVM, so a system property
        // records that an earlier test already installed it.
        if (System.getProperty("okhttp.installed") == null) {
            // Android's HttpURLConnection is OkHttp; the JDK's refuses the SDK's GET requests.
            System.setProperty("okhttp.installed", "true");
            java.net.URL.setURLStreamHandlerFactory(new okhttp3.OkUrlFactory(new okhttp3.OkHttpClient()));
        }
        FacebookSdk.setFacebookDomain("localhost:" + server.port());
        SdkConfig.configUrl = server.baseUrl() + "/config.json";
        // Fresco's SoLoader reads the native library folder, which Robolectric leaves unset.
        getApplicationInfo().nativeLibraryDir = System.getProperty("java.io.tmpdir");
        super.onCreate();
    }

    /** Drops the config fetches in flight: their callbacks would load the served config over a test's own. */
    public static RequestQueue cancelFetches() {
        Object provider = ReflectionHelpers.getStaticField(ImageLoaderProvider.class, "instance");
        // Both fields are read by reflection; the result is null when no provider exists or its
        // queue was never created.
        RequestQueue queue = provider == null ? null : (RequestQueue) ReflectionHelpers.getField(provider, "requestQueue");
        if (queue != null) {
            // A filter that accepts every request cancels them all, whatever their tag.
            queue.cancelAll((RequestQueue.RequestFilter) request -> true);
        }
        return queue;
    }
}
