/*
 * Hosts the toolbar, navigation drawer, banner ad and a content frame in which feed fragments are
 * swapped. onCreate builds a page-level AccessToken and calls fetchPageInfo. Only that request's
 * successful callback stores the page info, asks for the current user's profile and shows the
 * first fragment. Drawer selections then replace the content frame with another feed fragment.
 * Leaving by back press takes two presses within two seconds.
 */
package ws.chief.food.tasty.video.app;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;

import wind.studio.sdk.ads.AdManager;
import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.model.AppCache;
import ws.chief.food.tasty.video.model.User;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    AccessToken accessToken;
    String pageId = "", facebookAppId = "", appAccessToken = "", userId = "";
    private boolean backPressedOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Brings the toggle icon in line with the drawer's current open or closed state.
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Resolved the same way as in FeedFragment, so the activity and its feed refer to the same
        // page.
        pageId = AdManager.getInstance(this).getAppUrl().length() > 0 ?
                AdManager.getInstance(this).getAppUrl() :
                getResources().getString(R.string.page_id);
        facebookAppId = getResources().getString(R.string.facebook_app_id);
        appAccessToken = getResources().getString(R.string.app_access_token);
        userId = getResources().getString(R.string.userId);

        //get video page info
        accessToken = new AccessToken(appAccessToken, facebookAppId, userId, null, null, null, null, null);
        // Asynchronous: the content frame stays empty until the response comes back.
        fetchPageInfo();
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner loads independently of the page request.
        adView.loadAd(adRequest);
    }

    /**
     * Runs only when a user token is present; without one nothing is requested. The profile is
     * stored through setCurrentUser only when id, name and picture URL all parse, so any missing
     * field drops the whole profile. Exceptions thrown while building the request are swallowed.
     */
    void fetchUserProfile() {
        try {
            if (AccessToken.getCurrentAccessToken() != null) {
                // newMeRequest asks for the profile of the current user token, not the page-level
                // token built in onCreate.
                GraphRequest graphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.d("me", String.valueOf(response.getRawResponse()));
                        JSONObject res = response.getJSONObject();
                        if (res != null) {
                            try {
                                String urlAvatar = res.getJSONObject("picture").getJSONObject("data").getString("url");
                                String userId = res.getString("id");
                                String name = res.getString("name");
                                User u = new User();
                                u.setId(userId);
                                u.setName(name);
                                u.setAvatarUrl(urlAvatar);
                                ((AppApplication) getApplicationContext()).setCurrentUser(u);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                Bundle requestParams = new Bundle();
                // Only these three fields are requested, and the callback reads all of them, the
                // picture through its data.url.
                requestParams.putString("fields", "id,name,picture");
                graphRequest.setParameters(requestParams);
                graphRequest.executeAsync();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Order inside the callback matters. Page info is stored through setPage before a
     * fragment is created, because feed fragments read it back (FeedFragment does so in
     * onCreateView through getPage). The user profile is fetched, and the first fragment
     * shown, only after this request succeeds. A failed response, or a missing picture, id or
     * name, leaves the content area empty.
     */
    void fetchPageInfo() {
        GraphRequest graphRequest = new GraphRequest(accessToken, "/" + pageId, null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject res = response.getJSONObject();
                if (res != null) {
                    try {
                        String urlAvatar = res.getJSONObject("picture").getJSONObject("data").getString("url");
                        String pageid = res.getString("id");
                        String name = res.getString("name");
                        AppCache page = new AppCache();
                        page.setId(pageid);
                        page.setName(name);
                        page.setAvatarUrl(urlAvatar);
                        ((AppApplication) getApplicationContext()).setPage(page);
                        fetchUserProfile();
                        // This runs from an asynchronous callback that may arrive after the
                        // activity has saved its state. In that case commitAllowingStateLoss does
                        // not throw, where a plain commit would.
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.flContent, new FeedFragment5())
                                .commitAllowingStateLoss();
                        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                        // getItem(5) is the sixth menu entry. This index must stay in step with
                        // the menu resource so the highlight matches the fragment shown.
                        navigationView.getMenu().getItem(5).setChecked(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        Bundle requestParams = new Bundle();
        // id is read in the callback without being listed here; Graph node responses return it
        // anyway.
        requestParams.putString("fields", "picture,name");
        graphRequest.setParameters(requestParams);
        graphRequest.executeAsync();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Closing the drawer does not end the method, so a press that closes the drawer also
        // counts as the first of the two exit presses.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.alert_message_exitapp), Toast.LENGTH_SHORT).show();
            // Resets the flag after 2000 ms, so a second press must come within that window to
            // exit.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each branch creates a new fragment instance. An id matching no branch only closes the
        // drawer.
        int id = item.getItemId();

        if (id == R.id.nav_lastest) {
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, new PagePostsFragment())
                    .commit();
        } else if (id == R.id.nav_top7days) {
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, new FeedFragment2())
                    .commit();
        } else if (id == R.id.nav_top30days) {
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, new FeedFragment())
                    .commit();
        } else if (id == R.id.nav_post) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flContent, new FeedFragment4())
                    .commit();
        } else if (id == R.id.nav_link) {
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, new FeedFragment3())
                    .commit();
        } else if (id == R.id.nav_video) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flContent, new FeedFragment5())
                    .commit();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        // Returning true makes the navigation view show the chosen item as selected.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the update check and random ad repeat each
        // time the activity returns to the foreground.
        AdManager.getInstance(this).checkForUpdate();
        AdManager.getInstance(this).showRandomAd();
        // Paired with deactivateApp in onPause, so the app events logger sees each foreground
        // session begin and end.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }
}
