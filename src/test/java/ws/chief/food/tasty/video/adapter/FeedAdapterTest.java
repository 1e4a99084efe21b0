/*
 * Drives the Latest feed of a real MainActivity and checks each FeedAdapter row. It covers the
 * holder class chosen per post, page name and avatar, time and counter texts, the like toggle,
 * sharing, and which screen each tap starts. openLatest waits until the Latest fragment is in
 * place with at least ten items. Every test then builds its rows through row(), which creates and
 * binds a fresh holder outside the RecyclerView's own layout, so any position can be checked
 * whether or not it is on screen.
 */
package ws.chief.food.tasty.video.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GraphServer;
import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.Idle;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.app.FeedDetailLinkActivity;
import ws.chief.food.tasty.video.app.FeedDetailStatusActivity;
import ws.chief.food.tasty.video.app.FeedImage;
import ws.chief.food.tasty.video.app.FeedVideo;
import ws.chief.food.tasty.video.app.LinkActivity;
import ws.chief.food.tasty.video.app.MainActivity;
import ws.chief.food.tasty.video.app.PagePostsFragment;

/**
 * FeedAdapter's rows as the Latest feed shows the data's newest ten posts: video (14 likes, 25 comments, 6 shares),
 * photo of 1 image (1 like), status (no counts), link, photo of 2, video, photo of 3, status, photo of 5, video.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedAdapterTest {
    private MainActivity activity;
    private RecyclerView list;
    private FeedAdapter adapter;

    @Before
    public void openLatest() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Idle.until(() -> activity.findViewById(R.id.rvFeed) != null);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_lastest, 0);
        // list is read again on each poll, since the RecyclerView found before the menu action
        // need not be the one the Latest fragment shows.
        Idle.until(() -> {
            list = (RecyclerView) activity.findViewById(R.id.rvFeed);
            return activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof PagePostsFragment
                    && list.getAdapter() != null && list.getAdapter().getItemCount() >= 10;
        });
        adapter = (FeedAdapter) list.getAdapter();
    }

    @Test
    public void rowsShowLayoutPageTimeAndCounters() throws Exception {
        String layouts = "";
        for (int i = 0; i < 10; i++) {
            RecyclerView.ViewHolder row = row(i);
            layouts += row.getClass().getSimpleName() + " ";
            assertEquals("Tasty Food Video", text(row, R.id.tvName));
            String avatar = ((SimpleDraweeView) row.itemView.findViewById(R.id.ivAvatar)).getController().toString();
            // The avatar URI is read from the controller's toString; the trailing comma makes the
            // check match the whole URI, not a longer one with the same start.
            assertTrue(avatar, avatar.contains("uri=" + GraphServer.start().baseUrl() + "/img/page.png,"));
        }
        assertEquals("VideoHolder OneImageHolder StatusHolder LinkHolder TwoImagesHolder VideoHolder ThreeImagesHolder StatusHolder MoreImagesHolder VideoHolder ",
                layouts);
        // The five-image post is row 8, and its extra-count label reads +2.
        assertEquals("+2", text(row(8), R.id.tvImageNo));
        // time, likes, comments, shares, no-like text: plural, singular, none
        assertEquals("5 hours ago|14 Likes|25 Comments|6 Shares|gone", counters(row(0)));
        assertEquals("2 days ago|1 Like|2 Comments|gone|gone", counters(row(1)));
        assertEquals("3 days ago|gone|gone|gone|Be the first to like this", counters(row(2)));
        assertEquals("1 week ago|9 Likes|gone|1 Share|gone", counters(row(5)));
        assertEquals("2 weeks ago|6 Likes|1 Comment|3 Shares|gone", counters(row(8)));
    }

    @Test
    public void recycledRowOfAnAllZeroPostShowsOnlyTheNoLikeText() throws Exception {
        RecyclerView.ViewHolder status = row(7); // 10 likes
        // The holder first bound to row 7 is rebound with the all-zero post, which checks that
        // binding hides every counter left visible before, not only that it shows the ones it
        // needs.
        adapter.bindViewHolder(status, 2); // no likes, comments or shares
        assertEquals("3 days ago|gone|gone|gone|Be the first to like this", counters(status));
    }

    @Test
    public void likeToggleShareAndTapsOpenTheirScreens() throws Exception {
        RecyclerView.ViewHolder photo = row(1);
        photo.itemView.findViewById(R.id.lnLike).performClick();
        // Liking raises 1 to 2, switches the label to likedColor and swaps the plain icon for the
        // filled one; the second click restores all three.
        assertEquals("2 Likes, colour " + activity.getResources().getColor(R.color.likedColor) + ", icons " + View.GONE + "/" + View.VISIBLE, like(photo));
        photo.itemView.findViewById(R.id.lnLike).performClick();
        assertEquals("1 Like, colour " + activity.getResources().getColor(R.color.likeColor) + ", icons " + View.VISIBLE + "/" + View.GONE, like(photo));

        // Share: the Facebook share dialog (its web form, no Facebook app here) with the post's permalink.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET); // granted on install
        row(0).itemView.findViewById(R.id.lnShare).performClick();
        // getNextStartedActivity hands out started intents one at a time in order, so each check
        // reads the intent its own click produced.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("https://www.facebook.com/1480000000000001/posts/40",
                share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));

        // Each pair is a row position and the view tapped in it; screens holds, at the same index,
        // the activity that tap must start. Row 3, the link post, opens LinkActivity from its link
        // area but FeedDetailLinkActivity from its counter area. Row 8 opens FeedImage from its
        // counter area.
        int[][] taps = {{0, R.id.ivPlay}, {0, R.id.lnComment}, {1, R.id.ivImageOne}, {2, R.id.lnStatContainer}, {2, R.id.lnComment},
                {3, R.id.lnLinkContainer}, {3, R.id.lnStatContainer}, {4, R.id.ivImageTwo}, {6, R.id.ivImageThree}, {8, R.id.lnStatContainer}};
        Class<?>[] screens = {FeedVideo.class, FeedVideo.class, FeedImage.class, FeedDetailStatusActivity.class, FeedDetailStatusActivity.class,
                LinkActivity.class, FeedDetailLinkActivity.class, FeedImage.class, FeedImage.class, FeedImage.class};
        for (int i = 0; i < taps.length; i++) {
            row(taps[i][0]).itemView.findViewById(taps[i][1]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // The tapped row's post must be the very object stored in the application.
            assertSame(adapter.items.get(taps[i][0]), ((AppApplication) activity.getApplication()).getFeedItem());
        }
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        View v = row.itemView.findViewById(id);
        // Any visibility other than VISIBLE, INVISIBLE as well as GONE, reads as gone.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "gone";
    }

    private static String counters(RecyclerView.ViewHolder row) {
        return text(row, R.id.tvTimestamp) + "|" + text(row, R.id.tvLike) + "|" + text(row, R.id.tvComment) + "|" + text(row, R.id.tvShare)
                + "|" + text(row, R.id.tvNoLike);
    }

    /** The like count, the like label's colour and the visibility of the plain/filled like icons. */
    private static String like(RecyclerView.ViewHolder row) {
        return text(row, R.id.tvLike) + ", colour " + ((TextView) row.itemView.findViewById(R.id.btnLike)).getCurrentTextColor()
                + ", icons " + row.itemView.findViewById(R.id.ivLike).getVisibility() + "/" + row.itemView.findViewById(R.id.ivLiked).getVisibility();
    }
}
