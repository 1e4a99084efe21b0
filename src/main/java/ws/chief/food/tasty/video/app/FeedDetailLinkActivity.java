/*
 * Shows one feed post that carries a link, with its page header, counts, picture, link caption and
 * a paged list of comments read from the Graph API. onCreate takes the post, page and user from
 * the application object, builds an access token from string resources, finds the views and calls
 * bindFeed, which fills the views and starts loadComments. Comments live in one list:
 * parseComments appends loaded pages to it, loadMoreComments extends it through nextPageRequest,
 * and addPostedComment adds locally made entries. Posting needs a user login; without one a login
 * dialog runs, and its callback fires only because onActivityResult passes results to
 * callbackManager.
 */
package ws.chief.food.tasty.video.app;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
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
import com.facebook.GraphRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.FacebookException;
import com.facebook.login.widget.LoginButton;
import com.facebook.GraphResponse;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.HttpMethod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.drakeet.materialdialog.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wind.studio.sdk.ads.AdManager;
import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.adapter.CommentAdapter;
import ws.chief.food.tasty.video.model.AppCache;
import ws.chief.food.tasty.video.model.Attachment;
import ws.chief.food.tasty.video.model.Comment;
import ws.chief.food.tasty.video.model.FeedItem;
import ws.chief.food.tasty.video.model.User;
import ws.chief.food.tasty.video.utils.CommentLayoutManager;
import ws.chief.food.tasty.video.utils.Constants;

public class FeedDetailLinkActivity extends AppCompatActivity {

    FeedItem feed;
    AppCache page;

    ImageView avatarView;
    TextView nameText;
    TextView timeText;
    TextView messageText;
    TextView noLikeLabel;
    TextView likeCountText;
    TextView commentCountText;
    TextView shareCountText;

    LinearLayout likeLayout;
    ImageView likeIcon;
    ImageView likedIcon;
    TextView likeButton;
    LinearLayout commentLayout;
    LinearLayout shareLayout;

    SimpleDraweeView imageOne;
    LinearLayout linkContainer;
    TextView descText;
    TextView captionText;

    RecyclerView commentList;
    LinearLayout moreCommentLayout;
    ProgressBar progressBar;

    TextView postButton;
    EditText commentInput;

    AccessToken accessToken;
    /**
     * Request for the next page of comments, taken from the last response. loadComments resets it,
     * and each loadMoreComments response replaces it, so it points just past the last page
     * appended.
     */
    GraphRequest nextPageRequest;

    /**
     * Receives login results from the dialog's LoginButton; it only hears them because
     * onActivityResult forwards every result here.
     */
    final CallbackManager callbackManager = CallbackManager.Factory.create();

    com.ocpsoft.pretty.time.PrettyTime timeFormatter = new com.ocpsoft.pretty.time.PrettyTime(new Locale("vn"));

