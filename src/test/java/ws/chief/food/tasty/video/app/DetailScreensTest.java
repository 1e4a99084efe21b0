/*
 * Opens each post detail screen from its feed row and checks what it shows and what its controls
 * do. That covers header and counters, the comment list and its paging, the like toggle, the home
 * button, the photo pager and sliding comment panel, the video player's release on pause and on
 * leaving, the link web view's loading cover, and cutting a message behind a Show More span. A row
 * tap stores the post in the application. Tests that change the post change that stored object
 * before starting the screen, so the screen reads the changed values.
 */
package ws.chief.food.tasty.video.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.alexvasilkov.gestures.Settings;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.GraphServer;
import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.Idle;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.model.FeedItem;

/** The four post detail screens and the link web view, each reached from a tapped feed row. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
    /**
     * Shared home-button item; passing it to onOptionsItemSelected must make each screen finish.
     */
    static final RoboMenuItem HOME = new RoboMenuItem(android.R.id.home);

    @Test
    public void statusScreenShowsPostCommentsAndLikeToggle() throws Exception {
        FeedDetailStatusActivity screen = Screens.open(R.id.nav_post, "Thanks for 100k followers! More recipes coming.",
                R.id.lnComment, FeedDetailStatusActivity.class);
        assertEquals("Tasty Food Video", Screens.text(screen, R.id.tvName));
        assertEquals("3 weeks ago", Screens.text(screen, R.id.tvTimestamp));
        // tvNoLike stays hidden because this post has likes.
        assertFalse(Screens.shown(screen, R.id.tvNoLike));
        assertEquals("8 Likes 2 Comments 1 Share", Screens.text(screen, R.id.tvLike) + " "
                + Screens.text(screen, R.id.tvComment) + " " + Screens.text(screen, R.id.tvShare));
        RecyclerView comments = Screens.rows(screen, R.id.rvComment, 2);
        assertEquals("Anna Baker | Perfect for Sunday | Reply", Screens.row(comments, 0));
        assertEquals("Emma Lind | Could this be vegan? | Reply", Screens.row(comments, 1));
        assertEquals("2 weeks ago", Screens.text(comments.getChildAt(0), R.id.tvTimestamp));
        // Two comments returned against a count of 2 leave nothing more to load, so the More
        // button stays hidden.
        assertFalse(Screens.shown(screen, R.id.lnMoreComment));

        // Liking raises 8 to 9 and shows the filled icon; the second tap returns to 8.
        screen.findViewById(R.id.lnLike).performClick();
        assertEquals("9 Likes", Screens.text(screen, R.id.tvLike));
        assertTrue(Screens.shown(screen, R.id.ivLiked));
        screen.findViewById(R.id.lnLike).performClick();
        assertEquals("8 Likes", Screens.text(screen, R.id.tvLike));
        assertEquals("https://www.facebook.com/1480000000000001/posts/28", Screens.share(screen));
        screen.onOptionsItemSelected(HOME);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void linkScreenShowsPostAndOpensLinkInWebView() throws Exception {
        FeedDetailLinkActivity screen = Screens.open(R.id.nav_link, "Five tricks for the crispiest roast potatoes.",
                R.id.lnComment, FeedDetailLinkActivity.class);
        assertEquals("example.com", Screens.text(screen, R.id.tvCaption));
        assertEquals("Parboil, rough them up and roast them hot.", Screens.text(screen, R.id.tvDesc));
        assertEquals("9 Likes 3 Comments 2 Shares", Screens.text(screen, R.id.tvLike) + " "
                + Screens.text(screen, R.id.tvComment) + " " + Screens.text(screen, R.id.tvShare));
        RecyclerView comments = Screens.rows(screen, R.id.rvComment, 3);
        // A comment with replies shows their count, 2 replies here, where one without shows Reply.
        assertEquals("Felix Moreau | Saved! | 2 replies", Screens.row(comments, 0));
        assertEquals("Grace Kim | Made it twice this week | Reply", Screens.row(comments, 2));
        assertEquals("https://www.facebook.com/1480000000000001/posts/37", Screens.share(screen));

        // Tapping the link area starts LinkActivity, whose web view loads the post's link URL.
        screen.findViewById(R.id.lnLinkContainer).performClick();
        LinkActivity web = Screens.start(screen, LinkActivity.class);
        WebView view = (WebView) web.findViewById(R.id.webview);
        assertEquals("https://www.example.com/recipes/crispy-roast-potatoes", shadowOf(view).getLastLoadedUrl());
        // Progress 94 keeps the loading cover; 95 removes it and shows the web view, so the switch
        // happens between those two values.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 94);
        assertTrue(Screens.shown(web, R.id.loadView));
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 95);
        assertFalse(Screens.shown(web, R.id.loadView));
        assertTrue(Screens.shown(web, R.id.webview));
        web.onOptionsItemSelected(HOME);
        screen.onOptionsItemSelected(HOME);
        assertTrue(web.isFinishing() && screen.isFinishing());
    }

    @Test
    public void photoScreenPagesImagesAndSlidesCommentPanel() throws Exception {
        FeedImage screen = Screens.open(R.id.nav_post, "Our Sunday brunch spread.", R.id.ivImageOne, FeedImage.class);
        assertEquals(3, screen.imagePager.getAdapter().getCount());
        ImageFragment page = (ImageFragment) screen.getSupportFragmentManager().getFragments().get(0);
        Settings gestures = page.gestureContainer.getController().getSettings();
        // Each image page allows zoom up to 3x and double-tap zoom, no rotation, and fits the
        // image inside its bounds.
        assertEquals(3f, gestures.getMaxZoom(), 0f);
        assertTrue(gestures.isDoubleTapEnabled() && !gestures.isRotationEnabled());
        assertEquals(Settings.Fit.INSIDE, gestures.getFitMethod());
        assertEquals("5 Likes 2 Comments 4 Shares", Screens.text(screen, R.id.tvLike) + " "
                + Screens.text(screen, R.id.tvComment) + " " + Screens.text(screen, R.id.tvShare));
        RecyclerView comments = Screens.rows(screen, R.id.rvComment, 2);
        assertEquals("Grace Kim | Yum! | Reply", Screens.row(comments, 0));

        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) screen.findViewById(R.id.sliding_layout);
        screen.findViewById(R.id.lnComment).performClick();
        // lnComment expands the comments panel and tvClose collapses it; settle runs the slide to
        // its end before the state is read.
        assertEquals(PanelState.EXPANDED, settle(panel));
        screen.findViewById(R.id.tvClose).performClick();
        assertEquals(PanelState.COLLAPSED, settle(panel));
        // a rotation rebuilds the pages from their saved state
        FeedImage rotated = (FeedImage) Screens.controller.recreate().get();
        assertEquals(3, rotated.imagePager.getAdapter().getCount());
        rotated.onOptionsItemSelected(HOME);
        assertTrue(rotated.isFinishing());
    }

    @Test
    public void videoScreenSetsUpPlayerAndReleasesIt() throws Exception {
        Screens.tap(Screens.feed(0), Screens.VIDEO_40, R.id.ivPlay);
        // Clearing the log first means the ad request message can only come from this screen
        // starting.
        ShadowLog.clear();
        FeedVideo screen = Screens.start(Screens.main, FeedVideo.class);
        JCVideoPlayerStandard player = (JCVideoPlayerStandard) screen.findViewById(R.id.videocontroller1);
        assertEquals(GraphServer.start().baseUrl() + "/video/40.mp4", player.url);
        assertEquals("Creamy Garlic Pasta", player.titleTextView.getText().toString());
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.equals("Starting ad request.")));
        assertEquals("14 Likes 25 Comments 6 Shares", Screens.text(screen, R.id.tvLike) + " "
                + Screens.text(screen, R.id.tvComment) + " " + Screens.text(screen, R.id.tvShare));
        RecyclerView comments = Screens.rows(screen, R.id.rvComment, 20);
        assertEquals("Carla Diaz | Making this tonight! | 23 replies", Screens.row(comments, 0));
        assertEquals("5 hours ago", Screens.text(comments.getChildAt(0), R.id.tvTimestamp));
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) screen.findViewById(R.id.sliding_layout);
        screen.findViewById(R.id.lnComment).performClick();
        assertEquals(PanelState.EXPANDED, settle(panel));

        player.startVideo();
        // startVideo registers the player as current. Pausing the activity must release it and
        // reset it to the normal state. After a resume and restart, leaving through home must
        // release it again.
        assertEquals(player, JCVideoPlayerManager.getCurrentJcvd());
        Screens.controller.pause();
        assertNull(JCVideoPlayerManager.getCurrentJcvd());
        assertEquals(JCVideoPlayer.CURRENT_STATE_NORMAL, player.currentState);
        Screens.controller.resume();
        player.startVideo();
        screen.onOptionsItemSelected(HOME);
        assertNull(JCVideoPlayerManager.getCurrentJcvd());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void moreCommentsLoadsNextPageUntilCountReached() throws Exception {
        final FeedVideo screen = Screens.open(0, Screens.VIDEO_40, R.id.ivPlay, FeedVideo.class);
        Screens.rows(screen, R.id.rvComment, 20);
        assertTrue(Screens.shown(screen, R.id.lnMoreComment));
        assertFalse(Screens.shown(screen, R.id.progressBar1));
        screen.findViewById(R.id.lnMoreComment).performClick();
        assertTrue(Screens.shown(screen, R.id.progressBar1));
        // With 25 comments, the first page gives 20 and the second 5; the button hides while
        // loading and stays hidden once the count is reached.
        assertFalse(Screens.shown(screen, R.id.lnMoreComment));
        RecyclerView comments = Screens.rows(screen, R.id.rvComment, 25);
        assertEquals("Felix Moreau | Made it twice this week | Reply", Screens.row(comments, 24));
        assertFalse(Screens.shown(screen, R.id.progressBar1));
        assertFalse(Screens.shown(screen, R.id.lnMoreComment));
    }

    @Test
    public void moreCommentsWithNoNextPageStopsTheSpinner() throws Exception {
        // A post's summary may count a comment the API does not return, such as a hidden one.
        Screens.tap(Screens.feed(R.id.nav_link), "Five tricks for the crispiest roast potatoes.", R.id.lnComment);
        FeedItem link = ((AppApplication) Screens.main.getApplication()).getFeedItem();
        // Raising the stored count by one makes the screen expect a comment the server never
        // returns. The link post's 3 against 4 offers More, and the tap must end without a spinner
        // because there is no next page.
        link.setCommentCount(link.getCommentCount() + 1);
        FeedDetailLinkActivity linkScreen = Screens.start(Screens.main, FeedDetailLinkActivity.class);
        Screens.rows(linkScreen, R.id.rvComment, 3);
        linkScreen.findViewById(R.id.lnMoreComment).performClick();
        assertFalse(Screens.shown(linkScreen, R.id.progressBar1));

        Screens.tap(Screens.feed(0), Screens.VIDEO_40, R.id.ivPlay);
        FeedItem video = ((AppApplication) Screens.main.getApplication()).getFeedItem();
        // The video post then needs two More taps: 20 plus 5 still falls short of 26, so More
        // stays, and the second tap finds no further page and leaves the spinner hidden.
        video.setCommentCount(video.getCommentCount() + 1);
        FeedVideo videoScreen = Screens.start(Screens.main, FeedVideo.class);
        Screens.rows(videoScreen, R.id.rvComment, 20);
        videoScreen.findViewById(R.id.lnMoreComment).performClick();
        Screens.rows(videoScreen, R.id.rvComment, 25);
        assertTrue(Screens.shown(videoScreen, R.id.lnMoreComment));
        videoScreen.findViewById(R.id.lnMoreComment).performClick();
        assertFalse(Screens.shown(videoScreen, R.id.progressBar1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void readMoreCutsNoFurtherBackThanTheLastShownLine() throws Exception {
        Screens.tap(Screens.feed(R.id.nav_post), "Our Sunday brunch spread.", R.id.ivImageOne);
        ((AppApplication) Screens.main.getApplication()).getFeedItem().setMessage("Yum!\n\nEggs, pancakes and fruit.");
        FeedImage screen = Screens.start(Screens.main, FeedImage.class);
        final TextView text = (TextView) screen.findViewById(R.id.tvMessage);
        Idle.until(() -> text.getText().toString().endsWith(" Show More"));
        // The collapsed text is the first line and its line break followed by the label, with none
        // of the blank line or the later text.
        assertEquals("Yum!\n Show More", text.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void readMoreCutsLongMessageAndToggles() throws Exception {
        Screens.tap(Screens.feed(R.id.nav_post), "Our Sunday brunch spread.", R.id.ivImageOne);
        StringBuilder message = new StringBuilder();
        // Six copies of a 79-character sentence give 474 characters, 473 after trim, so a shown
        // part under 200 characters proves a cut.
        for (int i = 0; i < 6; i++) {
            message.append("Eggs, pancakes, fruit and fresh bread for the whole family, ready before noon. ");
        }
        final String full = message.toString().trim();
        ((AppApplication) Screens.main.getApplication()).getFeedItem().setMessage(full);
        FeedImage screen = Screens.start(Screens.main, FeedImage.class);
        final TextView text = (TextView) screen.findViewById(R.id.tvMessage);
        Idle.until(() -> text.getText().toString().endsWith(" Show More"));
        String cut = text.getText().toString().replace(" Show More", "");
        assertTrue(cut.length() < 200 && full.startsWith(cut));

        // Expanding shows the full text followed by " ...Show Less". Collapsing again ends in
        // "...Show More", unlike the first cut, which has no ellipsis.
        click(text);
        Idle.until(() -> text.getText().toString().equals(full + " ...Show Less"));
        click(text);
        Idle.until(() -> text.getText().toString().endsWith(" ...Show More"));
        assertTrue(full.startsWith(text.getText().toString().replace(" ...Show More", "")) && text.length() < 200);
    }

    /**
     * Calls the first clickable span's onClick directly instead of simulating a touch at its
     * position.
     */
    static void click(TextView text) {
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
    }

    /** Lets the panel's slide run its course (the drag helper advances when the view draws). */
    static PanelState settle(SlidingUpPanelLayout panel) {
        // 40 steps of 50 ms give the slide two seconds of main-looper time; computeScroll after
        // each step advances the drag helper as a draw would.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            panel.computeScroll();
        }
        return panel.getPanelState();
    }
}
