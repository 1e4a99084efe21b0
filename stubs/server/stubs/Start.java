// The start command's host: runs the app in Robolectric from its launcher (TestApp = AppApplication
// against GraphServer), prints what the first screen shows and writes a screenshot PNG.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ws.chief.food.tasty.video.Idle;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xxhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        final RecyclerView feed = (RecyclerView) activity.findViewById(R.id.rvFeed);
        Idle.until(() -> feed != null && feed.isShown() && feed.getChildCount() > 0);
        StringBuilder out = new StringBuilder("== First screen: ").append(activity.getClass().getSimpleName()).append('\n');
        out.append("Toolbar: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        out.append("Drawer:");
        for (int i = 0; i < menu.size(); i++) {
            out.append(' ').append(menu.getItem(i).isChecked() ? "[" + menu.getItem(i).getTitle() + "]" : menu.getItem(i).getTitle());
        }
        out.append("\nContent (").append(activity.getSupportFragmentManager().findFragmentById(R.id.flContent).getClass().getSimpleName())
                .append(", ").append(feed.getAdapter().getItemCount()).append(" posts):\n");
        for (int i = 0; i < feed.getChildCount(); i++) {
            out.append("  -");
            texts(feed.getChildAt(i), out);
            out.append('\n');
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.out"), "first-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.append("Screenshot: ").append(png.getCanonicalPath());
        System.out.println(out);
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
