/*
 * Checks, under Robolectric, that MainActivity and the SDK act on a saved config: the fetched
 * config is stored and read back, its app_id picks the page the screens load, its version_code
 * decides the update offer, and its rates pick an ad on each resume. Each test writes the config
 * it needs through use(), which runs the same save and load a fetch ends with. start() and
 * resume() cancel the fetch that onResume begins, so that config is not replaced during the test.
 * Outcomes are read through Screens.requested, from the dialogs ShadowDialog recorded, from the
 * intents the activity started, and from the "Ads" log.
 */
package ws.chief.food.tasty.video.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Random;

import stubs.GraphServer;
import wind.studio.sdk.ads.AdManager;
import wind.studio.sdk.config.ConfigManager;
import wind.studio.sdk.config.SdkConfig;
import ws.chief.food.tasty.video.Idle;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.TestApp;

/** The maker's SDK: the config fetch, the page override, the update offer and the random ad. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /**
     * Used as the config's app_id; configuredPageIsTheOneTheScreensRequest then expects the
     * screens to request this id's page and its posts.
     */
    static final String OTHER_PAGE = "1480000000000777";
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * GraphServer.start() returns the one server of the JVM, so every test shares it; here it only
     * supplies the base URL for the ad image and the missing-file URL.
     */
    final GraphServer server = GraphServer.start();

    /** Saves and loads a config, as a finished fetch does. */
    ConfigManager use(String appId, int versionCode, String networkAid, int networkRate, String manualAid, int manualRate) throws Exception {
        ConfigManager config = ConfigManager.getInstance(app);
        config.saveConfig(new JSONObject(String.format("{app_info:{app_id:'%s',version_code:%d},listads:{"
                + "network:{aid:'%s',rate:%d,inapprate:0},startapp:{pubid:'',appid:'',rate:0,inapprate:0},manual:{aid:'%s',click:'https://example.com/ad',rate:%d,inapprate:0}}}",
                appId, versionCode, networkAid, networkRate, manualAid, manualRate)));
        config.loadConfig();
        return config;
    }

    /** MainActivity started; the config fetch its onResume began is dropped, so the test's config stays. */
    ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.cancelFetches();
        return controller;
    }

    /** Resumes MainActivity, which checks for an update and shows a random ad; the fetch it starts is dropped. */
    static void resume(ActivityController<MainActivity> controller) throws Exception {
        // Pausing first lets resume() run onResume again on the same activity, without recreating
        // it.
        controller.pause().resume();
        TestApp.cancelFetches();
        // Runs the tasks queued on the main looper, so whatever onResume posted has happened
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * ShadowLog keeps every log line of the test, so the count is a running total over all
     * resumes: adIsDrawnByTheConfiguredRates expects 0, then 1, and still 1 after the manual ad.
     */
    static int interstitialRequests() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            n += item.msg.startsWith("Using InterstitialAdManager") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void configIsFetchedSavedAndLoadedBack() throws Exception {
        assertEquals(0, ConfigManager.getInstance(app).versionCode); // nothing saved: the defaults
        // Version 7 is saved first, so the wait below can only end once the fetched config, whose
        // versionCode is 1, has been saved over it and loaded.
        final ConfigManager config = use(OTHER_PAGE, 7, "", 0, "", 0);
        config.fetchConfig();
        Idle.until(() -> config.versionCode == 1); // stubs/config.json
        assertEquals("", config.appId);
        // Clearing the static instance makes getInstance build a new ConfigManager. It can only
        // report 1 if the fetched config was saved, not just held in memory.
        ReflectionHelpers.setStaticField(ConfigManager.class, "instance", null);
        final ConfigManager reloaded = ConfigManager.getInstance(app);
        assertEquals(1, reloaded.versionCode);
        // a failed fetch keeps the saved config (the marker 0 is replaced when the error lands)
        String url = SdkConfig.configUrl;
        // GraphServer answers a missing /img/ path with a 404 and no body, so this fetch fails.
        SdkConfig.configUrl = server.baseUrl() + "/img/none.png";
        try {
            reloaded.versionCode = 0;
            reloaded.fetchConfig();
            Idle.until(() -> reloaded.versionCode == 1);
        } finally {
            // SdkConfig.configUrl is static, so it is restored for the tests that follow even if
            // the wait throws.
            SdkConfig.configUrl = url;
        }
        // The requested URL carries an rnd query after the path, which the prefix match allows
        // for.
        assertTrue(Screens.requested("/img/none.png?rnd="));
    }

    @Test
    public void configuredPageIsTheOneTheScreensRequest() throws Exception {
        use(OTHER_PAGE, 0, "", 0, "", 0);
        MainActivity activity = start().get();
        use(OTHER_PAGE, 0, "", 0, "", 0);
        // Opening the Latest item starts the feed whose posts request is awaited below.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_lastest));
        // MainActivity's page info, then the Latest feed's posts
        Idle.until(() -> Screens.requested("/" + OTHER_PAGE + "?") && Screens.requested("/" + OTHER_PAGE + "/posts?"));
    }

    @Test
    public void updateIsOfferedOnlyForAHigherVersionCode() throws Exception {
        ActivityController<MainActivity> controller = start();
        use("", 1, "", 0, "", 0); // the installed versionCode
        resume(controller);
        // The saved version equals the installed one, so no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
        use("", 2, "", 0, "", 0);
        // Version 2 is above the installed 1, so this resume shows the update AlertDialog, whose
        // positive button is pressed next.
        resume(controller);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The press must start a VIEW intent to the market details page of this app's own package.
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void adIsDrawnByTheConfiguredRates() throws Exception {
        ActivityController<MainActivity> controller = start();
        final int[] draw = {0};
        // nextInt ignores its bound and returns draw[0], so each case below sets its own draw
        // before resuming.
        ReflectionHelpers.setField(AdManager.getInstance(controller.get()), "random", new Random() {
            @Override
            public int nextInt(int bound) {
                return draw[0];
            }
        });
        String unit = "ca-app-pub-3940256099942544/1033173712", image = server.baseUrl() + "/img/food1.png";
        // draws 0-29 the network interstitial, 30-59 the manual ad, 60-99 nothing
        use("", 0, unit, 30, image, 30);
        // Draw 70 is past both ranges, so nothing is shown. Draw 10 falls in the network range and
        // logs one interstitial request. Draw 40 falls in the manual range and shows the manual ad
        // dialog, without another request.
        draw[0] = 70;
        resume(controller);
        assertEquals(0, interstitialRequests());
        assertNull(ShadowDialog.getLatestDialog());
        draw[0] = 10;
        resume(controller);
        assertEquals(1, interstitialRequests());
        assertNull(ShadowDialog.getLatestDialog());
        draw[0] = 40;
        resume(controller);
        assertEquals(1, interstitialRequests());
        Dialog manual = ShadowDialog.getLatestDialog();
        ((ViewGroup) manual.findViewById(R.id.custom)).getChildAt(0).performClick();
        // Clicking the manual ad's image must dismiss its dialog and open its click URL.
        assertFalse(manual.isShowing());
        assertEquals("https://example.com/ad", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // every source off, by a rate of 0 or an empty id: nothing at draw 0
        draw[0] = 0;
        // The draw stays 0, which lies inside both ranges had they been on. First both rates are 0
        // with the ids set, then both ids are empty with rates of 30. Neither case may log a
        // request or show a dialog beyond the manual one from draw 40.
        use("", 0, unit, 0, image, 0);
        resume(controller);
        use("", 0, "", 30, "", 30);
        resume(controller);
        assertEquals(1, interstitialRequests());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
