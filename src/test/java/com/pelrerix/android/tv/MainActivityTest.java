/*
 * Robolectric tests of MainActivity's web shell: the site loaded with its scale and JavaScript
 * bridges, the looping splash video that hides once the page loads, error dialogs, link
 * interception that opens the player, the back key, and analytics on resume and pause. setUp
 * builds a resumed activity and pulls the WebView, its client and the splash view from it, and
 * each test drives the client's callbacks directly.
 */
package com.pelrerix.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.google.android.gms.analytics.Tracker;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/**
 * ScaleWebViewShadow replaces the WebView's shadow so the test can read the initial scale the
 * activity sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScaleWebViewShadow.class)
public class MainActivityTest {
    private static final String VIDEO_LINK = "http://www.storyhost.example/tv/lg/video?bookid=123";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    private VideoView splash;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView);
        client = shadowOf(web).getWebViewClient();
        splash = activity.findViewById(R.id.splash);
    }

    /** Records what the splash's completion and prepared listeners do to the player. */
    private static class RecordingPlayer extends MediaPlayer {
        /**
         * -1 means seekTo was never called.
         */
        int seekedTo = -1;
        boolean started;
        OnSeekCompleteListener seekListener;

        @Override
        public void seekTo(int msec) {
            // Only records the position, so no real playback is needed.
            seekedTo = msec;
        }

        @Override
        public void start() {
            started = true;
        }

        @Override
        public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
            // Keeps the listener so the test can fire seek completion itself.
            seekListener = listener;
        }
    }

    @Test
    public void mainScreenLoadsTheSiteScaledWithItsBridges() {
        assertEquals("http://www.storyhost.example/tv/lg", shadowOf(web).getLastLoadedUrl());
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // The scale fits a 1280-pixel-wide page to the screen: a 1920-pixel width gives 1920 * 100
        // / 1280 = 150, integer division dropping any fraction.
        assertEquals(width * 100 / 1280, ((ScaleWebViewShadow) Shadow.extract(web)).initialScale);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // __userInfo must be the activity's UserInfo; the payment and info bridges only need to
        // exist.
        assertTrue(shadowOf(web).getJavascriptInterface("__userInfo") instanceof MainActivity.UserInfo);
        assertNotNull(shadowOf(web).getJavascriptInterface("__payment"));
        assertNotNull(shadowOf(web).getJavascriptInterface("__info"));
        // The splash plays the raw splash resource and is already started after setup.
        assertEquals("android.resource://com.pelrerix.android.tv/" + R.raw.splash, shadowOf(splash).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(splash).getCurrentVideoState());
    }

    @Test
    public void splashLoopsUntilThePageHasLoadedThenHides() {
        RecordingPlayer player = new RecordingPlayer();
        // Until the page has loaded, completion seeks to 3450 ms and the seek-complete listener
        // restarts playback, so the tail loops and the splash stays visible.
        shadowOf(splash).getOnPreparedListener().onPrepared(player);
        shadowOf(splash).getOnCompletionListener().onCompletion(player);
        assertEquals(3450, player.seekedTo);
        player.seekListener.onSeekComplete(player);
        assertTrue(player.started);
        assertEquals(View.VISIBLE, splash.getVisibility());

        // After the main page finishes, the next completion hides and stops the splash without
        // showing any error.
        client.onPageFinished(web, com.pelrerix.android.tv.Config.SERVER_URL);
        shadowOf(splash).getOnCompletionListener().onCompletion(new RecordingPlayer());
        assertEquals(View.INVISIBLE, splash.getVisibility());
        assertEquals(ShadowVideoView.STOP, shadowOf(splash).getCurrentVideoState());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedFirstLoadShowsTheConnectError() {
        // An error on the main URL followed by its finish shows the connect error dialog.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", com.pelrerix.android.tv.Config.SERVER_URL);
        client.onPageFinished(web, com.pelrerix.android.tv.Config.SERVER_URL);
        assertEquals(activity.getString(R.string.error_unable_to_connect_ours),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void failedSubResourceLeavesTheLoadedPageAlone() {
        // A request not for the main frame, here a failed favicon fetch.
        WebResourceRequest favicon = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(com.pelrerix.android.tv.Config.SERVER_URL + "/favicon.ico"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        // An error on this sub-resource must neither raise the dialog nor keep the splash from
        // hiding.
        client.onReceivedError(web, favicon, null);
        client.onPageFinished(web, com.pelrerix.android.tv.Config.SERVER_URL);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(splash).getOnCompletionListener().onCompletion(new RecordingPlayer());
        assertEquals(View.INVISIBLE, splash.getVisibility());
    }

    @Test
    public void videoLinkOpensThePlayerOnceWithinTwoSeconds() {
        // The video link is consumed and starts PlayerActivity with a file URL built from bookid:
        // 123 gives folder 3 and the eight-digit name 00000123, 45 gives folder 5 and 00000045.
        assertTrue(client.shouldOverrideUrlLoading(web, VIDEO_LINK));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://file.storyhost.example/books/videos720/3/video_00000123.mp4", player.getStringExtra("url"));
        assertEquals("123", player.getStringExtra("bookId"));

        assertTrue(client.shouldOverrideUrlLoading(web, VIDEO_LINK));
        // Repeating the same link right away is still consumed but starts no second player.
        assertNull(shadowOf(activity).getNextStartedActivity());

        client.shouldOverrideUrlLoading(web, "http://www.storyhost.example/tv/lg/video?bookid=45");
        assertEquals("http://file.storyhost.example/books/videos720/5/video_00000045.mp4",
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void bookInfoLinkAsksThePageForTheUidThatGoesToThePlayer() {
        // A book-info link makes the page call back __userInfo.getIds with its uid.
        client.shouldOverrideUrlLoading(web, "http://www.storyhost.example/tv/lg/video_get-book-info?bookid=123");
        assertEquals("javascript:__userInfo.getIds(uid);", shadowOf(web).getLastLoadedUrl());

        ((MainActivity.UserInfo) shadowOf(web).getJavascriptInterface("__userInfo")).getIds("u42");
        client.shouldOverrideUrlLoading(web, VIDEO_LINK);
        // The uid given to getIds is passed to the player as userId.
        assertEquals("u42", shadowOf(activity).getNextStartedActivity().getStringExtra("userId"));
    }

    @Test
    public void backRunsLastPageOnAnInnerPageOnlyAndDefaultsOnHome() {
        KeyEvent back = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING);
        ReflectionHelpers.setField(shadowOf(web), "originalUrl", null); // no page committed yet, as during the splash
        // Back with no page yet must not fail; on the home URL back keeps default handling, so
        // nothing else is loaded.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        web.loadUrl(com.pelrerix.android.tv.Config.SERVER_URL);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(com.pelrerix.android.tv.Config.SERVER_URL, shadowOf(web).getLastLoadedUrl());

        web.loadUrl(com.pelrerix.android.tv.Config.SERVER_URL + "/book#top");
        // On an inner page back is consumed and runs the page's lastPage function.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertEquals("javascript:lastPage();", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void resumeSendsAScreenViewAndPauseReachesMobclickAgent() {
        // Resuming during setup sent a screenview hit named MainActivity.
        Tracker tracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        List<Map<String, String>> hits = tracker.getHits();
        Map<String, String> last = hits.get(hits.size() - 1);
        assertEquals("screenview", last.get("&t"));
        assertEquals("MainActivity", last.get("&cd"));
        List<String> events = MobclickAgent.getEvents();
        // The MobclickAgent used here records resume and pause events in order.
        assertEquals("resume:MainActivity", events.get(events.size() - 1));

        controller.pause();
        events = MobclickAgent.getEvents();
        assertEquals("pause:MainActivity", events.get(events.size() - 1));
        controller.resume();
        // Each resume adds exactly one more hit.
        assertEquals(hits.size() + 1, tracker.getHits().size());
    }
}
