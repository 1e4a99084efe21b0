/*
 * Shows one feed post taken from the application object: an image pager built from its
 * attachments, a message collapsed behind a tappable "Show More" span, like, comment and share
 * counts, and a sliding comment panel. Comments load through Graph API requests in pages of 20,
 * using a token built from string resources. Each response's next-page request is kept in
 * nextPageRequest, and the load-more button reuses it. Likes and new comments change only local
 * state and the shared comments list, after a login dialog and profile fetch when no user token
 * exists. bindViews must run before bindPost and the listeners, which all use the view fields.
 */
package ws.chief.food.tasty.video.app;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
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
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.model.ShareLinkContent;
import com.ocpsoft.pretty.time.PrettyTime;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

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
import ws.chief.food.tasty.video.adapter.TabsPagerAdapter;
import ws.chief.food.tasty.video.model.Attachment;
import ws.chief.food.tasty.video.model.AppCache;
import ws.chief.food.tasty.video.model.Comment;
import ws.chief.food.tasty.video.model.FeedItem;
import ws.chief.food.tasty.video.model.User;
import ws.chief.food.tasty.video.utils.CommentLayoutManager;
import ws.chief.food.tasty.video.utils.Constants;
import ws.chief.food.tasty.video.utils.ReadMoreSpan;

public class FeedImage extends AppCompatActivity {

    /**
     * Receives login results that onActivityResult forwards, so the LoginButton callback
     * registered in the post handler can run.
     */
    final CallbackManager callbackManager = CallbackManager.Factory.create();
    SimpleDraweeView image;
    TextView messageView, noLikeView, likeCountView, commentCountView, shareCountView, likeLabel;
    LinearLayout likeLayout, commentLayout, shareLayout, loadMoreLayout;
    ImageView likeIcon, likedIcon;
    PrettyTime prettyTime = new PrettyTime(new Locale("vn"));
    /**
     * Parses Graph created_time strings in parseComments and formats the time of locally added
     * comments, so both kinds of comment hold the same string form.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    FeedItem post;
    AppCache page;
    User currentUser;
    String pageId = "", facebookAppId = "", appAccessToken = "", userId = "";
    /**
     * The one comment list for this screen; the initial load, load-more and local posting all
     * append here, and the adapter is built over it.
     */
    ArrayList<Comment> comments = new ArrayList<>();
    CommentAdapter commentAdapter;
    AccessToken accessToken;
    /**
     * Stays null until the first load answers; loadMoreComments treats null as having no further
     * page to fetch.
     */
    GraphRequest nextPageRequest;
    SlidingUpPanelLayout slidingLayout;
    RecyclerView commentList;
    TextView closeButton, postButton;
    EditText commentInput;
    ProgressBar loadProgress;
    ViewPager imagePager;

