/*
 * Renders one image attachment with Fresco inside a zoomable, pannable frame. onCreateView reads
 * the Attachment back from the arguments, sizes the view from its width-to-height ratio and loads
 * its URL progressively.
 */
package ws.chief.food.tasty.video.app;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.views.GestureFrameLayout;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.model.Attachment;

/**
 * Shows one Attachment image inside a gesture container. The one-argument constructor sets media
 * and keeps it in the arguments, from which a fragment recreated after a restore takes it back.
 */
public class ImageFragment extends Fragment {
    Attachment media;
    View rootView;
    SimpleDraweeView imageView;
    GestureFrameLayout gestureContainer;

    /**
     * Used when the framework recreates the fragment. media then comes from the restored
     * arguments.
     */
    public ImageFragment() {
    }

    @SuppressLint("ValidFragment")
    public ImageFragment(Attachment imageItem) {
        this.media = imageItem;
        Bundle arguments = new Bundle();
        arguments.putSerializable("media", imageItem);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.item_feed_image, container, false);
        setupViews();
        // Reading from the arguments instead of the field lets a recreated instance, whose field
        // starts null, still find its media.
        media = (Attachment) getArguments().getSerializable("media");
        // Float division: width 1080 and height 720 give 1.5. A height of 0 makes the ratio
        // infinite, or NaN when the width is 0 too.
        float aspectRatio = (float) media.getWidth() / media.getHeight();
        imageView.setAspectRatio(aspectRatio);
        // Progressive rendering lets Fresco draw partial passes of an image while it is still
        // downloading.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(media.getUrl()))
                .setProgressiveRenderingEnabled(true)
                .build();
        DraweeController ctrl = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .build();
        imageView.setController(ctrl);
        return rootView;
    }

    void setupViews() {
        gestureContainer = (GestureFrameLayout) rootView.findViewById(R.id.gflContainer);
        Settings settings = gestureContainer.getController().getSettings();
        // Zoom is capped at 3x, pan and double-tap are on, and rotation is off. INSIDE fitting
        // with centre gravity shows the whole image at first.
        settings.setMaxZoom(3f)
                .setPanEnabled(true)
                .setZoomEnabled(true)
                .setDoubleTapEnabled(true)
                .setRotationEnabled(false)
                .setRestrictRotation(false)
                .setOverscrollDistance(0f, 0f)
                .setOverzoomFactor(2f)
                .setFillViewport(false)
                .setFitMethod(Settings.Fit.INSIDE)
                .setGravity(Gravity.CENTER);
        // imageView must be set here, because onCreateView uses it right after this call.
        imageView = (SimpleDraweeView) rootView.findViewById(R.id.ivImageOne);
    }
}
