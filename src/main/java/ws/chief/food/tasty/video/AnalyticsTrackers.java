/*
 * Keeps one process-wide holder of Google Analytics trackers. `initialize()` creates it once, and
 * `getInstance()` fetches it; calling `getInstance()` first or `initialize()` twice throws
 * `IllegalStateException`. `getTracker` builds a tracker on the first request for a `Target`, from
 * the `app_tracker` XML config with advertising-ID collection on, then caches it and returns that
 * same object afterwards. Every method that touches the singleton or the map is synchronized, so
 * concurrent first calls still produce one instance and one tracker per target.
 */
package ws.chief.food.tasty.video;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to access Google Analytics trackers.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP,
    }

    /**
     * Set only by `initialize()`; `getInstance()` treats null as a call-order error.
     */
    private static AnalyticsTrackers instance;

    public static synchronized void initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        instance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return instance;
    }

    private final Map<Target, Tracker> trackers = new HashMap<Target, Tracker>();
    private final Context context;

    /**
     * Keeps the application context, not the one passed in, so the long-lived singleton never
     * holds on to an activity or service.
     */
    private AnalyticsTrackers(Context context) {
        // Prevent instantiation
        this.context = context.getApplicationContext();
    }

    /**
     * For example, the first call for `APP` creates and stores the tracker; a second call skips
     * the switch and returns the stored object.
     */
    public synchronized Tracker getTracker(Target target) {
        if (!trackers.containsKey(target)) {
            Tracker tracker;
            switch (target) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
                    tracker.enableAdvertisingIdCollection(true);
                    trackers.put(target, tracker);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }
        }

        return trackers.get(target);
    }
}
