/*
 * Reaches CommentDetailActivity the way a user does. It opens the video post, waits for its first
 * page of 20 comments and taps the first row's reply button. That tap stores the comment in the
 * application before the next screen is started. The tests then check the comment header, the
 * first page of replies and paging through the rest.
 */
package ws.chief.food.tasty.video.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.utils.ExpandableTextView;

/** A comment row's reply button opens the comment with its replies. */
@RunWith(RobolectricTestRunner.class)
public class CommentDetailActivityTest {
    /** The video post's first comment (23 replies), opened from its row's reply button. */
    static CommentDetailActivity openFirstComment() throws Exception {
        FeedVideo video = Screens.open(0, Screens.VIDEO_40, R.id.ivPlay, FeedVideo.class);
        RecyclerView comments = Screens.rows(video, R.id.rvComment, 20);
        comments.getChildAt(0).findViewById(R.id.tvReplyComment).performClick();
        // The reply tap must have stored the tapped comment, id 40_1001, before the screen is
        // started from it.
        assertEquals("40_1001", ((AppApplication) video.getApplication()).getComment().getId());
        return Screens.start(video, CommentDetailActivity.class);
    }

    @Test
    public void showsCommentAndItsReplies() throws Exception {
        CommentDetailActivity screen = openFirstComment();
        assertEquals("Carla Diaz", Screens.text(screen, R.id.tvName));
        assertTrue(screen.findViewById(R.id.tvComment) instanceof ExpandableTextView);
        assertEquals("Making this tonight!", Screens.text(screen, R.id.tvComment));
        assertEquals("5 hours ago", Screens.text(screen, R.id.tvTimestamp));
        // This comment's like-count area is hidden, while the second reply below shows a count of
        // 1.
        assertFalse(Screens.shown(screen, R.id.lnLikeCount));
        RecyclerView replies = Screens.rows(screen, R.id.rvReply, 20);
        // The replies are fetched from the comment's own comments edge in pages of 20.
        assertTrue(Screens.requested("/40_1001/comments?", "limit=20"));
        assertEquals("Emma Lind | Same here!", Screens.text(replies.getChildAt(0), R.id.tvName) + " | "
                + Screens.text(replies.getChildAt(0), R.id.tvComment));
        assertEquals("1", Screens.text(replies.getChildAt(1), R.id.tvLikeCount));
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void moreRepliesLoadsNextPageUntilCountReached() throws Exception {
        CommentDetailActivity screen = openFirstComment();
        Screens.rows(screen, R.id.rvReply, 20);
        assertTrue(Screens.shown(screen, R.id.lnMoreReply));
        // Tapping More swaps its button for the spinner while the next page loads. With 23
        // replies, 20 and then 3 reach the count, so after the second page both are hidden.
        screen.findViewById(R.id.lnMoreReply).performClick();
        assertTrue(Screens.shown(screen, R.id.progressBar1));
        assertFalse(Screens.shown(screen, R.id.lnMoreReply));
        RecyclerView replies = Screens.rows(screen, R.id.rvReply, 23);
        assertEquals("Ben Carter | Try oat cream", Screens.text(replies.getChildAt(22), R.id.tvName) + " | "
                + Screens.text(replies.getChildAt(22), R.id.tvComment));
        assertFalse(Screens.shown(screen, R.id.progressBar1));
        assertFalse(Screens.shown(screen, R.id.lnMoreReply));
    }
}
