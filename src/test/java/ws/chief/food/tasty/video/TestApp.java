package ws.chief.food.tasty.video;

import static org.robolectric.Shadows.shadowOf;

import com.facebook.FacebookSdk;

import stubs.GraphServer;
import wind.studio.sdk.config.SdkConfig;

/**
 * AppApplication as the manifest names it, started against the Graph API replacement in stubs/:
 * the Facebook SDK and the config URL point at the local server before the app starts.
 */
public class TestApp extends AppApplication {
    @Override
    public void onCreate() {
        // Robolectric hands back a null binder; the Facebook SDK's ad-id lookup must not bind.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // A device grants the manifest's normal permissions at install; Robolectric grants none by itself.
        shadowOf(this).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        GraphServer server = GraphServer.start();
        if (System.getProperty("okhttp.installed") == null) {
            // Android's HttpURLConnection is OkHttp; the JDK's refuses the SDK's GET requests.
            System.setProperty("okhttp.installed", "true");
            java.net.URL.setURLStreamHandlerFactory(new okhttp3.OkUrlFactory(new okhttp3.OkHttpClient()));
        }
        FacebookSdk.setFacebookDomain("localhost:" + server.port());
        SdkConfig.configUrl = server.baseUrl() + "/config.json";
        // Fresco's SoLoader reads the native library folder, which Robolectric leaves unset.
        getApplicationInfo().nativeLibraryDir = System.getProperty("java.io.tmpdir");
        // Static fields outlive the application between tests of one sandbox; onCreate initializes the trackers once.
        org.robolectric.util.ReflectionHelpers.setStaticField(AnalyticsTrackers.class, "instance", null);
        super.onCreate();
    }
}
