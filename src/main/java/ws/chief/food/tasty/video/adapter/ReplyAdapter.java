/*
 * RecyclerView adapter that shows replies, held as `Comment` objects, as rows from `item_reply`.
 * Binding works like `CommentAdapter` but without the reply label: avatar through a per-bind
 * Fresco controller, name, message, relative time, and a like count hidden at zero.
 * `CommentDetailActivity` creates it over its own `comments` list. Later pages are appended to
 * that same list before `notifyDataSetChanged`, so the adapter reads the caller's list, not a
 * copy.
 */
package ws.chief.food.tasty.video.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.model.Comment;
import ws.chief.food.tasty.video.utils.ExpandableTextView;

public class ReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Replaced by the constructor's list, which stays shared with the caller; size and contents
	 * follow that list.
	 */
	List<Comment> replies = Collections.emptyList();
	private final LayoutInflater inflater;
	private final Context context;
	com.ocpsoft.pretty.time.PrettyTime timeFormatter;

	public ReplyAdapter(Context context, List<Comment> replies) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.replies = replies;
		timeFormatter = new com.ocpsoft.pretty.time.PrettyTime(new Locale("vn"));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.item_reply, parent, false);
		RecyclerView.ViewHolder holder = new ReplyViewHolder(view);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ReplyViewHolder targetHolder = (ReplyViewHolder) holder;
		final Comment comment = replies.get(position);

		// A fresh controller per bind points a recycled row's avatar at this reply's image, with
		// progressive rendering while it loads.
		ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(comment.getAvatarUrl()))
				.setProgressiveRenderingEnabled(true)               
				.build();
		com.facebook.drawee.controller.AbstractDraweeController controller = ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
				.setImageRequest(imageRequest)).build();
		targetHolder.avatar.setController(controller);
		targetHolder.name.setText(comment.getName());
		targetHolder.commentText.setText(comment.getMessage());
		// Logs each bound message's length under the "comment-length" tag.
		Log.d("comment-length", comment.getMessage().length() + "");
		targetHolder.timestamp.setText(timeFormatter.format(comment.getCreatedDate()));
		// Visibility is set in both branches so a recycled row does not keep the like count of a
		// previous reply.
		if(comment.getLikeCount() > 0){
			targetHolder.likeCount.setText(comment.getLikeCount() + "");
			targetHolder.likeLayout.setVisibility(View.VISIBLE);
		}else{
			targetHolder.likeLayout.setVisibility(View.GONE);
		}

		targetHolder.itemView.setTag(comment);
	}

	@Override
	public int getItemCount() {
		return replies.size();
	}

	/**
	 * Caches the row's views, found once per inflated row by the same ids `CommentViewHolder`
	 * uses.
	 */
	public static class ReplyViewHolder extends RecyclerView.ViewHolder{

		SimpleDraweeView avatar;
		TextView name;
		ExpandableTextView commentText;
		TextView timestamp;
		LinearLayout likeLayout;
		TextView likeCount;
		TextView replyButton;

		public ReplyViewHolder(View itemView) {
			super(itemView);
			avatar = (SimpleDraweeView) itemView.findViewById(R.id.ivAvatar);
			name = (TextView) itemView.findViewById(R.id.tvName);
			commentText = (ExpandableTextView) itemView.findViewById(R.id.tvComment);
			timestamp = (TextView) itemView.findViewById(R.id.tvTimestamp);
			likeLayout = (LinearLayout) itemView.findViewById(R.id.lnLikeCount);
			likeCount = (TextView) itemView.findViewById(R.id.tvLikeCount);
			replyButton = (TextView) itemView.findViewById(R.id.tvReplyComment);
		}
	}
}
