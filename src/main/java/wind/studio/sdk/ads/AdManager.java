/*
 * Decides, from the values ConfigManager has loaded, whether to offer an app update and which
 * interstitial to show. getInstance keeps one AdManager but swaps in the caller's context each
 * time. Every method reads the config through config() at call time, so a config stored by an
 * earlier fetch takes effect on the next call. checkForUpdate compares version codes and offers a
 * market link for this package. showRandomAd draws a number and hands off to either a Google
 * Mobile Ads interstitial or an image dialog filled by Universal Image Loader.
 */
package wind.studio.sdk.ads;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Random;

import wind.studio.sdk.config.ConfigManager;

/**
 * Page id override, update check and random ads, all driven by the fetched config.
 */
public class AdManager {
    static AdManager instance;

    public static AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        // The context is replaced on every call, so dialogs and started activities use the latest
        // caller's context, while config() still reduces it to the application context.
        instance.context = context;
        return instance;
    }

    Context context;
    Random random = new Random();

    private ConfigManager config() {
        return ConfigManager.getInstance(context.getApplicationContext());
    }

    /**
     * Returns the config's appId, or an empty string when none is loaded, so callers never get
     * null from here.
     */
    public String getAppUrl() {
        String appId = config().appId;
        return appId != null ? appId : "";
    }

    /**
     * Starts a config fetch. The fetch has no completion hook, so the version is compared
     * against the config loaded now, which is the one an earlier fetch saved.
     */
    public void checkForUpdate() {
        ConfigManager config = config();
        config.fetchConfig();
        try {
            // versionCode of the installed package; a NameNotFoundException is only logged, and
            // then no dialog appears.
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            if (config.versionCode > installed) {
                new AlertDialog.Builder(context)
                        .setTitle("Update available")
                        .setMessage("A new version of this app is available.")
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + context.getPackageName())));
                            }
                        })
                        .setNegativeButton("Later", null)
                        .show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * One draw in 0..99: the network ad takes the first networkRate values, the manual ad the
     * next manualRate values, and the rest shows nothing.
     */
    public void showRandomAd() {
        ConfigManager config = config();
        int draw = random.nextInt(100);
        // Example with networkRate 30 and manualRate 20: draws 0 to 29 load the network ad, 30 to
        // 49 the manual ad, and 50 to 99 show nothing. An empty network id does not pass its draws
        // on to the manual ad, because that branch also needs draw >= networkRate.
        if (!TextUtils.isEmpty(config.networkAid) && draw < config.networkRate) {
            showNetworkAd(config.networkAid);
        } else if (!TextUtils.isEmpty(config.manualAid) && draw >= config.networkRate
                && draw < config.networkRate + config.manualRate) {
            showManualAd(config.manualAid, config.manualClick);
        }
    }

    private void showNetworkAd(String adUnitId) {
        final InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        // The ad is shown from onAdLoaded, so nothing appears until loading succeeds, and a failed
        // load shows nothing at all.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private void showManualAd(String imageUrl, final String clickUrl) {
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        // The image is fetched asynchronously into the view, so the dialog can open before the
        // picture arrives.
        ImageLoader.getInstance().displayImage(imageUrl, imageView);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(imageView).create();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
            }
        });
        dialog.show();
    }
}
