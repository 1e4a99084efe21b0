/*
 * Shows a page's posts from the Graph API in a RecyclerView that pages both ways. onCreateView
 * reads the page id and token strings, binds the views and calls loadFirstPage. The first response
 * stores the next and previous paging requests, fills the shared posts list through appendPosts,
 * and builds the adapter and the scroll listener. Scrolling near the end calls loadNextPage, and
 * pull-to-refresh calls loadPrevious, which puts newer posts at the front through prependPosts.
 * The isLoading flag keeps the scroll listener from starting a load, and newItemCount tells the
 * next-page loaders whether a page kept any post.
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

public class FeedFragment4 extends Fragment {

    View rootView;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    LoadingView loadingView;

    String pageId = "";
    String facebookAppId = "";
    String appAccessToken = "";
    String userId = "";
    AccessToken accessToken;
    /**
     * Paging requests taken from the latest responses. A null value means no page is known in that
     * direction, and the load methods then send no request.
     */
    GraphRequest previousRequest;
    GraphRequest nextRequest;
    FeedAdapter adapter;
    Activity activity;
    /**
     * Handed to every FeedAdapter this class creates. It is read from the application object in
     * onCreateView.
     */
    AppCache page = null;
    /**
     * Backs the adapter directly, so every add or remove must be followed by a notify call. While
     * a next page is fetched, loadNextPage puts a trailing null entry in it as the loading row.
     */
    ArrayList<FeedItem> posts = new ArrayList<>();
    /**
     * Parses created_time values whose zone is written as an offset such as +0000. appendPosts and
     * prependPosts give a value that fails to parse the current time as its date.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

            // An empty app URL from AdManager falls back to the page_id resource, which then forms
            // the request path /<page_id>/posts.
            pageId = AdManager.getInstance(getActivity()).getAppUrl().length() > 0 ?
                    AdManager.getInstance(getActivity()).getAppUrl() : getResources().getString(R.string.page_id);
        facebookAppId = getResources().getString(R.string.facebook_app_id);
        appAccessToken = getResources().getString(R.string.app_access_token);
        userId = getResources().getString(R.string.userId);

        // The token is built from resource strings rather than from a signed-in session, so every
        // request uses the same token.
        accessToken = new AccessToken(appAccessToken, facebookAppId, userId
                , null, null, null, null, null);

        // Uses the activity stored in onAttach. The fragment lifecycle runs onAttach before
        // onCreateView.
        page = ((AppApplication)activity.getApplicationContext()).getPage();

        bindViews();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden after 200 ms, and only then does loadPrevious start. The
                // newer posts arrive later with no spinner shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                        loadPrevious();
                    }
                }, 200);
            }
        });

        // The adapter and the scroll listener are only set up when this request's callback runs.
        loadFirstPage();

        return rootView;
    }

    /**
     * True while a first or next page is being fetched. The scroll listener starts no load while
     * it is set.
     */
    private boolean isLoading;


    /**
     * Does nothing when previousRequest is null. Each call puts a fresh callback on the same
     * request object, and after a response the field holds the paging request that response
     * offers, or keeps its own when the response offers none.
     */
    void loadPrevious() {
        if(previousRequest != null) {
            previousRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // A null response skips prepending, but the list is still refreshed below.
                    if (response != null) {
                        GraphRequest previous = response.getRequestForPagedResults(GraphResponse.PagingDirection.PREVIOUS);
                        previousRequest = previous != null ? previous : previousRequest;
                        prependPosts(response);
                    }

                    if(posts.size() > 0) {
                        isLoading = false;
                        adapter.notifyDataSetChanged();
                        // Prepended posts sit at index 0 onward, so scrolling to the top brings
                        // them into view.
                        recyclerView.scrollToPosition(0);
                    }
                }
            });



            previousRequest.executeAsync();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The stored activity is the context for the adapter and the layout manager, and for
        // reading the page in onCreateView.
        this.activity = activity;
    }

    void bindViews() {
        loadingView = (LoadingView) rootView.findViewById(R.id.loadView);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvFeed);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.srlContainer);
        // The refresh spinner cycles through these four colors.
        swipeRefresh.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }




    void loadFirstPage() {
        // Cleared so that no next page from an earlier load outlives this one; the callback sets
        // it again.
        nextRequest = null;
        isLoading = true;

        GraphRequest graphRequest = new GraphRequest(accessToken, "/" + pageId + "/posts", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response != null) {
                    // Either request may be null when the response has no paging link in that
                    // direction.
                    nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                    previousRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.PREVIOUS);
                    appendPosts(response);
                }

                // The adapter, layout manager and scroll listener are set up even when the first
                // response left no post. The next page is then tried behind the loading row.
                loadingView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                isLoading = false;
                // Wraps the same posts list, so later additions show after a notify call. An
                // adapter created earlier by a load method is replaced here.
                adapter = new FeedAdapter(activity, posts, page);

                final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);

                //implements scroll listener
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);


                        // The count includes the null loading row while one is shown.
                        totalItemCount = layoutManager.getItemCount();
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition();


                        // Example: with 20 items and last visible position 17, 20 <= 17 + 3 holds
                        // and the next page starts. At position 16, 20 <= 19 fails and nothing is
                        // loaded.
                        if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            // End has been reached
                            loadNextPage();
                        }
                    }
                });

                // An empty first page shows the loading row and fetches the next page. One or two
                // kept posts fetch more without the row, through loadNextUntilItems.
                if(posts.isEmpty()) loadNextPage();
                else if(posts.size() <= 2) loadNextUntilItems();

            }
        });

        Bundle parameters = new Bundle();
        // These are the fields appendPosts reads. summary(true) supplies the total_count values
        // for comments and likes, and limit asks for at most 20 posts per page.
        parameters.putString("fields", "link,permalink_url,source,caption,description,attachments,comments.summary(true),likes.summary(true),shares,full_picture,created_time,type,message,story");
        parameters.putString("limit", "20");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }

    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * Number of rows before the end at which the scroll listener starts the next page.
     */
    private int visibleThreshold = 3;
    /**
     * The next-page loaders reset this to 0 before each appendPosts call, which counts the posts
     * kept. A value of 0 makes them fetch again.
     */
    private int newItemCount = 0;

    void loadNextPage() {
        isLoading = true;
        // Makes sure an adapter over posts exists, so the notify calls below have a target.
        if(adapter == null) adapter = new FeedAdapter(activity, posts, page);

        // The null entry is the loading row at the end of the list. It is removed only when a
        // non-null response arrives.
        posts.add(null);
        adapter.notifyItemInserted(posts.size()-1);
        if(nextRequest != null) {
            nextRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response != null) {

                        nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);

                        // Drops the loading row before appending so the new posts follow the last
                        // real post. Example: a size of 21 with null at index 20 becomes 20, and
                        // index 20 is reported as removed.
                        posts.remove(posts.size()-1);
                        adapter.notifyItemRemoved(posts.size());
                        newItemCount = 0;
                        appendPosts(response);
                    }
                    // When newItemCount is still 0 after this response, fetching goes on through
                    // loadNextUntilItems, which adds no loading row.
                    if (newItemCount > 0) {
                        isLoading = false;
                        adapter.notifyDataSetChanged();
                    } else {
                        loadNextUntilItems();
                    }
                }
            });

            nextRequest.executeAsync();
        }
    }

    /**
     * Works like loadNextPage without the loading row. Its callback calls it again after every
     * page that keeps no post, and stops once a page keeps one or no next request is left.
     */
    void loadNextUntilItems() {
        isLoading = true;

        if(adapter == null) adapter = new FeedAdapter(activity, posts, page);

        if(nextRequest != null) {
            nextRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response != null) {

                        nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                        newItemCount = 0;
                        appendPosts(response);
                    }
                    if (newItemCount > 0) {
                        isLoading = false;
                        adapter.notifyDataSetChanged();
                    } else {
                        // Each call reuses the new nextRequest from the response, so every round
                        // fetches the following page.
                        loadNextUntilItems();
                    }
                }
            });

            nextRequest.executeAsync();
        }
    }


    /**
     * Appends posts in response order and counts each kept one in newItemCount. A JSONException,
     * such as getString on a post with no type, ends the loop. Posts already added from that
     * page stay in the list.
     */
    void appendPosts(GraphResponse response) {
        JSONObject responseData = response.getJSONObject();
        if( responseData != null) {
            try {
                JSONArray data = responseData.getJSONArray("data");

                for (int i = 0; i < data.length(); i++) {
                    FeedItem feedItem = new FeedItem();

                    JSONObject post = data.getJSONObject(i);
                    // id and created_time are read with getString too, so a post missing any of
                    // the three throws.
                    String type = post.getString("type");
                        // Only photo and status posts are kept, ignoring case. Other types are
                        // skipped and not counted.
                        if(!(type.equalsIgnoreCase("photo") || type.equalsIgnoreCase("status"))) continue;
                        feedItem.setId(post.getString("id"));
                        if(post.has("full_picture"))
                            feedItem.setFullPicture(post.getString("full_picture"));
                        else
                            feedItem.setFullPicture("");

                        String createdTime = post.getString("created_time");
                        feedItem.setCreatedTime(createdTime);
                        try {
                            // If parsing fails, the date becomes the current time, while
                            // createdTime keeps the raw string.
                            feedItem.setCreatedDate(dateFormat.parse(createdTime));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            feedItem.setCreatedDate(new Date());
                        }
                        feedItem.setType(type);
                        // optString gives an empty string when message is absent.
                        String message = post.optString("message");
                        feedItem.setMessage(message);
                        if(post.has("story"))
                            feedItem.setStory(post.getString("story"));
                        else
                            feedItem.setStory("");


                        if(post.has("link"))
                            feedItem.setLink(post.getString("link"));
                        else
                            feedItem.setLink("");


                        if(post.has("source"))
                            feedItem.setSource(post.getString("source"));
                        else
                            feedItem.setSource("");


                        if(post.has("caption"))
                            feedItem.setCaption(post.getString("caption"));
                        else
                            feedItem.setCaption("");


                        if(post.has("description"))
                            feedItem.setDescription(post.getString("description"));
                        else
                            feedItem.setDescription("");

                        ArrayList<Attachment> attachments = new ArrayList<>();
                        // Only the first entry of attachments.data is read. A subattachments list
                        // yields one Attachment per entry with an image; otherwise the root's own
                        // media image is used.
                        if(post.has("attachments") && post.getJSONObject("attachments").has("data")) {
                            try {

                                JSONObject rootAttachment = post.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);

                                if(rootAttachment.has("title"))
                                    feedItem.setAttachmentTitle(rootAttachment.getString("title"));
                                else
                                    feedItem.setAttachmentTitle("");



                                if(rootAttachment.has("type"))
                                    feedItem.setAttachmentType(rootAttachment.getString("type"));
                                else
                                    feedItem.setAttachmentType("");

                                if(rootAttachment.has("subattachments")) {
                                    JSONObject subattachments = rootAttachment.getJSONObject("subattachments");
                                    if (subattachments.has("data")) {
                                        for (int j = 0; j < subattachments.getJSONArray("data").length(); j++) {
                                            Attachment attach = new Attachment();
                                            JSONObject media = subattachments.getJSONArray("data").getJSONObject(j).getJSONObject("media");
                                            if (media.has("image")) {
                                                attach.setHeight(media.getJSONObject("image").getInt("height"));
                                                attach.setWidth(media.getJSONObject("image").getInt("width"));
                                                attach.setUrl(media.getJSONObject("image").getString("src"));
                                                attachments.add(attach);
                                            }
                                        }
                                    }
                                }else{
                                    JSONObject media = rootAttachment.getJSONObject("media");
                                    Attachment attach = new Attachment();
                                    if(media.has("image")) {
                                        attach.setHeight(media.getJSONObject("image").getInt("height"));
                                        attach.setWidth(media.getJSONObject("image").getInt("width"));
                                        attach.setUrl(media.getJSONObject("image").getString("src"));
                                        attachments.add(attach);
                                    }
                                }
                            }catch(Exception e){
                                Log.d("ex", e.getMessage());
                            }
                        }
                        feedItem.setAttachments(attachments);
                        // When likes, comments or shares is present, its summary.total_count or
                        // count must be there too. A missing inner key throws and ends the page
                        // loop.
                        if(post.has("likes"))
                            feedItem.setLikeCount(post.getJSONObject("likes").getJSONObject("summary").getInt("total_count"));
                        else
                            feedItem.setLikeCount(0);

                        if(post.has("comments"))
                            feedItem.setCommentCount(post.getJSONObject("comments").getJSONObject("summary").getInt("total_count"));
                        else
                            feedItem.setCommentCount(0);

                        if(post.has("shares"))
                            feedItem.setShareCount(post.getJSONObject("shares").getInt("count"));
                        else
                            feedItem.setShareCount(0);
                        // Every post starts as not liked; no like state is read from the response.
                        feedItem.setLiked(false);

                        if(post.has("permalink_url"))
                            feedItem.setPermalinkUrl(post.getString("permalink_url"));
                        else
                            feedItem.setPermalinkUrl("");

                        posts.add(feedItem);
                        newItemCount++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps fields the same way as appendPosts, but walks the page from last to first and inserts
     * each post at index 0. Example: a page of A, B, C is inserted as C, then B, then A, leaving
     * A, B, C ahead of the old posts. Unlike appendPosts, it keeps every post type and never
     * touches newItemCount.
     */
    void prependPosts(GraphResponse response) {
        JSONObject responseData = response.getJSONObject();
        if( responseData != null) {
            try {
                JSONArray data = responseData.getJSONArray("data");

                for (int i = (data.length()-1); i >= 0 ; i--) {
                    FeedItem feedItem = new FeedItem();

                    JSONObject post = data.getJSONObject(i);
                    feedItem.setId(post.getString("id"));
                    if(post.has("full_picture"))
                        feedItem.setFullPicture(post.getString("full_picture"));
                    else
                        feedItem.setFullPicture("");

                    String createdTime = post.getString("created_time");
                    feedItem.setCreatedTime(createdTime);
                    try {
                        feedItem.setCreatedDate(dateFormat.parse(createdTime));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        feedItem.setCreatedDate(new Date());
                    }
                    // A missing type throws here and ends the loop, and the posts already inserted
                    // from this page stay.
                    feedItem.setType(post.getString("type"));
                    String message = post.optString("message");
                    feedItem.setMessage(message);
                    if(post.has("story"))
                        feedItem.setStory(post.getString("story"));
                    else
                        feedItem.setStory("");


                    if(post.has("link"))
                        feedItem.setLink(post.getString("link"));
                    else
                        feedItem.setLink("");


                    if(post.has("source"))
                        feedItem.setSource(post.getString("source"));
                    else
                        feedItem.setSource("");


                    if(post.has("caption"))
                        feedItem.setCaption(post.getString("caption"));
                    else
                        feedItem.setCaption("");


                    if(post.has("description"))
                        feedItem.setDescription(post.getString("description"));
                    else
                        feedItem.setDescription("");

                    ArrayList<Attachment> attachments = new ArrayList<>();
                    if(post.has("attachments") && post.getJSONObject("attachments").has("data")) {
                        try {

                            JSONObject rootAttachment = post.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);

                            if(rootAttachment.has("title"))
                                feedItem.setAttachmentTitle(rootAttachment.getString("title"));
                            else
                                feedItem.setAttachmentTitle("");



                            if(rootAttachment.has("type"))
                                feedItem.setAttachmentType(rootAttachment.getString("type"));
                            else
                                feedItem.setAttachmentType("");

                            if(rootAttachment.has("subattachments")) {
                                JSONObject subattachments = rootAttachment.getJSONObject("subattachments");
                                if (subattachments.has("data")) {
                                    for (int j = 0; j < subattachments.getJSONArray("data").length(); j++) {
                                        Attachment attach = new Attachment();
                                        JSONObject media = subattachments.getJSONArray("data").getJSONObject(j).getJSONObject("media");
                                        if (media.has("image")) {
                                            attach.setHeight(media.getJSONObject("image").getInt("height"));
                                            attach.setWidth(media.getJSONObject("image").getInt("width"));
                                            attach.setUrl(media.getJSONObject("image").getString("src"));
                                            attachments.add(attach);
                                        }
                                    }
                                }
                            }else{
                                JSONObject media = rootAttachment.getJSONObject("media");
                                Attachment attach = new Attachment();
                                if(media.has("image")) {
                                    attach.setHeight(media.getJSONObject("image").getInt("height"));
                                    attach.setWidth(media.getJSONObject("image").getInt("width"));
                                    attach.setUrl(media.getJSONObject("image").getString("src"));
                                    attachments.add(attach);
                                }
                            }
                        }catch(Exception e){
                            Log.d("ex", e.getMessage());
                        }
                    }
                    feedItem.setAttachments(attachments);
                    if(post.has("likes"))
                        feedItem.setLikeCount(post.getJSONObject("likes").getJSONObject("summary").getInt("total_count"));
                    else
                        feedItem.setLikeCount(0);

                    if(post.has("comments"))
                        feedItem.setCommentCount(post.getJSONObject("comments").getJSONObject("summary").getInt("total_count"));
                    else
                        feedItem.setCommentCount(0);

                    if(post.has("shares"))
                        feedItem.setShareCount(post.getJSONObject("shares").getInt("count"));
                    else
                        feedItem.setShareCount(0);
                    feedItem.setLiked(false);

                    if(post.has("permalink_url"))
                        feedItem.setPermalinkUrl(post.getString("permalink_url"));
                    else
                        feedItem.setPermalinkUrl("");

                    // Inserting at index 0 shifts every existing post down by one.
                    posts.add(0, feedItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }




}
