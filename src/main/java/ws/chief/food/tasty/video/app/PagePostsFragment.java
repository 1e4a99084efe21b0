/*
 * Loads a Facebook page's posts through the Graph API and shows them in a RecyclerView, with
 * pull-to-refresh for newer posts and endless scrolling for older ones. onCreateView picks the
 * page id, builds an access token from string resources, may start a profile request, binds the
 * views and calls loadFirstPage. The first response stores the next and previous paging requests,
 * fills feedItems through appendPage, and creates the adapter and a scroll listener. Scrolling
 * near the end calls loadNextPage, which appends; a swipe calls loadPreviousPage, which puts newer
 * posts at the top through prependPage. The paging requests, the isLoading flag and the single
 * feedItems list are shared by all these callbacks, and onAttach must run before onCreateView
 * because the stored activity is used there.
 */
package ws.chief.food.tasty.video.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.mingle.widget.LoadingView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wind.studio.sdk.ads.AdManager;
import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.adapter.FeedAdapter;
import ws.chief.food.tasty.video.model.AppCache;
import ws.chief.food.tasty.video.model.Attachment;
import ws.chief.food.tasty.video.model.FeedItem;
import ws.chief.food.tasty.video.model.User;

/**
 * Fragment that owns the feed list and the Graph paging state; each network callback changes
 * feedItems and then notifies the adapter that shares the same list.
 */
public class PagePostsFragment extends Fragment {
    /**
     * These three views are null until bindViews runs inside onCreateView, so no loader may touch
     * them earlier.
     */
    LoadingView loadingView;
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;

    /**
     * Resolved in onCreateView and used to build the "/<pageId>/posts" Graph path in
     * loadFirstPage.
     */
    String pageId = "";
    String appId = "";
    String clientToken = "";
    String userId = "";
    /**
     * Built from resource strings in onCreateView and used only for the posts request;
     * loadUserProfile uses the current logged-in token instead.
     */
    AccessToken accessToken;
    /**
     * Set in onAttach and used by onCreateView and the callbacks for the application context and
     * as the adapter's context.
     */
    Activity activity;
    /**
     * Paging requests taken from the last response; null means the response gave no page in that
     * direction, and the matching loader then does not send a request.
     */
    GraphRequest nextPageRequest;
    GraphRequest previousPageRequest;
    View rootView;
    /**
     * Created only in the first-page callback, and only when that page produced at least one item.
     */
    FeedAdapter feedAdapter;
    /**
     * The same list instance is handed to FeedAdapter, so every add or remove here reaches the
     * screen once the adapter is notified. While a next page loads, its last entry is a null
     * footer.
     */
    ArrayList<FeedItem> feedItems = new ArrayList<>();
    /**
     * Page data read from AppApplication and passed on to the adapter.
     */
    AppCache page = null;
    User userProfile = null;