    /**
     * Used both to parse created_time on loaded comments and to stamp locally posted ones, so both
     * kinds of comment carry created time in the same text form.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

    String pageId = "";
    String facebookAppId = "";
    String appAccessToken = "";
    String userId = "";

    User currentUser;

    CommentAdapter commentAdapter;
    /**
     * Backing list for commentAdapter. Loaded pages and local posts are both appended here, and
     * the adapter is then notified, rather than being handed a new list.
     */
    ArrayList<Comment> comments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feeddetail_link);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle((CharSequence) null);

        // These values come from the application object, where the previous screen left them. feed
        // must be non-null, because bindFeed dereferences it throughout. page may be null.
        feed = ((AppApplication) getApplicationContext()).getFeedItem();
        page = ((AppApplication) getApplicationContext()).getPage();
        currentUser = ((AppApplication) getApplicationContext()).getCurrentUser();

        // A non-empty value from AdManager takes precedence over the page id resource.
        pageId = AdManager.getInstance(this).getAppUrl().length() > 0 ?
                AdManager.getInstance(this).getAppUrl() : getResources().getString(R.string.page_id);
        facebookAppId = getResources().getString(R.string.facebook_app_id);
        appAccessToken = getResources().getString(R.string.app_access_token);
        userId = getResources().getString(R.string.userId);

        // Token built from resources rather than from a user login; loadComments reads comments
        // with it, so they load before anyone signs in.
        accessToken = new AccessToken(appAccessToken, facebookAppId, userId, null, null, null, null, null);

        findViews();

        moreCommentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMoreComments();
            }
        });

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only input is ignored. With a logged-in user the comment is
                // added at once; otherwise a login dialog opens and, on success, fetchCurrentUser
                // adds the comment from the same field, so the typed text must stay in the input
                // while the dialog is open.
                if (!commentInput.getText().toString().trim().equals("")) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        postComment(commentInput.getText().toString().trim());
                    } else {
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_login, null);
                        final MaterialDialog dialog = new MaterialDialog(FeedDetailLinkActivity.this).setContentView(dialogView);
                        dialog.setCanceledOnTouchOutside(true);
                        LoginButton lnFacebookLogin = (LoginButton) dialogView.findViewById(R.id.lnFacebookLogin);
                        // All three outcomes close the dialog; only a successful login goes on to
                        // fetch the user and post.
                        lnFacebookLogin.registerCallback(callbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
                            @Override
                            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                                dialog.dismiss();
                                Log.d("login-result", "" + loginResult.getAccessToken());
                                fetchCurrentUser();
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

        // Must run after findViews, since bindFeed writes into the fields findViews fills.
        bindFeed();
    }

    void bindFeed() {
        // With no stored page the header keeps whatever the layout shows by default.
        if (page != null) {
            avatarView.setImageURI(Uri.parse(page.getAvatarUrl()));
            nameText.setText(page.getName());
        }

        messageText.setText(feed.getMessage());
        timeText.setText(timeFormatter.format(feed.getCreatedDate()));

        // The counts row replaces the no-activity label when any count is positive. Each count
        // chooses singular or plural text: 1 gives "1 Like", 3 gives "3 Likes"; a zero count hides
        // only its own text.
        if (feed.getLikeCount() > 0 || feed.getCommentCount() > 0 || feed.getShareCount() > 0) {
            noLikeLabel.setVisibility(View.GONE);

            if (feed.getLikeCount() > 0) {
                String likeCount = feed.getLikeCount() == 1 ? "1 Like" : feed.getLikeCount() + " Likes";
                likeCountText.setText(likeCount);
                likeCountText.setVisibility(View.VISIBLE);
            } else {
                likeCountText.setVisibility(View.GONE);
            }

            if (feed.getCommentCount() > 0) {
                String commentCount = feed.getCommentCount() == 1 ? "1 Comment" : feed.getCommentCount() + " Comments";
                commentCountText.setText(commentCount);
                commentCountText.setVisibility(View.VISIBLE);
            } else {
                commentCountText.setVisibility(View.GONE);
            }

            if (feed.getShareCount() > 0) {
                String shareCount = feed.getShareCount() == 1 ? "1 Share" : feed.getShareCount() + " Shares";
                shareCountText.setText(shareCount);
                shareCountText.setVisibility(View.VISIBLE);
            } else {
                shareCountText.setVisibility(View.GONE);
            }
        } else {
            noLikeLabel.setVisibility(View.VISIBLE);
        }

        // The two icons are swapped rather than one image being changed, and the label colour
        // follows the liked state.
        if (feed.isLiked()) {
            likedIcon.setVisibility(View.VISIBLE);
            likeIcon.setVisibility(View.GONE);
            likeButton.setTextColor(getResources().getColor(R.color.likedColor));
        } else {
            likedIcon.setVisibility(View.GONE);
            likeIcon.setVisibility(View.VISIBLE);
            likeButton.setTextColor(getResources().getColor(R.color.likeColor));
        }

        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only local state changes: the flag flips first, then the count moves one step to
                // match. From 1 like, liking shows "2 Likes"; from 1 like, unliking gives 0 and
                // hides the count text.
                feed.setLiked(!feed.isLiked());
                if (feed.isLiked()) {
                    likedIcon.setVisibility(View.VISIBLE);
                    likeIcon.setVisibility(View.GONE);
                    likeButton.setTextColor(getResources().getColor(R.color.likedColor));
                    feed.setLikeCount(feed.getLikeCount() + 1);
                    if (feed.getLikeCount() > 0) {
                        String likeCount = feed.getLikeCount() == 1 ? "1 Like" : feed.getLikeCount() + " Likes";
                        likeCountText.setText(likeCount);
                        likeCountText.setVisibility(View.VISIBLE);
                    } else {
                        likeCountText.setVisibility(View.GONE);
                    }
                } else {
                    likedIcon.setVisibility(View.GONE);
                    likeIcon.setVisibility(View.VISIBLE);
                    likeButton.setTextColor(getResources().getColor(R.color.likeColor));
                    feed.setLikeCount(feed.getLikeCount() - 1);
                    if (feed.getLikeCount() > 0) {
                        String likeCount = feed.getLikeCount() == 1 ? "1 Like" : feed.getLikeCount() + " Likes";
                        likeCountText.setText(likeCount);
                        likeCountText.setVisibility(View.VISIBLE);
                    } else {
                        likeCountText.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Shares the post's permalink through the SDK share dialog.
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("permalink", feed.getPermalink());
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(feed.getPermalink()))
                        .build();
                com.facebook.share.widget.ShareDialog.show(FeedDetailLinkActivity.this, content);
            }
        });

        // With an attachment, the first one's width and height set the aspect ratio before
        // loading, so the view is sized up front; 800 by 600 gives about 1.33.
        if (feed.getAttachments().size() > 0) {
            Attachment image = feed.getAttachments().get(0);
            float aspectRatio = (float) image.getWidth() / image.getHeight();
            imageOne.setAspectRatio(aspectRatio);
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(image.getUrl()))
                    .setProgressiveRenderingEnabled(true).build();
            com.facebook.drawee.controller.AbstractDraweeController controller = ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setImageRequest(request))
                    .build();
            imageOne.setController(controller);
        } else {
            // Without attachments the full picture's size is known only once it is decoded, so
            // this listener sets the ratio from the intermediate and final image info as each
            // arrives.
            com.facebook.drawee.controller.BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo> coverListener = new com.facebook.drawee.controller.BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable com.facebook.imagepipeline.image.ImageInfo imageInfo, @Nullable Animatable animatable) {
                    if (imageInfo != null) {
                        imageInfo.getQualityInfo();
                        imageOne.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                    }
                }

                @Override
                public void onIntermediateImageSet(String id, @Nullable com.facebook.imagepipeline.image.ImageInfo imageInfo) {
                    imageOne.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                }

                @Override
                public void onFailure(String s, Throwable throwable) {

                }
            };
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(feed.getFullPicture()))
                    .setProgressiveRenderingEnabled(true).build();
            com.facebook.drawee.controller.AbstractDraweeController controller = ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder)
                    ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setControllerListener(coverListener)).setImageRequest(request))
                    .build();
            imageOne.setController(controller);
        }

        captionText.setText(feed.getCaption());
        descText.setText(feed.getDescription());
        // The post reaches LinkActivity through the application object, the same way it reached
        // this screen.
        linkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AppApplication) getApplicationContext()).setFeedItem(feed);
                Intent intent = new Intent(FeedDetailLinkActivity.this, LinkActivity.class);
                startActivity(intent);
            }
        });

        // Comments load last, after every view for the post is filled.
        loadComments();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward the LoginButton callback in onCreate never runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the Graph API for the logged-in user's id, name and picture. On success it stores the
     * user here and on the application object, then posts the pending input text. A response
     * without JSON does nothing; a missing field is printed and no comment is posted.
     */
    void fetchCurrentUser() {
        if (AccessToken.getCurrentAccessToken() != null) {
            final GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    Log.d("me", String.valueOf(response.getRawResponse()));

                    JSONObject fb = response.getJSONObject();
                    if (fb != null) {
                        try {
                            JSONObject picture = fb.getJSONObject("picture");
                            JSONObject data = picture.getJSONObject("data");
                            String avatar = data.getString("url");

                            String id = fb.getString("id");
                            String name = fb.getString("name");

                            currentUser = new User();
                            currentUser.setId(id);
                            currentUser.setName(name);
                            currentUser.setAvatarUrl(avatar);
                            ((AppApplication) getApplicationContext()).setCurrentUser(currentUser);
                            // Reads the field again, since the login dialog left the typed text in
                            // place.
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

    // Adds the comment locally only; nothing is sent to the Graph API.
    public void postComment(String message) {
        // Order matters: addPostedComment reads the message from the input field, so the field is
        // cleared only after it.
        feed.setCommentCount(feed.getCommentCount() + 1);
        updateCommentCount();
        addPostedComment();
        commentInput.setText("");
        commentInput.clearFocus();
    }

    /**
     * Builds the comment from currentUser and the current input text, so currentUser must be
     * non-null and the input not yet cleared. The id is a fixed value, not one returned by the
     * server.
     */
    void addPostedComment() {
        Comment commentReal = new Comment();
        commentReal.setId("123");
        commentReal.setCommentCount(0);
        commentReal.setLikeCount(0);
        commentReal.setLiked(false);

        commentReal.setAvatarUrl(currentUser.getAvatarUrl());

        commentReal.setCreatedTime(dateFormat.format(new Date()));
        commentReal.setCreatedDate(new Date());
        commentReal.setMessage(commentInput.getText().toString().trim());
        commentReal.setName(currentUser.getName());
        comments.add(commentReal);
        if (commentAdapter == null) {
            // No comments were loaded yet, so the list has not been set up
            commentAdapter = new CommentAdapter(FeedDetailLinkActivity.this, comments);
            CommentLayoutManager mLayoutManager = new CommentLayoutManager(FeedDetailLinkActivity.this);
            mLayoutManager.setOrientation(1);
            commentList.setLayoutManager(mLayoutManager);
            commentList.setHasFixedSize(true);
            commentList.setAdapter(commentAdapter);
        } else {
            // Otherwise only the new last position is announced; with 5 comments held that is
            // position 4.
            commentAdapter.notifyItemInserted(comments.size() - 1);
        }
        // Scrolls so the just-added comment, always the last entry, is visible.
        commentList.scrollToPosition(comments.size() - 1);
    }

    /**
     * Same singular or plural rule as in bindFeed; a count that drops to zero hides the text.
     */
    void updateCommentCount() {
        if (feed.getCommentCount() > 0) {
            String commentCount = feed.getCommentCount() == 1 ? "1 Comment" : feed.getCommentCount() + " Comments";
            commentCountText.setText(commentCount);
            commentCountText.setVisibility(View.VISIBLE);
        } else {
            commentCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the first page of up to 20 comments, asking for exactly the fields parseComments
     * reads, with the resource-built token.
     */
    void loadComments() {
        // Cleared first so that, if the response brings no next-page request, loadMoreComments
        // finds null and just hides its progress bar.
        nextPageRequest = null;
        final GraphRequest request = new GraphRequest(accessToken, "/" + feed.getId() + "/comments", null,
                HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response != null) {
                    Log.d("comments", String.valueOf(response.getRawResponse()));
                    nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                    parseComments(response);
                }

                // A fresh adapter is set up here even if addPostedComment already made one. The
                // more link shows only when fewer comments are held than the post's count: with 45
                // on the post and 20 loaded, it shows.
                if (comments.size() > 0) {
                    commentAdapter = new CommentAdapter(FeedDetailLinkActivity.this, comments);
                    CommentLayoutManager mLayoutManager = new CommentLayoutManager(FeedDetailLinkActivity.this);
                    mLayoutManager.setOrientation(1);
                    commentList.setLayoutManager(mLayoutManager);
                    commentList.setHasFixedSize(true);
                    commentList.setAdapter(commentAdapter);

                    if (comments.size() < feed.getCommentCount()) {
                        moreCommentLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,message,created_time,from,like_count,comment_count");
        parameters.putString("limit", "20");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Runs only while fewer comments are held than the post's count. The more link hides and the
     * progress bar shows while a page loads; with no next-page request the bar is hidden again at
     * once and the link stays hidden.
     */
    void loadMoreComments() {
        if (comments.size() < feed.getCommentCount()) {
            moreCommentLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            if (nextPageRequest != null) {
                // The SDK-built paged request gets its own callback, which moves nextPageRequest
                // on and appends the page, then notifies commentAdapter, so an adapter must
                // already exist. Continuing with 45 on the post: after a second page of 20, 40 are
                // held and the link shows again; after a third page, 45 are held and it hides.
                nextPageRequest.setCallback(new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response != null) {
                            nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                            parseComments(response);
                        }

                        if (comments.size() > 0) {
                            commentAdapter.notifyDataSetChanged();

                            if (comments.size() < feed.getCommentCount()) {
                                moreCommentLayout.setVisibility(View.VISIBLE);
                            } else {
                                moreCommentLayout.setVisibility(View.GONE);
                            }
                        }

                        progressBar.setVisibility(View.GONE);
                    }
                });
                nextPageRequest.executeAsync();
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Comments are appended to the shared list, never replaced. created_time, like_count and
     * comment_count are required; a missing message reads as empty. A missing one throws, the rest
     * of the page is dropped, and comments added before it stay. The outer catch swallows the
     * error.
     */
    void parseComments(GraphResponse response) {
        JSONObject object = response.getJSONObject();
        if (object != null) {
            try {
                JSONArray data = object.getJSONArray("data");
                JSONObject obj;
                for (int i = 0; i < data.length(); i++) {
                    Comment comment = new Comment();
                    obj = data.getJSONObject(i);

                    comment.setId(obj.getString("id"));
                    comment.setMessage(obj.optString("message"));
                    // A comment without from has no name, user id or avatar. Otherwise the avatar
                    // URL is built from the author id with Constants.AVATAR_URL_FORMAT.
                    if (obj.has("from")) {
                        comment.setName(obj.getJSONObject("from").getString("name"));
                        String id = obj.getJSONObject("from").getString("id");
                        comment.setUserId(id);
                        comment.setAvatarUrl(String.format(Constants.AVATAR_URL_FORMAT, id));
                    }

                    String dateStr = obj.getString("created_time");
                    comment.setCreatedTime(dateStr);
                    try {
                        // A date that fails to parse is printed and replaced by the current time,
                        // so the comment is still kept.
                        comment.setCreatedDate(dateFormat.parse(dateStr));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        comment.setCreatedDate(new Date());
                    }

                    comment.setLikeCount(obj.getInt("like_count"));
                    comment.setCommentCount(obj.getInt("comment_count"));
                    comments.add(comment);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Each cast must match the view type in activity_feeddetail_link. avatarView is cast to
     * SimpleDraweeView, which lets bindFeed give it a URI.
     */
    void findViews() {
        avatarView = (SimpleDraweeView) findViewById(R.id.ivAvatar);
        nameText = (TextView) findViewById(R.id.tvName);
        timeText = (TextView) findViewById(R.id.tvTimestamp);
        messageText = (TextView) findViewById(R.id.tvMessage);

        noLikeLabel = (TextView) findViewById(R.id.tvNoLike);
        likeCountText = (TextView) findViewById(R.id.tvLike);
        commentCountText = (TextView) findViewById(R.id.tvComment);
        shareCountText = (TextView) findViewById(R.id.tvShare);

        likeLayout = (LinearLayout) findViewById(R.id.lnLike);
        likeIcon = (ImageView) findViewById(R.id.ivLike);
        likedIcon = (ImageView) findViewById(R.id.ivLiked);
        likeButton = (TextView) findViewById(R.id.btnLike);
        commentLayout = (LinearLayout) findViewById(R.id.lnComment);
        shareLayout = (LinearLayout) findViewById(R.id.lnShare);

        imageOne = (SimpleDraweeView) findViewById(R.id.ivImageOne);
        linkContainer = (LinearLayout) findViewById(R.id.lnLinkContainer);
        descText = (TextView) findViewById(R.id.tvDesc);
        captionText = (TextView) findViewById(R.id.tvCaption);

        commentList = (RecyclerView) findViewById(R.id.rvComment);
        moreCommentLayout = (LinearLayout) findViewById(R.id.lnMoreComment);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        postButton = (TextView) findViewById(R.id.tvPost);
        commentInput = (EditText) findViewById(R.id.etComment);
    }

    /**
     * Up finishes the screen. Because true is returned, every item counts as handled, not just Up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
