/*
 * RecyclerView adapter that shows a list of `Comment` objects as rows from `item_comment`.
 * `onCreateViewHolder` inflates a row and caches its views in `CommentViewHolder`.
 * `onBindViewHolder` fills them with the avatar through a Fresco controller, the name, the
 * message, a relative time, an optional like count and a reply label. Tapping the reply label
 * opens `CommentDetailActivity`. The tapped comment travels through `AppApplication` instead of
 * the Intent, and the detail screen reads it from there.
 */
package ws.chief.food.tasty.video.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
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

import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.app.CommentDetailActivity;
import ws.chief.food.tasty.video.model.Comment;
import ws.chief.food.tasty.video.utils.ExpandableTextView;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Replaced by the constructor's list, whose reference is kept. A caller that changes that list
	 * must notify the adapter, and a null list makes `getItemCount` throw.
	 */
	List<Comment> comments = Collections.emptyList();
	private final LayoutInflater inflater;
	private final Context context;
	/**
	 * One formatter per adapter turns each comment's created date into a relative phrase.
	 */
	com.ocpsoft.pretty.time.PrettyTime timeFormatter;
	
	public CommentAdapter(Context context,List<Comment> comments) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.comments = comments;
		timeFormatter = new com.ocpsoft.pretty.time.PrettyTime(new Locale("vn"));
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.item_comment, parent, false);
		RecyclerView.ViewHolder holder = new CommentViewHolder(view);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		CommentViewHolder targetHolder = (CommentViewHolder) holder;
		final Comment comment = comments.get(position);
		
		// A new controller is built on every bind, so a recycled row switches to this comment's
		// avatar. Progressive rendering shows a progressive JPEG while it downloads.
		ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(comment.getAvatarUrl()))
	            .setProgressiveRenderingEnabled(true)               
	            .build();
		com.facebook.drawee.controller.AbstractDraweeController controller = ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
				.setImageRequest(imageRequest)).build();
		targetHolder.avatar.setController(controller);
		targetHolder.name.setText(comment.getName());
		targetHolder.commentText.setText(comment.getMessage());
		targetHolder.timestamp.setText(timeFormatter.format(comment.getCreatedDate()));
		// Both branches set visibility because rows are recycled. A row that showed likes for an
		// earlier comment must hide them for a comment with zero likes.
		if(comment.getLikeCount() > 0){
			targetHolder.likeCount.setText(comment.getLikeCount() + "");
			targetHolder.likeLayout.setVisibility(View.VISIBLE);
		}else{
			targetHolder.likeLayout.setVisibility(View.GONE);
		}
		if(comment.getCommentCount() > 0){
			// The `replyno` resource is used as a format string that receives the reply count. A
			// count of zero or less falls back to the plain reply label.
			String replyText = String.format(context.getResources().getString(R.string.replyno), comment.getCommentCount());
			targetHolder.replyButton.setText(replyText);
		}else{
			targetHolder.replyButton.setText(context.getResources().getString(R.string.reply));
		}
		
		// A new listener per bind captures this position's comment, so a recycled row never opens
		// the comment it showed before.
		targetHolder.replyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((AppApplication)context.getApplicationContext()).setComment(comment);
				// The comment is stored in the application object first because
				// `CommentDetailActivity` reads it from there in `onCreate`.
				Intent intent = new Intent(context, CommentDetailActivity.class);
				context.startActivity(intent);
			}
		});
		
		// The row's view carries its `Comment` as a tag, for code that holds only the view.
		targetHolder.itemView.setTag(comment);
	}

	@Override
	public int getItemCount() {
		return comments.size();
	}
	
	/**
	 * Finds each row view once per inflated row, so binds avoid repeated `findViewById` lookups.
	 */
	public static class CommentViewHolder extends RecyclerView.ViewHolder{
		
		SimpleDraweeView avatar;
		TextView name;
		ExpandableTextView commentText;
		TextView timestamp;
		LinearLayout likeLayout;
		TextView likeCount;
		TextView replyButton;
		
		public CommentViewHolder(View itemView) {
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
