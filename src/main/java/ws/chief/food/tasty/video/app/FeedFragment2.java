/*
 * Loads a page's posts from the Graph API into a RecyclerView, fetching older pages as the user
 * scrolls and newer posts on pull-to-refresh. onAttach stores the activity, and onCreateView then
 * builds the access token, binds views, sets the first cutoff a week back and starts loadFeed. The
 * first response saves next and previous paging requests and fills items, then builds the adapter
 * and a scroll listener that calls loadMore. refreshFeed reuses the saved previous request and
 * prepends its posts. The items list and the loading flag are shared state that every callback
 * reads and updates.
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

/**
 * onAttach must run before onCreateView, because onCreateView reads the activity field to fetch
 * the cached page from the application.
 */
public class FeedFragment2 extends Fragment{
    Activity activity;
    View rootView;
    FeedAdapter adapter;
    LoadingView loadingView;
    /**
     * Resolved in onCreateView: the AdManager app URL if it is non-empty, otherwise the page_id
     * string resource.
     */
    String pageId = "";
    String appId = "";
    String appAccessToken = "";
    String userId = "";
    /**
     * Unix time in seconds, sent as the until parameter of the first request so that it returns
     * only posts created before this moment.
     */
    long untilTime;
    /**
     * The list given to FeedAdapter and the backing data behind every notify call. While loadMore
     * waits, a null entry at the end marks the pending row.
     */
    ArrayList<FeedItem> items=new ArrayList<>();
    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    AccessToken accessToken;
    /**
     * Page data from AppApplication, passed through to FeedAdapter.
     */
    AppCache page =null;
    /**
     * Paging requests taken from the latest response, or null when the Graph API reports no page
     * in that direction. loadMore and refreshFeed swap in a new callback before executing them
     * again.
     */
    GraphRequest nextRequest;
    GraphRequest previousRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // An empty app URL falls back to the resource page id, so pageId is never left as the
        // empty default.
        pageId = AdManager.getInstance(getActivity()).getAppUrl().length()>0?AdManager.getInstance(getActivity()).getAppUrl() : getResources().getString(R.string.page_id);
        appId = getResources().getString(R.string.facebook_app_id);
        appAccessToken = getResources().getString(R.string.app_access_token);
        userId = getResources().getString(R.string.userId);
        // Built from resource strings, with permissions, expiry and refresh dates passed as null.
        accessToken = new AccessToken(appAccessToken,appId,userId,null,null,null,null,null);
        // Throws if onAttach has not yet set activity.
        page = ((AppApplication) activity.getApplicationContext()).getPage();
        // Must run before the refresh listener is set, since that call uses refreshLayout.
        bindViews();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The handler posts to the thread that created it. After 200 ms it hides the
                // spinner and then starts refreshFeed, so the indicator does not stay up during
                // the network call.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        refreshLayout.setRefreshing(false);

