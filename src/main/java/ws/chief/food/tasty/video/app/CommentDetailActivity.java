/*
 * Screen that shows one comment and pages through its replies from the Facebook Graph API.
 * `onCreate` reads the comment handed over through `AppApplication`, builds an `AccessToken` from
 * string resources and binds the views. `bindComment` then shows the comment and calls
 * `loadComments`. Each Graph response is parsed into the shared `comments` list that
 * `ReplyAdapter` displays. The response's next-page request is kept in `nextRequest`, which
 * `loadMoreComments` runs when the load-more row is tapped; that row shows while fewer replies are
 * loaded than the comment reports.
 */
package ws.chief.food.tasty.video.app;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import wind.studio.sdk.ads.AdManager;
import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.adapter.ReplyAdapter;
import ws.chief.food.tasty.video.model.AppCache;
import ws.chief.food.tasty.video.model.Comment;
import ws.chief.food.tasty.video.utils.CommentLayoutManager;
import ws.chief.food.tasty.video.utils.Constants;
import ws.chief.food.tasty.video.utils.ExpandableTextView;

public class CommentDetailActivity extends AppCompatActivity {
	SimpleDraweeView avatar;
	TextView name;
	ExpandableTextView commentView;
	TextView timestamp;
	LinearLayout likeLayout;
	TextView likeCount;
	Comment comment;
	AppCache page;
	com.ocpsoft.pretty.time.PrettyTime timeFormatter = new com.ocpsoft.pretty.time.PrettyTime(new Locale("vn"));
	/**
	 * Parses the `created_time` strings of replies. A string it cannot parse makes `parseComments`
	 * use the current time.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
	/**
	 * Request for the next page, taken from the latest response. It is null before the first
	 * response and when no further page exists.
	 */
	GraphRequest nextRequest;
	String pageId = "";
	String facebookAppId = "";
	String appAccessToken = "";
	String userId = "";
	AccessToken accessToken;
	/**
	 * Backing list of `ReplyAdapter`. Pages are appended and never cleared, so replies keep the
	 * order in which pages arrived.
	 */
	ArrayList<Comment> comments = new ArrayList<Comment>();
	ReplyAdapter adapter;
	RecyclerView recyclerView;
	LinearLayout loadMoreLayout;
	ProgressBar loadingIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_detail);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle((CharSequence)null);

		// The comment must be stored in `AppApplication` before this screen starts, as
		// `CommentAdapter` does on a reply tap. A null comment makes `bindComment` throw.
		comment = ((AppApplication)getApplicationContext()).getComment();
		page = ((AppApplication)getApplicationContext()).getPage();
		// A non-empty URL from `AdManager` takes precedence over the `page_id` string resource.
		pageId = AdManager.getInstance(this).getAppUrl().length() > 0 ? AdManager.getInstance(this).getAppUrl() : getResources().getString(R.string.page_id);
		facebookAppId = getResources().getString(R.string.facebook_app_id);
		appAccessToken = getResources().getString(R.string.app_access_token);
		userId = getResources().getString(R.string.userId);
		// Every Graph request on this screen uses this token, built from string resources rather
		// than from a login result.
		accessToken = new AccessToken(appAccessToken, facebookAppId, userId, null, null, null, null, null);

		// Views must be bound first because `bindComment` and the listener below write to them.
		bindViews();
		bindComment();

		loadMoreLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreComments();
			}
		});
	}

	void bindComment(){
		ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(comment.getAvatarUrl()))
				.setProgressiveRenderingEnabled(true)               
				.build();
		com.facebook.drawee.controller.AbstractDraweeController controller = ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
				.setImageRequest(imageRequest)).build();
		avatar.setController(controller);
		name.setText(comment.getName());
		commentView.setText(comment.getMessage());
		timestamp.setText(timeFormatter.format(comment.getCreatedDate()));
		if(comment.getLikeCount() > 0){
			likeCount.setText(comment.getLikeCount() + "");
			likeLayout.setVisibility(View.VISIBLE);
		}else{
			likeLayout.setVisibility(View.GONE);
		}

		// Replies are requested only after the comment itself is on screen.
		loadComments();
	}

	void loadComments() {
		// Cleared so an old next-page request cannot run while the first page is in flight. A tap
		// in that window only hides the load-more row and the spinner.
		nextRequest = null;
		GraphRequest request = new GraphRequest(
				accessToken,
				"/" + comment.getId() + "/comments",
				null,
				HttpMethod.GET,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						if(response != null){
							Log.d("comments", String.valueOf(response.getRawResponse()));
							// Kept for `loadMoreComments`; null when the response carries no next
							// page.
							nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
							parseComments(response);
						}
						
						// The adapter and layout manager are attached only when at least one reply
						// was parsed. A comment with no replies leaves the list empty and the
						// load-more row as it was.
						if(comments.size() > 0){
							adapter = new ReplyAdapter(CommentDetailActivity.this, comments);
							CommentLayoutManager layoutManager = new CommentLayoutManager(CommentDetailActivity.this);
							layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
							recyclerView.setLayoutManager(layoutManager);
							recyclerView.setHasFixedSize(true);
							recyclerView.setAdapter(adapter);
							// Example: 20 parsed of a `comment_count` of 45 shows the row. If
							// Graph gave no next page, it is hidden again just below, whatever the
							// count.
							if(comments.size() < comment.getCommentCount()){
								loadMoreLayout.setVisibility(View.VISIBLE);
							}
							if(nextRequest == null){
								loadMoreLayout.setVisibility(View.GONE);
							}
						}
					}
				}
				);

		// Asks only for the fields `parseComments` reads, 20 replies per page.
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,message,created_time,from,like_count,comment_count");
		parameters.putString("limit", "20");
		request.setParameters(parameters);

		request.executeAsync();
	}

	void loadMoreComments(){
		// Does nothing once all reported replies are loaded, for example 45 of 45.
		if(comments.size() < comment.getCommentCount()){
			// Hiding the row before the request keeps a second tap from starting a duplicate load
			// of the same page.
			loadMoreLayout.setVisibility(View.GONE);
			loadingIndicator.setVisibility(View.VISIBLE);

			if(nextRequest != null){
				// Replaces the callback on the request Graph built for the next page. Its result
				// is then appended to the same list, and the existing adapter is notified instead
				// of being rebuilt.
				nextRequest.setCallback(new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						if(response != null){
							// Each page moves `nextRequest` forward, so the next tap fetches the
							// page after this one.
							nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
							parseComments(response);
						}
						
						if(comments.size() > 0){
							adapter.notifyDataSetChanged();
							// Here the row's visibility follows only the loaded count against the
							// comment's `comment_count`.
							if(comments.size() < comment.getCommentCount()){
								loadMoreLayout.setVisibility(View.VISIBLE);
							}else{
								loadMoreLayout.setVisibility(View.GONE);
							}
						}

						// The spinner is hidden whether or not a response arrived.
						loadingIndicator.setVisibility(View.GONE);
					}
				}
						);

				nextRequest.executeAsync();
			}else{
				// With no next page, the spinner is hidden and the load-more row stays hidden.
				loadingIndicator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Appends to comments, the list ReplyAdapter holds. id, created_time, like_count and
	 * comment_count are required (a missing message reads as empty); a missing one stops parsing, and earlier items are kept. Without
	 * "from", the name, user id and avatar URL stay unset.
	 */
	void parseComments(GraphResponse response){
		// A response with no JSON body adds nothing to the list.
		JSONObject json = response.getJSONObject();
		if(json != null){
			try {
				JSONArray data = json.getJSONArray("data");
				for(int i = 0; i < data.length(); i++){
					Comment item = new Comment();
					JSONObject jsData = data.getJSONObject(i);

					item.setId(jsData.getString("id"));
					item.setMessage(jsData.optString("message"));

					if(jsData.has("from")){
						item.setName(jsData.getJSONObject("from").getString("name"));

						String userId = jsData.getJSONObject("from").getString("id");
						item.setUserId(userId);   			

						// The avatar URL is the poster's id placed into the shared
						// `Constants.AVATAR_URL_FORMAT`.
						item.setAvatarUrl(String.format(Constants.AVATAR_URL_FORMAT, userId));
					}

					String created_time = jsData.getString("created_time");
					item.setCreatedTime(created_time);

					try {
						// An unparseable timestamp falls back to the moment of parsing, so the row
						// still shows a time.
						item.setCreatedDate(dateFormat.parse(created_time));
					} catch (ParseException e) {
					e.printStackTrace();
					item.setCreatedDate(new Date());
				}

				item.setLikeCount(jsData.getInt("like_count"));
				item.setCommentCount(jsData.getInt("comment_count"));
				// Added only after every required field was read, so an item that fails midway is
				// never half-added.
				comments.add(item);
			}
		} catch (Exception e) {
				// Malformed data ends parsing; comments read so far are kept
			}
		}
	}

	/**
	 * Must run before `bindComment` and the load-more listener in `onCreate`, both of which use
	 * these fields.
	 */
	void bindViews(){
		avatar = (SimpleDraweeView) findViewById(R.id.ivAvatar);
		name = (TextView) findViewById(R.id.tvName);
		commentView = (ExpandableTextView) findViewById(R.id.tvComment);
		timestamp = (TextView) findViewById(R.id.tvTimestamp);
		likeLayout = (LinearLayout) findViewById(R.id.lnLikeCount);
		likeCount = (TextView) findViewById(R.id.tvLikeCount);
		recyclerView = (RecyclerView) findViewById(R.id.rvReply);
		loadMoreLayout = (LinearLayout) findViewById(R.id.lnMoreReply);
		loadingIndicator = (ProgressBar) findViewById(R.id.progressBar1);
	}

	/**
	 * The toolbar's up arrow closes the screen. Every item is reported as handled, since the
	 * method always returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
			finish();
			break;

		}

		return true;
	}
}
