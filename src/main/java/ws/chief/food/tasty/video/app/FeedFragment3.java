/*
 * Shows a page's posts from the Graph API as a scrolling list that pages in both directions.
 * onCreateView builds the access token and page id, then loadFirstPage fetches up to 20 posts. Its
 * callback creates the adapter over the shared posts list and registers a scroll listener that
 * calls loadNextPage near the end of the list, while pull-to-refresh calls loadPreviousPage for
 * newer posts. appendPosts and prependPosts turn each response into FeedItem objects, and the
 * nextRequest and previousRequest fields carry the paging cursors from one call to the next. The
 * loading flag keeps the scroll listener from starting a fetch while one is pending.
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

public class FeedFragment3 extends Fragment
{
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    FeedAdapter adapter;
    LoadingView loadingView;
    /**
     * The four identifiers start empty and are filled in onCreateView before any request is built.
     */
    String pageId = "";
    String appId = "";
    String appAccessToken = "";
    String userId = "";
    AccessToken accessToken;
    /**
     * Request for the following page. It is null before the first response and after the last
     * page, and then loadNextPage and fetchNextUntilItems send nothing.
     */
    GraphRequest nextRequest;
    /**
     * Request for newer posts. It is set by the first page's callback and advanced by each refresh
     * that returns a newer page.
     */
    GraphRequest previousRequest;
    Activity activity;
    /**
     * Taken from the application object and passed to every FeedAdapter this class creates.
     */
    AppCache page = null;
    /**
     * The one list behind the feed. It is passed to the adapter, which is told of changes through
     * notify calls, and a null entry in it marks the loading row added by loadNextPage.
     */
    ArrayList<FeedItem> posts = new ArrayList<>();
    /**
     * Shared by appendPosts and prependPosts to read created_time. The trailing Z letters accept a
     * numeric offset such as +0000.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    private int lastVisibleItem;
    /**
     * True while a forward fetch is pending. The scroll listener starts nothing while it is set,
     * and loadPreviousPage clears it after a refresh.
     */
    private boolean loading;
    private int totalItemCount;
    /**
     * Number of rows from the end at which the next page is requested. For example, with 20 rows
     * and row 17 the last visible one, 20 <= 17 + 3 holds and loading starts.
     */
    private int visibleThreshold = 3;
    /**
     * Count of link posts added by the latest appendPosts call. The forward loaders reset it to 0
     * before each parse, and when it stays at 0 they fetch the page after.
     */
    private int newItemCount = 0;

    View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // A non-empty app URL from AdManager overrides the page id from resources, and the posts
        // path is built from whichever is chosen.
        pageId = (AdManager.getInstance(getActivity()).getAppUrl().length()>0)?AdManager.getInstance(getActivity()).getAppUrl():getResources().getString(R.string.page_id);
        appId = getResources().getString(R.string.facebook_app_id);
        appAccessToken = getResources().getString(R.string.app_access_token);
        userId = getResources().getString(R.string.userId);
        // The token is built from resource strings alone, with every other constructor argument
        // null, so requests need no user login.
        accessToken = new AccessToken(appAccessToken,appId,userId,null,null,null,null,null);
        // activity is set by onAttach, which the fragment lifecycle calls before onCreateView. The
        // cast requires the application to be an AppApplication.
        page = ((AppApplication)activity.getApplicationContext()).getPage();
        // This must come before the listener is set below, because findViews is what assigns
        // refreshLayout.
        findViews();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                // The Handler is created inside onRefresh, which runs on the main thread, so the
                // runnable runs there 200 ms later.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        // The spinner is stopped before the request is sent, so no progress shows
                        // while newer posts load.
                        refreshLayout.setRefreshing(false);
                        loadPreviousPage();
                    }
                }, 200);
            }
        });
        // This comes after findViews because the response callback uses loadingView and
        // recyclerView.
        loadFirstPage();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;
    }

    void loadPreviousPage()
    {
        // previousRequest is set only by the first page's callback. A refresh before that response
        // does nothing, and so does one after a response that had no previous page.
        if( previousRequest != null )
        {
            previousRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if( response != null )
                    {
                        // The cursor is replaced before prepending, so the next pull continues
                        // from this page. With no newer page it is kept, so a later pull still
                        // finds the posts made since.
                        GraphRequest previous = response.getRequestForPagedResults(GraphResponse.PagingDirection.PREVIOUS);
                        previousRequest = previous != null ? previous : previousRequest;
                        prependPosts(response);
                    }
                    // The adapter exists here because the callback that sets previousRequest also
                    // creates it. Scrolling to row 0 brings the prepended posts into view.
                    if( posts.size() > 0 )
                    {
                        loading = false;
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);
                    }
                }
            });
            previousRequest.executeAsync();
        }
    }

    void findViews() {
        loadingView = (LoadingView)rootView.findViewById(R.id.loadView);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.rvFeed);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.srlContainer);
        // The refresh spinner cycles through these four colours.
        refreshLayout.setColorScheme(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    void loadFirstPage()
    {
        // Cleared so that forward paging can only use the cursor from this request's response.
        nextRequest = null;
        loading = true;
        // GET on the page's posts edge. The fields and limit are added further down, before the
        // request is sent.
        GraphRequest request = new GraphRequest(accessToken, "/" + pageId + "/posts", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response)
            {
                if( response != null )
                {
                    // Either request may be null when the response carries no paging link in that
                    // direction.
                    nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                    previousRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.PREVIOUS);
                    appendPosts(response);
                }
                // The list is set up even when the first page held no "link" posts. loadNextPage
                // then pages on behind the loading row.
                loadingView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                loading = false;
                // A new adapter and layout manager are created each time this callback runs. Both
                // wrap the same posts list.
                adapter = new FeedAdapter(activity, posts, page);
                final LinearLayoutManager layoutManager = new LinearLayoutManager( activity );
                layoutManager.setOrientation( LinearLayoutManager.VERTICAL );
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter( adapter );
                // This listener is registered only here, once the first page has arrived.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                    {
                        super.onScrolled(recyclerView, dx, dy);
                        // Read again on every scroll event, so the check uses the current list
                        // size, including any placeholder row.
                        totalItemCount = layoutManager.getItemCount();
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold)
                        {
                            loadNextPage();
                        }
                    }
                });
                // Too few posts to fill the screen would leave nothing to scroll, so paging is
                // started here. An empty list gets loadNextPage with its loading row, and one or
                // two posts get fetchNextUntilItems, which adds no row.
                if( posts.size() == 0 )
                {
                    loadNextPage();
                }
                else if( posts.size() <= 2 )
                {
                    fetchNextUntilItems();
                }
            }
        });

        Bundle bundle = new Bundle();
        // summary(true) on comments and likes makes the response carry the total_count values that
        // the parsers read.
        bundle.putString("fields","link,permalink_url,source,caption,description,attachments,comments.summary(true),likes.summary(true),shares,full_picture,created_time,type,message,story");
        // At most 20 posts per page. Filtering to link posts can leave far fewer.
        bundle.putString("limit","20");

        request.setParameters(bundle);
        request.executeAsync();
    }

    /**
     * Requests the next page after a null placeholder row. nextRequest may still be null here.
     */
    void loadNextPage()
    {
        // Set before anything else, so scroll events that arrive during the fetch start no second
        // one.
        loading = true;
        if( adapter == null )
        {
            adapter = new FeedAdapter(activity, posts, page);
        }
        // placeholder entry shown while the next page loads
        posts.add(null);
        // The placeholder goes in even when nextRequest is null. In that case it stays, and
        // loading stays true, so the scroll listener stops paging.
        adapter.notifyItemInserted(posts.size() - 1);
        if( nextRequest != null)
        {
            nextRequest.setCallback(new GraphRequest.Callback()
            {
                @Override
                public void onCompleted(GraphResponse response)
                {
                    if( response != null )
                    {
                        // Replaced even when the new value is null, which marks the last page.
                        nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                        // This relies on the placeholder still being the last entry. With 21
                        // entries, the removal takes index 20, and the new size of 20 is the index
                        // reported as removed.
                        posts.remove(posts.size()-1);
                        adapter.notifyItemRemoved(posts.size());
                        newItemCount = 0;
                        appendPosts(response);
                    }

                    // When the page held no link posts, fetchNextUntilItems moves on to the page
                    // after it without adding a loading row. newItemCount is reset only when a
                    // response arrives.
                    if (newItemCount > 0)
                    {
                        loading = false;
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        fetchNextUntilItems();
                    }
                }
            });
            nextRequest.executeAsync();
        }
    }

    // Keeps requesting further pages until one of them yields at least one post.
    void fetchNextUntilItems()
    {
        // The flag stays true until some page adds a post. When the pages run out first, it
        // remains true and scrolling loads nothing more.
        loading = true;
        if( adapter == null )
        {
            adapter = new FeedAdapter(activity, posts, page);
        }
        // Each call sends one request and returns. The next call happens from that request's
        // callback, so pages of only non-link posts do not deepen the call stack.
        if( nextRequest != null )
        {
            nextRequest.setCallback(new GraphRequest.Callback()
            {
                @Override
                public void onCompleted(GraphResponse response)
                {
                    if( response != null )
                    {
                        nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                        newItemCount = 0;
                        appendPosts(response);
                    }

                    // For example, a page of 20 posts with no link posts leaves the count at 0, so
                    // the page after it is requested next.
                    if (newItemCount > 0)
                    {
                        loading = false;
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        fetchNextUntilItems();
                    }
                }
            });
            nextRequest.executeAsync();
        }
    }

    // Appends only posts of type "link" and counts them in newItemCount.
    void appendPosts(GraphResponse response )
    {
        // A response with no JSON body, such as a failed request, adds nothing.
        JSONObject jsonObject = response.getJSONObject();
        if( jsonObject != null )
        {
            try {
                // A body without a data array throws, the outer catch takes it, and nothing is
                // added.
                JSONArray array = jsonObject.getJSONArray("data");
                for (int i=0; i<array.length(); i++)
                {
                    FeedItem item = new FeedItem();
                    JSONObject temp = array.getJSONObject(i);
                    // A post without a type throws here and ends the loop. Items already added
                    // stay in posts and stay counted.
                    String type = temp.getString("type");
                    // Other types are skipped and not counted. A page of 20 posts with 3 of type
                    // link adds 3.
                    if (type.equalsIgnoreCase("link"))
                    {
                        item.setId(temp.getString("id"));

                        if (temp.has("full_picture"))
                        {
                            item.setFullPicture(temp.getString("full_picture") );
                        }
                        else
                        {
                            item.setFullPicture("");
                        }

                        String publishedAtString = temp.getString("created_time");
                        item.setCreatedTime(publishedAtString);
                        try
                        {
                            // A created_time that does not match the pattern is replaced by the
                            // current time instead of dropping the post.
                            item.setCreatedDate(dateFormat.parse(publishedAtString));
                        }
                        catch (ParseException ex)
                        {
                            ex.printStackTrace();
                            item.setCreatedDate(new Date());
                        }

                        item.setType(type);
                        // A post with no message, such as a link shared without text, gets an empty one.
                        item.setMessage(temp.optString("message"));
                        if (temp.has("story"))
                            item.setStory(temp.getString("story"));
                        else
                            item.setStory("");

                        if (temp.has("link"))
                            item.setLink(temp.getString("link"));
                        else
                            item.setLink("");

                        if (temp.has("source"))
                            item.setSource(temp.getString("source"));
                        else
                            item.setSource("");

                        if (temp.has("caption"))
                            item.setCaption(temp.getString("caption"));
                        else
                            item.setCaption("");

                        if (temp.has("description"))
                            item.setDescription(temp.getString("description"));
                        else
                            item.setDescription("");

                        ArrayList<Attachment> attachments = new ArrayList<>();
                        // Without attachments.data, the attachment title and type setters are not
                        // called, and the attachment list stays empty.
                        if (temp.has("attachments") && temp.getJSONObject("attachments").has("data"))
                        {
                            try
                            {
                                // Only the first attachment is read. An empty data array throws,
                                // and the catch below takes it.
                                JSONObject att = temp.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);
                                if (att.has("title"))
                                    item.setAttachmentTitle(att.getString("title"));
                                else
                                    item.setAttachmentTitle("");
                                if (att.has("type"))
                                    item.setAttachmentType(att.getString("type"));
                                else
                                    item.setAttachmentType("");
                                // Each subattachment whose media has an image becomes one
                                // Attachment. One without media throws and ends the loop, and the
                                // images collected before it are kept.
                                if (att.has("subattachments"))
                                {
                                    JSONObject subatt = att.getJSONObject("subattachments");
                                    if (subatt.has("data"))
                                    {
                                        for (int k=0; k<subatt.getJSONArray("data").length(); k++)
                                        {
                                            Attachment attachment = new Attachment();
                                            JSONObject media = subatt.getJSONArray("data").getJSONObject(k).getJSONObject("media");
                                            if (media.has("image"))
                                            {
                                                attachment.setHeight(media.getJSONObject("image").getInt("height"));
                                                attachment.setWidth(media.getJSONObject("image").getInt("width"));
                                                attachment.setUrl(media.getJSONObject("image").getString("src"));
                                                attachments.add(attachment);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // With no subattachments, the attachment's own media gives at
                                    // most one image. A missing media key throws into the catch
                                    // below.
                                    JSONObject media = att.getJSONObject("media");
                                    {
                                        Attachment attachment = new Attachment();
                                        if (media.has("image"))
                                        {
                                            attachment.setHeight(media.getJSONObject("image").getInt("height"));
                                            attachment.setWidth(media.getJSONObject("image").getInt("width"));
                                            attachment.setUrl(media.getJSONObject("image").getString("src"));
                                            attachments.add(attachment);
                                        }
                                    }
                                }

                            }
                            catch (Exception ex)
                            {
                                // The post is still added, with whatever attachments were
                                // collected before the failure.
                                Log.d("ex", ex.getMessage());
                            }

                        }
                        item.setAttachments(attachments);
                        // Missing counters default to 0. A counter object without the expected
                        // summary or count key throws and ends the page.
                        if (temp.has("likes"))
                        {
                            // Reads likes.summary.total_count, the summary requested through the
                            // fields parameter.
                            item.setLikeCount(temp.getJSONObject("likes").getJSONObject("summary").getInt("total_count"));
                        }
                        else
                        {
                            item.setLikeCount(0);
                        }
                        if (temp.has("comments"))
                        {
                            item.setCommentCount(temp.getJSONObject("comments").getJSONObject("summary").getInt("total_count"));
                        }
                        else
                        {
                            item.setCommentCount(0);
                        }
                        if (temp.has("shares"))
                        {
                            // Shares are read from a plain count key, not from a summary object.
                            item.setShareCount(temp.getJSONObject("shares").getInt("count"));
                        }
                        else
                        {
                            item.setShareCount(0);
                        }
                        // Every parsed post starts as not liked, whatever the response holds.
                        item.setLiked(false);
                        if (temp.has("permalink_url"))
                        {
                            item.setPermalinkUrl(temp.getString("permalink_url"));
                        }
                        else
                        {
                            item.setPermalinkUrl("");
                        }
                        posts.add(item);
                        // This counter is what loadNextPage and fetchNextUntilItems check to
                        // decide whether to stop paging.
                        newItemCount++;
                    }

                }
            }
            catch (JSONException ex)
            {
                // A malformed post ends parsing of this page. The posts before it remain in the
                // list.
                ex.printStackTrace();
            }

        }
    }

    // Inserts newer posts at the top of the list, keeping their order.
    void prependPosts(GraphResponse response )
    {
        JSONObject jsonObject = response.getJSONObject();
        if( jsonObject != null )
        {
            try {
                JSONArray array = jsonObject.getJSONArray("data");
                // Posts are walked from last to first and each is inserted at index 0. For data
                // [A, B, C], the inserts are C, then B, then A, so the top of the list reads A, B,
                // C.
                for (int i=array.length()-1; i>=0; i--)
                {
                    FeedItem item = new FeedItem();
                    JSONObject temp = array.getJSONObject(i);
                    // Unlike appendPosts, this keeps every post whatever its type, and it leaves
                    // newItemCount unchanged.
                    item.setId(temp.getString("id"));
                    if( temp.has("full_picture"))
                        item.setFullPicture(temp.getString("full_picture"));
                    else
                        item.setFullPicture("");
                    String publishedAtString = temp.getString("created_time");
                    item.setCreatedTime(publishedAtString);
                    try
                    {
                        item.setCreatedDate(dateFormat.parse(publishedAtString));
                    }
                    catch (ParseException ex)
                    {
                        ex.printStackTrace();
                        item.setCreatedDate(new Date());
                    }
                    // type is required here too. A post without it throws and ends the loop, and
                    // the posts inserted before it stay.
                    item.setType(temp.getString("type"));
                    item.setMessage(temp.optString("message"));
                    if( temp.has("story"))
                        item.setStory(temp.getString("story"));
                    else
                        item.setStory("");
                    if( temp.has("link"))
                        item.setLink(temp.getString("link"));
                    else
                        item.setLink("");
                    if( temp.has("source"))
                        item.setSource(temp.getString("source"));
                    else
                        item.setSource("");
                    if( temp.has("caption"))
                        item.setCaption(temp.getString("caption"));
                    else
                        item.setCaption("");
                    if( temp.has("description"))
                        item.setDescription(temp.getString("description"));
                    else
                        item.setDescription("");

                    ArrayList<Attachment> attachments = new ArrayList<>();
                    if( temp.has("attachments") && temp.getJSONObject("attachments").has("data"))
                    {
                        try {
                            // Same attachment rules as in appendPosts. Only the first attachment
                            // is read, and any failure keeps the images gathered so far.
                            JSONObject att = temp.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);
                            if( att.has("title"))
                                item.setAttachmentTitle(att.getString("title"));
                            else
                                item.setAttachmentTitle("");
                            if( att.has("type"))
                                item.setAttachmentType(att.getString("type"));
                            else
                                item.setAttachmentType("");
                            if( att.has("subattachments") )
                            {
                                JSONObject subatt = att.getJSONObject("subattachments");
                                if( subatt.has("data"))
                                {
                                    for (int k=0; k<subatt.getJSONArray("data").length(); k++)
                                    {
                                        Attachment attachment = new Attachment();
                                        JSONObject media = subatt.getJSONArray("data").getJSONObject(k).getJSONObject("media");
                                        if( media.has("image"))
                                        {
                                            attachment.setHeight(media.getJSONObject("image").getInt("height"));
                                            attachment.setWidth(media.getJSONObject("image").getInt("width"));
                                            attachment.setUrl(media.getJSONObject("image").getString("src"));
                                            attachments.add(attachment);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                JSONObject media = att.getJSONObject("media");
                                {
                                    Attachment attachment = new Attachment();
                                    if( media.has("image")){
                                        attachment.setHeight(media.getJSONObject("image").getInt("height"));
                                        attachment.setWidth(media.getJSONObject("image").getInt("width"));
                                        attachment.setUrl(media.getJSONObject("image").getString("src"));
                                        attachments.add(attachment);
                                    }
                                }
                            }

                        }
                        catch (Exception ex)
                        {
                            Log.d("ex", ex.getMessage());
                        }

                    }
                    item.setAttachments(attachments);
                    // A likes or comments object without summary.total_count throws and ends this
                    // page, the same as in appendPosts.
                    if( temp.has("likes"))
                    {
                        item.setLikeCount(temp.getJSONObject("likes").getJSONObject("summary").getInt("total_count"));
                    }
                    else
                    {
                        item.setLikeCount(0);
                    }
                    if( temp.has("comments"))
                    {
                        item.setCommentCount(temp.getJSONObject("comments").getJSONObject("summary").getInt("total_count"));
                    }
                    else
                    {
                        item.setCommentCount(0);
                    }
                    if( temp.has("shares"))
                    {
                        item.setShareCount(temp.getJSONObject("shares").getInt("count"));
                    }
                    else
                    {
                        item.setShareCount(0);
                    }
                    item.setLiked(false);
                    if( temp.has("permalink_url"))
                    {
                        item.setPermalinkUrl(temp.getString("permalink_url"));
                    }
                    else
                    {
                        item.setPermalinkUrl("");
                    }
                    // Inserting at index 0 shifts every existing row down, including any
                    // placeholder row at the end.
                    posts.add(0, item);
                }
            }
            catch (JSONException ex)
            {
                // Posts inserted before the failure stay at the top. loadPreviousPage still
                // refreshes the list afterwards.
                ex.printStackTrace();
            }
        }
    }
}
