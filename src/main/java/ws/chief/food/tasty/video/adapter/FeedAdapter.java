/*
 * Turns a list of FeedItem posts into RecyclerView rows. getItemViewType maps each post to a
 * numeric code from its type string and attachment count. onCreateViewHolder inflates the layout
 * and holder for that code, and onBindViewHolder fills the holder and sets its click handlers. A
 * null list entry becomes a loading row with a spinner, and every other holder extends
 * StatusHolder, so the header, message, counters and like and share controls are bound the same
 * way before the per-type images. Taps store the item on AppApplication and then start a detail,
 * image, link or video activity; the like button changes the FeedItem in place.
 */
package ws.chief.food.tasty.video.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.share.model.ShareLinkContent;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.app.FeedDetailLinkActivity;
import ws.chief.food.tasty.video.app.FeedDetailStatusActivity;
import ws.chief.food.tasty.video.app.FeedImage;
import ws.chief.food.tasty.video.app.FeedVideo;
import ws.chief.food.tasty.video.app.LinkActivity;
import ws.chief.food.tasty.video.app.MainActivity;
import ws.chief.food.tasty.video.model.AppCache;
import ws.chief.food.tasty.video.model.Attachment;
import ws.chief.food.tasty.video.model.FeedItem;

/**
 * The same numeric view codes appear in getItemViewType, in onCreateViewHolder and in the switch
 * inside onBindViewHolder, and each code always pairs with one holder class. Adding a new kind of
 * post means adding its code in all three places, or its rows fall back to the status layout while
 * the bind switch skips them.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * The constructor replaces this empty default with the caller's list reference, and no copy is
     * made here. getItemCount, getItemViewType and onBindViewHolder all read this list directly by
     * position, so a null entry is drawn as a loading row and any change to the list is seen on
     * the next lookup.
     */
    List<FeedItem> items = Collections.emptyList();
    /**
     * Built once per adapter and shared by every row. It turns each post's creation date into a
     * phrase relative to the moment of binding, not the moment the list was loaded.
     */
    com.ocpsoft.pretty.time.PrettyTime timeFormatter;
    /**
     * Used to inflate layouts, look up colours, reach AppApplication and start activities. The
     * share handler also casts it to MainActivity, so the adapter is expected to be built with
     * that activity.
     */
    private final Context context;
    /**
     * One profile that supplies the avatar and name for every row. When it is null, the bind step
     * leaves those two views untouched.
     */
    AppCache author;

    /**
     * Keeps the context, list and profile and creates the inflater and time formatter once, so
     * binding a row never repeats this setup. The items argument is stored as given and becomes
     * the list every position lookup reads.
     */
    public FeedAdapter(Context context, List<FeedItem> items, AppCache author) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.author = author;
        timeFormatter = new com.ocpsoft.pretty.time.PrettyTime(new Locale("vn"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder;
        View itemView;
        switch (i) {
            case 0:
                itemView = inflater.inflate(R.layout.item_feed_status, viewGroup, false);
                holder = new StatusHolder(itemView);
                break;
            case 1:
                itemView = inflater.inflate(R.layout.item_feed_oneimage, viewGroup, false);
                holder = new OneImageHolder(itemView);
                break;
            case 2:
                itemView = inflater.inflate(R.layout.item_feed_twoimage, viewGroup, false);
                holder = new TwoImagesHolder(itemView);
                break;
            case 3:
                itemView = inflater.inflate(R.layout.item_feed_threeimage, viewGroup, false);
                holder = new ThreeImagesHolder(itemView);
                break;
            case 4:
                // Code 4 uses its own layout with three image slots plus a count label, which
                // MoreImagesHolder reads.
                itemView = inflater.inflate(R.layout.item_feed_morethreeimage, viewGroup, false);
                holder = new MoreImagesHolder(itemView);
                break;
            case 21:
                itemView = inflater.inflate(R.layout.item_feed_link, viewGroup, false);
                holder = new LinkHolder(itemView);
                break;
            case 22:
                itemView = inflater.inflate(R.layout.item_feed_video, viewGroup, false);
                holder = new VideoHolder(itemView);
                break;
            // Loading rows get the only holder that does not extend StatusHolder; onBindViewHolder
            // checks for it before any cast.
            case 99:
                itemView = inflater.inflate(R.layout.item_loading_layout, viewGroup, false);
                holder = new LoadingHolder(itemView);
                break;
            // Any code without a case gets the status layout and StatusHolder, the same as code 0.
            // getItemViewType returns no such code today.
            default:
                itemView = inflater.inflate(R.layout.item_feed_status, viewGroup, false);
                holder = new StatusHolder(itemView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {

        // For a loading row this is null. It is read before the holder check but used only in the
        // branch that handles real posts.
        final FeedItem item = items.get(i);

        // This has to come first, because LoadingHolder is not a StatusHolder and the cast below
        // would throw for it.
        if (vh instanceof LoadingHolder) {

            ((LoadingHolder) vh).progressBar.setIndeterminate(true);

        } else {
            // Every holder class made for codes 0 to 22 extends StatusHolder, so this cast holds
            // for every non-loading row. The typed subclass casts come later in the switch.
            final StatusHolder statusHolder = (StatusHolder) vh;

            // The avatar field is typed ImageView but holds a SimpleDraweeView. The call therefore
            // goes to Fresco's setImageURI override, and the picture loads through its pipeline.
            if (author != null) {
                statusHolder.avatar.setImageURI(Uri.parse(author.getAvatarUrl()));
                statusHolder.name.setText(author.getName());
            }

            statusHolder.message.setText(item.getMessage());
            // Because the phrase is relative to now, the same item can read differently each time
            // it is rebound while scrolling.
            statusHolder.timestamp.setText(timeFormatter.format(item.getCreatedDate()));

            // noLikeText appears, in place of the counters, only when likes, comments and shares
            // are all zero or below. Otherwise each counter is shown or hidden on its own.
            if (item.getLikeCount() <= 0 && item.getCommentCount() <= 0 && item.getShareCount() <= 0) {
                statusHolder.noLikeText.setVisibility(View.VISIBLE);
                statusHolder.likeText.setVisibility(View.GONE);
                statusHolder.commentText.setVisibility(View.GONE);
                statusHolder.shareText.setVisibility(View.GONE);
            } else {
                statusHolder.noLikeText.setVisibility(View.GONE);

                if (item.getLikeCount() > 0) {
                    // Only exactly one gets the singular text. For example, 1 gives "1 Like" and 7
                    // gives "7 Likes". Comments and shares below use the same rule with their own
                    // words.
                    String likeString = item.getLikeCount() == 1 ?
                            "1 Like" : item.getLikeCount() + " Likes";
                    statusHolder.likeText.setText(likeString);
                    statusHolder.likeText.setVisibility(View.VISIBLE);
                } else {
                    statusHolder.likeText.setVisibility(View.GONE);
                }

                if (item.getCommentCount() > 0) {
                    String commentString = item.getCommentCount() == 1 ?
                            "1 Comment" : item.getCommentCount() + " Comments";
                    statusHolder.commentText.setText(commentString);
                    statusHolder.commentText.setVisibility(View.VISIBLE);
                } else {
                    statusHolder.commentText.setVisibility(View.GONE);
                }

                if (item.getShareCount() > 0) {
                    String shareString = item.getShareCount() == 1 ?
                            "1 Share" : item.getShareCount() + " Shares";
                    statusHolder.shareText.setText(shareString);
                    statusHolder.shareText.setVisibility(View.VISIBLE);
                } else {
                    statusHolder.shareText.setVisibility(View.GONE);
                }
            }

            // The icons and label colour are set from the stored liked flag on every bind, so a
            // recycled row never keeps the previous post's like look.
            if (item.isLiked()) {
                statusHolder.likedIcon.setVisibility(View.VISIBLE);
                statusHolder.likeIcon.setVisibility(View.GONE);
                statusHolder.likeLabel.setTextColor(context.getResources().getColor(R.color.likedColor));
            } else {
                statusHolder.likedIcon.setVisibility(View.GONE);
                statusHolder.likeIcon.setVisibility(View.VISIBLE);
                statusHolder.likeLabel.setTextColor(context.getResources().getColor(R.color.likeColor));
            }

            // Flips the liked flag on the FeedItem itself and moves its like count by one in the
            // same direction. It then redraws only the two icons, the label colour and likeText.
            // For example, a post with 2 likes that is not liked becomes liked with 3 and shows "3
            // Likes"; a second tap returns it to 2. The change is stored on the list's item, so a
            // later rebind shows the same state.
            statusHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped first because the branch below reads the new value to
                    // decide whether to add or subtract.
                    item.setLiked(!item.isLiked());
                    if (item.isLiked()) {
                        statusHolder.likedIcon.setVisibility(View.VISIBLE);
                        statusHolder.likeIcon.setVisibility(View.GONE);
                        statusHolder.likeLabel.setTextColor(context.getResources().getColor(R.color.likedColor));
                        // Liking from 0 gives 1, so the check below passes and likeText shows "1
                        // Like".
                        item.setLikeCount(item.getLikeCount() + 1);
                        if (item.getLikeCount() > 0) {
                            String likeString = item.getLikeCount() == 1 ?
                                    "1 Like" : item.getLikeCount() + " Likes";
                            statusHolder.likeText.setText(likeString);
                            statusHolder.likeText.setVisibility(View.VISIBLE);
                        } else {
                            statusHolder.likeText.setVisibility(View.GONE);
                        }
                    } else {
                        statusHolder.likedIcon.setVisibility(View.GONE);
                        statusHolder.likeIcon.setVisibility(View.VISIBLE);
                        statusHolder.likeLabel.setTextColor(context.getResources().getColor(R.color.likeColor));
                        // Unliking from 1 leaves 0, which takes the else path below and hides
                        // likeText.
                        item.setLikeCount(item.getLikeCount() - 1);
                        if (item.getLikeCount() > 0) {
                            String likeString = item.getLikeCount() == 1 ?
                                    "1 Like" : item.getLikeCount() + " Likes";
                            statusHolder.likeText.setText(likeString);
                            statusHolder.likeText.setVisibility(View.VISIBLE);
                        } else {
                            statusHolder.likeText.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // Shares the post's permalink through the Facebook share dialog. The dialog needs an
            // activity, so it is shown from the adapter's context cast to MainActivity. Building
            // the adapter with any other context makes this tap throw a ClassCastException.
            statusHolder.shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("permalink", item.getPermalink());

                    // The content holds only the link URL; the message and images are not passed
                    // to the dialog.
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(item.getPermalink()))
                            .build();
                    com.facebook.share.widget.ShareDialog.show((MainActivity) context, content);
                }
            });

            // This reuses the view code instead of testing the holder class. RecyclerView created
            // vh for this same code, so the cast in each case matches the holder that
            // onCreateViewHolder made.
            switch (getItemViewType(i)) {
                case 0:

                    Log.d("status", "status");
                    // For plain status posts, both the stat bar and the comment button lead to
                    // FeedDetailStatusActivity. There is no image to tap.
                    statusHolder.statLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            // The tapped item reaches the next screen through AppApplication, so
                            // setFeedItem has to run before startActivity. Every click handler in
                            // this method keeps the same order.
                            app.setFeedItem(item);

                            // The intent carries no extras; the detail screen gets the post only
                            // through AppApplication, set on the line above.
                            Intent intentForward = new Intent(context, FeedDetailStatusActivity.class);
                            context.startActivity(intentForward);
                        }
                    });

                    statusHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);

                            Intent intentForward = new Intent(context, FeedDetailStatusActivity.class);
                            context.startActivity(intentForward);
                        }
                    });
                    break;
                case 1:

                    // This case covers photo posts with one attachment and photo posts with none.
                    final OneImageHolder oneImage = (OneImageHolder) vh;
                    // When an attachment exists, its stored width and height set the aspect ratio
                    // before the download starts, so the row has its final height from the first
                    // layout. For example, 1200 by 800 gives 1.5, and a view 300 px wide is drawn
                    // 200 px tall.
                    if (item.getAttachments().size() > 0) {
                        Attachment att = item.getAttachments().get(0);
                        Log.d("image", att.getUrl() + "-" + att.getWidth() + "-" + att.getHeight());
                        // The width is cast to float before dividing, so the result is not an
                        // integer division. As ints, 1200 / 800 would give 1 and the picture would
                        // be drawn square.
                        float aspectRatio = (float) att.getWidth() / att.getHeight();
                        oneImage.image.setAspectRatio(aspectRatio);
                        // Progressive rendering lets a progressive JPEG appear in rough passes
                        // while it downloads, instead of only at the end.
                        ImageRequest request =
                                ImageRequestBuilder.newBuilderWithSource(Uri.parse(att.getUrl()))
                                        .setProgressiveRenderingEnabled(true)
                                        .build();
                        com.facebook.drawee.controller.AbstractDraweeController controller =
                                com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(request)
                                        .build();
                        // Setting a new controller replaces the one a recycled view held, so the
                        // old post's request is not shown in this row.
                        oneImage.image.setController(controller);
                    } else {
                        // Without an attachment the size is not known up front. The image comes
                        // from getFullPicture, and both overridden callbacks resize the view from the
                        // delivered ImageInfo's width and height. A photo post with no attachments
                        // is given code 1, so it lands here.
                        com.facebook.drawee.controller.BaseControllerListener controllerListener =
                                new com.facebook.drawee.controller.BaseControllerListener() {
                                    @Override
                                    public void onFinalImageSet(String id,
                                                        @Nullable Object imageInfo,
                                                        @Nullable Animatable anim) {
                                        applyAspectRatio(id, (ImageInfo) imageInfo, anim);
                                    }

                                    @Override
                                    public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                                        applyAspectRatio(id, (ImageInfo) imageInfo);
                                    }

                                    // Handles the final image. It returns early when no ImageInfo
                                    // arrives; otherwise it sets the ratio to width over height of
                                    // the decoded picture. For example, 640 by 480 gives about
                                    // 1.33.
                                    public void applyAspectRatio(String id,
                                                                       @Nullable ImageInfo imageInfo,
                                                                       @Nullable Animatable anim) {
                                        if (imageInfo == null) {
                                            return;
                                        }
                                        imageInfo.getQualityInfo();
                                        oneImage.image.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                                    }

                                    // Handles each intermediate progressive pass. It sets the
                                    // ratio from that pass's ImageInfo the same way, so the row
                                    // can take its shape before the final image lands.
                                    public void applyAspectRatio(String id,
                                                                       @Nullable ImageInfo imageInfo) {
                                        oneImage.image.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                                    }

                                    // The empty body means a failed load changes nothing, and the
                                    // view keeps whatever aspect ratio it already had.
                                    @Override
                                    public void onFailure(String id, Throwable throwable) {
                                    }
                                };
                        // With no attachment, the URL comes from the item's full picture field.
                        ImageRequest request =
                                ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getFullPicture()))
                                        .setProgressiveRenderingEnabled(true)
                                        .build();
                        // The listener has to be attached to this controller. No ratio is set
                        // beforehand in this branch, so without the callbacks the view would keep
                        // its earlier ratio.
                        com.facebook.drawee.controller.AbstractDraweeController controller =
                                com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setControllerListener(controllerListener)
                                        .setImageRequest(request)
                                        .build();
                        oneImage.image.setController(controller);
                    }

                    // Tapping the picture, the stat bar or the comment button all open FeedImage
                    // for this item, after storing it on AppApplication.
                    oneImage.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);
                            Intent intentForward = new Intent(context, FeedImage.class);
                            context.startActivity(intentForward);
                        }
                    });

                    oneImage.statLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);

                            Intent intentForward = new Intent(context, FeedImage.class);
                            context.startActivity(intentForward);
                        }
                    });

                    oneImage.commentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);

                            Intent intentForward = new Intent(context, FeedImage.class);
                            context.startActivity(intentForward);
                        }
                    });
                    break;
                case 2:

                    // Code 2 comes only from photo posts with exactly two attachments, so both
                    // size guards below pass for them. Each image gets its own request and
                    // controller, built from the attachment at the same index.
                    TwoImagesHolder twoImages = (TwoImagesHolder) vh;
                    if (item.getAttachments().size() >= 1) {
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(
                                item.getAttachments().get(0).getUrl()))
                                .setProgressiveRenderingEnabled(true)
                                .build();
                        com.facebook.drawee.controller.AbstractDraweeController controller =
                                com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(request)
                                        .build();
                        twoImages.firstImage.setController(controller);
                        // Either picture opens the same FeedImage screen. Only the item is handed
                        // over, not which picture was tapped.
                        twoImages.firstImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppApplication app = (AppApplication) (context.getApplicationContext());
                                app.setFeedItem(item);
                                Intent intentForward = new Intent(context, FeedImage.class);
                                context.startActivity(intentForward);
                            }
                        });

                        // The request and controller variables are reused for the second
                        // attachment. The first controller was already handed to firstImage, so
                        // the first view keeps it.
                        if (item.getAttachments().size() > 1) {
                            request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(
                                    item.getAttachments().get(1).getUrl()))
                                    .setProgressiveRenderingEnabled(true)
                                    .build();
                            controller =
                                    com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(request)
                                            .build();
                            twoImages.secondImage.setController(controller);
                            twoImages.secondImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppApplication app = (AppApplication) (context.getApplicationContext());
                                    app.setFeedItem(item);
                                    Intent intentForward = new Intent(context, FeedImage.class);
                                    context.startActivity(intentForward);
                                }
                            });
                        }
                    }

                    // The stat bar and comment button also open FeedImage, the same screen the
                    // image taps reach.
                    twoImages.statLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);
                            Intent intentForward = new Intent(context, FeedImage.class);
                            context.startActivity(intentForward);
                        }
                    });

                    twoImages.commentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);
                            Intent intentForward = new Intent(context, FeedImage.class);
                            context.startActivity(intentForward);
                        }
                    });
                    break;
                case 3:

                    // Code 3 comes only from photo posts with exactly three attachments. Each slot
                    // is filled from the attachment at the same index, and all three taps open
                    // FeedImage.
                    ThreeImagesHolder threeImages = (ThreeImagesHolder) vh;
                    if (item.getAttachments().size() >= 1) {
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(
                                item.getAttachments().get(0).getUrl()))
                                .setProgressiveRenderingEnabled(true)
                                .build();
                        com.facebook.drawee.controller.AbstractDraweeController controller =
                                com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(request)
                                        .build();
                        threeImages.firstImage.setController(controller);
                        threeImages.firstImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppApplication app = (AppApplication) (context.getApplicationContext());
                                app.setFeedItem(item);
                                Intent intentForward = new Intent(context, FeedImage.class);
                                context.startActivity(intentForward);
                            }
                        });

                        // Each later slot is guarded by the list size, so a shorter list stops
                        // filling slots at its last attachment instead of reading past the end.
                        if (item.getAttachments().size() > 1) {
                            request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(
                                    item.getAttachments().get(1).getUrl()))
                                    .setProgressiveRenderingEnabled(true)
                                    .build();
                            controller =
                                    com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(request)
                                            .build();
                            threeImages.secondImage.setController(controller);
                            threeImages.secondImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppApplication app = (AppApplication) (context.getApplicationContext());
                                    app.setFeedItem(item);
                                    Intent intentForward = new Intent(context, FeedImage.class);
                                    context.startActivity(intentForward);
                                }
                            });
                        }

                        if (item.getAttachments().size() > 2) {
                            request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(
                                    item.getAttachments().get(2).getUrl()))
                                    .setProgressiveRenderingEnabled(true)
                                    .build();
                            controller =
                                    com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(request)
                                            .build();
                            threeImages.thirdImage.setController(controller);
                            threeImages.thirdImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppApplication app = (AppApplication) (context.getApplicationContext());
                                    app.setFeedItem(item);
                                    Intent intentForward = new Intent(context, FeedImage.class);
                                    context.startActivity(intentForward);
                                }
                            });
                        }
                    }

                    threeImages.statLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);
                            Intent intentForward = new Intent(context, FeedImage.class);
                            context.startActivity(intentForward);
                        }
                    });

                    threeImages.commentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);
                            Intent intentForward = new Intent(context, FeedImage.class);
                            context.startActivity(intentForward);
                        }
                    });
                    break;
                case 4:

                    // Code 4 covers photo posts with four or more attachments. Only the first
                    // three are drawn, and the rest are summed up in countText.
                    MoreImagesHolder moreImages = (MoreImagesHolder) vh;
                    if (item.getAttachments().size() >= 1) {
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(
                                item.getAttachments().get(0).getUrl()))
                                .setProgressiveRenderingEnabled(true)
                                .build();
                        com.facebook.drawee.controller.AbstractDraweeController controller =
                                com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(request)
                                        .build();
                        moreImages.firstImage.setController(controller);
                        moreImages.firstImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppApplication app = (AppApplication) (context.getApplicationContext());
                                app.setFeedItem(item);
                                Intent intentForward = new Intent(context, FeedImage.class);
                                context.startActivity(intentForward);
                            }
                        });

                        if (item.getAttachments().size() > 1) {
                            request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(
                                    item.getAttachments().get(1).getUrl()))
                                    .setProgressiveRenderingEnabled(true)
                                    .build();
                            controller =
                                    com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(request)
                                            .build();
                            moreImages.secondImage.setController(controller);
                            moreImages.secondImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppApplication app = (AppApplication) (context.getApplicationContext());
                                    app.setFeedItem(item);
                                    Intent intentForward = new Intent(context, FeedImage.class);
                                    context.startActivity(intentForward);
                                }
                            });
                        }

                        if (item.getAttachments().size() > 2) {
                            request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(
                                    item.getAttachments().get(2).getUrl()))
                                    .setProgressiveRenderingEnabled(true)
                                    .build();
                            controller =
                                    com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(request)
                                            .build();
                            moreImages.thirdImage.setController(controller);
                            moreImages.thirdImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppApplication app = (AppApplication) (context.getApplicationContext());
                                    app.setFeedItem(item);
                                    Intent intentForward = new Intent(context, FeedImage.class);
                                    context.startActivity(intentForward);
                                }
                            });
                        }

                        // Shows how many attachments did not fit. With 5 attachments the label
                        // reads "+2", and with 4 it reads "+1". Code 4 needs more than three
                        // attachments, so this branch runs for every post drawn here.
                        if (item.getAttachments().size() > 3) {
                            moreImages.countText.setText("+" + (item.getAttachments().size() - 3));
                        }
                    }

                    moreImages.statLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);
                            Intent intentForward = new Intent(context, FeedImage.class);
                            context.startActivity(intentForward);
                        }
                    });

                    moreImages.commentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);
                            Intent intentForward = new Intent(context, FeedImage.class);
                            context.startActivity(intentForward);
                        }
                    });
                    break;
                case 21:

                    // Code 21 is used for every link post, whatever its attachment count, so both
                    // sizing branches below can run.
                    final LinkHolder linkHolder = (LinkHolder) vh;
                    // Uses the same sizing rule as the single-photo row: known dimensions set the
                    // ratio up front; otherwise the full picture is loaded and the listener sets
                    // the ratio from the decoded size.
                    if (item.getAttachments().size() > 0) {
                        Attachment att = item.getAttachments().get(0);
                        float aspectRatio = (float) att.getWidth() / att.getHeight();
                        linkHolder.image.setAspectRatio(aspectRatio);
                        ImageRequest request =
                                ImageRequestBuilder.newBuilderWithSource(Uri.parse(att.getUrl()))
                                        .setProgressiveRenderingEnabled(true)
                                        .build();
                        com.facebook.drawee.controller.AbstractDraweeController controller =
                                com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(request)
                                        .build();
                        linkHolder.image.setController(controller);
                    } else {
                        // This is the same listener shape as the photo row, but it resizes
                        // linkHolder.image.
                        com.facebook.drawee.controller.BaseControllerListener controllerListener =
                                new com.facebook.drawee.controller.BaseControllerListener() {
                                    @Override
                                    public void onFinalImageSet(String id,
                                                        @Nullable Object imageInfo,
                                                        @Nullable Animatable anim) {
                                        applyAspectRatio(id, (ImageInfo) imageInfo, anim);
                                    }

                                    @Override
                                    public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                                        applyAspectRatio(id, (ImageInfo) imageInfo);
                                    }

                                    public void applyAspectRatio(String id,
                                                                       @Nullable ImageInfo imageInfo,
                                                                       @Nullable Animatable anim) {
                                        if (imageInfo == null) {
                                            return;
                                        }
                                        imageInfo.getQualityInfo();
                                        linkHolder.image.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                                    }

                                    public void applyAspectRatio(String id,
                                                                       @Nullable ImageInfo imageInfo) {
                                        linkHolder.image.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                                    }

                                    @Override
                                    public void onFailure(String id, Throwable throwable) {
                                    }
                                };
                        ImageRequest request =
                                ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getFullPicture()))
                                        .setProgressiveRenderingEnabled(true)
                                        .build();
                        com.facebook.drawee.controller.AbstractDraweeController controller =
                                com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setControllerListener(controllerListener)
                                        .setImageRequest(request)
                                        .build();
                        linkHolder.image.setController(controller);
                    }

                    // The caption and description come straight from the item and are rewritten on
                    // each bind, so a recycled row shows the current post's text.
                    linkHolder.caption.setText(item.getCaption());
                    linkHolder.description.setText(item.getDescription());

                    // The link box opens LinkActivity, while the stat bar and comment button open
                    // FeedDetailLinkActivity. All three store the item on AppApplication first.
                    linkHolder.linkContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);
                            Intent intentForward = new Intent(context, LinkActivity.class);
                            context.startActivity(intentForward);
                        }
                    });

                    linkHolder.statLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);

                            Intent intentForward = new Intent(context, FeedDetailLinkActivity.class);
                            context.startActivity(intentForward);
                        }
                    });

                    linkHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);

                            Intent intentForward = new Intent(context, FeedDetailLinkActivity.class);
                            context.startActivity(intentForward);
                        }
                    });
                    break;
                case 22:

                    // Code 22 is used for every video post. The thumbnail is sized and loaded as
                    // in the link row: from the first attachment when there is one, otherwise from
                    // the full picture with the resizing listener.
                    final VideoHolder videoHolder = (VideoHolder) vh;
                    if (item.getAttachments().size() > 0) {
                        Attachment att = item.getAttachments().get(0);
                        float aspectRatio = (float) att.getWidth() / att.getHeight();
                        videoHolder.image.setAspectRatio(aspectRatio);
                        ImageRequest request =
                                ImageRequestBuilder.newBuilderWithSource(Uri.parse(att.getUrl()))
                                        .setProgressiveRenderingEnabled(true)
                                        .build();
                        com.facebook.drawee.controller.AbstractDraweeController controller =
                                com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(request)
                                        .build();
                        videoHolder.image.setController(controller);
                    } else {
                        // This is the same listener shape again, this time resizing
                        // videoHolder.image.
                        com.facebook.drawee.controller.BaseControllerListener controllerListener =
                                new com.facebook.drawee.controller.BaseControllerListener() {
                                    @Override
                                    public void onFinalImageSet(String id,
                                                        @Nullable Object imageInfo,
                                                        @Nullable Animatable anim) {
                                        applyAspectRatio(id, (ImageInfo) imageInfo, anim);
                                    }

                                    @Override
                                    public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                                        applyAspectRatio(id, (ImageInfo) imageInfo);
                                    }

                                    public void applyAspectRatio(String id,
                                                                       @Nullable ImageInfo imageInfo,
                                                                       @Nullable Animatable anim) {
                                        if (imageInfo == null) {
                                            return;
                                        }
                                        imageInfo.getQualityInfo();
                                        videoHolder.image.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                                    }

                                    public void applyAspectRatio(String id,
                                                                       @Nullable ImageInfo imageInfo) {
                                        videoHolder.image.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                                    }

                                    @Override
                                    public void onFailure(String id, Throwable throwable) {
                                    }
                                };
                        ImageRequest request =
                                ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getFullPicture()))
                                        .setProgressiveRenderingEnabled(true)
                                        .build();
                        com.facebook.drawee.controller.AbstractDraweeController controller =
                                com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setControllerListener(controllerListener)
                                        .setImageRequest(request)
                                        .build();
                        videoHolder.image.setController(controller);
                    }

                    // The play button, stat bar and comment button all open FeedVideo for this
                    // item. The thumbnail itself has no tap handler here.
                    videoHolder.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);

                            Intent intentForward = new Intent(context, FeedVideo.class);
                            context.startActivity(intentForward);
                        }
                    });

                    videoHolder.statLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);

                            Intent intentForward = new Intent(context, FeedVideo.class);
                            context.startActivity(intentForward);
                        }
                    });

                    videoHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppApplication app = (AppApplication) (context.getApplicationContext());
                            app.setFeedItem(item);

                            Intent intentForward = new Intent(context, FeedVideo.class);
                            context.startActivity(intentForward);
                        }
                    });
                    break;
                // getItemViewType returns no codes besides those handled above, and loading rows
                // take the earlier branch, so this case is not reached.
                default:
                    break;
            }

            // Stores the bound item on the row view, so code that only has the view can read the
            // FeedItem back with getTag. It runs for every non-loading row after the per-type
            // work.
            statusHolder.itemView.setTag(item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // 99 marks the loading row (null item); photos map to 1-4 by image count, link to 21, video to 22
    @Override
    public int getItemViewType(int position) {
        // The null check has to come before getType, which would otherwise be called on a null
        // entry.
        FeedItem currentItem = items.get(position);
        if (currentItem == null) {
            return 99;
        }

        // The type string is matched with exact equals, so only these lowercase values are
        // recognised. Any other non-null type falls through to 0 and is drawn as a status.
        if (currentItem.getType().equals("status")) {
            return 0;
        } else if (currentItem.getType().equals("photo")) {
            // For example, a photo with 2 attachments gives 2, one with 6 gives 4, and one with
            // none gives 1.
            if (currentItem.getAttachments().size() == 1)
                return 1;
            else if (currentItem.getAttachments().size() == 2)
                return 2;
            else if (currentItem.getAttachments().size() == 3)
                return 3;
            else if (currentItem.getAttachments().size() > 3)
                return 4;
            else
                return 1;
        } else if (currentItem.getType().equals("video")) {
            return 22;
        } else if (currentItem.getType().equals("link")) {
            return 21;
        }

        return 0;
    }

    /**
     * Looks up the header, counters and action views that every post layout shares. Each subclass
     * calls this constructor first, so each layout inflated for codes 0 to 22 must provide all
     * these ids; onBindViewHolder uses them for every non-loading row.
     */
    public static class StatusHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView timestamp;
        TextView message;
        TextView noLikeText;
        TextView likeText;
        TextView commentText;
        TextView shareText;
        LinearLayout likeLayout;
        ImageView likeIcon;
        ImageView likedIcon;
        TextView likeLabel;
        LinearLayout commentLayout;
        LinearLayout shareLayout;
        LinearLayout statLayout;

        public StatusHolder(View itemView) {
            super(itemView);
            // The field is typed ImageView, but the view is cast to SimpleDraweeView here, so the
            // ivAvatar id must belong to a SimpleDraweeView in each post layout.
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.ivAvatar);
            name = (TextView) itemView.findViewById(R.id.tvName);
            timestamp = (TextView) itemView.findViewById(R.id.tvTimestamp);
            message = (TextView) itemView.findViewById(R.id.tvMessage);
            noLikeText = (TextView) itemView.findViewById(R.id.tvNoLike);
            likeText = (TextView) itemView.findViewById(R.id.tvLike);
            commentText = (TextView) itemView.findViewById(R.id.tvComment);
            shareText = (TextView) itemView.findViewById(R.id.tvShare);
            likeLayout = (LinearLayout) itemView.findViewById(R.id.lnLike);
            likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);
            likedIcon = (ImageView) itemView.findViewById(R.id.ivLiked);
            likeLabel = (TextView) itemView.findViewById(R.id.btnLike);
            commentLayout = (LinearLayout) itemView.findViewById(R.id.lnComment);
            shareLayout = (LinearLayout) itemView.findViewById(R.id.lnShare);
            statLayout = (LinearLayout) itemView.findViewById(R.id.lnStatContainer);
        }
    }

    /**
     * Adds the single image view. The link and video holders read the same ivImageOne id for their
     * pictures.
     */
    public static class OneImageHolder extends StatusHolder {
        SimpleDraweeView image;

        public OneImageHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.ivImageOne);
        }
    }

    /**
     * Holds two image slots that the bind step fills from attachments 0 and 1.
     */
    public static class TwoImagesHolder extends StatusHolder {
        SimpleDraweeView firstImage;
        SimpleDraweeView secondImage;

        public TwoImagesHolder(View itemView) {
            super(itemView);
            firstImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImageOne);
            secondImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImageTwo);
        }
    }

    /**
     * Holds three image slots filled from attachments 0 to 2, one request each.
     */
    public static class ThreeImagesHolder extends StatusHolder {
        SimpleDraweeView firstImage;
        SimpleDraweeView secondImage;
        SimpleDraweeView thirdImage;

        public ThreeImagesHolder(View itemView) {
            super(itemView);
            firstImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImageOne);
            secondImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImageTwo);
            thirdImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImageThree);
        }
    }

    /**
     * Holds the first three image slots plus the label for the extra count. It is used for photo
     * posts with more than three attachments.
     */
    public static class MoreImagesHolder extends StatusHolder {
        SimpleDraweeView firstImage;
        SimpleDraweeView secondImage;
        SimpleDraweeView thirdImage;
        TextView countText;

        public MoreImagesHolder(View itemView) {
            super(itemView);
            firstImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImageOne);
            secondImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImageTwo);
            thirdImage = (SimpleDraweeView) itemView.findViewById(R.id.ivImageThree);
            // The label receives text like "+2" for the attachments beyond the third.
            countText = (TextView) itemView.findViewById(R.id.tvImageNo);
        }
    }

    /**
     * Adds the thumbnail and the play button. Only the play button, not the thumbnail, gets a
     * handler that opens FeedVideo.
     */
    public static class VideoHolder extends StatusHolder {
        SimpleDraweeView image;
        ImageView playButton;

        public VideoHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.ivImageOne);
            playButton = (ImageView) itemView.findViewById(R.id.ivPlay);
        }
    }

    /**
     * Adds the preview image, the tappable link box and the two text views that the bind step
     * fills from the item's caption and description.
     */
    public static class LinkHolder extends StatusHolder {
        SimpleDraweeView image;
        LinearLayout linkContainer;
        TextView description;
        TextView caption;

        public LinkHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.ivImageOne);
            linkContainer = (LinearLayout) itemView.findViewById(R.id.lnLinkContainer);
            description = (TextView) itemView.findViewById(R.id.tvDesc);
            caption = (TextView) itemView.findViewById(R.id.tvCaption);
        }
    }

    /**
     * Kept apart from StatusHolder because the loading layout holds only a progress bar.
     * onBindViewHolder just sets that bar to indeterminate and binds nothing else.
     */
    public static class LoadingHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }
}
