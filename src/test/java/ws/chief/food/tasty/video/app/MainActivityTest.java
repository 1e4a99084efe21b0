/*
 * Starts MainActivity under Robolectric with the GraphServer stub and checks start-up, a late
 * page-info response and the back key. The start-up test covers the application class, the
 * analytics tracker, the six drawer items in order, and the video feed shown first with the page
 * header and newest video. The late-response test takes the activity through save-state before the
 * fetch returns. The back-key test steps the main looper's clock to check the two-second exit
 * window.
 */
package ws.chief.food.tasty.video.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ws.chief.food.tasty.video.AnalyticsTrackers;
import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.Idle;
import ws.chief.food.tasty.video.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithDrawerAndVideoFeed() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
        // the start made the APP tracker from res/xml/app_tracker.xml
        assertEquals("UA-00000000-1", AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP).get("&tid"));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        int[] ids = {R.id.nav_lastest, R.id.nav_top7days, R.id.nav_top30days, R.id.nav_post, R.id.nav_link, R.id.nav_video};
        // Both the count and the positions are checked, so adding, removing or reordering a drawer
        // item fails here. Index 5 is nav_video, the item that must be checked at start.
        assertEquals(ids.length, menu.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], menu.getItem(i).getItemId());
        }
        Idle.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof FeedFragment5
                && ((RecyclerView) activity.findViewById(R.id.rvFeed)).getChildCount() > 0);
        assertTrue(menu.getItem(5).isChecked());
        RecyclerView feed = (RecyclerView) activity.findViewById(R.id.rvFeed);
        // the page info from /{page} and the newest video post head the start screen
        assertEquals("Tasty Food Video", ((TextView) feed.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        // The first video in the stub's list order is the post row 0 must show, and the loop stops
        // there.
        for (java.util.Map<String, Object> post : stubs.GraphServer.start().posts()) {
            if ("video".equals(post.get("type"))) {
                assertEquals(post.get("message"), ((TextView) feed.getChildAt(0).findViewById(R.id.tvMessage)).getText().toString());
                break;
            }
        }
    }

    @Test
    public void pageInfoArrivingAfterTheStateIsSavedStillShowsTheVideoFeed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        final Fragment first = activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
        // as on a slow network: the page info lands once the user has left and the state is saved
        controller.pause().saveInstanceState(new Bundle()).stop();
        activity.fetchPageInfo();
        Idle.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.flContent) != first);
        // After the activity returns, the replaced feed must bind rows.
        controller.start().resume();
        Idle.until(() -> ((RecyclerView) activity.findViewById(R.id.rvFeed)).getChildCount() > 0);
    }

    @Test
    public void backClosesTheDrawerAndLeavesOnASecondPressWithin2s() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        // A second of main-looper time lets the drawer close before the frame below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        drawer.computeScroll(); // Robolectric draws no frames: this one ends the closing slide
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The first press, made with the drawer open, also shows the exit hint and does not
        // finish.
        assertEquals(activity.getString(R.string.alert_message_exitapp), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // 2 s after the hint: the count starts over
        activity.onBackPressed();
        // A second hint rather than an exit shows that the window expired; the third press falls
        // inside the new window and finishes.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
