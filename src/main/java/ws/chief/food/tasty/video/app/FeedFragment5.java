/*
 * Shows the video posts of a Graph API page feed in a vertical list, loading up to 20 posts per
 * request and adding more as the user scrolls or pulls to refresh. onCreateView builds the token
 * and page id, binds the views and calls loadFirstPage. Its callback fills the shared posts list,
 * creates the adapter and attaches a scroll listener that calls loadNextPage near the end of the
 * list. loadNextPage and fetchMorePosts follow the NEXT link and chain on when a page adds too
 * little, while a pull to refresh runs loadPreviousPage, which puts the PREVIOUS page at the top.
 * All of them share posts, the isLoading gate and the two paging requests, which each response
 * replaces.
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

import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.adapter.FeedAdapter;
import ws.chief.food.tasty.video.model.AppCache;
import ws.chief.food.tasty.video.model.Attachment;
import ws.chief.food.tasty.video.model.FeedItem;
import wind.studio.sdk.ads.AdManager;

/**
 * Keeps the feed state between Graph API callbacks; the adapter reads the same posts list that the
 * callbacks change, so every change is followed by a notify call.
 */
public class FeedFragment5 extends Fragment {

    /**
     * Node whose posts are requested; onCreateView takes the ad manager's app URL when it is
     * non-empty, otherwise the page_id string resource.
     */
    String pageId = "";
    String appId = "";
    String accessTokenValue = "";
    String userId = "";
    /**
     * Built once in onCreateView and given only to the first-page request; the paging requests are
     * taken from that request's responses.
     */
    AccessToken accessToken;
    RecyclerView recyclerView;
    View rootView;
    LoadingView loadingView;
    /**
     * Replaced after each forward page by that response's NEXT request, or null when the response
     * has none; while it is null, loadNextPage and fetchMorePosts send nothing.
     */
    GraphRequest nextPageRequest;
    /**
     * Set from the first page's response; loadPreviousPage swaps it only for a non-null PREVIOUS
     * request, so once set it stays set.
     */
    GraphRequest previousPageRequest;
    Activity activity;
    FeedAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Application-wide cache read in onCreateView and handed to each FeedAdapter that is built.
     */
    AppCache page = null;
    /**
     * Written and read only inside the scroll listener added by loadFirstPage.
     */
    private int totalItemCount, lastVisibleItem;

    /**
     * The same list instance is given to every FeedAdapter, so changes made here show after a
     * notify call. A null entry is the loading row that loadNextPage appends.
     */
    ArrayList<FeedItem> posts = new ArrayList<FeedItem>();

    /**
     * Parses created_time values with a numeric zone offset; a value it cannot parse gives the
     * post the current time instead.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    /**
     * Set true by each forward loader and cleared only when a page adds posts or the first page
     * arrives; the scroll listener starts no load while it is true, so two requests for one page
     * are not sent.
     */
    private boolean isLoading;
    /**
     * With visibleThreshold 3 and lastVisibleItem 5, a scroll event starts a load whenever
     * totalItemCount is 8 or less.
     */
    private int visibleThreshold = 3;
    /**
     * Count of video posts that the latest forward page appended; the paging methods reset it
     * before each append and test it to decide whether to chain to the following page.
     */
    private int newPostCount = 0;

