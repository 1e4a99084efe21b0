/*
 * Opens the link of the feed item held by the application object in a WebView with JavaScript
 * enabled, keeping a loading view up until the page is mostly loaded. initViews must run before
 * loadLink, since loadLink uses the web view it binds.
 */
package ws.chief.food.tasty.video.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.mingle.widget.LoadingView;

import ws.chief.food.tasty.video.AppApplication;
import ws.chief.food.tasty.video.R;
import ws.chief.food.tasty.video.model.FeedItem;

public class LinkActivity extends AppCompatActivity{
    FeedItem feedItem;
    WebView webView;
    LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle((CharSequence) null);
        feedItem = ((AppApplication) getApplicationContext()).getFeedItem();
        initViews();
        loadLink();
    }

    void loadLink() {
        // With no feed item nothing is loaded, so the loading view stays.
        if (feedItem != null) {
            webView.loadUrl(feedItem.getLinkUrl());
        }
    }

    void initViews() {
        loadingView = (LoadingView) findViewById(R.id.loadView);
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress of 95 or more counts as loaded: the loading view is hidden and the page
                // shown. Lower values change nothing.
                if (newProgress >= 95) {
                    loadingView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // True is returned for every item; only home acts, by closing the screen.
        return true;
    }
}