    /**
     * Parses each post's created_time in appendPage and prependPage; the ZZZZZ zone part reads
     * numeric offsets such as +0000. When parsing fails, the item gets the current time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    /**
     * Keeps the scroll listener from starting a second next-page load. It is set in loadFirstPage
     * and loadNextPage, and cleared only when a callback ends with a non-empty feedItems.
     */
    private boolean isLoading;
    /**
     * The scroll listener adds this many items to the last visible position before comparing it
     * with the item count.
     */
    private int visibleThreshold = 3;
    /**
     * Overwritten on every scroll event before the load check.
     */
    private int totalItemCount, lastVisibleItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // An empty URL from AdManager falls back to the page_id string resource.
        pageId = AdManager.getInstance(this.getActivity()).getAppUrl().length() > 0 ? AdManager.getInstance(this.getActivity()).getAppUrl() : this.getResources().getString(R.string.page_id);
        appId = this.getResources().getString(R.string.facebook_app_id);
        clientToken = this.getResources().getString(R.string.app_access_token);
        userId = this.getResources().getString(R.string.userId);
        accessToken = new AccessToken(clientToken, appId, userId, null, null, null, null, null);
        // Depends on onAttach having stored the activity; its application context must be an
        // AppApplication or the cast throws.
        page = ((AppApplication) this.activity.getApplicationContext()).getPage();
        userProfile = ((AppApplication) this.activity.getApplicationContext()).getCurrentUser();
        // The profile request is asynchronous and stores its result in AppApplication, not in
        // userProfile, so this field stays null for the life of this view.
        if (userProfile == null) {
            loadUserProfile();
        }
        bindViews();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is hidden after 200 ms, before the newer-page request is
                // sent, so it does not stay visible while the request runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        loadPreviousPage();
                    }
                }, 200);
            }
        });
        // Starts the posts request; the RecyclerView gets its adapter only when this request
        // returns.
        loadFirstPage();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Fetches posts newer than the first loaded page and puts them at the top. It does nothing
     * when previousPageRequest is null. The callback is set again on each call, replacing any
     * earlier one on the same request object.
     */
    void loadPreviousPage() {
        if (this.previousPageRequest != null) {
            this.previousPageRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response != null) {

                        // The stored request is replaced before prepending, so the next refresh
                        // continues from the newest page. A null response, or one with no newer
                        // page, keeps the old request.
                        GraphRequest previous = response.getRequestForPagedResults(GraphResponse.PagingDirection.PREVIOUS);
                        previousPageRequest = previous != null ? previous : previousPageRequest;
                        prependPage(response);
                    }
                    // After prepending, the whole list is redrawn and scrolled to the top so the
                    // new posts are visible.
                    if (feedItems.size() > 0) {
                        isLoading = false;
                        feedAdapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);

                    }
                }
            });
            this.previousPageRequest.executeAsync();
        }

    }

    /**
     * Asks the Graph "me" endpoint for the logged-in user's id, name and picture, and saves them
     * as the current user in AppApplication. Without a current access token no request is sent,
     * and any exception thrown while setting up the request is swallowed.
     */
    void loadUserProfile() {
        try {
            if (AccessToken.getCurrentAccessToken() != null) {
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject user,
                                    GraphResponse response) {
                                // Logs the raw response body under the "me" tag.
                                Log.d("me", String.valueOf(response.getRawResponse()));
                                JSONObject data = response.getJSONObject();
                                if(data!=null){
                                    try {
                                        // The picture URL sits in picture.data.url. A missing key
                                        // throws JSONException, and the current user is then left
                                        // unset.
                                        String pic = data.getJSONObject("picture").getJSONObject("data").getString("url");
                                        String id = data.getString("id");
                                        String name = data.getString("name");
                                        User profile = new User();
                                        profile.setId(id);
                                        profile.setName(name);
                                        profile.setAvatarUrl(pic);
                                        ((AppApplication) PagePostsFragment.this.activity.getApplicationContext()).setCurrentUser(profile);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        });
                Bundle b = new Bundle();
                // Limits the response to the three fields read in the callback; picture comes back
                // as a nested object.
                b.putString("fields", "id,name,picture");
                request.setParameters(b);
                request.executeAsync();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Looks up the views from the inflated rootView, so it must run after the inflate call in
     * onCreateView; the four colours cycle in the refresh spinner.
     */
    void bindViews() {
        loadingView = (LoadingView) rootView.findViewById(R.id.loadView);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvFeed);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srlContainer);
        refreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Requests the first page of posts with the resource-built token, stores both paging
     * directions, and on a non-empty result shows the list and sets up endless scrolling.
     */
    void loadFirstPage() {
        nextPageRequest = null;
        isLoading = true;
        GraphRequest request = new GraphRequest(accessToken, "/" + pageId + "/posts", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response != null) {
                    // Either request is null when the response has no paging link in that
                    // direction.
                    nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                    previousPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.PREVIOUS);
                    appendPage(response);
                }

                // With no items, the loading view stays visible and no adapter or scroll listener
                // is set up.
                if (feedItems.size() > 0) {
                    loadingView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    isLoading = false;
                    // The adapter wraps feedItems itself rather than a copy, which is why later
                    // loaders only need to notify it.
                    feedAdapter = new FeedAdapter(activity, feedItems, page);
                    final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(feedAdapter);

                    // Each scroll compares the item count with the last visible position plus
                    // visibleThreshold to decide when to fetch more.
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            totalItemCount = layoutManager.getItemCount();
                            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                            // load more once the end of the list comes within the threshold
                            if (!isLoading && (totalItemCount <= lastVisibleItem + visibleThreshold)) {
                                loadNextPage();
                            }
                        }
                    });
                }
            }
        });
        // appendPage requires id, created_time and type on every post. The other fields are read
        // only when present. The limit caps each page at 10 posts.
        Bundle b = new Bundle();
        // appendPage requires id, created_time and type on every post. The other fields
        // are read only when present. The limit caps each page at 10 posts.
        b.putString("fields", "link,permalink_url,source,caption,description,attachments,comments.summary(true),likes.summary(true),shares,full_picture,created_time,type,message,story");
        b.putString("limit", "10");
        request.setParameters(b);
        request.executeAsync();
    }

    /**
     * Appends a null footer entry, then requests the next page. The footer is removed before the
     * new posts are appended, and isLoading is cleared once the list is non-empty.
     */
    void loadNextPage() {
        isLoading = true;
        // null entry acts as the loading footer until the next page arrives
        feedItems.add(null);
        // The footer lands at the last index; with 10 posts it is inserted at position 10.
        feedAdapter.notifyItemInserted(feedItems.size() - 1);

        if (nextPageRequest != null) {
            nextPageRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response != null) {
                        nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                        // The footer is always the last entry; with 11 entries, removal leaves 10,
                        // and notifyItemRemoved(10) names the footer's old position.
                        feedItems.remove(feedItems.size() - 1);
                        feedAdapter.notifyItemRemoved(feedItems.size());
                        appendPage(response);
                    }

                    // notifyDataSetChanged redraws the list with the posts appendPage just added.
                    if (feedItems.size() > 0) {
                        isLoading = false;
                        feedAdapter.notifyDataSetChanged();
                    }
                }
            });
            nextPageRequest.executeAsync();
        }

    }

    /**
     * Turns each post in the response's data array into a FeedItem and adds it to the end of
     * feedItems, keeping the API's order. A missing id, created_time or type throws JSONException,
     * which ends the loop; posts added before that stay in the list.
     */
    void appendPage(GraphResponse response) {
        JSONObject data = response.getJSONObject();
        if (data != null) {
            try {
                JSONArray arr = data.getJSONArray("data");
                for (int i = 0; i < arr.length(); i++) {
                    FeedItem item = new FeedItem();
                    JSONObject json = arr.getJSONObject(i);
                    item.setId(json.getString("id"));
                    if (json.has("full_picture")) {
                        item.setFullPicture(json.getString("full_picture"));
                    } else {
                        item.setFullPicture("");
                    }
                    String createdTime = json.getString("created_time");
                    item.setCreatedTime(createdTime);
                    try {
                        item.setCreatedDate(dateFormat.parse(createdTime));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        item.setCreatedDate(new Date());
                    }
                    item.setType(json.getString("type"));
                    // optString gives an empty string when the post has no message.
                    item.setMessage(json.optString("message"));

                    if (json.has("story")) {
                        item.setStory(json.getString("story"));
                    } else {
                        item.setStory("");
                    }
                    if (json.has("link")) {
                        item.setLink(json.getString("link"));
                    } else {
                        item.setLink("");
                    }
                    if (json.has("source")) {
                        item.setSource(json.getString("source"));
                    } else {
                        item.setSource("");
                    }

                    if (json.has("caption")) {
                        item.setCaption(json.getString("caption"));
                    } else {
                        item.setCaption("");
                    }

                    if (json.has("description")) {
                        item.setDescription(json.getString("description"));
                    } else {
                        item.setDescription("");
                    }
                    // Only the first entry of attachments.data is read. If it has subattachments,
                    // each one whose media has an image adds an Attachment; otherwise the entry's
                    // own media image is used.
                    ArrayList<Attachment> attachments = new ArrayList<>();
                    if (json.has("attachments")) {
                        if (json.getJSONObject("attachments").has("data")) {
                            JSONObject attachment = null;
                            // Any failure while reading attachments is caught here, so the post is
                            // still added with whatever attachments were collected before the
                            // failure.
                            try {
                                attachment = json.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);
                                if (attachment.has("title")) {
                                    item.setAttachmentTitle(attachment.getString("title"));
                                } else {
                                    item.setAttachmentTitle("");
                                }
                                if (attachment.has("type")) {
                                    item.setAttachmentType(attachment.getString("type"));
                                } else {
                                    item.setAttachmentType("");
                                }
                                if (attachment.has("subattachments")) {
                                    JSONObject subAttachments = attachment.getJSONObject("subattachments");
                                    if (subAttachments.has("data")) {
                                        for (int j = 0; j < subAttachments.getJSONArray("data").length(); j++) {
                                            Attachment a = new Attachment();
                                            // Every subattachment must hold a media object;
                                            // getJSONObject throws on a missing one and stops the
                                            // loop.
                                            JSONObject media = subAttachments.getJSONArray("data").getJSONObject(j).getJSONObject("media");
                                            if (media.has("image")) {
                                                // Height, width and src are all read from
                                                // media.image; a missing one throws and the
                                                // Attachment is not added.
                                                a.setHeight(media.getJSONObject("image").getInt("height"));
                                                a.setWidth(media.getJSONObject("image").getInt("width"));
                                                a.setUrl(media.getJSONObject("image").getString("src"));
                                                attachments.add(a);
                                            }
                                        }
                                    }
                                } else {
                                    // Without subattachments, the entry itself must hold media, or
                                    // the exception skips straight to the catch.
                                    JSONObject media = attachment.getJSONObject("media");
                                    Attachment a = new Attachment();
                                    if (media.has("image")) {
                                        a.setHeight(media.getJSONObject("image").getInt("height"));
                                        a.setWidth(media.getJSONObject("image").getInt("width"));
                                        a.setUrl(media.getJSONObject("image").getString("src"));
                                        attachments.add(a);
                                    }
                                }
                            } catch (Exception ex) {
                                Log.d("ex", ex.getMessage());
                            }
                        }

                    }
                    item.setAttachments(attachments);

                    // Like and comment totals come from summary.total_count, which the request
                    // asks for with summary(true); a missing field gives 0.
                    if (json.has("likes")) {
                        item.setLikeCount(json.getJSONObject("likes").getJSONObject("summary").getInt("total_count"));
                    } else {
                        item.setLikeCount(0);
                    }
                    if (json.has("comments")) {
                        item.setCommentCount(json.getJSONObject("comments").getJSONObject("summary").getInt("total_count"));
                    } else {
                        item.setCommentCount(0);
                    }
                    if (json.has("shares")) {
                        // Shares use a plain count field rather than a summary.
                        item.setShareCount(json.getJSONObject("shares").getInt("count"));
                    } else {
                        item.setShareCount(0);
                    }
                    // Every parsed post starts as not liked.
                    item.setLiked(false);
                    if (json.has("permalink_url")) {
                        item.setPermalinkUrl(json.getString("permalink_url"));
                    } else {
                        item.setPermalinkUrl("");
                    }
                    // Appended after any items already in the list, including the posts of earlier
                    // pages.
                    feedItems.add(item);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    // newer posts are inserted at the top, so the page is walked backwards
    void prependPage(GraphResponse response) {
        JSONObject data = response.getJSONObject();
        if (data != null) {
            try {
                JSONArray arr = data.getJSONArray("data");
                // With an empty data array the loop does not run and the list is unchanged.
                for (int i = (arr.length() - 1); i >= 0; i--) {
                    FeedItem item = new FeedItem();
                    JSONObject json = arr.getJSONObject(i);
                    item.setId(json.getString("id"));
                    if (json.has("full_picture")) {
                        item.setFullPicture(json.getString("full_picture"));
                    } else {
                        item.setFullPicture("");
                    }
                    String createdTime = json.getString("created_time");
                    item.setCreatedTime(createdTime);
                    try {
                        item.setCreatedDate(dateFormat.parse(createdTime));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        item.setCreatedDate(new Date());
                    }
                    item.setType(json.getString("type"));
                    item.setMessage(json.optString("message"));

                    if (json.has("story")) {
                        item.setStory(json.getString("story"));
                    } else {
                        item.setStory("");
                    }
                    if (json.has("link")) {
                        item.setLink(json.getString("link"));
                    } else {
                        item.setLink("");
                    }
                    if (json.has("source")) {
                        item.setSource(json.getString("source"));
                    } else {
                        item.setSource("");
                    }

                    if (json.has("caption")) {
                        item.setCaption(json.getString("caption"));
                    } else {
                        item.setCaption("");
                    }

                    if (json.has("description")) {
                        item.setDescription(json.getString("description"));
                    } else {
                        item.setDescription("");
                    }
                    ArrayList<Attachment> attachments = new ArrayList<>();
                    if (json.has("attachments")) {
                        if (json.getJSONObject("attachments").has("data")) {
                            JSONObject attachment = null;
                            try {
                                attachment = json.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);
                                if (attachment.has("title")) {
                                    item.setAttachmentTitle(attachment.getString("title"));
                                } else {
                                    item.setAttachmentTitle("");
                                }
                                if (attachment.has("type")) {
                                    item.setAttachmentType(attachment.getString("type"));
                                } else {
                                    item.setAttachmentType("");
                                }
                                if (attachment.has("subattachments")) {
                                    JSONObject subAttachments = attachment.getJSONObject("subattachments");
                                    if (subAttachments.has("data")) {
                                        for (int j = 0; j < subAttachments.getJSONArray("data").length(); j++) {
                                            Attachment a = new Attachment();
                                            JSONObject media = subAttachments.getJSONArray("data").getJSONObject(j).getJSONObject("media");
                                            if (media.has("image")) {
                                                a.setHeight(media.getJSONObject("image").getInt("height"));
                                                a.setWidth(media.getJSONObject("image").getInt("width"));
                                                a.setUrl(media.getJSONObject("image").getString("src"));
                                                attachments.add(a);
                                            }
                                        }
                                    }
                                } else {
                                    JSONObject media = attachment.getJSONObject("media");
                                    Attachment a = new Attachment();
                                    if (media.has("image")) {
                                        a.setHeight(media.getJSONObject("image").getInt("height"));
                                        a.setWidth(media.getJSONObject("image").getInt("width"));
                                        a.setUrl(media.getJSONObject("image").getString("src"));
                                        attachments.add(a);
                                    }
                                }
                            } catch (Exception ex) {
                                Log.d("ex", ex.getMessage());
                            }
                        }

                    }
                    item.setAttachments(attachments);

                    if (json.has("likes")) {
                        item.setLikeCount(json.getJSONObject("likes").getJSONObject("summary").getInt("total_count"));
                    } else {
                        item.setLikeCount(0);
                    }
                    if (json.has("comments")) {
                        item.setCommentCount(json.getJSONObject("comments").getJSONObject("summary").getInt("total_count"));
                    } else {
                        item.setCommentCount(0);
                    }
                    if (json.has("shares")) {
                        item.setShareCount(json.getJSONObject("shares").getInt("count"));
                    } else {
                        item.setShareCount(0);
                    }
                    item.setLiked(false);
                    if (json.has("permalink_url")) {
                        item.setPermalinkUrl(json.getString("permalink_url"));
                    } else {
                        item.setPermalinkUrl("");
                    }
                    // Inserting at 0 shifts every existing item down one position.
                    feedItems.add(0, item);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


}
