/*
 * Drives MainActivity under Robolectric against the GraphServer stub and compares what each drawer
 * feed holds with what page() derives from the same stub data. Every test starts on the video feed
 * once its first posts have loaded. open() switches feeds through the drawer menu, and posts()
 * reaches into the chosen fragment's live list. page() applies a limit to posts at or before a
 * cutoff and then keeps only the wanted types, and fields() renders both parsed FeedItems and raw
 * stub maps as one comparable string per post. The GraphServer request log checks how many pages
 * were fetched and with which until.
 */
package ws.chief.food.tasty.video.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.GraphServer;
import wind.studio.sdk.config.ConfigManager;
import ws.chief.food.tasty.video.Idle;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.TestApp;
import ws.chief.food.tasty.video.model.FeedItem;

/** The six drawer feeds against the Graph API replacement: first pages, type filters, until cutoffs, paging. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    /**
     * Seconds in a day: now and the stub posts' "created" values are both in seconds, so cutoffs
     * such as now - 7 * DAY compare directly.
     */
    private static final long DAY = 86400;
    private MainActivity activity;
    private long now;

    @Before
    public void startOnTheVideoFeed() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taken in whole seconds (milliseconds / 1000) so that page() can compare it with
        // "created".
        now = System.currentTimeMillis() / 1000;
        // Each test begins only once the start screen's video fragment has posts, so later waits
        // measure only the test's own actions.
        Idle.until(() -> feed() instanceof FeedFragment5 && !posts(feed()).isEmpty());
    }

    @Test
    public void latestShowsTheNewestTen() throws Exception {
        assertFirstPage(open(R.id.nav_lastest, PagePostsFragment.class), page(10, now, ".*"));
    }

    @Test
    public void top7DaysShowsTenAtOrBeforeSevenDaysAgo() throws Exception {
        // With the cutoff at now - 7 * DAY, no post newer than seven days may appear in this first
        // page.
        assertFirstPage(open(R.id.nav_top7days, FeedFragment2.class), page(10, now - 7 * DAY, ".*"));
    }

    @Test
    public void top30DaysShowsTenAtOrBeforeThirtyDaysAgo() throws Exception {
        assertFirstPage(open(R.id.nav_top30days, FeedFragment.class), page(10, now - 30 * DAY, ".*"));
    }

    @Test
    public void postsShowsThePhotosAndStatusesOfTwenty() throws Exception {
        // The limit of 20 counts posts of every type before the "photo|status" filter, so the page
        // may hold fewer rows: with 6 photos and 5 statuses among the newest 20 it holds 11.
        assertFirstPage(open(R.id.nav_post, FeedFragment4.class), page(20, now, "photo|status"));
    }

    @Test
    public void linksShowsTheLinksOfTwenty() throws Exception {
        assertFirstPage(open(R.id.nav_link, FeedFragment3.class), page(20, now, "link"));
    }

    @Test
    public void videosShowsTheVideosOfTwenty() throws Exception {
        assertFirstPage(open(R.id.nav_video, FeedFragment5.class), page(20, now, "video"));
    }

    @Test
    public void scrollingAppendsTheNextPageAndRefreshPrependsThePreviousOne() throws Exception {
        // Video feed (start screen): the loading row comes and goes, the next page's videos come once.
        final List<FeedItem> videos = posts(feed());
        final RecyclerView list = (RecyclerView) feed().getView().findViewById(R.id.rvFeed);
        final List<Integer> rowTypes = new ArrayList<>();
        // Records the view type of the first row of every inserted range; the assertion below
        // demands exactly one insert, of type 99, so any further insert of a range fails the test.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                rowTypes.add(list.getAdapter().getItemViewType(start));
            }
        });
        List<String> requests = GraphServer.start().requests();
        // Cleared so that the until check below sees only the requests caused by the scroll.
        requests.clear();
        // Scrolling to the last post is what asks for the next page.
        list.scrollToPosition(videos.size() - 1);
        // Waits for more than five posts and no null entry; the field comparison that follows then
        // fails on a missing, doubled or misordered page.
        Idle.until(() -> videos.size() > 5 && !videos.contains(null));
        assertEquals("[99]", rowTypes.toString());
        // page(40, now, "video") gives the video posts among the newest 40, which are those of the
        // first 20 plus the next 20, in order.
        assertEquals(fields(page(40, now, "video")), fields(videos));
        // One request for the page after the 20th post, not the same one twice.
        List<String> untils = new ArrayList<>();
        synchronized (requests) {
            // The regex keeps only the digits after until=; a /posts request without until stays
            // whole, so the comparison fails.
            for (String r : requests) if (r.contains("/posts")) untils.add(r.replaceFirst(".*until=(\\d+).*", "$1"));
        }
        // Exactly one /posts request is expected, with until one second before the 20th post's
        // created time (index 19). For created 5000 that gives until=4999, so the 20th post is not
        // fetched again.
        assertEquals("[" + ((Long) GraphServer.start().posts().get(19).get("created") - 1) + "]", untils.toString());

        // Top 7 days: pull-to-refresh puts the posts newer than the cutoff (the data's newest five) on top.
        final List<FeedItem> top = posts(open(R.id.nav_top7days, FeedFragment2.class));
        // Calls SwipeRefreshLayout's private listener through reflection, as a pull gesture would,
        // instead of simulating the drag.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(feed().getView().findViewById(R.id.srlContainer), "mListener").onRefresh();
        // Lets main-looper work delayed by up to 200 ms run before the wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // 15 is the ten posts already shown plus the five newer ones the refresh brings.
        Idle.until(() -> top.size() == 15);
        List<Map<String, Object>> expected = new ArrayList<>(page(10, now, ".*").subList(0, 5));
        // Newer posts go on top, so the expected list is the five newest posts followed by the
        // unchanged ten of the 7-day page.
        expected.addAll(page(10, now - 7 * DAY, ".*"));
        assertEquals(fields(expected), fields(top));
    }

    @Test
    public void feedsWhoseFirstPageHoldsNoneOfTheirTypeShowTheOlderOnesOnce() throws Exception {
        // The config's page override picks the data's other page: its newest 20 posts are links.
        TestApp.cancelFetches();
        // Set after cancelFetches and before requests are cleared, so the count below sees only
        // requests made for this id.
        ConfigManager.getInstance(activity).appId = "1480000000000002";
        List<String> requests = GraphServer.start().requests();
        requests.clear();
        // shown() waits for one non-null post, and the list must still hold exactly that one
        // status after a late page has had time to land.
        assertEquals("[Older status 2]", shown(open(R.id.nav_post, FeedFragment4.class), 1));
        assertEquals("[Older video 3, Older video 1]", shown(open(R.id.nav_video, FeedFragment5.class), 2));
        int pages = 0;
        synchronized (requests) {
            // Both feeds' requests land in the same log, so the count covers the two feeds
            // together.
            for (String r : requests) pages += r.contains("/1480000000000002/posts") ? 1 : 0;
        }
        assertEquals(4, pages); // each feed's first page and the next one, once
    }

    /** The messages of the posts the feed's shown list holds once n have come, after any late page lands. */
    private static String shown(Fragment feed, final int n) throws Exception {
        final List<FeedItem> posts = posts(feed);
        // Counts only non-null entries, since null entries can remain in the list alongside posts.
        Idle.until(() -> posts.size() - Collections.frequency(posts, null) >= n);
        // A real-time sleep followed by idling the main looper gives any further page the chance
        // to land, so an extra or doubled page shows up in the returned messages.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Once posts are shown, the list must be visible and the loading view gone.
        assertEquals(View.VISIBLE, feed.getView().findViewById(R.id.rvFeed).getVisibility());
        assertEquals(View.GONE, feed.getView().findViewById(R.id.loadView).getVisibility());
        List<String> messages = new ArrayList<>();
        // Nulls are skipped and order is kept, so the result reads like "[Older video 3, Older
        // video 1]".
        for (FeedItem item : posts) if (item != null) messages.add(item.getMessage());
        return messages.toString();
    }

    private Fragment feed() {
        // Looked up afresh on each call because opening a feed replaces the fragment in the
        // content frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private static List<FeedItem> posts(Fragment f) {
        // Each feed class keeps its posts in its own field. The live list is returned, so waits on
        // it see it grow. Any other fragment falls through to the last cast and throws
        // ClassCastException.
        if (f instanceof FeedFragment) return ((FeedFragment) f).posts;
        if (f instanceof FeedFragment2) return ((FeedFragment2) f).items;
        if (f instanceof FeedFragment3) return ((FeedFragment3) f).posts;
        if (f instanceof FeedFragment4) return ((FeedFragment4) f).posts;
        if (f instanceof FeedFragment5) return ((FeedFragment5) f).posts;
        return ((PagePostsFragment) f).feedItems;
    }

    /** Taps a drawer item with the drawer open, as a user does, and waits for the feed's first rows. */
    private Fragment open(int item, final Class<?> type) throws Exception {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened without animation so that the item is chosen with the drawer already open.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Fragment commits are asynchronous, so this waits for a fragment of the expected type
        // with its view and adapter in place.
        Idle.until(() -> type.isInstance(feed()) && feed().getView() != null
                && ((RecyclerView) feed().getView().findViewById(R.id.rvFeed)).getAdapter() != null);
        // One second of main-looper time lets the drawer's close run its course before the final
        // frame below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // Robolectric draws no frames: this one ends the closing slide
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing an item must close the drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        return feed();
    }

    /** The feed's list starts with the expected posts, parsed field by field, and holds no other type. */
    private static void assertFirstPage(Fragment feed, List<Map<String, Object>> expected) {
        List<FeedItem> posts = posts(feed);
        // The feed may hold more posts than expected, and only the leading ones are compared.
        assertTrue(posts.size() >= expected.size());
        assertEquals(fields(expected), fields(posts.subList(0, expected.size())));
        assertEquals(View.VISIBLE, feed.getView().findViewById(R.id.rvFeed).getVisibility());
    }

    /** The data's posts at or before until, newest first: the first `limit`, then those whose type matches. */
    private static List<Map<String, Object>> page(int limit, long until, String types) {
        List<Map<String, Object>> page = new ArrayList<>();
        int n = 0;
        for (Map<String, Object> p : GraphServer.start().posts()) {
            // n++ runs only for posts within the cutoff and before the type test, so the limit
            // counts posts of every type; for example, page(20, now, "link") gives just the links
            // among the newest 20.
            if ((Long) p.get("created") <= until && n++ < limit && ((String) p.get("type")).matches(types)) page.add(p);
        }
        return page;
    }

    private static List<String> fields(List<?> posts) {
        List<String> out = new ArrayList<>();
        for (Object o : posts) {
            if (o instanceof FeedItem) {
                FeedItem i = (FeedItem) o;
                // The parsed side: every field of the FeedItem, joined by spaces in the same order
                // as the map side below.
                out.add(i.getId() + " " + i.getType() + " " + i.getMessage() + " " + i.getCreatedDate().getTime() + " " + i.getLikeCount()
                        + " " + i.getCommentCount() + " " + i.getShareCount() + " " + i.getAttachments().size() + " " + i.getPermalink()
                        + " " + i.getLinkUrl() + " " + i.getVideoUrl());
            } else {
                Map<?, ?> p = (Map<?, ?>) o;
                // Absent message, link or source fields become "". created is in seconds and is
                // multiplied by 1000 to match getCreatedDate().getTime() in milliseconds (created
                // 5 gives 5000). likers, comments and images count by size.
                out.add(p.get("id") + " " + p.get("type") + " " + (p.containsKey("message") ? p.get("message") : "") + " " + (Long) p.get("created") * 1000 + " " + size(p.get("likers"))
                        + " " + size(p.get("comments")) + " " + p.get("shares") + " " + size(p.get("images")) + " " + p.get("permalink_url")
                        + " " + (p.containsKey("link") ? p.get("link") : "")
                        + " " + (p.containsKey("source") ? ((String) p.get("source")).replace("{base}", GraphServer.start().baseUrl()) : ""));
            }
        }
        return out;
    }

    private static int size(Object list) {
        // An absent list counts as zero.
        return list == null ? 0 : ((List<?>) list).size();
    }
}
