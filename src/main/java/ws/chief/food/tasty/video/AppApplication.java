package ws.chief.food.tasty.video;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;

import com.b.a.b.a.g;
import com.b.a.b.c_2;
import com.b.a.b.e_2;
import com.facebook.n;

import java.io.File;

import ws.chief.food.tasty.video.model.AppCache;
import ws.chief.food.tasty.video.model.Comment;
import ws.chief.food.tasty.video.model.FeedItem;
import ws.chief.food.tasty.video.model.User;

/**
 * Holds the objects passed between screens. CommentAdapter stores a comment here, and
 * CommentDetailActivity reads it back through getApplicationContext(). Each field stays null until
 * its setter runs.
 */
public class AppApplication extends Application {

	private AppCache videoInfo;
	private User settings;
	private Comment comment;
	private FeedItem profile;

	@Override
	public void onCreate() {
		super.onCreate();
		n.a(this.getApplicationContext());
		com.facebook.drawee.a.a.a_2.a(this.getApplicationContext());
		// AnalyticsTrackers.initialize throws on a second call, so it runs here once per process,
		// before getInstance() is used.
		AnalyticsTrackers.initialize(this);
		AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP);
		initImageLoader();
	}

	private void initImageLoader() {
		c_2 options2 = new com.b.a.b.c_2.a_2()
		.a(new ColorDrawable(Color.parseColor("#f0f0f0")))
		.a(true)
		.b(true)
		.c(true)
		.d(true)
		.a(com.b.a.b.a.d.EXACTLY_STRETCHED)
		.a(Bitmap.Config.RGB_565)
		.a();

		ActivityManager mgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// For example, a memory class of 64 gives 64 * 1024 * 1024 / 8 = 8,388,608.
		int mem = mgr.getMemoryClass() * 1024 * 1024 / 8;  // 1/8 of the memory class, in bytes
		File externalCarDir = new File(Environment.getExternalStorageDirectory().getPath() + 
				"/samtech/cache");
		
		// mem is passed twice below, and 50 * 1024 * 1024 equals 52,428,800.
		e_2 config = new e_2.a_2(this)
		.a(3).b(3)
		.a()
		.a(new com.b.a.a.a.b.c_2())
		.a(new com.b.a.a.b.a.c_2(mem))
		.c(mem)
		.d(50 * 1024 * 1024)
		.a(g.LIFO)
		.a(new com.b.a.a.a.a.b_2(externalCarDir))
		.a(new com.b.a.b.d.a_2(this, 5000, 30000))
		.a(options2)
		.b();
		com.b.a.b.d_2.a().a(config);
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

	public User getSettings() {
		return settings;
	}

	public void setSettings(User settings) {
		this.settings = settings;
	}

	public AppCache getVideoInfo() {
		return videoInfo;
	}

	public void setVideoInfo(AppCache videoInfo) {
		this.videoInfo = videoInfo;
	}

	public FeedItem getProfile() {
		return profile;
	}

	public void setProfile(FeedItem profile) {
		this.profile = profile;
	}
}