                        // call refresh feed method
                        refreshFeed();
                    }
                }, 200);
            }
        });

        // intializing untilTime to last week

        Calendar cal1 = Calendar.getInstance();
        // Subtracting days from DAY_OF_MONTH rolls over month and year boundaries. For example,
        // "now" at 1,700,000,000 s gives 1,700,000,000 − 604,800 = 1,699,395,200.
        cal1.add(Calendar.DAY_OF_MONTH, -7);
        // Milliseconds divided by 1000 gives the seconds the until parameter expects.
        untilTime = cal1.getTimeInMillis()/1000;

        // The request is asynchronous, so the view is returned before any posts arrive. The
        // loading view stays visible until the callback fills items.
        loadFeed();

        return rootView;

    }
    /**
     * Parses each post's created_time, which ends in a zone offset. When parsing fails, the post
     * gets the current date instead.
     */
    SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the adapter, the layout manager and the application lookup in onCreateView.
        this.activity = activity;
    }

    /**
     * True while a page request is in flight, and onScrolled skips loadMore while it is set. It is
     * only cleared when items is non-empty after a response.
     */
    private boolean loading;
    /**
     * Snapshot of the list state that onScrolled refreshes on every scroll event.
     */
    private int lastVisibleItem,totalItemCount;
    /**
     * How many rows before the end trigger the next page. With 10 rows, the last visible at
     * position 7 gives 10 <= 7 + 3, which loads more.
     */
    private int visibleThreshold = 3 ;


    /**
     * Does nothing until loadFeed's response has stored a previous-page request, or when the first
     * response had none.
     */
    void refreshFeed(){
        if(previousRequest!=null) {
            previousRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if(response!=null){
                        GraphRequest previous = response.getRequestForPagedResults(GraphResponse.PagingDirection.PREVIOUS);
                        // When no newer page is reported, the same request is kept, so the next
                        // pull asks the same cursor again.
                        previousRequest = previous != null ? previous : previousRequest;
                        // Parsed posts go above existing rows, so every position shifts and a full
                        // data-set change is signalled below.
                        prependItems(response);
                    }
                    if(items.size()>0){
                        loading = false;
                        adapter.notifyDataSetChanged();
                        // Jumps to the top so the newly prepended posts are visible.
                        recyclerView.scrollToPosition(0);
                    }
                }
            });
            previousRequest.executeAsync();
        }

    }



    /**
     * Looks up the loading view, the list and the refresh container from the inflated layout. The
     * other methods use these fields without null checks, so this has to run first.
     */
    void bindViews(){
        loadingView = (LoadingView) rootView.findViewById(R.id.loadView);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.rvFeed);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.srlContainer);
        // The refresh spinner cycles through these four colours.
        refreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    void loadFeed(){
        // Cleared so that a scroll-triggered loadMore cannot reuse an older cursor before this
        // response arrives.
        nextRequest = null;
        // Blocks loadMore until the first page has been parsed.
        loading = true;
        GraphRequest request = new GraphRequest(accessToken,"/"+pageId+"/posts",null,HttpMethod.GET,new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if(response!=null){
                    // Either request may be null. loadMore and refreshFeed both check for null
                    // before use.
                    nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                    previousRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.PREVIOUS);
                    appendItems(response);
                }
                // The list, adapter and scroll listener are set up only when at least one post was
                // parsed. After an empty or failed response the loading view stays and adapter
                // remains null.
                if(items.size()>0){
                        loadingView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    loading = false;
                        // loadMore and refreshFeed call methods on this adapter, so they depend on
                        // this branch having run.
                        adapter = new FeedAdapter(activity,items,page);
                        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setAdapter(adapter);

                        // The listener is added only here, after the adapter exists, so loadMore
                        // is never reached earlier.
                        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView,
                                                   int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);

                                totalItemCount = layoutManager.getItemCount();
                                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                                // load the next page when the end of the list is near
                                if (!loading) {
                                    // Fires when the last visible row is within visibleThreshold
                                    // of the end.
                                    if ( totalItemCount <= lastVisibleItem + visibleThreshold) {
                                        loadMore();
                                    }

                                }
                            }
                        });

                }
            }


        });

        Bundle parameters = new Bundle();
        // summary(true) on comments and likes adds the total_count values that appendItems reads.
        // full_picture, attachments and permalink_url feed the optional fields.
        parameters.putString("fields", "link,permalink_url,source,caption,description,attachments,comments.summary(true),likes.summary(true),shares,full_picture,created_time,type,message,story");
        // Asks for at most 10 posts per page.
        parameters.putString("limit","10");
        // Uses the week-old cutoff that onCreateView computed.
        parameters.putLong("until",untilTime);


        request.setParameters(parameters);
        request.executeAsync();

    }
    /**
     * Marks a load as in flight and appends a null row so the adapter can show a pending entry at
     * the end. If nextRequest is null, that row stays and loading stays true, so no further page
     * is requested.
     */
    void loadMore(){
        loading = true;
        items.add(null);
        adapter.notifyItemInserted(items.size()-1);
        // The callback is replaced each time because the stored request may still carry one from
        // an earlier call.
        if(nextRequest!=null) {
        nextRequest.setCallback(new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if(response!=null){
                    // Advances the cursor. A null value here stops later loads at the null check
                    // above.
                    nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                    // Removes the null row before new posts are appended. With 10 posts plus the
                    // null row, index 10 is removed and items.size() becomes 10, the removed
                    // position reported next.
                    items.remove(items.size()-1);
                    adapter.notifyItemRemoved(items.size());
                    appendItems(response);
                }
                // Rebinds all rows, including the ones appendItems just added.
                if(items.size()>0){
                    loading = false;
                    adapter.notifyDataSetChanged();
                }
            }


        });
        nextRequest.executeAsync();
        }

    }

    /**
     * Adds one FeedItem per post at the end, in server order. id, created_time and type are
     * read with getString. If one is missing, the JSONException ends parsing of the rest of the
     * page, and items already added stay in the list. Absent optional text fields, message among
     * them, become empty strings.
     */
    void appendItems(GraphResponse data) {
        JSONObject rootJsonObject = data.getJSONObject();
        if (rootJsonObject != null) {
            try {
                // A response without a data array throws here, so no posts are added from it.
                JSONArray jsonArray = rootJsonObject.getJSONArray("data");

                for (int i = 0; i < jsonArray.length(); i++) {
                    FeedItem feedItem = new FeedItem();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    feedItem.setId(jsonObject.getString("id"));
                    if (jsonObject.has("full_picture")){
                        feedItem.setFullPicture(jsonObject.getString("full_picture"));
                    }else{
                        feedItem.setFullPicture("");
                    }
                    String created_time = jsonObject.getString("created_time");
                    feedItem.setCreatedTime(created_time);
                    try {
                        // On failure the date becomes the current time, so sorting or display by
                        // date still has a value.
                        feedItem.setCreatedDate(dateFormat.parse(created_time));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        feedItem.setCreatedDate(new Date());
                    }

                    feedItem.setType(jsonObject.getString("type"));
                    // optString returns an empty string when message is absent.
                    feedItem.setMessage(jsonObject.optString("message"));
                    if(jsonObject.has("story")){
                        feedItem.setStory(jsonObject.getString("story"));
                    }else{
                        feedItem.setStory("");
                    }
                    if(jsonObject.has("link")){
                        feedItem.setLink(jsonObject.getString("link"));
                    }else{
                        feedItem.setLink("");
                    }
                    if(jsonObject.has("source")){
                        feedItem.setSource(jsonObject.getString("source"));
                    }else{
                        feedItem.setSource("");
                    }
                    if(jsonObject.has("caption")){
                        feedItem.setCaption(jsonObject.getString("caption"));
                    }else{
                        feedItem.setCaption("");
                    }
                    if(jsonObject.has("description")){
                        feedItem.setDescription( jsonObject.getString("description"));
                    }else{
                        feedItem.setDescription("");
                    }
                    ArrayList<Attachment> attachmentArray = new ArrayList<>();
                    if(jsonObject.has("attachments")) {
                        if(jsonObject.getJSONObject("attachments").has("data")) {
                            try {

                                // Only the first entry of attachments.data is read. Any exception
                                // in this block loses just this post's attachments, but a title or
                                // type already set stays on the item.
                                JSONObject attachmentObject = jsonObject.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);
                                if(attachmentObject.has("title")){
                                    feedItem.setAttachmentTitle(attachmentObject.getString("title"));
                                }else{
                                    feedItem.setAttachmentTitle("");
                                }
                                if(attachmentObject.has("type")) {
                                    feedItem.setAttachmentType(attachmentObject.getString("type"));
                                }else{
                                    feedItem.setAttachmentType("");
                                }
                                if(attachmentObject.has("subattachments")){

                                    JSONObject subData = attachmentObject.getJSONObject("subattachments");

                                    if(subData.has("data")){
                                        // Each sub-attachment with media.image adds one Attachment
                                        // of height, width and src. An entry without media throws,
                                        // ending the loop while keeping those added so far.
                                        for(int j=0;j<subData.getJSONArray("data").length();j++){


                                            Attachment attachment= new Attachment();
                                            JSONObject media = subData.getJSONArray("data").getJSONObject(j).getJSONObject("media");
                                            if(media.has("image")){
                                                attachment.setHeight(media.getJSONObject("image").getInt("height"));
                                                attachment.setWidth(media.getJSONObject("image").getInt("width"));
                                                attachment.setUrl(media.getJSONObject("image").getString("src"));
                                                attachmentArray.add(attachment);
                                            }
                                        }
                                    }
                                }else{
                                    // With no subattachments, the single attachment's own image
                                    // becomes the only entry.
                                    JSONObject media = attachmentObject.getJSONObject("media");
                                    Attachment attachment= new Attachment();
                                    if(media.has("image")){
                                        attachment.setHeight(media.getJSONObject("image").getInt("height"));
                                        attachment.setWidth(media.getJSONObject("image").getInt("width"));
                                        attachment.setUrl(media.getJSONObject("image").getString("src"));
                                        attachmentArray.add(attachment);
                                    }
                                }
                            } catch (Exception ex) {
                                Log.d("ex", ex.getMessage());
                            }
                        }
                    }
                    // An empty list when the post has no usable images.
                    feedItem.setAttachments(attachmentArray);
                    if(jsonObject.has("likes")) {
                        // A likes object without summary.total_count throws a JSONException, which
                        // stops parsing the rest of the page.
                        feedItem.setLikeCount(jsonObject.getJSONObject("likes").getJSONObject("summary").getInt("total_count"));
                    }else{
                        feedItem.setLikeCount(0);
                    }
                    if(jsonObject.has("comments")) {
                        feedItem.setCommentCount(jsonObject.getJSONObject("comments").getJSONObject("summary").getInt("total_count"));
                    }else{
                        feedItem.setCommentCount(0);
                    }
                   // Shares carry a plain count field rather than a summary. Posts without shares
                   // get 0.
                   if(jsonObject.has("shares"))
                    feedItem.setShareCount(jsonObject.getJSONObject("shares").getInt("count"));
                    else
                    feedItem.setShareCount(0);
                    if(jsonObject.has("permalink_url")) {
                        feedItem.setPermalinkUrl(jsonObject.getString("permalink_url"));
                    }else{
                        feedItem.setPermalinkUrl("");
                    }
                    // Every parsed post starts as not liked.
                    feedItem.setLiked(false);
                    items.add(feedItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Parses posts the same way appendItems does, but walks the array from its last element to its
     * first and inserts each at index 0. For data [A,B,C] and existing [X], the list goes [C,X],
     * then [B,C,X], then [A,B,C,X], which keeps server order on top. There is no check against ids
     * already present in items.
     */
    void prependItems(GraphResponse data) {
        JSONObject rootJsonObject = data.getJSONObject();
        if (rootJsonObject != null) {
            try {
                JSONArray jsonArray = rootJsonObject.getJSONArray("data");

                // A JSONException partway through keeps the later array entries already inserted
                // and drops the earlier ones.
                for (int i = jsonArray.length()-1; i >= 0; i--) {
                    FeedItem feedItem = new FeedItem();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    feedItem.setId(jsonObject.getString("id"));
                    if (jsonObject.has("full_picture")){
                        feedItem.setFullPicture(jsonObject.getString("full_picture"));
                    }else{
                        feedItem.setFullPicture("");
                    }
                    String created_time = jsonObject.getString("created_time");
                    feedItem.setCreatedTime(created_time);
                    try {
                        feedItem.setCreatedDate(dateFormat.parse(created_time));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        feedItem.setCreatedDate(new Date());
                    }

                    feedItem.setType(jsonObject.getString("type"));
                    feedItem.setMessage(jsonObject.optString("message"));
                    if(jsonObject.has("story")){
                        feedItem.setStory(jsonObject.getString("story"));
                    }else{
                        feedItem.setStory("");
                    }
                    if(jsonObject.has("link")){
                        feedItem.setLink(jsonObject.getString("link"));
                    }else{
                        feedItem.setLink("");
                    }
                    if(jsonObject.has("source")){
                        feedItem.setSource(jsonObject.getString("source"));
                    }else{
                        feedItem.setSource("");
                    }
                    if(jsonObject.has("caption")){
                        feedItem.setCaption(jsonObject.getString("caption"));
                    }else{
                        feedItem.setCaption("");
                    }
                    if(jsonObject.has("description")){
                        feedItem.setDescription( jsonObject.getString("description"));
                    }else{
                        feedItem.setDescription("");
                    }
                    ArrayList<Attachment> attachmentArray = new ArrayList<>();
                    if(jsonObject.has("attachments")) {
                        if(jsonObject.getJSONObject("attachments").has("data")) {
                            try {

                                JSONObject attachmentObject = jsonObject.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);
                                if(attachmentObject.has("title")){
                                    feedItem.setAttachmentTitle(attachmentObject.getString("title"));
                                }else{
                                    feedItem.setAttachmentTitle("");
                                }
                                if(attachmentObject.has("type")) {
                                    feedItem.setAttachmentType(attachmentObject.getString("type"));
                                }else{
                                    feedItem.setAttachmentType("");
                                }
                                if(attachmentObject.has("subattachments")){

                                    JSONObject subData = attachmentObject.getJSONObject("subattachments");

                                    if(subData.has("data")){
                                        for(int j=0;j<subData.getJSONArray("data").length();j++){


                                            Attachment attachment= new Attachment();
                                            JSONObject media = subData.getJSONArray("data").getJSONObject(j).getJSONObject("media");
                                            if(media.has("image")){
                                                attachment.setHeight(media.getJSONObject("image").getInt("height"));
                                                attachment.setWidth(media.getJSONObject("image").getInt("width"));
                                                attachment.setUrl(media.getJSONObject("image").getString("src"));
                                                attachmentArray.add(attachment);
                                            }
                                        }
                                    }
                                }else{
                                    JSONObject media = attachmentObject.getJSONObject("media");
                                    Attachment attachment= new Attachment();
                                    if(media.has("image")){
                                        attachment.setHeight(media.getJSONObject("image").getInt("height"));
                                        attachment.setWidth(media.getJSONObject("image").getInt("width"));
                                        attachment.setUrl(media.getJSONObject("image").getString("src"));
                                        attachmentArray.add(attachment);
                                    }
                                }
                            } catch (Exception ex) {
                                Log.d("ex", ex.getMessage());
                            }
                        }
                    }
                    feedItem.setAttachments(attachmentArray);
                    if(jsonObject.has("likes")) {
                        feedItem.setLikeCount(jsonObject.getJSONObject("likes").getJSONObject("summary").getInt("total_count"));
                    }else{
                        feedItem.setLikeCount(0);
                    }
                    if(jsonObject.has("comments")) {
                        feedItem.setCommentCount(jsonObject.getJSONObject("comments").getJSONObject("summary").getInt("total_count"));
                    }else{
                        feedItem.setCommentCount(0);
                    }
                    if(jsonObject.has("shares"))
                        feedItem.setShareCount(jsonObject.getJSONObject("shares").getInt("count"));
                    else
                        feedItem.setShareCount(0);
                    // Set before permalink_url here, which has no effect on the result.
                    feedItem.setLiked(false);
                    if(jsonObject.has("permalink_url")) {
                        feedItem.setPermalinkUrl(jsonObject.getString("permalink_url"));
                    }else{
                        feedItem.setPermalinkUrl("");
                    }
                    // inserting item at 0
                    items.add(0, feedItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }



}
