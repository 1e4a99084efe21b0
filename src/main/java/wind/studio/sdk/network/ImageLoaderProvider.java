/*
 * Keeps one lazily created Volley queue for the process. Every request added through it gets the
 * caller's tag and a retry policy whose timeout comes from SdkConfig.requestTimeout, with Volley's
 * default retry count and backoff.
 */
package wind.studio.sdk.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import wind.studio.sdk.config.SdkConfig;

/**
 * The one Volley request queue of the app.
 */
public class ImageLoaderProvider {
    private static ImageLoaderProvider instance;
    private Context context;
    private RequestQueue requestQueue;

    private ImageLoaderProvider(Context context) {
        // Only the application context is kept, so the singleton keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; the argument of later calls is ignored.
     */
    public static synchronized ImageLoaderProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoaderProvider(context);
        }
        return instance;
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        req.setRetryPolicy(new DefaultRetryPolicy(SdkConfig.requestTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(req);
    }
}
