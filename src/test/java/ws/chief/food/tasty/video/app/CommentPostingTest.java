/*
 * Posts comments from a status screen and a link screen against the local Graph server. A blank
 * input does nothing. Text with no current access token opens a sign-in dialog and posts nothing.
 * Completing the sign-in loads the user from /me and then posts the waiting comment. With a token
 * already set, the comment is appended straight away with the user's name and avatar, the counter
 * goes up and the input is cleared.
 */
package ws.chief.food.tasty.video.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.GraphServer;
import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.Idle;
import ws.chief.food.tasty.video.R;

/** Posting a comment: empty input, no signed-in user, a signed-in user, and the post after a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class CommentPostingTest {
    /** Anna's token as a finished sign-in leaves it (with the granted permission). */
    static AccessToken anna() {
        // Only the token string, application id, user id and granted permissions are set; the
        // other constructor fields stay null.
        return new AccessToken("user-token-anna", FacebookSdk.getApplicationId(), "1480000000000101",
                Arrays.asList("public_profile"), null, null, null, null);
    }

    @After
    public void signOut() {
        // The current token is shared SDK state, so clearing it keeps one test's sign-in out of
        // the next.
        AccessToken.setCurrentAccessToken(null);
    }

    static void post(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.etComment)).setText(text);
        screen.findViewById(R.id.tvPost).performClick();
    }

    @Test
    public void signedOutAsksToSignInAndPostsAfterSignIn() throws Exception {
        final FeedDetailStatusActivity screen = Screens.open(R.id.nav_post, "What should we cook next: ramen or tacos?",
                R.id.lnComment, FeedDetailStatusActivity.class);
        post(screen, "   ");
        // Three spaces count as empty: no sign-in dialog appears and the comment list is still
        // unset.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(((RecyclerView) screen.findViewById(R.id.rvComment)).getAdapter());

        post(screen, "Ramen, please");
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertNull(((RecyclerView) screen.findViewById(R.id.rvComment)).getAdapter());

        // The dialog's LoginButton starts the sign-in activity; its result comes back as the SDK delivers it.
        ((LoginButton) login.findViewById(R.id.lnFacebookLogin)).performClick();
        Intent signIn = shadowOf(screen).getNextStartedActivity();
        Parcelable request = signIn.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The result the SDK would deliver is built with the SDK's own non-public factory, found
        // by reflection and fed the request the login intent carried.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // Clearing the server's log leaves only the requests made after sign-in for the check
        // below.
        GraphServer.start().requests().clear();
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, anna())));

        RecyclerView comments = Screens.rows(screen, R.id.rvComment, 1);
        assertFalse(login.isShowing());
        // %2C is the URL-encoded comma, so the profile fetch asked for id, name and picture with
        // Anna's token.
        assertTrue(Screens.requested("/me?", "fields=id%2Cname%2Cpicture", "user-token-anna"));
        assertEquals("Anna Baker | Ramen, please | Reply", Screens.row(comments, 0));
        assertEquals("1 Comment", Screens.text(screen, R.id.tvComment));
        assertEquals("", Screens.text(screen, R.id.etComment));
    }

    @Test
    public void signedInAppendsCommentWithUsersNameAndAvatar() throws Exception {
        AccessToken.setCurrentAccessToken(anna());
        Screens.tap(Screens.feed(R.id.nav_link), "Five tricks for the crispiest roast potatoes.", R.id.lnComment);
        // The screen is started only after the user has loaded, so posting needs no sign-in
        // dialog.
        Idle.until(() -> ((AppApplication) Screens.main.getApplication()).getCurrentUser() != null);
        FeedDetailLinkActivity screen = Screens.start(Screens.main, FeedDetailLinkActivity.class);
        Screens.rows(screen, R.id.rvComment, 3);

        post(screen, "Crispy every time");
        assertNull(ShadowDialog.getLatestDialog());
        RecyclerView comments = Screens.rows(screen, R.id.rvComment, 4);
        assertEquals("Anna Baker | Crispy every time | Reply", Screens.row(comments, 3));
        // The new comment's avatar is the loaded user's picture, served by the local server.
        assertEquals(GraphServer.start().baseUrl() + "/img/anna.png", screen.comments.get(3).getAvatarUrl());
        assertEquals("4 Comments", Screens.text(screen, R.id.tvComment));
        assertEquals("", Screens.text(screen, R.id.etComment));
    }
}