    /**
     * onAttach runs before this method in the fragment lifecycle, so the activity field is already
     * set when page is read.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        pageId = AdManager.getInstance(getActivity()).getAppUrl().length() > 0 ? AdManager.getInstance(getActivity()).getAppUrl(): getResources().getString(R.string.page_id);
        appId = getResources().getString(R.string.facebook_app_id);
        accessTokenValue = getResources().getString(R.string.app_access_token);
        userId = getResources().getString(R.string.userId);

        // Only the token string, app id and user id are supplied; the other constructor arguments
        // are null.
        accessToken = new AccessToken(accessTokenValue, appId, userId, null, null, null, null, null);

        page = ((AppApplication) activity.getApplicationContext()).getPage();


        // Has to run before the refresh listener is set, because it assigns swipeRefreshLayout.
        bindViews();

        //Pull to refresh

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // After 200 ms the spinner is hidden before the request starts, so it does not
                // stay up while the network call is in flight.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        loadPreviousPage();
                    }
                }, 200);


            }
        });

        // The request is asynchronous; the view is returned at once and the loading view stays up
        // until the callback swaps it for the list.
        loadFirstPage();

        return rootView;
    }

    void loadPreviousPage() {
        // A refresh does nothing until a first-page response has supplied a PREVIOUS request.
        if (previousPageRequest != null) {
            previousPageRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response != null) {
                        GraphRequest previous = response.getRequestForPagedResults(GraphResponse.PagingDirection.PREVIOUS);
                        // Keeping the old request when the response has no previous link leaves
                        // previousPageRequest non-null for the next refresh.
                        previousPageRequest = previous != null ? previous : previousPageRequest;
                        prependPosts(response);
                    }

                    // notifyDataSetChanged is used because any number of posts may have been
                    // inserted at the front, and the scroll to position 0 shows them.
                    if (posts.size() > 0)
                    {
                        isLoading = false;

                        adapter.notifyDataSetChanged();

                        recyclerView.scrollToPosition(0);
                    }

                }
            });
            previousPageRequest.executeAsync();
        }
    }

    void bindViews() {
        loadingView = (LoadingView) rootView.findViewById(R.id.loadView);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvFeed);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srlContainer);
        // The spinner cycles through these four colors while refreshing.
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Loads the first page of up to 20 posts. It sets both paging requests and builds the adapter,
     * layout manager and scroll listener when it arrives.
     */
    void loadFirstPage() {
        // Cleared so that a loadNextPage called before this response arrives has no request to
        // send.
        nextPageRequest = null;
        isLoading = true;
        final GraphRequest request = new GraphRequest(
                accessToken,
                "/" + pageId + "/posts",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {

                        // A null response still leads to the adapter and scroll listener being
                        // built over whatever posts holds.
                        if (response != null) {

                            // Both links come from the same first response, so forward and
                            // backward paging start at this page.
                            nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                            previousPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.PREVIOUS);
                            appendPosts(response);
                        }

                        // The list is shown even when no video post was kept. loadNextPage then
                        // keeps paging behind the loading row until one is.
                        loadingView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        isLoading = false;
                        // A new adapter is built over the shared posts list, replacing any one
                        // that loadNextPage or fetchMorePosts created earlier.
                        adapter = new FeedAdapter(activity, posts, page);

                        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);

                        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

                        recyclerView.setLayoutManager(layoutManager);

                        recyclerView.setAdapter(adapter);

                        // This listener is added only here, after the first page, so scrolling
                        // cannot trigger paging before the adapter exists.
                        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);
                                totalItemCount = layoutManager.getItemCount();
                                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                                // totalItemCount counts the loading row as well; the isLoading
                                // check stops a second request while one is in flight.
                                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {

                                    loadNextPage();

                                }
                            }
                        });

                        // An empty list goes through loadNextPage so the loading row is visible; a
                        // list of one or two posts goes through fetchMorePosts with no row. For
                        // example, a first page of 20 posts holding 2 videos leads to
                        // fetchMorePosts.
                        if (posts.isEmpty()) {

                            loadNextPage();

                        } else if (posts.size() <= 2) {

                            fetchMorePosts();

                        }

                    }
                });

        Bundle params = new Bundle();
        // The summary(true) modifiers ask for the likes and comments summary objects whose
        // total_count appendPosts reads.
        params.putString("fields", "link,permalink_url,source,caption,description,attachments,comments.summary(true),likes.summary(true),shares,full_picture,created_time,type,message,story");
        // The limit counts posts of every type before the video filter, so a page can add fewer
        // than 20 posts, or none.
        params.putString("limit", "20");
        request.setParameters(params);
        request.executeAsync();
    }

    void loadNextPage() {

        isLoading = true;


        // The null entry is the loading row shown at the end of the list while the request runs.
        posts.add(null);

        // Built here when missing, so the insert notification always has an adapter to go to.
        if (adapter == null) {
            adapter = new FeedAdapter(activity, posts, page);
        }
        // Notifies the index of the null entry just appended.
        adapter.notifyItemInserted(posts.size() - 1);

        if (nextPageRequest != null) {
            nextPageRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response != null) {
                        Log.d("response", String.valueOf(response.getRawResponse()));
                        nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);



                        // The loading row is removed before appending, so new posts follow the
                        // last real post. With 21 entries the row is at 20; after removal the size
                        // is 20, the index notifyItemRemoved needs.
                        posts.remove(posts.size() - 1);
                        adapter.notifyItemRemoved(posts.size());

                        // Reset so the test below counts only this page's posts.
                        newPostCount = 0;

                        appendPosts(response);
                    }
                    // A page with no video posts, or a list still holding two or fewer, moves
                    // straight on to the following page. The loading flag stays set until some
                    // page adds a post.
                    if (newPostCount > 0) {

                        isLoading = false;

                        adapter.notifyDataSetChanged();

                    }
                    // For example, a page that adds 0 videos, or one that leaves the list at 2
                    // posts, starts fetchMorePosts.
                    if (newPostCount == 0 || posts.size() <= 2) {
                        fetchMorePosts();
                    }
                }
            });
            nextPageRequest.executeAsync();
        }
    }

    /**
     * Like loadNextPage but without the null entry. It calls itself again for each page that adds
     * no posts, or leaves two or fewer, and stops once nextPageRequest is null.
     */
    void fetchMorePosts() {

        // Unlike loadNextPage no loading row is added, so nothing needs removing when the response
        // comes.
        isLoading = true;


        if (adapter == null) {

            adapter = new FeedAdapter(activity, posts, page);
        }


        if (nextPageRequest != null) {

            nextPageRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {

                    if (response != null) {

                        Log.d("response", String.valueOf(response.getRawResponse()));

                        nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);

                        newPostCount = 0;
                        appendPosts(response);
                    }

                    if (newPostCount > 0) {

                        isLoading = false;

                        adapter.notifyDataSetChanged();

                    }
                    // For example, pages adding 0, 0 and then 3 videos to an empty list make three
                    // requests; the chain stops after the third, with isLoading cleared.
                    if (newPostCount == 0 || posts.size() <= 2) {
                        fetchMorePosts();
                    }
                }
            });
            nextPageRequest.executeAsync();
        }
    }

    /**
     * Appends only posts whose type is "video", in response order. Optional fields default to "" or
     * 0. "id" and "created_time" are required (a missing "message" reads as empty): if one is
     * missing, a JSONException ends the loop, and the posts already added stay.
     */
    void appendPosts(GraphResponse response) {
        // An error response has no JSON body; then nothing is appended and newPostCount stays 0.
        JSONObject joResponse = response.getJSONObject();

        if (joResponse != null) {
            try {
                // A body without a data array throws JSONException, caught below, so nothing is
                // appended.
                JSONArray feeds = joResponse.getJSONArray("data");

                for (int i = 0; i < feeds.length(); i++) {
                    FeedItem feedItem = new FeedItem();
                    JSONObject item = feeds.getJSONObject(i);
                    // type is required as well: a post without it throws and ends the loop like a
                    // missing id.
                    String type = item.getString("type");
                    // The check ignores case; posts of any other type are skipped and not counted.
                    if (type.equalsIgnoreCase("video")) {

                        feedItem.setId(item.getString("id"));

                        if (item.has("full_picture")) {
                            feedItem.setFullPicture(item.getString("full_picture"));
                        } else {
                            feedItem.setFullPicture("");
                        }

                        String createTime = item.getString("created_time");

                        feedItem.setCreatedTime(createTime);


                        try {
                            feedItem.setCreatedDate(dateFormat.parse(createTime));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            feedItem.setCreatedDate(new Date());
                        }

                        feedItem.setType(type);

                        // optString returns an empty string when message is absent.
                        feedItem.setMessage(item.optString("message"));

                        if (item.has("story")) {
                            feedItem.setStory(item.getString("story"));
                        } else {
                            feedItem.setStory("");
                        }

                        if (item.has("link")) {
                            feedItem.setLink(item.getString("link"));
                        } else {
                            feedItem.setLink("");
                        }

                        if (item.has("source")) {
                            feedItem.setSource(item.getString("source"));
                        } else {
                            feedItem.setSource("");
                        }

                        if (item.has("caption")) {
                            feedItem.setCaption(item.getString("caption"));
                        } else {
                            feedItem.setCaption("");
                        }

                        if (item.has("description")) {
                            feedItem.setDescription(item.getString("description"));
                        } else {
                            feedItem.setDescription("");
                        }


                        ArrayList<Attachment> attachmentList = new ArrayList<Attachment>();

                        // Without an attachments.data entry the post keeps an empty attachment
                        // list.
                        if (item.has("attachments") && item.getJSONObject("attachments").has("data")) {

                            try {
                                // Only the first attachment is read. An empty data array throws
                                // inside this try; the post is still kept, with no attachments and
                                // no attachment title or type set.
                                JSONObject FirstItemofAttachments = item.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);

                                if (FirstItemofAttachments.has("title")) {
                                    feedItem.setAttachmentTitle(FirstItemofAttachments.getString("title"));
                                } else {
                                    feedItem.setAttachmentTitle("");
                                }

                                if (FirstItemofAttachments.has("type")) {
                                    feedItem.setAttachmentType(FirstItemofAttachments.getString("type"));
                                } else {
                                    feedItem.setAttachmentType("");
                                }

                                // With subattachments present, every sub-entry's media.image
                                // becomes an Attachment; otherwise the first attachment's own
                                // media.image gives at most one.
                                if (FirstItemofAttachments.has("subattachments")) {

                                    JSONObject subattachments = FirstItemofAttachments.getJSONObject("subattachments");

                                    if (subattachments.has("data")) {
                                        for (int j = 0; j < subattachments.getJSONArray("data").length(); j++) {

                                            Attachment attachment = new Attachment();
                                            // A sub-entry without media throws and ends this loop;
                                            // the attachments read before it are kept, because the
                                            // list is set on the item after the catch.
                                            JSONObject attObj = subattachments.getJSONArray("data").getJSONObject(j).getJSONObject("media");
                                            if (attObj.has("image")) {
                                                attachment.setHeight(attObj.getJSONObject("image").getInt("height"));
                                                attachment.setWidth(attObj.getJSONObject("image").getInt("width"));
                                                attachment.setUrl(attObj.getJSONObject("image").getString("src"));
                                                attachmentList.add(attachment);
                                            }

                                        }
                                    }

                                } else {

                                    JSONObject subattachments = FirstItemofAttachments.getJSONObject("media");

                                    Attachment attachment = new Attachment();

                                    if (subattachments.has("image")) {
                                        attachment.setHeight(subattachments.getJSONObject("image").getInt("height"));
                                        attachment.setWidth(subattachments.getJSONObject("image").getInt("width"));
                                        attachment.setUrl(subattachments.getJSONObject("image").getString("src"));
                                        attachmentList.add(attachment);
                                    }
                                }

                            } catch (Exception e) {
                                Log.d("ex", e.getMessage());
                            }
                        }

                        feedItem.setAttachments(attachmentList);

                        if (item.has("likes")) {
                            // likes or comments without summary.total_count throw JSONException,
                            // which ends the whole loop; this post is not added.
                            feedItem.setLikeCount(item.getJSONObject("likes").getJSONObject("summary").getInt("total_count"));
                        } else {
                            feedItem.setLikeCount(0);
                        }

                        if (item.has("comments")) {
                            feedItem.setCommentCount(item.getJSONObject("comments").getJSONObject("summary").getInt("total_count"));
                        } else {
                            feedItem.setCommentCount(0);
                        }

                        if (item.has("shares")) {
                            feedItem.setShareCount(item.getJSONObject("shares").getInt("count"));
                        } else {
                            feedItem.setShareCount(0);
                        }

                        // Every parsed post starts as not liked.
                        feedItem.setLiked(false);

                        if (item.has("permalink_url")) {
                            feedItem.setPermalinkUrl(item.getString("permalink_url"));
                        } else {
                            feedItem.setPermalinkUrl("");
                        }

                        posts.add(feedItem);
                        // Counted only here, so newPostCount matches the video posts added,
                        // including those added before an exception.
                        newPostCount++;

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds items the same way as appendPosts but keeps posts of every type, puts them at the
     * front of posts and does not touch newPostCount.
     */
    void prependPosts(GraphResponse response) {
        JSONObject joResponse = response.getJSONObject();

        if (joResponse != null) {
            try {
                JSONArray feeds = joResponse.getJSONArray("data");

                // Walking the array backwards while inserting at index 0 keeps the response order.
                // With data [A, B, C] and posts [X], the list becomes [C, X], then [B, C, X], then
                // [A, B, C, X].
                for (int i = feeds.length() - 1; i >= 0; i--) {
                    FeedItem feedItem = new FeedItem();
                    JSONObject item = feeds.getJSONObject(i);

                    // id, created_time and type are required; a missing one throws and ends the
                    // loop, leaving the items already inserted, which are the later entries of the
                    // response.
                    feedItem.setId(item.getString("id"));

                    if (item.has("full_picture")) {
                        feedItem.setFullPicture(item.getString("full_picture"));
                    } else {
                        feedItem.setFullPicture("");
                    }

                    String createTime = item.getString("created_time");


                    feedItem.setCreatedTime(createTime);

                    try {
                        feedItem.setCreatedDate(dateFormat.parse(createTime));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        feedItem.setCreatedDate(new Date());
                    }

                    feedItem.setType(item.getString("type"));

                    feedItem.setMessage(item.optString("message"));

                    if (item.has("story")) {
                        feedItem.setStory(item.getString("story"));
                    } else {
                        feedItem.setStory("");
                    }

                    if (item.has("link")) {
                        feedItem.setLink(item.getString("link"));
                    } else {
                        feedItem.setLink("");
                    }

                    if (item.has("source")) {
                        feedItem.setSource(item.getString("source"));
                    } else {
                        feedItem.setSource("");
                    }

                    if (item.has("caption")) {
                        feedItem.setCaption(item.getString("caption"));
                    } else {
                        feedItem.setCaption("");
                    }

                    if (item.has("description")) {
                        feedItem.setDescription(item.getString("description"));
                    } else {
                        feedItem.setDescription("");
                    }


                    ArrayList<Attachment> attachmentList = new ArrayList<Attachment>();

                    if (item.has("attachments") && item.getJSONObject("attachments").has("data")) {

                        try {
                            JSONObject FirstItemofAttachments = item.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);

                            if (FirstItemofAttachments.has("title")) {
                                feedItem.setAttachmentTitle(FirstItemofAttachments.getString("title"));
                            } else {
                                feedItem.setAttachmentTitle("");
                            }

                            if (FirstItemofAttachments.has("type")) {
                                feedItem.setAttachmentType(FirstItemofAttachments.getString("type"));
                            } else {
                                feedItem.setAttachmentType("");
                            }

                            if (FirstItemofAttachments.has("subattachments")) {

                                JSONObject subattachments = FirstItemofAttachments.getJSONObject("subattachments");

                                if (subattachments.has("data")) {
                                    for (int j = 0; j < subattachments.getJSONArray("data").length(); j++) {

                                        Attachment attachment = new Attachment();
                                        JSONObject attObj = subattachments.getJSONArray("data").getJSONObject(j).getJSONObject("media");
                                        if (attObj.has("image")) {
                                            attachment.setHeight(attObj.getJSONObject("image").getInt("height"));
                                            attachment.setWidth(attObj.getJSONObject("image").getInt("width"));
                                            attachment.setUrl(attObj.getJSONObject("image").getString("src"));
                                            attachmentList.add(attachment);
                                        }

                                    }
                                }

                            } else {

                                JSONObject subattachments = FirstItemofAttachments.getJSONObject("media");

                                Attachment attachment = new Attachment();

                                if (subattachments.has("image")) {
                                    attachment.setHeight(subattachments.getJSONObject("image").getInt("height"));
                                    attachment.setWidth(subattachments.getJSONObject("image").getInt("width"));
                                    attachment.setUrl(subattachments.getJSONObject("image").getString("src"));
                                    attachmentList.add(attachment);
                                }
                            }

                        } catch (Exception e) {
                            Log.d("ex", e.getMessage());
                        }
                    }

                    feedItem.setAttachments(attachmentList);

                    if (item.has("likes")) {
                        feedItem.setLikeCount(item.getJSONObject("likes").getJSONObject("summary").getInt("total_count"));
                    } else {
                        feedItem.setLikeCount(0);
                    }

                    if (item.has("comments")) {
                        feedItem.setCommentCount(item.getJSONObject("comments").getJSONObject("summary").getInt("total_count"));
                    } else {
                        feedItem.setCommentCount(0);
                    }

                    if (item.has("shares")) {
                        feedItem.setShareCount(item.getJSONObject("shares").getInt("count"));
                    } else {
                        feedItem.setShareCount(0);
                    }

                    feedItem.setLiked(false);

                    if (item.has("permalink_url")) {
                        feedItem.setPermalinkUrl(item.getString("permalink_url"));
                    } else {
                        feedItem.setPermalinkUrl("");
                    }

                    // Index 0 puts the item above every post already in the list.
                    posts.add(0, feedItem);
                }

            } catch (JSONException e) {
                // Items prepended before the exception stay in the list.
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}
