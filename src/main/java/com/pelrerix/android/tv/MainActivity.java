/*
 * Shows a looping splash video over a WebView that loads the server's home page, and hides the
 * video once that page has finished loading without a main-frame error. The WebView gets
 * JavaScript bridges for the user id and for payment. Its link handler intercepts book video links
 * and turns each into a video file address, which it hands to PlayerActivity along with the user
 * and book ids. Back presses on inner server pages go to the page's own script instead of closing
 * the activity, and each resume and pause reports to the two analytics libraries.
 */
package com.pelrerix.android.tv;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.pelrerix.android.tv.alipay.AliAccount;
import com.pelrerix.android.tv.alipay.AliPayUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.Formatter;

public class MainActivity extends Activity {
    private WebView mainWeb;
    private VideoView splash;
    /**
     * Set by the error callbacks; onPageFinished reads it to choose between ending the splash and
     * showing the error dialog.
     */
    private boolean loadingError = false;
    /**
     * Turns true at the first error-free page finish and stays true; the splash completion
     * listener stops looping once it is set.
     */
    private boolean mainPageLoaded = false;
    /**
     * Milliseconds the splash seeks back to on each loop, so the repeats skip the clip's opening.
     */
    private static final int VIDEO_LOOPING_AT = 3450;
    private String playingUrl = null;
    /**
     * Time of the last player launch; together with playingUrl it blocks a repeat of the same link
     * within DOUBLE_LINK_TRIGGER_DELAY ms.
     */
    private Date lastPlaying;
    private static final long DOUBLE_LINK_TRIGGER_DELAY = 2000;
    private String currentUser = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsTrackers.initialize(this);
        AnalyticsConfig.enableEncrypt(true);
        setContentView(R.layout.activity_main);

        mainWeb = findViewById(R.id.webView);
        splash = findViewById(R.id.splash);
        initVideo();
        initWeb();
    }

    private void initVideo() {
        splash.setVisibility(View.VISIBLE);

        // The seek-complete listener restarts playback, so each seekTo issued at loop time resumes
        // from the new position.
        splash.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    public void onSeekComplete(MediaPlayer mp) {
                        mp.start();
                    }
                });
            }
        });

        // Loop video until main page loads
        splash.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The video is hidden only at the end of a pass, never in the middle of one.
                if (mainPageLoaded) {
                    hideVideo();
                } else {
                    mediaPlayer.seekTo(VIDEO_LOOPING_AT);
                }
            }
        });

        splash.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash));
        splash.requestFocus();
        splash.start();
    }

    public class UserInfo {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void getIds(String uid) {
            currentUser = uid;
        }
    }

    private void initWeb() {
        mainWeb.setWebChromeClient(new WebChromeClient());
        mainWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Answers every HTTP authentication challenge with fixed credentials, whatever the
                // host or realm.
                handler.proceed("<USERNAME>", "<PASSWORD>");
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures count, so a failed image or script does not keep the
                // splash looping.
                if (request.isForMainFrame()) {
                    loadingError = true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                loadingError = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True keeps the WebView from loading the URL itself, so video links never
                // navigate the page away.
                boolean result = true;

                // if url is the video url, switch to player activity
                if (url.startsWith("http://www.storyhost.example/tv/lg/video?bookid=")) {
                    String previousUrl = playingUrl;
                    playingUrl = url;
                    Date now = new Date();
                    // Launches unless the same link came back within 2000 ms: the same link at 0
                    // ms launches, at 1500 ms is ignored, and at 2100 ms launches again.
                    // playingUrl updates even when the link is ignored, but lastPlaying updates
                    // only on a launch.
                    if (lastPlaying == null || !url.equals(previousUrl) || (now.getTime() - lastPlaying.getTime() >= DOUBLE_LINK_TRIGGER_DELAY)) {
                        String bookId = url.substring(url.lastIndexOf("=") + 1);
                        Formatter formatter = new Formatter();
                        // The folder is the id's last digit and the file name is the id
                        // zero-padded to eight digits: bookid=12345 gives
                        // videos720/5/video_00012345.mp4.
                        url = formatter.format("http://file.storyhost.example/books/videos720/%d/video_%08d.mp4", Integer.parseInt(bookId.substring(bookId.length() - 1)), Integer.parseInt(bookId)).toString();
                        Intent player = new Intent(MainActivity.this, PlayerActivity.class);
                        player.putExtra("url", url);
                        player.putExtra("userId", currentUser);
                        player.putExtra("bookId", bookId);
                        MainActivity.this.startActivity(player);
                        lastPlaying = now;
                    }
                } else if (url.startsWith("http://www.storyhost.example/tv/lg/video_get-book-info?bookid=")) {
                    // Makes the page pass its uid variable to the __userInfo bridge, which fills
                    // currentUser, then lets the book info page load as usual.
                    mainWeb.loadUrl("javascript:__userInfo.getIds(uid);");
                    result = super.shouldOverrideUrlLoading(view, url);
                } else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }

                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only finishes before the first success matter: an error-free one marks the page
                // loaded, otherwise the connection error dialog shows.
                if (!mainPageLoaded && !loadingError) {
                    mainPageLoaded = true;
                } else if (!mainPageLoaded) {
                    Utils.showErrorDialog(MainActivity.this, R.string.error_unable_to_connect_ours);
                }
            }
        });
        mainWeb.getSettings().setJavaScriptEnabled(true);
        mainWeb.setPadding(0, 0, 0, 0);
        mainWeb.setInitialScale(getScale());
        mainWeb.loadUrl(Config.SERVER_URL);
        mainWeb.addJavascriptInterface(new UserInfo(), "__userInfo");
        hookPaymentInterface();

        // WebView remote debugging is enabled only for debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    private void hookPaymentInterface() {
        mainWeb.addJavascriptInterface(new AliPayUtil(mainWeb, this), "__payment");
        mainWeb.addJavascriptInterface(new AliAccount(mainWeb, this), "__info");
    }

    private void hideVideo() {
        mainWeb.requestFocus();
        splash.setVisibility(View.INVISIBLE);
        splash.stopPlayback();
    }

    /**
     * Initial zoom in percent that fits a 1280-pixel-wide page to the screen: a screen 1920 px
     * wide gives 1.5, so 150, and 1280 px gives 100.
     */
    private int getScale() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int w = size.x;
        Double val = new Double(w) / new Double(1280);
        val = val * 100d;
        return val.intValue();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled() && mainWeb.getUrl() != null) {
            // Stripping '#' lets a home URL with a trailing fragment marker still match the home
            // addresses below.
            String currentUrl = mainWeb.getUrl().replace("#", "");

            // On inner server pages the page's lastPage() script handles Back and the key is
            // consumed; on the home addresses or other sites the default handling closes the
            // activity.
            if (currentUrl.startsWith(Config.BASE_SERVER_URL)
                    && !currentUrl.equals(Config.BASE_SERVER_URL + "/")
                    && !currentUrl.equals(Config.BASE_SERVER_URL + "/index")
                    && !currentUrl.equals(Config.SERVER_URL + "/index")
                    && !currentUrl.equals(Config.SERVER_URL + "/")
                    && !currentUrl.equals(Config.SERVER_URL)) {
                mainWeb.loadUrl("javascript:lastPage();");
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view named after this activity on every resume and starts the Umeng
        // session that onPause ends.
        Tracker t = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        t.setPage(this.getLocalClassName());
        t.setScreenName(this.getLocalClassName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