    /**
     * Line positions exist only after layout, so the cut happens in a one-shot layout listener. A
     * zero maxlines keeps part of the first line. A positive maxlines no larger than the line
     * count cuts at that line. Any other value, such as the -2 used for "Show Less", or a text
     * with fewer lines than maxlines, keeps the whole text and appends targetstring. For example,
     * a one-line message with maxlines 2 becomes "message Show More".
     */
    public static void applyReadMore(final TextView textView,final int maxlines,final String targetstring,final boolean expanded){

        // The tag is written only on the first call, because later calls see truncated text in
        // getText and the tag must keep the full original.
        if(textView.getTag()==null)
            textView.setTag(textView.getText());

        ViewTreeObserver vto = textView.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first because the setText calls below trigger another layout, which
                // would otherwise run this listener again on already cut text.
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if(maxlines==0){
                    // A line shorter than targetstring is cut to nothing rather than below 0.
                    int lineEndIndex = textView.getLayout().getLineEnd(0);

                    // Appending modified target string
                    String modifiedString = textView.getText().subSequence(0,Math.max(0,lineEndIndex - targetstring.length()+1))+" "+targetstring;
                    // The text is set twice: first as plain text so buildReadMoreText can read the
                    // cut string back, then as a spannable with the clickable span.
                    textView.setText(modifiedString);
                    // Without a LinkMovementMethod the span would not receive taps.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(
                            buildReadMoreText(textView.getText().toString(),textView,maxlines,targetstring,expanded), TextView.BufferType.SPANNABLE);

                }else if(maxlines>0 && textView.getLineCount() >= maxlines) {
                    // With maxlines 2 this is the end of line index 1. If it ends at 60 and
                    // targetstring is "Show More" (9 chars), characters 0..51 are kept, then a
                    // space and targetstring. A last line shorter than that is cut no further
                    // back than its start.
                    int lineEndIndex = textView.getLayout().getLineEnd(maxlines - 1);
                    String text = textView.getText().subSequence(0,Math.max(textView.getLayout().getLineStart(maxlines - 1),lineEndIndex - targetstring.length()+1))+" "+targetstring;
                    textView.setText(text);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(
                            buildReadMoreText(
                                    textView.getText().toString(),
                                    textView,
                                    maxlines,
                                    targetstring,
                                    expanded), TextView.BufferType.SPANNABLE);
                }else{
                    // With two lines the end of line index 1 is used, and nothing is cut before
                    // the target is appended.
                    int lineEndIndex = textView.getLayout().getLineEnd( textView.getLayout().getLineCount() - 1);
                    String text = textView.getText().subSequence(0,lineEndIndex)+" "+targetstring;
                    textView.setText(text);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(
                            buildReadMoreText(
                                    textView.getText().toString(),
                                    textView,
                                    lineEndIndex,
                                    targetstring,
                                    expanded), TextView.BufferType.SPANNABLE);
                }
            }
        });

    }

    /**
     * Wraps the first occurrence of targetstring in a ReadMoreSpan. If the target is not in the
     * text, a plain spannable comes back and nothing is tappable. A true expanded flag means a tap
     * expands: the full text from the tag is restored and "...Show Less" is appended with maxlines
     * -2. A false flag collapses again to two lines ending in "...Show More".
     */
    private static SpannableStringBuilder buildReadMoreText(String text,final TextView textView,int maxlines,String targetstring, boolean expanded) {

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);

        // indexOf finds the first match, so when the message itself already contains the target
        // words the span covers that earlier occurrence.
        if (text.contains(targetstring)){
            final boolean expandedFlag = expanded;
            spannableStringBuilder.setSpan(new ReadMoreSpan(false) {


                @Override
                public void onClick(View textview) {
                    if(expandedFlag)    {


                        // Setting the view's own layout params requests a new layout pass, which
                        // the listener added by applyReadMore needs in order to fire.
                        textView.setLayoutParams(textView.getLayoutParams());

                        // Each toggle starts again from the full text in the tag, so cuts never
                        // build on an already shortened string.
                        textView.setText(textView.getTag().toString(),TextView.BufferType.SPANNABLE);



                        textView.invalidate();

                        applyReadMore(textView,-2,"...Show Less",false);

                        textView.setTextColor(Color.WHITE);
                    }else    {

                        textView.setLayoutParams(textView.getLayoutParams());
                        textView.setText(textView.getTag().toString(),TextView.BufferType.SPANNABLE);
                        textView.invalidate();

                        applyReadMore(textView,2,"...Show More",true);

                        textView.setTextColor(Color.WHITE);
                    }


                }
            },text.indexOf(targetstring),text.indexOf(targetstring) + targetstring.length(), 0);




        }

        return spannableStringBuilder;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_image);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);

        // All three values come from the application object, which must hold them before this
        // screen starts; a null post makes bindPost do nothing.
        post = ((AppApplication) getApplicationContext()).getFeedItem();
        page = ((AppApplication) getApplicationContext()).getPage();
        currentUser = ((AppApplication) getApplicationContext()).getCurrentUser();

        // An ad manager URL is used when it is non-empty; otherwise the page id string resource is
        // used.
        pageId = AdManager.getInstance(this).getAppUrl().length() > 0 ? AdManager.getInstance(this).getAppUrl() : getResources().getString(R.string.page_id);
        facebookAppId = getResources().getString(R.string.facebook_app_id);
        appAccessToken = getResources().getString(R.string.app_access_token);
        userId = getResources().getString(R.string.userId);

        // Built only from resource values, with nulls for permissions and dates. It is used just
        // for loading comments, so comments load without a user login. The login check and profile
        // fetch use AccessToken.getCurrentAccessToken instead.
        accessToken = new AccessToken(appAccessToken, facebookAppId, userId, null, null, null, null, null);

        // The listeners below are set on these fields, which stay null until bindViews has run.
        bindViews();

        //Cau hinh sliding view
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelCollapsed(View panel) {
                // Close sets the panel to COLLAPSED, and this switches it on to HIDDEN, so with
                // the zero panel height set in bindViews nothing of it stays on screen.
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }

            @Override
            public void onPanelExpanded(View panel) {
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelHidden(View panel) {
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });
        loadMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMoreComments();
            }
        });

        //Cau hinh binh luan
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only input is ignored, and the text is trimmed before
                // posting.
                if (!commentInput.getText().toString().trim().equals("")) {
                    // Without a user token, a login dialog is shown instead. Its result comes back
                    // through onActivityResult, callbackManager and the callback below.
                    if (AccessToken.getCurrentAccessToken() != null)
                        postComment(commentInput.getText().toString().trim());
                    else {
                        final View loginView = getLayoutInflater().inflate(R.layout.dialog_login, null);
                        final me.drakeet.materialdialog.MaterialDialog dialog = new me.drakeet.materialdialog.MaterialDialog(FeedImage.this).setContentView(loginView);
                        dialog.setCanceledOnTouchOutside(true);

                        ((LoginButton) loginView.findViewById(R.id.lnFacebookLogin)).registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                // Every outcome calls dialog.dismiss(); only success goes on to fetch
                                // the profile.
                                dialog.dismiss();
                                Log.d("login-result", loginResult.getAccessToken() + "");
                                // The text still in commentInput is posted once the profile
                                // arrives, since the input is cleared only inside postComment.
                                fetchUserProfile();
                            }

                            @Override
                            public void onCancel() {
                                dialog.dismiss();
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });
        bindPost();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the LoginButton callback never runs and the dialog cannot lead
        // to a post.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests id, name and picture for the logged-in user. On success it stores a new User both
     * here and in the application object, then posts the current input. A missing field raises
     * JSONException, which is printed, and no comment is posted; a null JSON body does nothing.
     */
    void fetchUserProfile() {
        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            Log.d("me", String.valueOf(response.getRawResponse()));
                            JSONObject data = response.getJSONObject();
                            if (data != null) {
                                try {
                                    // Follows the picture.data.url nesting of the requested
                                    // picture field.
                                    String avatar = data.getJSONObject("picture").getJSONObject("data").getString("url");
                                    String id = data.getString("id");
                                    String name = data.getString("name");

                                    currentUser = new User();
                                    currentUser.setId(id);
                                    currentUser.setName(name);
                                    currentUser.setAvatarUrl(avatar);
                                    ((AppApplication) getApplicationContext()).setCurrentUser(currentUser);
                                    // The input is read again when the response arrives, so text
                                    // edited in the meantime is what gets posted.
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

    //Hien thi thong tin
    void bindPost() {
        if (post != null) {
            // One ImageFragment per attachment, in order. The adapter is set only when at least
            // one exists, so a post without attachments leaves the pager without one.
            ArrayList<ImageFragment> fragments = new ArrayList<>();
            if (post.getAttachments().size() > 0) {
                for (int i = 0; i < post.getAttachments().size(); i++) {
                    fragments.add(new ImageFragment((Attachment) post.getAttachments().get(i)));
                }
                if (fragments.size() > 0) {
                    TabsPagerAdapter tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), fragments);
                    imagePager.setAdapter(tabsPagerAdapter);
                }
            }

            messageView.setText(post.getMessage());
            // Collapses the message to two lines with a tappable "Show More".
            applyReadMore(messageView, 2, "Show More", true);

            // The no-likes label shows only when all three counts are zero or below. Otherwise
            // each count shows on its own, singular for 1 and plural beyond, e.g. 1 gives "1 Like"
            // and 5 gives "5 Likes".
            if (post.getLikeCount() <= 0 && post.getCommentCount() <= 0 && post.getShareCount() <= 0)
                noLikeView.setVisibility(View.VISIBLE);
            else {
                noLikeView.setVisibility(View.GONE);
                if (post.getLikeCount() > 0) {
                    String likeText = post.getLikeCount() == 1 ? "1 Like" : post.getLikeCount() + " Likes";
                    likeCountView.setText(likeText);
                    likeCountView.setVisibility(View.VISIBLE);
                } else {
                    likeCountView.setVisibility(View.GONE);
                }
                //Hien thi so binh luan
                if (post.getCommentCount() > 0) {
                    String commentText = post.getCommentCount() == 1 ? "1 Comment" : post.getCommentCount() + " Comments";
                    commentCountView.setText(commentText);
                    commentCountView.setVisibility(View.VISIBLE);
                } else {
                    commentCountView.setVisibility(View.GONE);
                }
                //Hien thi so chia se
                if (post.getShareCount() > 0) {
                    String shareText = post.getShareCount() == 1 ? "1 Share" : post.getShareCount() + " Shares";
                    shareCountView.setText(shareText);
                    shareCountView.setVisibility(View.VISIBLE);
                } else {
                    shareCountView.setVisibility(View.GONE);
                }
            }

            if (post.isLiked()) {
                likedIcon.setVisibility(View.VISIBLE);
                likeIcon.setVisibility(View.GONE);
                likeLabel.setTextColor(getResources().getColor(R.color.likedColor));
            } else {
                likedIcon.setVisibility(View.GONE);
                likeIcon.setVisibility(View.VISIBLE);
                likeLabel.setTextColor(getResources().getColor(android.R.color.white));
            }

            likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggling changes only the post object and the views; this handler sends no
                    // request. The count moves by one each way, e.g. 1 like, then liked to 2, then
                    // unliked back to 1. Unliking at 1 reaches 0 and hides the count view.
                    post.setLiked(!post.isLiked());
                    if (post.isLiked()) {
                        likedIcon.setVisibility(View.VISIBLE);
                        likeIcon.setVisibility(View.GONE);
                        likeLabel.setTextColor(getResources().getColor(R.color.likedColor));

                        post.setLikeCount(post.getLikeCount() + 1);
                        if (post.getLikeCount() > 0) {
                            String likeText = post.getLikeCount() == 1 ? "1 Like" : post.getLikeCount() + " Likes";
                            likeCountView.setText(likeText);
                            likeCountView.setVisibility(View.VISIBLE);
                        } else {
                            likeCountView.setVisibility(View.GONE);
                        }

                    } else {
                        likedIcon.setVisibility(View.GONE);
                        likeIcon.setVisibility(View.VISIBLE);
                        likeLabel.setTextColor(getResources().getColor(android.R.color.white));

                        post.setLikeCount(post.getLikeCount() - 1);
                        if (post.getLikeCount() > 0) {
                            String likeText = post.getLikeCount() == 1 ? "1 Like" : post.getLikeCount() + " Likes";
                            likeCountView.setText(likeText);
                            likeCountView.setVisibility(View.VISIBLE);
                        } else {
                            likeCountView.setVisibility(View.GONE);
                        }
                    }
                }
            });

            //Xu ly su kien chia se
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shares the post's permalink as link content through the share dialog.
                    Log.d("permalink", post.getPermalink());
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(post.getPermalink()))
                            .build();
                    com.facebook.share.widget.ShareDialog.show(FeedImage.this, content);
                }
            });
            //Tai binh luan
            loadComments();
        }
    }

    /**
     * The count is raised before the label refresh so the label shows the new total.
     * addCommentLocally reads its message from commentInput, so the input must be cleared only
     * after it runs; clearing it first would add an empty comment.
     */
    public void postComment(String comment) {
        post.setCommentCount(post.getCommentCount() + 1);
        updateCommentCount();
        addCommentLocally();

        commentInput.setText("");
        commentInput.clearFocus();
    }

    void addCommentLocally() {
        // Built entirely on the device, with a fixed id, zero counts and the current time.
        Comment item = new Comment();
        item.setId("123");
        item.setCommentCount(0);
        item.setLikeCount(0);
        item.setLiked(false);
        // Needs currentUser to be set, either from the application object or from
        // fetchUserProfile.
        item.setAvatarUrl(currentUser.getAvatarUrl());
        // Formatted with the same dateFormat that parses loaded comments, so its created-time
        // string has the same form.
        item.setCreatedTime(dateFormat.format(new Date()));
        item.setCreatedDate(new Date());
        item.setMessage(commentInput.getText().toString().trim());
        item.setName(currentUser.getName());
        comments.add(item);
        // No comments were loaded yet, so the list has no adapter to insert into.
        if (commentAdapter == null) {
            // No comments were loaded yet, so the list has no adapter to insert into
            commentAdapter = new CommentAdapter(FeedImage.this, comments);
            CommentLayoutManager layoutManager = new CommentLayoutManager(FeedImage.this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            commentList.setLayoutManager(layoutManager);
            commentList.setHasFixedSize(true);
            commentList.setAdapter(commentAdapter);
        } else {
            // Inserted at the last index, e.g. after 20 loaded comments the new one is at index
            // 20.
            commentAdapter.notifyItemInserted(comments.size() - 1);
        }
        // Scrolls so the comment just added is visible.
        commentList.scrollToPosition(comments.size() - 1);
    }

    /**
     * Same wording and visibility rule as the comment count in bindPost, applied after a local
     * post.
     */
    void updateCommentCount() {
        if (post.getCommentCount() > 0) {
            String commentText = post.getCommentCount() == 1 ? "1 Comment" : post.getCommentCount() + " Comments";
            commentCountView.setText(commentText);
            commentCountView.setVisibility(View.VISIBLE);
        } else {
            commentCountView.setVisibility(View.GONE);
        }
    }

    //Load bình luận
    void loadComments() {
        // Cleared first so load-more finds no stale page while this request is in flight.
        nextPageRequest = null;
        GraphRequest request = new GraphRequest(
                accessToken,
                "/" + post.getId() + "/comments",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response != null) {
                            // Kept before parsing; it is null when the response reports no next
                            // page.
                            nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                            parseComments(response);
                        }

                        // The adapter and layout manager are set up only when at least one comment
                        // exists. Load-more appears when fewer comments are held than the post
                        // reports, e.g. 20 of 35.
                        if (comments.size() > 0) {
                            commentAdapter = new CommentAdapter(FeedImage.this, comments);
                            CommentLayoutManager layoutManager = new CommentLayoutManager(FeedImage.this);
                            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                            commentList.setLayoutManager(layoutManager);
                            commentList.setHasFixedSize(true);
                            commentList.setAdapter(commentAdapter);

                            if (comments.size() < post.getCommentCount()) {
                                loadMoreLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id," +
                "message," +
                "created_time," +
                "from," +
                "like_count," +
                "comment_count");
        // Page size of 20; the fields above are the ones parseComments reads.
        parameters.putString("limit", "20");

        request.setParameters(parameters);
        request.executeAsync();
    }

    //Load thêm bình luận
    void loadMoreComments() {
        // Does nothing once as many comments are held as the post reports. Otherwise the button
        // hides and the progress bar shows while the request runs.
        if (comments.size() < post.getCommentCount()) {
            loadMoreLayout.setVisibility(View.GONE);
            loadProgress.setVisibility(View.VISIBLE);

            if (nextPageRequest != null) {
                // The stored request gets a fresh callback that replaces nextPageRequest with the
                // following page's request and appends the results.
                nextPageRequest.setCallback(new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response != null) {
                            nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                            parseComments(response);
                        }
                        if (comments.size() > 0) {
                            // Parsed items were appended to the shared list, so the whole adapter
                            // is refreshed. The button returns only while more comments remain.
                            commentAdapter.notifyDataSetChanged();
                            if (comments.size() < post.getCommentCount())
                                loadMoreLayout.setVisibility(View.VISIBLE);
                            else
                                loadMoreLayout.setVisibility(View.GONE);
                        }
                        // The progress bar hides on every response, whether or not it parsed.
                        loadProgress.setVisibility(View.GONE);
                    }
                });
                nextPageRequest.executeAsync();
            } else {
                // With no page left to fetch, only the progress bar is hidden, and the button
                // stays hidden.
                loadProgress.setVisibility(View.GONE);
            }
        }
    }

    //Phan tich du lieu binh luan
    void parseComments(GraphResponse response) {
        // Appends each item of the response's data array to the shared list. The id, created_time,
        // like_count and comment_count fields are required. A missing message becomes an empty
        // string, and a missing from leaves name and avatar unset. A JSON error stops the rest of
        // the page, keeps the items added before it, and is caught silently below.
        JSONObject data = response.getJSONObject();
        if (data != null) {
            try {
                JSONArray arr = data.getJSONArray("data");
                for (int i = 0; i < arr.length(); i++) {
                    Comment comment = new Comment();
                    JSONObject json = arr.getJSONObject(i);

                    comment.setId(json.getString("id"));
                    comment.setMessage(json.optString("message"));

                    if (json.has("from")) {
                        comment.setName(json.getJSONObject("from").getString("name"));
                        String userId = json.getJSONObject("from").getString("id");
                        comment.setUserId(userId);
                        // The avatar address comes from the commenter's id through the format in
                        // Constants.
                        comment.setAvatarUrl(String.format(Constants.AVATAR_URL_FORMAT, userId));
                    }
                    String createdTime = json.getString("created_time");
                    comment.setCreatedTime(createdTime);
                    // An unparseable time keeps the raw string but uses the current time as the
                    // date.
                    try {
                        comment.setCreatedDate(dateFormat.parse(createdTime));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        comment.setCreatedDate(new Date());
                    }
                    comment.setLikeCount(json.getInt("like_count"));
                    comment.setCommentCount(json.getInt("comment_count"));

                    comments.add(comment);
                }
            } catch (Exception e) {
            }
        }
    }

    //Lay cac anh xa
    void bindViews() {
        image = (SimpleDraweeView) findViewById(R.id.ivImageOne);
        messageView = (TextView) findViewById(R.id.tvMessage);
        noLikeView = (TextView) findViewById(R.id.tvNoLike);
        likeCountView = (TextView) findViewById(R.id.tvLike);
        commentCountView = (TextView) findViewById(R.id.tvComment);
        shareCountView = (TextView) findViewById(R.id.tvShare);

        likeLayout = (LinearLayout) findViewById(R.id.lnLike);
        likeIcon = (ImageView) findViewById(R.id.ivLike);
        likedIcon = (ImageView) findViewById(R.id.ivLiked);
        likeLabel = (TextView) findViewById(R.id.btnLike);

        commentLayout = (LinearLayout) findViewById(R.id.lnComment);
        shareLayout = (LinearLayout) findViewById(R.id.lnShare);

        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // A zero panel height plus HIDDEN keeps the comment panel off screen until the comment
        // button expands it.
        slidingLayout.setPanelHeight(0);
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        commentList = (RecyclerView) findViewById(R.id.rvComment);

        closeButton = (TextView) findViewById(R.id.tvClose);
        postButton = (TextView) findViewById(R.id.tvPost);
        commentInput = (EditText) findViewById(R.id.etComment);
        loadMoreLayout = (LinearLayout) findViewById(R.id.lnMoreComment);
        loadProgress = (ProgressBar) findViewById(R.id.progressBar1);

        imagePager = (ViewPager) findViewById(R.id.vpImage);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.d("id", id + "");
        // Only the home button closes the screen, yet every item returns true, so all items count
        // as handled.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }
}
