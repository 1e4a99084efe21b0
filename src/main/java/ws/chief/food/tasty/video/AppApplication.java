/*
 * Application subclass that sets up shared libraries at process start and holds objects that
 * screens pass to one another. `onCreate` initializes the Facebook SDK and Fresco, creates the
 * analytics singleton and its `APP` tracker, then configures the global Universal Image Loader.
 * The getter/setter pairs act as shared slots: one screen stores a `Comment`, `User`, `FeedItem`
 * or `AppCache`, and another reads it through `getApplicationContext()`. `CommentAdapter` and
 * `CommentDetailActivity` hand over a comment this way.
 */
package ws.chief.food.tasty.video;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.facebook.FacebookSdk;

import java.io.File;

import ws.chief.food.tasty.video.model.AppCache;
import ws.chief.food.tasty.video.model.Comment;
import ws.chief.food.tasty.video.model.FeedItem;
import ws.chief.food.tasty.video.model.User;

public class AppApplication extends Application {

	private AppCache page;
	private User currentUser;
	private Comment comment;
	private FeedItem feedItem;

	@Override
	public void onCreate() {
		super.onCreate();
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		com.facebook.drawee.backends.pipeline.Fresco.initialize(this.getApplicationContext());
		// `initialize` must precede `getInstance` on the next line, which throws otherwise. Asking
		// for the `APP` tracker here creates it at startup rather than on first use.
		AnalyticsTrackers.initialize(this);
		AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP);
		initImageLoader();
	}

	private void initImageLoader() {
		// Defaults for any display call that gives no options of its own: a grey placeholder while
		// loading, memory and disk caching, EXIF orientation handling, and `RGB_565` bitmaps at 2
		// bytes per pixel instead of 4.
		DisplayImageOptions options2 = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
		.showImageOnLoading(new ColorDrawable(Color.parseColor("#f0f0f0")))
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		ActivityManager mgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// With a 64 MB memory class this is 64*1024*1024/8 = 8,388,608 bytes. The same value sizes
		// both the frequency-limited memory cache and `memoryCacheSize`.
		int mem = mgr.getMemoryClass() * 1024 * 1024 / 8;  // 1/8 of the memory class, in bytes
		File externalCarDir = new File(Environment.getExternalStorageDirectory().getPath() + 
				"/samtech/cache");
		
		// Three worker threads at priority 3. LIFO order loads the most recently requested image
		// first. Disk files are named by the MD5 of the URL, and the downloader uses a 5 s connect
		// timeout and a 30 s read timeout.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.threadPoolSize(3).threadPriority(3)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
		.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache(mem))
		.memoryCacheSize(mem)
		.diskCacheSize(50 * 1024 * 1024)
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(externalCarDir))
		.imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(this, 5000, 30000))
		.defaultDisplayImageOptions(options2)
		.build();
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	public Comment getComment() {
		return comment;
	}

	public void setComment(Comment comment) {
		this.comment = comment;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	public AppCache getPage() {
		return page;
	}

	public void setPage(AppCache page) {
		this.page = page;
	}

	public FeedItem getFeedItem() {
		return feedItem;
	}

	public void setFeedItem(FeedItem feedItem) {
		this.feedItem = feedItem;
	}
}
