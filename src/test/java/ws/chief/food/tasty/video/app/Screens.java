/*
 * Static helpers that reach screens the way the app does and read what they show. feed() starts
 * MainActivity, stores it in main and waits for a feed's rows. tap() finds a row by its message
 * and clicks a view in it. start() turns the intent that click asked for into a running activity
 * and keeps its controller. open() chains these, so start() reads from main, which feed() must
 * have set first. The remaining helpers read texts, visibility, the GraphServer request log and
 * the share dialog's link.
 */
package ws.chief.food.tasty.video.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.GraphServer;
import ws.chief.food.tasty.video.Idle;
import ws.chief.food.tasty.video.R;

/** Reaches a screen as the program does: the start screen, a drawer item, a feed row's tap target. */
class Screens {
    static final String VIDEO_40 = "Creamy garlic pasta in 15 minutes. Save it for a busy weeknight!";
    static MainActivity main;
    /**
     * Controller of the last activity start() built, kept so that its lifecycle can be driven
     * afterwards.
     */
    static ActivityController<? extends Activity> controller;

    /** Starts the app, opens drawer item navId (0 keeps the start screen's video feed) and waits for its rows. */
    static RecyclerView feed(int navId) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switching is attempted only once the start feed exists, so the wait below can tell the
        // new fragment apart from it.
        Idle.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof FeedFragment5);
        if (navId != 0) {
            final Fragment start = main.getSupportFragmentManager().findFragmentById(R.id.flContent);
            // Calls the navigation callback directly instead of tapping through the drawer.
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(navId));
            // Fragment replacement is asynchronous, so the wait is for the content frame to hold a
            // different fragment.
            Idle.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.flContent) != start);
        }
        final RecyclerView rows = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.flContent)
                .getView().findViewById(R.id.rvFeed);
        Idle.until(() -> rows.getChildCount() > 0);
        return rows;
    }

    /** Taps view tapId of the feed row that shows message. */
    static void tap(RecyclerView rows, String message, int tapId) throws Exception {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // RecyclerView binds only positions near the viewport, so each position is scrolled to
            // first, and the always-true wait lets the layout run before the holder is looked up.
            // Without this, row stays null.
            rows.scrollToPosition(i);
            Idle.until(() -> true);
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
            // Rows without tvMessage, such as the page header, are skipped, and the first matching
            // row wins.
            TextView text = row == null ? null : (TextView) row.itemView.findViewById(R.id.tvMessage);
            if (text != null && message.equals(text.getText().toString())) {
                row.itemView.findViewById(tapId).performClick();
                return;
            }
        }
        throw new AssertionError("no row shows " + message);
    }

    static <T extends Activity> T open(int navId, String message, int tapId, Class<T> type) throws Exception {
        tap(feed(navId), message, tapId);
        // The tap's intent is read from main, the activity that feed() started.
        return start(main, type);
    }

    /** Builds the activity that from asked to start last, checking its class. */
    static <T extends Activity> T start(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // consumed once; with none queued, the next line throws NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the intent so that its extras reach the new activity; setup() runs it through
        // to resume.
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        controller = started;
        return started.get();
    }

    /** Waits for the comment (or reply) list listId to hold n rows. */
    static RecyclerView rows(Activity activity, int listId, final int n) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // The child count must match as well, since row() reads rows as child views by index.
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == n && list.getChildCount() == n);
        return list;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Name, message and reply button of row i. */
    static String row(RecyclerView list, int i) {
        View row = list.getChildAt(i);
        return text(row, R.id.tvName) + " | " + text(row, R.id.tvComment) + " | " + text(row, R.id.tvReplyComment);
    }

    /** Whether the Graph API replacement received a GET whose path and query hold each part. */
    static boolean requested(String... parts) {
        // Works on a copy, so the live log is not iterated while requests may be added. Only GET
        // requests can match, and every part must be a substring of the request; one matching
        // request is enough.
        for (String request : new ArrayList<>(GraphServer.start().requests())) {
            boolean all = request.startsWith("GET ");
            for (String part : parts) {
                all &= request.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps Share and returns the link the share dialog was given. */
    static String share(Activity activity) {
        activity.findViewById(R.id.lnShare).performClick();
        // Reads the link from the params bundle inside the started intent's METHOD_ARGS extra; if
        // no activity was started, this throws NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
                .getBundle("params").getString("link");
    }
}
