/*
 * Fetches a page's posts through the Graph API and lists them in a RecyclerView, with infinite
 * scrolling and pull-to-refresh. onCreateView resolves the page id, builds an AccessToken from
 * string resources and starts loadFirstPage. The first response sets both paging cursors and fills
 * the shared posts list, and only then are the adapter and scroll listener created. After that,
 * loadNextPage appends pages and refreshFeed prepends newer ones into the same list. The scroll
 * listener starts loadNextPage only while isLoading is false, and loadNextPage puts a null
 * placeholder at the end of posts while its request runs.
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
import java.util.Calendar;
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

public class FeedFragment extends Fragment {
    View rootView;
    String pageId = "", appId = "", appAccessToken = "", userId = "";
    AccessToken accessToken;
    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    FeedAdapter adapter;
    /**
     * Paging cursors taken from Graph responses. Both are null until the first page arrives.
     * nextPageRequest becomes null again when a response offers no further page.
     * previousPageRequest is sent again by refreshFeed on each pull.
     */
    GraphRequest nextPageRequest, previousPageRequest;
    AppCache page = null;
    long until;
    LoadingView loadingView;
    Activity activity;

    /**
     * Shared by all loaders. parsePosts appends, prependPosts inserts at index 0, and loadNextPage
     * adds a null entry at the end until its response arrives. The size checks that unlock
     * scrolling and notify the adapter all read this list.
     */
    ArrayList<FeedItem> posts = new ArrayList<>();

    /**
     * Both parsers use it to turn created_time into a Date. A string it cannot parse makes the
     * post dated at the moment of parsing instead.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

    private int lastVisibleItem, totalItemCount;
    private int visibleThreshold = 3;
    /**
     * Set by loadFirstPage and loadNextPage and cleared by the callbacks, but only once posts is
     * non-empty. While it is true the scroll listener does not request another page.
     */
    private boolean isLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // A non-empty app URL from AdManager overrides the page_id resource as the page whose
        // posts are read. MainActivity resolves its page the same way, so both request the same
        // node.
        pageId = AdManager.getInstance(getActivity()).getAppUrl().length() > 0 ?
                AdManager.getInstance(getActivity()).getAppUrl() :
                getResources().getString(R.string.page_id);
        appId = getResources().getString(R.string.facebook_app_id);
        appAccessToken = getResources().getString(R.string.app_access_token);
        userId = getResources().getString(R.string.userId);
        // The token comes from resource strings rather than a login. The five nulls leave the
        // token's optional fields unset.
        accessToken = new AccessToken(appAccessToken, appId, userId, null, null, null, null, null);
        // onAttach runs before onCreateView, so activity is already set here. page holds the page
        // info stored by MainActivity.
        page = ((AppApplication) activity.getApplicationContext()).getPage();
        // Must run before the refresh listener is set and before loadFirstPage, because both use
        // the views it looks up.
        initViews();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The Handler is created on the UI thread here, so the runnable runs on it 200 ms
                // after the pull. It hides the spinner and then starts refreshFeed, whose result
                // arrives later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                        refreshFeed();
                    }
                }, 200);
            }
        });
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -30);
        // Unix time in seconds, sent as the until parameter of the first request. It is 30 days,
        // that is 2,592,000 seconds, before the moment onCreateView ran. Dividing milliseconds by
        // 1000 drops the fraction, so 1,500 ms gives 1 s.
        until = cal.getTimeInMillis() / 1000;
        // Asynchronous: the view is returned before any post exists, with the loading view still
        // shown.
        loadFirstPage();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the Context for onCreateView and the Graph callbacks, which need it when
        // creating the adapter and layout manager.
        this.activity = activity;
    }

    /**
     * Does nothing until a first page has supplied a previous-page request. The same request
     * object is sent again with a new callback. previousPageRequest is replaced from each
     * response that offers a newer page, so the next pull continues from there.
     */
    void refreshFeed() {
        if (previousPageRequest != null) {
            // Setting a new callback on the reused request replaces the one attached by the
            // previous pull.
            previousPageRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response != null) {
                        // When the response has no newer page the old cursor is kept, so the next
                        // pull repeats the same query.
                        GraphRequest previous = response.getRequestForPagedResults(GraphResponse.PagingDirection.PREVIOUS);
                        previousPageRequest = previous != null ? previous : previousPageRequest;
                        prependPosts(response);
                    }
                    // notifyDataSetChanged is used because the new items went in at the head,
                    // shifting every old position. Scrolling to 0 then brings them into view.
                    if (posts.size() > 0) {
                        isLoading = false;
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);
                    }
                }
            });
            previousPageRequest.executeAsync();
        }
    }

    void initViews() {
        loadingView = (LoadingView) rootView.findViewById(R.id.loadView);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvFeed);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.srlContainer);
        // Four colour resource ids for the refresh spinner.
        swipeRefresh.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    void loadFirstPage() {
        // Clears any older next cursor, so no next-page request can run before the first response
        // has set a new one.
        nextPageRequest = null;
        isLoading = true;
        GraphRequest graphRequest = new GraphRequest(accessToken, "/" + pageId + "/posts", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response != null) {
                    // Both cursors come from this first response. Afterwards loadNextPage moves
                    // only the next one and refreshFeed only the previous one.
                    nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                    previousPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.PREVIOUS);
                    parsePosts(response);
                }
                // With a failed or empty first page the loading view stays visible, no adapter is
                // created and no scroll listener is added, so neither paging path can start from
                // scrolling.
                if (posts.size() > 0) {
                    loadingView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    isLoading = false;
                    // The adapter receives the posts list and the page info stored by
                    // MainActivity.
                    adapter = new FeedAdapter(activity, posts, page);
                    final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    // Added once, with the first non-empty page. Each scroll reads the item count
                    // and the last visible position again.
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            totalItemCount = layoutManager.getItemCount();
                            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                            // Example: with 10 items and last visible position 7, 10 <= 7 + 3
                            // holds and a load starts. With 20 items it does not. The count
                            // includes a pending null placeholder.
                            if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                loadNextPage();
                            }
                        }
                    });
                }
            }
        });
        Bundle requestParams = new Bundle();
        // These are the post fields parsePosts reads. summary(true) on comments and likes asks for
        // the summary object from which total_count is taken.
        requestParams.putString("fields", "link,permalink_url,source,caption,description,attachments,comments.summary(true)," +
                "likes.summary(true),shares,full_picture,created_time,type,message,story");
        // Ten posts per page. until is the cutoff computed in onCreateView.
        requestParams.putString("limit", "10");
        requestParams.putLong("until", until);
        graphRequest.setParameters(requestParams);
        graphRequest.executeAsync();
    }

    void loadNextPage() {
        isLoading = true;
        // The placeholder is added and shown before the request is sent. The callback removes it
        // before parsing the new page.
        posts.add(null);
        adapter.notifyItemInserted(posts.size() - 1);
        // With no next cursor, nothing is sent, the placeholder stays and isLoading stays true, so
        // scrolling starts no further loads.
        if (nextPageRequest != null) {
            nextPageRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response != null) {
                        // Advances the cursor. It is null once the last page has been read.
                        nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                        // Removes the placeholder from the end. After removal, posts.size() equals
                        // its old index, which is what notifyItemRemoved takes: 11 entries with
                        // the placeholder at 10 leave size 10.
                        posts.remove(posts.size() - 1);
                        adapter.notifyItemRemoved(posts.size());
                        parsePosts(response);
                    }
                    // isLoading is cleared here only, so the scroll listener can ask for the next
                    // page only after this response is handled.
                    if (posts.size() > 0) {
                        isLoading = false;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            nextPageRequest.executeAsync();
        }
    }

    /**
     * Appends one FeedItem per entry of "data", in response order. id, created_time and type are
     * required (a missing message reads as empty): if one is absent, getString throws and parsing
     * of the rest of the page stops, while posts already added stay. Other text fields fall back to
     * an empty string and counts fall back to 0.
     */
    void parsePosts(GraphResponse response) {
        // A response without a JSON body, as on a failed request, adds nothing.
        JSONObject responseObj = response.getJSONObject();
        if (responseObj != null) {
            JSONArray data = null;
            try {
                // A body without a data array throws at once and adds nothing.
                data = responseObj.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    FeedItem item = new FeedItem();
                    JSONObject feed = data.getJSONObject(i);
                    //common
                    item.setId(feed.getString("id"));
                    if (feed.has("full_picture")) {
                        item.setFullPicture(feed.getString("full_picture"));
                    } else {
                        item.setFullPicture("");
                    }
                    String dateCreated = feed.getString("created_time");
                    item.setCreatedTime(dateCreated);
                    try {
                        item.setCreatedDate(dateFormat.parse(dateCreated));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // An unparseable created_time is replaced by the current time.
                        item.setCreatedDate(new Date());
                    }
                    item.setType(feed.getString("type"));
                    item.setMessage(feed.optString("message"));
                    if (feed.has("story")) {
                        item.setStory(feed.getString("story"));
                    } else {
                        item.setStory("");
                    }
                    if (feed.has("link")) {
                        item.setLink(feed.getString("link"));
                    } else {
                        item.setLink("");
                    }
                    //video fb
                    if (feed.has("source")) {
                        item.setSource(feed.getString("source"));
                    } else {
                        item.setSource("");
                    }
                    if (feed.has("caption")) {
                        item.setCaption(feed.getString("caption"));
                    } else {
                        item.setCaption("");
                    }
                    if (feed.has("description")) {
                        item.setDescription(feed.getString("description"));
                    } else {
                        item.setDescription("");
                    }
                    ArrayList<Attachment> medias = new ArrayList<>();
                    //video and images attachments
                    if (feed.has("attachments") && feed.getJSONObject("attachments").has("data")) {
                        // Errors here are caught locally: the post is still added, with whatever
                        // images were collected before the failure.
                        try {
                            // An empty attachments data array throws here, which the catch below
                            // absorbs, leaving medias empty.
                            JSONObject firstObj = feed.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);
                            if (firstObj.has("title")) {
                                item.setAttachmentTitle(firstObj.getString("title"));
                            } else {
                                item.setAttachmentTitle("");
                            }
                            if (firstObj.has("type")) {
                                item.setAttachmentType(firstObj.getString("type"));
                            } else {
                                item.setAttachmentType("");
                            }
                            if (firstObj.has("subattachments")) {
                                JSONObject subAttach = firstObj.getJSONObject("subattachments");
                                if (subAttach.has("data")) {
                                    for (int m = 0; m < subAttach.getJSONArray("data").length(); m++) {
                                        Attachment attachment = new Attachment();
                                        // An entry without media throws and ends the loop, keeping
                                        // earlier images. An entry whose media has no image is
                                        // skipped.
                                        JSONObject mediaObj = subAttach.getJSONArray("data").getJSONObject(m).getJSONObject("media");
                                        if (mediaObj.has("image")) {
                                            // Width and height are kept with the URL.
                                            // ImageFragment divides width by height to get the
                                            // aspect ratio of its view.
                                            attachment.setHeight(mediaObj.getJSONObject("image").getInt("height"));
                                            attachment.setWidth(mediaObj.getJSONObject("image").getInt("width"));
                                            attachment.setUrl(mediaObj.getJSONObject("image").getString("src"));
                                            medias.add(attachment);
                                        }
                                    }
                                }
                            } else {//check if one image
                                JSONObject mediaObj = firstObj.getJSONObject("media");
                                Attachment attachment = new Attachment();
                                if (mediaObj.has("image")) {
                                    attachment.setHeight(mediaObj.getJSONObject("image").getInt("height"));
                                    attachment.setWidth(mediaObj.getJSONObject("image").getInt("width"));
                                    attachment.setUrl(mediaObj.getJSONObject("image").getString("src"));
                                    medias.add(attachment);
                                }
                            }
                        } catch (Exception ex) {
                            Log.d("ex", ex.getMessage());
                        }
                    }
                    item.setAttachments(medias);
                    //like on video
                    if (feed.has("likes")) {
                        // A likes or comments object that lacks summary throws JSONException,
                        // which ends parsing of the whole page, not just this post.
                        item.setLikeCount(feed.getJSONObject("likes").getJSONObject("summary").getInt("total_count"));
                    } else {
                        item.setLikeCount(0);
                    }
                    //comment on video
                    if (feed.has("comments")) {
                        item.setCommentCount(feed.getJSONObject("comments").getJSONObject("summary").getInt("total_count"));
                    } else {
                        item.setCommentCount(0);
                    }
                    //shares on video
                    if (feed.has("shares")) {
                        // Shares carry a plain count, not a summary object.
                        item.setShareCount(feed.getJSONObject("shares").getInt("count"));
                    } else {
                        item.setShareCount(0);
                    }
                    // Every parsed post starts as not liked.
                    item.setLiked(false);
                    if (feed.has("permalink_url")) {
                        item.setPermalinkUrl(feed.getString("permalink_url"));
                    } else {
                        item.setPermalinkUrl("");
                    }
                    // Added after every existing item, including those from earlier pages.
                    posts.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads each post exactly as parsePosts does, but inserts it at the head of posts instead of
     * appending.
     */
    void prependPosts(GraphResponse response) {
        JSONObject responseObj = response.getJSONObject();
        if (responseObj != null) {
            JSONArray data = null;
            try {
                data = responseObj.getJSONArray("data");
                // Walking data backwards and inserting at index 0 keeps the response order. With
                // data [A, B, C] over existing [X], C goes in first, then B, then A, giving [A, B,
                // C, X]. If A then fails, [B, C, X] remains.
                for (int i = data.length() - 1; i >= 0; i--) {
                    FeedItem item = new FeedItem();
                    JSONObject feed = data.getJSONObject(i);
                    //common
                    item.setId(feed.getString("id"));
                    if (feed.has("full_picture")) {
                        item.setFullPicture(feed.getString("full_picture"));
                    } else {
                        item.setFullPicture("");
                    }
                    String dateCreated = feed.getString("created_time");
                    item.setCreatedTime(dateCreated);
                    try {
                        item.setCreatedDate(dateFormat.parse(dateCreated));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        item.setCreatedDate(new Date());
                    }
                    item.setType(feed.getString("type"));
                    item.setMessage(feed.optString("message"));
                    if (feed.has("story")) {
                        item.setStory(feed.getString("story"));
                    } else {
                        item.setStory("");
                    }
                    if (feed.has("link")) {
                        item.setLink(feed.getString("link"));
                    } else {
                        item.setLink("");
                    }
                    //video fb
                    if (feed.has("source")) {
                        item.setSource(feed.getString("source"));
                    } else {
                        item.setSource("");
                    }
                    if (feed.has("caption")) {
                        item.setCaption(feed.getString("caption"));
                    } else {
                        item.setCaption("");
                    }
                    if (feed.has("description")) {
                        item.setDescription(feed.getString("description"));
                    } else {
                        item.setDescription("");
                    }
                    ArrayList<Attachment> medias = new ArrayList<>();
                    //video and images attachments
                    if (feed.has("attachments") && feed.getJSONObject("attachments").has("data")) {
                        try {
                            JSONObject firstObj = feed.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);
                            if (firstObj.has("title")) {
                                item.setAttachmentTitle(firstObj.getString("title"));
                            } else {
                                item.setAttachmentTitle("");
                            }
                            if (firstObj.has("type")) {
                                item.setAttachmentType(firstObj.getString("type"));
                            } else {
                                item.setAttachmentType("");
                            }
                            if (firstObj.has("subattachments")) {
                                JSONObject subAttach = firstObj.getJSONObject("subattachments");
                                if (subAttach.has("data")) {
                                    for (int m = 0; m < subAttach.getJSONArray("data").length(); m++) {
                                        Attachment attachment = new Attachment();
                                        JSONObject mediaObj = subAttach.getJSONArray("data").getJSONObject(m).getJSONObject("media");
                                        if (mediaObj.has("image")) {
                                            attachment.setHeight(mediaObj.getJSONObject("image").getInt("height"));
                                            attachment.setWidth(mediaObj.getJSONObject("image").getInt("width"));
                                            attachment.setUrl(mediaObj.getJSONObject("image").getString("src"));
                                            medias.add(attachment);
                                        }
                                    }
                                }
                            } else {//check if one image
                                JSONObject mediaObj = firstObj.getJSONObject("media");
                                Attachment attachment = new Attachment();
                                if (mediaObj.has("image")) {
                                    attachment.setHeight(mediaObj.getJSONObject("image").getInt("height"));
                                    attachment.setWidth(mediaObj.getJSONObject("image").getInt("width"));
                                    attachment.setUrl(mediaObj.getJSONObject("image").getString("src"));
                                    medias.add(attachment);
                                }
                            }
                        } catch (Exception ex) {
                            Log.d("ex", ex.getMessage());
                        }
                    }
                    item.setAttachments(medias);
                    //like on video
                    if (feed.has("likes")) {
                        item.setLikeCount(feed.getJSONObject("likes").getJSONObject("summary").getInt("total_count"));
                    } else {
                        item.setLikeCount(0);
                    }
                    //comment on video
                    if (feed.has("comments")) {
                        item.setCommentCount(feed.getJSONObject("comments").getJSONObject("summary").getInt("total_count"));
                    } else {
                        item.setCommentCount(0);
                    }
                    //shares on video
                    if (feed.has("shares")) {
                        item.setShareCount(feed.getJSONObject("shares").getInt("count"));
                    } else {
                        item.setShareCount(0);
                    }
                    item.setLiked(false);
                    if (feed.has("permalink_url")) {
                        item.setPermalinkUrl(feed.getString("permalink_url"));
                    } else {
                        item.setPermalinkUrl("");
                    }
                    // Inserting at 0 shifts every existing position by one, which is why
                    // refreshFeed calls notifyDataSetChanged.
                    posts.add(0, item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
