/*
 * Shows one feed video taken from the application object, with its like, comment and share counts,
 * and a sliding panel of comments read from the Facebook Graph API. onCreate reads the shared feed
 * item, page and user, and builds an access token from string resources. It then binds views,
 * wires listeners and calls showVideo, which fills the player and counters and starts
 * loadComments. Comments arrive in pages of up to 20 and are appended to the shared comments list;
 * nextPageRequest holds the request for the following page, and loadMoreComments consumes it.
 * Liking and posting update the FeedItem counts and the views, and posting needs a current
 * Facebook login first, which may open a login dialog and a profile fetch.
 */
package ws.chief.food.tasty.video.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ocpsoft.pretty.time.PrettyTime;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wind.studio.sdk.ads.AdManager;
import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.adapter.CommentAdapter;
import ws.chief.food.tasty.video.model.AppCache;
import ws.chief.food.tasty.video.model.Comment;
import ws.chief.food.tasty.video.model.FeedItem;
import ws.chief.food.tasty.video.model.User;
import ws.chief.food.tasty.video.utils.CommentLayoutManager;
import ws.chief.food.tasty.video.utils.Constants;

public class FeedVideo extends AppCompatActivity {
    JCVideoPlayer videoPlayer;
    ImageView likedIcon, likeIcon;
    TextView likeButton;
    TextView likeCountView;
    TextView commentCountView;
    TextView shareCountView;
    TextView noLikeView;
    LinearLayout likeContainer;
    LinearLayout commentContainer;
    LinearLayout shareContainer;
    LinearLayout moreCommentButton;
    ProgressBar loadingProgress;
    FeedItem videoItem;
    SlidingUpPanelLayout slidingLayout;
    RecyclerView commentList;
    TextView closeButton, postButton;
    EditText commentInput;
    AppCache page;
    User userProfile;
    /**
     * Receives login results from the dialog's LoginButton; it only sees them because
     * onActivityResult forwards every activity result to it.
     */
    final CallbackManager callbackManager = CallbackManager.Factory.create();
    PrettyTime prettyTime = new PrettyTime(new Locale("vn"));
    /**
     * Used both to parse created_time strings from Graph responses and to format the time of
     * comments added on this screen, so both kinds of comment carry times in one text form.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    CommentAdapter mAdapter;
    /**
     * Empty defaults; onCreate fills all four before any request is built.
     */
    String pageId = "", facebookAppId = "", appAccessToken = "", userId = "";
    AccessToken accessToken;
    /**
     * Single list shared by loadComments, loadMoreComments, parseComments and addPostedComment;
     * every adapter is built over this same list, so appending to it and then notifying the
     * adapter is how new rows appear.
     */
    ArrayList<Comment> comments = new ArrayList<>();
    /**
     * Request for the next page of comments, taken from the last response's paging data; it is
     * null until the first page arrives, and again once a response has no next page.
     */
    GraphRequest nextPageRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_video);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle((CharSequence) null);
        videoItem = ((AppApplication) getApplicationContext()).getFeedItem();
        page = ((AppApplication) getApplicationContext()).getPage();
        userProfile = ((AppApplication) getApplicationContext()).getCurrentUser();
        // Prefers the URL from AdManager when it is non-empty and falls back to the page_id string
        // resource otherwise.
        pageId = AdManager.getInstance(this).getAppUrl().length()>0?AdManager.getInstance(this).getAppUrl():getResources().getString(R.string.page_id);
        facebookAppId = getResources().getString(R.string.facebook_app_id);
        appAccessToken = getResources().getString(R.string.app_access_token);
        userId = getResources().getString(R.string.userId);
        // App-level token built from string resources rather than from a user login; loadComments
        // reads with it, while the post button checks AccessToken.getCurrentAccessToken() instead.
        accessToken = new AccessToken(appAccessToken, facebookAppId, userId, null, null, null, null, null);
        // Views must be bound before the listeners below are attached and before showVideo writes
        // to them.
        bindViews();
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {}

            @Override
            public void onPanelCollapsed(View view) {
                // Collapsing always continues on to HIDDEN, so the close button (which collapses)
                // removes the panel entirely until a tap on commentContainer expands it again.
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }

            @Override
            public void onPanelExpanded(View view) {}

            @Override
            public void onPanelAnchored(View view) {}

            @Override
            public void onPanelHidden(View view) {}
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        commentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });
        moreCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMoreComments();
            }
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only input is ignored, and the text passed on is trimmed.
                if (!commentInput.getText().toString().trim().equals("")) {
                    // A logged-in user posts at once; otherwise a login dialog is shown and the
                    // typed text stays in the input.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        postComment(commentInput.getText().toString().trim());
                    } else {
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_login, null);
                        final me.drakeet.materialdialog.MaterialDialog dialog = new me.drakeet.materialdialog.MaterialDialog(FeedVideo.this).setContentView(dialogView);
                        dialog.setCanceledOnTouchOutside(true);
                        LoginButton button = (LoginButton) dialogView.findViewById(R.id.lnFacebookLogin);
                        button.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                // After a successful login the profile is fetched, and
                                // loadUserProfile posts the comment once the profile arrives;
                                // cancel and error only close the dialog.
                                dialog.dismiss();
                                Log.d("login-result", "" + loginResult.getAccessToken());
                                loadUserProfile();
                            }

                            @Override
                            public void onCancel() {
                                dialog.dismiss();
                            }

                            @Override
                            public void onError(FacebookException error) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });
        // Called after all listeners are set; it also starts the first comment load.
        showVideo();
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * With no feed item in the application object nothing here runs, so the counters keep their
     * layout defaults and no comments are requested.
     */
    void showVideo() {
        if (videoItem != null) {
            videoPlayer.setUp(videoItem.getVideoUrl(), JCVideoPlayer.SCREEN_LAYOUT_NORMAL, videoItem.getAttachmentTitle());
            // The cast requires the player view in the layout to be a JCVideoPlayerStandard, whose
            // thumbImageView shows the full picture before playback.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(videoItem.getFullPicture(), ((fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard) videoPlayer).thumbImageView);
            // noLikeView shows only when all three counts are zero; otherwise each count label
            // shows when its own count is positive, with singular text for exactly one, so 1 gives
            // "1 Like" and 3 gives "3 Likes".
            if (videoItem.getLikeCount() > 0 || videoItem.getCommentCount() > 0 || videoItem.getShareCount() > 0) {
                noLikeView.setVisibility(View.GONE);
                if (videoItem.getLikeCount() > 0) {
                    String likeCountStr = (videoItem.getLikeCount() == 1) ? "1 Like" : videoItem.getLikeCount() + " Likes";
                    likeCountView.setText(likeCountStr);
                    likeCountView.setVisibility(View.VISIBLE);
                } else {
                    likeCountView.setVisibility(View.GONE);
                }
                if (videoItem.getCommentCount() > 0) {
                    String commentCountStr = (videoItem.getCommentCount() == 1) ? "1 Comment" : videoItem.getCommentCount() + " Comments";
                    commentCountView.setText(commentCountStr);
                    commentCountView.setVisibility(View.VISIBLE);
                } else {
                    commentCountView.setVisibility(View.GONE);
                }
                if (videoItem.getShareCount() > 0) {
                    String shareCountStr = (videoItem.getShareCount() == 1) ? "1 Share" : videoItem.getShareCount() + " Shares";
                    shareCountView.setText(shareCountStr);
                    shareCountView.setVisibility(View.VISIBLE);
                } else {
                    shareCountView.setVisibility(View.GONE);
                }
            } else {
                noLikeView.setVisibility(View.VISIBLE);
            }
            // The liked state picks which of the two icons is visible and sets the colour of the
            // button text.
            if (videoItem.isLiked()) {
                likedIcon.setVisibility(View.VISIBLE);
                likeIcon.setVisibility(View.GONE);
                likeButton.setTextColor(getResources().getColor(R.color.likedColor));
            } else {
                likedIcon.setVisibility(View.GONE);
                likeIcon.setVisibility(View.VISIBLE);
                likeButton.setTextColor(getResources().getColor(android.R.color.white));
            }
            likeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the flag first, then moves the count by one in the new direction:
                    // liked with 4 becomes unliked with 3 ("3 Likes"), and unliking at 1 leaves 0,
                    // which hides the label. No Graph request is made in this listener.
                    videoItem.setLiked(!videoItem.isLiked());
                    if (videoItem.isLiked()) {
                        likedIcon.setVisibility(View.VISIBLE);
                        likeIcon.setVisibility(View.GONE);
                        likeButton.setTextColor(getResources().getColor(R.color.likedColor));
                        videoItem.setLikeCount(videoItem.getLikeCount() + 1);
                        if (videoItem.getLikeCount() > 0) {
                            String likeCountStr = (videoItem.getLikeCount() == 1) ? "1 Like" : videoItem.getLikeCount() + " Likes";
                            likeCountView.setText(likeCountStr);
                            likeCountView.setVisibility(View.VISIBLE);
                        } else {
                            likeCountView.setVisibility(View.GONE);
                        }
                    } else {
                        likedIcon.setVisibility(View.GONE);
                        likeIcon.setVisibility(View.VISIBLE);
                        likeButton.setTextColor(getResources().getColor(android.R.color.white));
                        videoItem.setLikeCount(videoItem.getLikeCount() - 1);
                        if (videoItem.getLikeCount() > 0) {
                            String likeCountStr = (videoItem.getLikeCount() == 1) ? "1 Like" : videoItem.getLikeCount() + " Likes";
                            likeCountView.setText(likeCountStr);
                            likeCountView.setVisibility(View.VISIBLE);
                        } else {
                            likeCountView.setVisibility(View.GONE);
                        }
                    }
                }
            });
            shareContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shares the video's permalink through the Facebook share dialog; the share
                    // count shown here is not changed.
                    Log.d("permalink", videoItem.getPermalink());
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(videoItem.getPermalink()))
                            .build();
                    com.facebook.share.widget.ShareDialog.show(FeedVideo.this, content);
                }
            });
            loadComments();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to callbackManager is what delivers LoginButton results to the callback
        // registered in the post button's listener.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    void loadUserProfile() {
        // Runs only with a current access token; it requests id, name and picture for the
        // logged-in user asynchronously.
        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            Log.d("me", String.valueOf(response.getRawResponse()));
                            JSONObject profileObject = response.getJSONObject();
                            // A response without a JSON body, or a body missing any of
                            // picture.data.url, id or name, leaves userProfile as it was and posts
                            // nothing.
                            if (profileObject != null) {
                                try {
                                    JSONObject picture = profileObject.getJSONObject("picture");
                                    JSONObject data = picture.getJSONObject("data");
                                    String avatar = data.getString("url");
                                    String userId = profileObject.getString("id");
                                    String name = profileObject.getString("name");
                                    // The new User replaces the old one both here and in the
                                    // application object, so the shared current user becomes the
                                    // logged-in profile.
                                    userProfile = new User();
                                    userProfile.setId(userId);
                                    userProfile.setName(name);
                                    userProfile.setAvatarUrl(avatar);
                                    ((AppApplication) getApplicationContext()).setCurrentUser(userProfile);
                                    // Reads the input again when the profile arrives, rather than
                                    // the text present at the time of the click.
                                    postComment(commentInput.getText().toString().trim());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,picture");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Add a comment to current video.
     * @param message Comment message
     */
    public void postComment(String message) {
        // The count is raised before the label is refreshed, so 5 becomes "6 Comments".
        videoItem.setCommentCount(videoItem.getCommentCount() + 1);
        updateCommentCount();
        // Must run before the input is cleared, because addPostedComment reads the message from
        // commentInput, not from the message argument.
        addPostedComment();
        commentInput.setText("");
        commentInput.clearFocus();
    }

    /**
     * Adds the typed comment to the local comment list only.
     */
    void addPostedComment() {
        Comment comment = new Comment();
        // placeholder id for a locally added comment
        comment.setId("123");
        comment.setCommentCount(0);
        comment.setLikeCount(0);
        comment.setLiked(false);
        // Needs a non-null userProfile, since the name and avatar are taken from it.
        comment.setAvatarUrl(userProfile.getAvatarUrl());
        // The created time is formatted with the same pattern that parses Graph times, so local
        // and loaded comments share one format.
        comment.setCreatedTime(dateFormat.format(new Date()));
        comment.setCreatedDate(new Date());
        comment.setMessage(commentInput.getText().toString().trim());
        comment.setName(userProfile.getName());
        comments.add(comment);
        // The first comment on a video with no loaded comments creates the adapter and layout
        // manager here; later ones only notify the insert at the last position.
        if (mAdapter == null) {
            mAdapter = new CommentAdapter(FeedVideo.this, comments);
            CommentLayoutManager layoutManager = new CommentLayoutManager(FeedVideo.this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            commentList.setLayoutManager(layoutManager);
            commentList.setHasFixedSize(true);
            commentList.setAdapter(mAdapter);
        } else {
            mAdapter.notifyItemInserted(comments.size() - 1);
        }
        // The new comment sits at index size-1, so this keeps it in view.
        commentList.scrollToPosition(comments.size() - 1);  // scroll to last item
    }

    /**
     * Same singular and plural rule as showVideo; a count of zero hides the label.
     */
    void updateCommentCount() {
        if (videoItem.getCommentCount() > 0) {
            String commentCountStr = (videoItem.getCommentCount() == 1) ? "1 Comment" : videoItem.getCommentCount() + " Comments";
            commentCountView.setText(commentCountStr);
            commentCountView.setVisibility(View.VISIBLE);
        } else {
            commentCountView.setVisibility(View.GONE);
        }
    }

    void loadComments() {
        // Cleared first so loadMoreComments cannot reuse a paging request from an earlier load
        // before this response arrives.
        nextPageRequest = null;
        GraphRequest request = new GraphRequest(accessToken,
                "/" + videoItem.getId() + "/comments",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response != null) {
                            // The next-page request, which may be null, is saved before parsing,
                            // and parsing always runs on a non-null response.
                            nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                            parseComments(response);
                        }
                        // Each non-empty result installs a new adapter and layout manager over
                        // comments, replacing any adapter created by addPostedComment.
                        if (comments.size() > 0) {
                            mAdapter = new CommentAdapter(FeedVideo.this, comments);
                            RecyclerView.LayoutManager layoutManager = new CommentLayoutManager(FeedVideo.this);
                            ((CommentLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
                            commentList.setLayoutManager(layoutManager);
                            commentList.setHasFixedSize(true);
                            commentList.setAdapter(mAdapter);
                            // The button appears only while fewer comments are held than the
                            // video's count: with 45 counted and the first 20 loaded it shows.
                            // Nothing here hides it.
                            if (comments.size() < videoItem.getCommentCount()) {
                                // Show button for loading more comments
                                moreCommentButton.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields",
                "id,message,created_time,from,like_count,comment_count");
        // Pages hold up to 20 comments, and only the fields parseComments reads are requested.
        parameters.putString("limit", "20");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Does nothing once all counted comments are held. With no next-page request it only hides the
     * button. Each response replaces nextPageRequest with the request for the page after it.
     */
    void loadMoreComments() {
        if (comments.size() < videoItem.getCommentCount()) {
            // The button is hidden and the spinner shown before the request, so repeated taps
            // cannot start a second load until the callback shows the button again.
            moreCommentButton.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
            if (nextPageRequest != null) {
                nextPageRequest.setCallback(new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response != null) {
                            // Replaced before parsing, so the next tap asks for the page after
                            // this one.
                            nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                            parseComments(response);
                        }
                        if (comments.size() > 0) {
                            // Relies on mAdapter already having been set by loadComments or
                            // addPostedComment; comments only grows, so a full refresh covers the
                            // new rows.
                            mAdapter.notifyDataSetChanged();
                            // With 45 counted, 20 held shows the button, 40 shows it again, and 45
                            // hides it.
                            if (comments.size() < videoItem.getCommentCount()) {
                                // Show button for loading more comments
                                moreCommentButton.setVisibility(View.VISIBLE);
                            } else {
                                moreCommentButton.setVisibility(View.GONE);
                            }
                        }
                        // The spinner is hidden after every response, including an empty one.
                        loadingProgress.setVisibility(View.GONE);
                    }
                });
                nextPageRequest.executeAsync();
            } else {
                loadingProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Appends each entry of "data" to comments. Each entry needs id, created_time, like_count and
     * comment_count (a missing message reads as empty). A missing field ends the loop silently, and
     * entries added before it are kept.
     */
    void parseComments(GraphResponse response) {
        JSONObject objectData = response.getJSONObject();
        if (objectData != null) {
            try {
                JSONArray commentList = objectData.getJSONArray("data");
                for (int i = 0; i < commentList.length(); i++) {
                    Comment item = new Comment();
                    JSONObject singleItem = commentList.getJSONObject(i);
                    item.setId(singleItem.getString("id"));
                    item.setMessage(singleItem.optString("message"));
                    // "from" is optional. When present, it gives the sender's name and id, and the
                    // avatar URL is built by putting that id into Constants.AVATAR_URL_FORMAT.
                    if (singleItem.has("from")) {
                        item.setName(singleItem.getJSONObject("from").getString("name"));
                        String from_id = singleItem.getJSONObject("from").getString("id");
                        item.setUserId(from_id);
                        item.setAvatarUrl(String.format(Constants.AVATAR_URL_FORMAT, from_id));
                    }
                    // created_time is kept as text and also parsed with dateFormat; a string that
                    // does not fit the pattern gets the current time as its date.
                    String dateStr = singleItem.getString("created_time");
                    item.setCreatedTime(dateStr);
                    try {
                        item.setCreatedDate(dateFormat.parse(dateStr));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        item.setCreatedDate(new Date());
                    }
                    // The counts are read last, so an entry missing either count is not added,
                    // even though its other fields were already set.
                    item.setLikeCount(singleItem.getInt("like_count"));
                    item.setCommentCount(singleItem.getInt("comment_count"));
                    comments.add(item);
                }
            } catch (Exception e) {
            }
        }
    }

    void bindViews() {
        noLikeView = (TextView) findViewById(R.id.tvNoLike);
        likeCountView = (TextView) findViewById(R.id.tvLike);
        commentCountView = (TextView) findViewById(R.id.tvComment);
        shareCountView = (TextView) findViewById(R.id.tvShare);
        likeContainer = (LinearLayout) findViewById(R.id.lnLike);
        likeIcon = (ImageView) findViewById(R.id.ivLike);
        likedIcon = (ImageView) findViewById(R.id.ivLiked);
        likeButton = (TextView) findViewById(R.id.btnLike);
        commentContainer = (LinearLayout) findViewById(R.id.lnComment);
        shareContainer = (LinearLayout) findViewById(R.id.lnShare);
        videoPlayer = (JCVideoPlayer) findViewById(R.id.videocontroller1);
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // the comment panel stays hidden until it is opened
        slidingLayout.setPanelHeight(0);
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        commentList = (RecyclerView) findViewById(R.id.rvComment);
        closeButton = (TextView) findViewById(R.id.tvClose);
        postButton = (TextView) findViewById(R.id.tvPost);
        commentInput = (EditText) findViewById(R.id.etComment);
        moreCommentButton = (LinearLayout) findViewById(R.id.lnMoreComment);
        loadingProgress = (ProgressBar) findViewById(R.id.progressBar1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.d("id", "" + id);
        // Only home is handled, releasing the player before finishing; returning true for every
        // item marks all menu selections as consumed.
        if (id == android.R.id.home) {
            videoPlayer.release();
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onPause();
        // Releasing every JCVideoPlayer stops playback whenever the screen leaves the foreground,
        // not only when it is destroyed.
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    protected void onDestroy() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDestroy();
        JCVideoPlayer.releaseAllVideos();

    }
}
