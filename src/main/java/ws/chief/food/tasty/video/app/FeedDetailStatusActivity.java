/*
 * Shows one feed status in detail: the page header, message, relative time, like, comment and
 * share counts, and a paged list of comments fetched from the Graph API. onCreate reads the
 * selected feed item, page and current user from the application object, builds an access token
 * from string resources, binds views and wires the listeners, then bindStatus fills the views and
 * starts loadComments. Fetched pages go through parseComments into the shared comments list, and
 * nextPageRequest carries the paging state to loadMoreComments. Likes and posted comments change
 * only local state and views. Posting needs a current Facebook login; without one, a login dialog
 * leads to loadUserProfile, which stores the user and then posts the pending text.
 */
package ws.chief.food.tasty.video.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.facebook.share.widget.ShareDialog;
import com.ocpsoft.pretty.time.PrettyTime;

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

public class FeedDetailStatusActivity
  extends AppCompatActivity
{
  /**
   * Built in onCreate from resource strings and used only for the comment requests; login checks
   * use AccessToken.getCurrentAccessToken() instead.
   */
  AccessToken accessToken;
  String appAccessToken = "";
  String appId = "";
  /**
   * Login results reach the LoginButton callback only through this instance, which
   * onActivityResult feeds and the dialog's button registers with.
   */
  final CallbackManager callbackManager = CallbackManager.Factory.create();
  CommentAdapter commentAdapter;
  RecyclerView commentRecycler;
  EditText commentInput;
  TextView commentCountText;
  ImageView avatarView;
  ImageView likeIcon;
  LinearLayout commentLayout;
  /**
   * Backs the comment adapter; parseComments and appendNewComment only append to it, and nothing
   * clears it.
   */
  ArrayList<Comment> comments = new ArrayList<Comment>();
  /**
   * The pattern matches Graph timestamps with a numeric zone offset; it parses fetched
   * created_time values and formats the time of locally added comments.
   */
  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
  FeedItem feedStatus;
  ImageView likedIcon;
  TextView likeCountText;
  PrettyTime prettyTime = new PrettyTime(new Locale("vn"));
  TextView likeLabel;
  LinearLayout likeLayout;
  TextView messageText;
  TextView postButton;
  TextView timestampText;
  TextView noLikeText;
  SimpleDraweeView imageOne;
  LinearLayout shareLayout;
  TextView shareCountText;
  LinearLayout moreCommentLayout;
  ProgressBar progressBar;
  /**
   * Set from each response's next-page link and reset to null at the start of loadComments; null
   * whenever no further page is known.
   */
  GraphRequest nextPageRequest;
  AppCache page;
  String pageId = "";
  TextView nameText;
  User user;
  String userId = "";
  
  /**
   * Builds a comment from the current input text and the current user and appends it at the end;
   * user must be non-null here, which postComment's callers ensure through login or
   * loadUserProfile.
   */
  void appendNewComment() {
    Comment localComment = new Comment();
    localComment.setId("123");
    localComment.setCommentCount(0);
    localComment.setLikeCount(0);
    localComment.setLiked(false);
    localComment.setAvatarUrl(user.getAvatarUrl());
    // Formatted with the same pattern used for fetched comments, so local and remote createdTime
    // strings share one shape.
    localComment.setCreatedTime(dateFormat.format(new Date()));
    localComment.setCreatedDate(new Date());
    localComment.setMessage(commentInput.getText().toString().trim());
    localComment.setName(user.getName());
    comments.add(localComment);
    // No comments were loaded before, so the list has no adapter yet
    if (commentAdapter == null) {
      commentAdapter = new CommentAdapter(this, comments);
      CommentLayoutManager layoutManager = new CommentLayoutManager(this);
      layoutManager.setOrientation(1);
      commentRecycler.setLayoutManager(layoutManager);
      commentRecycler.setAdapter(commentAdapter);
    } else {
      // The new item is always last, so only that slot is announced; with 3 comments before the
      // add, size becomes 4 and position 3 is inserted.
      commentAdapter.notifyItemInserted(comments.size() - 1);
    }
    commentRecycler.scrollToPosition(comments.size() - 1);
  }
  
  /**
   * Called once from onCreate after bindViews; fills the views from feedStatus, installs the like
   * and share listeners, then starts the first comment fetch.
   */
  void bindStatus() {
    // With no page in the application object, the avatar and name keep their layout defaults.
    if (page != null)
    {
      avatarView.setImageURI(Uri.parse(page.getAvatarUrl()));
      nameText.setText(page.getName());
    }
    messageText.setText(feedStatus.getMessage());
    timestampText.setText(prettyTime.format(feedStatus.getCreatedDate()));
    // The "no like" text shows only when all three counts are zero or below; otherwise each
    // counter shows on its own when positive, e.g. 1 like, 0 comments, 3 shares gives "1 Like", a
    // hidden comment count and "3 Shares".
    if ((feedStatus.getLikeCount() <= 0) && (feedStatus.getCommentCount() <= 0) && (feedStatus.getShareCount() <= 0)) {
      noLikeText.setVisibility(0);
    } else {
      noLikeText.setVisibility(8);
      String str;
      if (feedStatus.getLikeCount() > 0)
      {
        str = "";
        if (feedStatus.getLikeCount() == 1) {
          str = "1 Like";
        } else {
          str = feedStatus.getLikeCount() + " Likes";
        }
        likeCountText.setText(str);
        likeCountText.setVisibility(0);
      }
      else
      {
        likeCountText.setVisibility(8);
      }
      if (feedStatus.getCommentCount() > 0)
      {
        str = "";
        if (feedStatus.getCommentCount() == 1) {
          str = "1 Comment";
        } else {
          str = feedStatus.getCommentCount() + " Comments";
        }
        commentCountText.setText(str);
        commentCountText.setVisibility(0);
      }
      else
      {
        commentCountText.setVisibility(8);
      }
      if (feedStatus.getShareCount() > 0)
      {
        str = "";
        if (feedStatus.getShareCount() == 1) {
          str = "1 Share";
        } else {
          str = feedStatus.getShareCount() + " Shares";
        }
        shareCountText.setText(str);
        shareCountText.setVisibility(0);
      }
      else
      {
        shareCountText.setVisibility(8);
      }
    }
    // The liked state picks which of the two icons is visible and the label colour.
    if (feedStatus.isLiked())
    {
      likedIcon.setVisibility(0);
      likeIcon.setVisibility(8);
      likeLabel.setTextColor(getResources().getColor(R.color.likedColor));
    }
    else
    {
      likedIcon.setVisibility(8);
      likeIcon.setVisibility(0);
      likeLabel.setTextColor(getResources().getColor(R.color.likeColor));
    }
    // Toggling flips the liked flag, moves the count by one and redraws the like count; e.g.
    // unliking at 1 drops it to 0 and hides the count. Nothing is sent to the server.
    likeLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        String str;
        feedStatus.setLiked(!feedStatus.isLiked());
        if (feedStatus.isLiked())
        {
          likedIcon.setVisibility(0);
          likeIcon.setVisibility(8);
          likeLabel.setTextColor(getResources().getColor(R.color.likedColor));
          feedStatus.setLikeCount(feedStatus.getLikeCount() + 1);
          if (feedStatus.getLikeCount() > 0)
          {
            str = "";
            if (feedStatus.getLikeCount() == 1) {
              str = "1 Like";
            } else {
              str = feedStatus.getLikeCount() + " Likes";
            }
            likeCountText.setText(str);
            likeCountText.setVisibility(0);
          }
          else
          {
            likeCountText.setVisibility(8);
          }
        }
        else
        {
          likedIcon.setVisibility(8);
          likeIcon.setVisibility(0);
          likeLabel.setTextColor(getResources().getColor(R.color.likeColor));
          feedStatus.setLikeCount(feedStatus.getLikeCount() - 1);
          if (feedStatus.getLikeCount() > 0)
          {
            str = "";
            if (feedStatus.getLikeCount() == 1) {
              str = "1 Like";
            } else {
              str = feedStatus.getLikeCount() + " Likes";
            }
            likeCountText.setText(str);
            likeCountText.setVisibility(0);
          }
          else
          {
            likeCountText.setVisibility(8);
          }
        }
      }
    });
    // Opens the Facebook share dialog for the post's permalink.
    shareLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        Log.d("permalink", feedStatus.getPermalink());
        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(feedStatus.getPermalink())).build();
        ShareDialog.show(FeedDetailStatusActivity.this, content);
      }
    });
    // Runs after both listeners are set, so the page is interactive while comments load.
    loadComments();
  }
  
  /**
   * Forwarding lets the login dialog's LoginButton callback fire; without it onSuccess, onCancel
   * and onError would never run.
   */
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
    callbackManager.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_feeddetail_status);
    setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle((CharSequence)null);
    // feedStatus must be non-null, since bindStatus and the requests dereference it; page and user
    // may be null, user until login.
    feedStatus = ((AppApplication)getApplicationContext()).getFeedItem();
    page = ((AppApplication)getApplicationContext()).getPage();
    user = ((AppApplication)getApplicationContext()).getCurrentUser();
    // pageId is the ad manager's app URL when that is non-empty, otherwise the page_id string
    // resource.
    if (AdManager.getInstance(this).getAppUrl().length() > 0) {
      pageId = AdManager.getInstance(this).getAppUrl();
    } else {
      pageId = getResources().getString(R.string.page_id);
    }
    appId = getResources().getString(R.string.facebook_app_id);
    appAccessToken = getResources().getString(R.string.app_access_token);
    userId = getResources().getString(R.string.userId);
    accessToken = new AccessToken(appAccessToken, appId, userId, null, null, null, null, null);
    // Must run before the listeners and bindStatus below, which all use the view fields it sets.
    bindViews();
    moreCommentLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        loadMoreComments();
      }
    });
    postButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        // Input that is empty or only whitespace after trimming is ignored.
        if (commentInput.getText().toString().trim().equals("")) {
          return;
        }
        // With a current Facebook session the comment is added at once; otherwise a login dialog
        // is shown, and the text stays in the input for use after login.
        if (AccessToken.getCurrentAccessToken() != null) {
          postComment(commentInput.getText().toString().trim());
        } else {
          View dialogView = getLayoutInflater().inflate(R.layout.dialog_login, null);
          // The dialog is closed on success, cancel and error alike; only success goes on to fetch
          // the profile.
          final me.drakeet.materialdialog.MaterialDialog dialog = new me.drakeet.materialdialog.MaterialDialog(FeedDetailStatusActivity.this).setContentView(dialogView);
          dialog.setCanceledOnTouchOutside(true);
          ((LoginButton)dialogView.findViewById(R.id.lnFacebookLogin)).registerCallback(callbackManager, new FacebookCallback<LoginResult>()
          {
            @Override
            public void onSuccess(LoginResult paramAnonymous2Result)
            {
              dialog.dismiss();
              Log.d("login-result", "" + paramAnonymous2Result.getAccessToken());
              // loadUserProfile posts the text still in the input once the profile arrives, so the
              // comment isn't lost across login.
              loadUserProfile();
            }
            
            @Override
            public void onCancel()
            {
              dialog.dismiss();
            }
            
            @Override
            public void onError(FacebookException paramAnonymous2Exception)
            {
              dialog.dismiss();
            }
          });
          dialog.show();
        }
      }
    });
    bindStatus();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    // Up navigation closes the screen; every item reports handled by returning true.
    if (paramMenuItem.getItemId() == android.R.id.home) {
      finish();
    }
    return true;
  }
  
  /**
   * Requests the first page, up to 20 comments, for the feed item's id with the app-built token;
   * the answer arrives asynchronously in the callback below.
   */
  void loadComments()
  {
    // Cleared so a next-page link from earlier can't be followed while the first page loads.
    nextPageRequest = null;
    StringBuilder pathBuilder = new StringBuilder();
    pathBuilder.append("/");
    pathBuilder.append(feedStatus.getId());
    pathBuilder.append("/comments");
    GraphRequest localRequest = new GraphRequest(accessToken, pathBuilder.toString(), null, HttpMethod.GET, new GraphRequest.Callback()
    {
      @Override
      public void onCompleted(GraphResponse paramAnonymousResponse)
      {
        if (paramAnonymousResponse != null)
        {
          Log.d("comments", String.valueOf(paramAnonymousResponse.getRawResponse()));
          // Null when the response has no further page, which loadMoreComments checks.
          nextPageRequest = paramAnonymousResponse.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
          parseComments(paramAnonymousResponse);
        }
        // An adapter is made only when comments exist; with none, appendNewComment creates it on
        // the first local post.
        if (comments.size() > 0)
        {
          commentAdapter = new CommentAdapter(FeedDetailStatusActivity.this, comments);
          CommentLayoutManager layoutManager = new CommentLayoutManager(FeedDetailStatusActivity.this);
          layoutManager.setOrientation(1);
          commentRecycler.setLayoutManager(layoutManager);
          commentRecycler.setHasFixedSize(true);
          commentRecycler.setAdapter(commentAdapter);
          // The "more" control shows when fewer comments are loaded than the post reports, e.g. 20
          // of 45.
          if (comments.size() < feedStatus.getCommentCount()) {
            moreCommentLayout.setVisibility(0);
          }
        }
      }
    });
    Bundle localBundle = new Bundle();
    // parseComments reads these keys; like_count and comment_count must be present or that page
    // stops parsing.
    localBundle.putString("fields", "id,message,created_time,from,like_count,comment_count");
    localBundle.putString("limit", "20");
    localRequest.setParameters(localBundle);
    localRequest.executeAsync();
  }
  
  void loadMoreComments()
  {
    // Nothing happens once all reported comments are loaded. The button is hidden and the spinner
    // shown before the request is sent; with no next page the spinner is hidden again.
    if (comments.size() < feedStatus.getCommentCount())
    {
      moreCommentLayout.setVisibility(8);
      progressBar.setVisibility(0);
      // Null when no next page was returned or the first page hasn't arrived yet.
      GraphRequest localGraphRequest = nextPageRequest;
      if (localGraphRequest != null)
      {
        // The stored request gets a fresh callback so its results append here rather than
        // rebuilding the adapter.
        localGraphRequest.setCallback(new GraphRequest.Callback()
        {
          @Override
          public void onCompleted(GraphResponse paramAnonymousResponse)
          {
            if (paramAnonymousResponse != null)
            {
              nextPageRequest = paramAnonymousResponse.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
              parseComments(paramAnonymousResponse);
            }
            if (comments.size() > 0)
            {
              // The adapter already exists whenever comments is non-empty, since either
              // loadComments or appendNewComment created it.
              commentAdapter.notifyDataSetChanged();
              // E.g. 40 of 45 loaded keeps the control; 45 of 45 hides it.
              if (comments.size() < feedStatus.getCommentCount()) {
                moreCommentLayout.setVisibility(0);
              } else {
                moreCommentLayout.setVisibility(8);
              }
            }
            progressBar.setVisibility(8);
          }
        });
        nextPageRequest.executeAsync();
      }
      else
      {
        progressBar.setVisibility(8);
      }
    }
  }
  
  /**
   * Fetches id, name and picture for the logged-in user; on success it stores the user and posts
   * the pending input, and on a JSON error nothing is posted.
   */
  void loadUserProfile()
  {
    if (AccessToken.getCurrentAccessToken() != null)
    {
      GraphRequest localRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback()
      {
        @Override
        public void onCompleted(JSONObject paramAnonymousJSONObject, GraphResponse paramAnonymousResponse)
        {
          Log.d("me", String.valueOf(paramAnonymousResponse.getRawResponse()));
          // Reads the response's own JSON rather than the object passed to the callback.
          JSONObject localJSONObject = paramAnonymousResponse.getJSONObject();
          if (localJSONObject != null) {
            try
            {
              String pictureUrl = localJSONObject.getJSONObject("picture").getJSONObject("data").getString("url");
              String id = localJSONObject.getString("id");
              String name = localJSONObject.getString("name");
              // Replaces the field and the application's current user, so appendNewComment and
              // later screens see the same user.
              user = new User();
              user.setId(id);
              user.setName(name);
              user.setAvatarUrl(pictureUrl);
              ((AppApplication)getApplicationContext()).setCurrentUser(user);
              // The text is read again from the input, which still holds what was typed before
              // login.
              postComment(commentInput.getText().toString().trim());
            }
            catch (JSONException localJSONException)
            {
              localJSONException.printStackTrace();
            }
          }
        }
      });
      Bundle localBundle = new Bundle();
      localBundle.putString("fields", "id,name,picture");
      localRequest.setParameters(localBundle);
      localRequest.executeAsync();
    }
  }
  
  /**
   * Appends to comments and never clears it, so successive pages pile up in order. A missing
   * "message" reads as empty. A missing "like_count" or "comment_count" throws and is swallowed.
   * Comments parsed before it on that page stay added, and the rest of the page is dropped.
   */
  void parseComments(GraphResponse paramResponse)
  {
    JSONObject localResult = paramResponse.getJSONObject();
    if (localResult != null) {
      try
      {
        JSONArray localArray = localResult.getJSONArray("data");
        for (int i = 0; i < localArray.length(); i++) {
          Comment localComment = new Comment();
          JSONObject localItem = localArray.getJSONObject(i);
          localComment.setId(localItem.getString("id"));
          localComment.setMessage(localItem.optString("message"));
          String localString;
          // Comments without "from" keep their name, user id and avatar unset.
          if (localItem.has("from"))
          {
            localComment.setName(localItem.getJSONObject("from").getString("name"));
            localString = localItem.getJSONObject("from").getString("id");
            localComment.setUserId(localString);
            // The avatar URL is made by formatting the author's id into
            // Constants.AVATAR_URL_FORMAT.
            localComment.setAvatarUrl(String.format(Constants.AVATAR_URL_FORMAT, localString));
          }
          localString = localItem.getString("created_time");
          localComment.setCreatedTime(localString);
          // An unparseable time falls back to the current time, while the raw string is still kept
          // in createdTime.
          try
          {
            localComment.setCreatedDate(dateFormat.parse(localString));
          }
          catch (ParseException localParseException)
          {
            localParseException.printStackTrace();
            localComment.setCreatedDate(new Date());
          }
          localComment.setLikeCount(localItem.getInt("like_count"));
          localComment.setCommentCount(localItem.getInt("comment_count"));
          comments.add(localComment);
        }
      }
      catch (Exception localException) {}
    }
  }
  
  /**
   * Looks up every view this screen uses; the casts must match the view types in the layout.
   */
  void bindViews()
  {
    avatarView = ((SimpleDraweeView)findViewById(R.id.ivAvatar));
    nameText = ((TextView)findViewById(R.id.tvName));
    timestampText = ((TextView)findViewById(R.id.tvTimestamp));
    messageText = ((TextView)findViewById(R.id.tvMessage));
    noLikeText = ((TextView)findViewById(R.id.tvNoLike));
    likeCountText = ((TextView)findViewById(R.id.tvLike));
    commentCountText = ((TextView)findViewById(R.id.tvComment));
    shareCountText = ((TextView)findViewById(R.id.tvShare));
    likeLayout = ((LinearLayout)findViewById(R.id.lnLike));
    likeIcon = ((ImageView)findViewById(R.id.ivLike));
    likedIcon = ((ImageView)findViewById(R.id.ivLiked));
    likeLabel = ((TextView)findViewById(R.id.btnLike));
    commentLayout = ((LinearLayout)findViewById(R.id.lnComment));
    shareLayout = ((LinearLayout)findViewById(R.id.lnShare));
    imageOne = ((SimpleDraweeView)findViewById(R.id.ivImageOne));
    commentRecycler = ((RecyclerView)findViewById(R.id.rvComment));
    moreCommentLayout = ((LinearLayout)findViewById(R.id.lnMoreComment));
    progressBar = ((ProgressBar)findViewById(R.id.progressBar1));
    postButton = ((TextView)findViewById(R.id.tvPost));
    commentInput = ((EditText)findViewById(R.id.etComment));
  }
  
  /**
   * Updates the count, appends the comment locally and clears the input; the argument isn't read,
   * since appendNewComment takes the text from the input itself.
   */
  public void postComment(String paramString)
  {
    feedStatus.setCommentCount(feedStatus.getCommentCount() + 1);
    updateCommentCount();
    appendNewComment();
    // Clearing must follow appendNewComment, which reads the input text; cleared first, the
    // comment would be empty.
    commentInput.setText("");
    commentInput.clearFocus();
  }
  
  /**
   * Uses the same labels as bindStatus; e.g. posting at 0 gives 1 and shows "1 Comment", at 4
   * gives "5 Comments".
   */
  void updateCommentCount()
  {
    String str;
    if (feedStatus.getCommentCount() > 0)
    {
      str = "";
      if (feedStatus.getCommentCount() == 1) {
        str = "1 Comment";
      } else {
        str = feedStatus.getCommentCount() + " Comments";
      }
      commentCountText.setText(str);
      commentCountText.setVisibility(0);
    }
    else
    {
      commentCountText.setVisibility(8);
    }
  }
}
