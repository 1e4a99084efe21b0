package ws.chief.food.tasty.video.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.Idle;
import ws.chief.food.tasty.video.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithDrawerAndVideoFeed() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        int[] ids = {R.id.nav_lastest, R.id.nav_top7days, R.id.nav_top30days, R.id.nav_post, R.id.nav_link, R.id.nav_video};
        assertEquals(ids.length, menu.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], menu.getItem(i).getItemId());
        }
        Idle.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof FeedFragment5
                && ((RecyclerView) activity.findViewById(R.id.rvFeed)).getChildCount() > 0);
        assertTrue(menu.getItem(5).isChecked());
        RecyclerView feed = (RecyclerView) activity.findViewById(R.id.rvFeed);
        System.out.println("rows: " + feed.getChildCount() + " " + ((TextView) feed.getChildAt(0).findViewById(R.id.tvMessage)).getText());
    }
}
