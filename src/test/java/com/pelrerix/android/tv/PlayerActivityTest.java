/*
 * Drives PlayerActivity through Robolectric. Each test starts a PlayLogServer and launches
 * MainActivity. It gives MainActivity a user id through its WebView's JavaScript interface and a
 * video link through its WebViewClient, then builds PlayerActivity from the intent MainActivity
 * started. Tests fire the VideoView's listeners, key events and lifecycle steps by hand and check
 * the view, the dialog and the finishing state. The last test runs the HttpService intent issued
 * on destroy and reads the record the server received.
 */
package com.pelrerix.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Map;

import stubs.PlayLogServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The URI the player is expected to receive for the bookid=123 link that launch sends.
     */
    private static final String URL = "http://file.storyhost.example/books/videos720/3/video_00000123.mp4";

    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private VideoView video;
    private PlayLogServer playLog;

    @Before
    public void launch() throws Exception {
        playLog = PlayLogServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.webView);
        ((MainActivity.UserInfo) shadowOf(web).getJavascriptInterface("__userInfo")).getIds("u42");
        // Acts as if the page navigated to a video link; the test relies on MainActivity starting
        // PlayerActivity in response.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.storyhost.example/tv/lg/video?bookid=123");
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup runs create, start and resume, so playback has already begun when the tests start.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        video = activity.findViewById(R.id.videoView);
    }

    @After
    public void stopServer() {
        playLog.stop();
    }

    @Test
    public void playsTheUrlHidesProgressWhenPreparedAndFinishesOnCompletion() {
        assertEquals(URL, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        View progress = activity.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Robolectric never prepares media on its own, so the prepared listener is called by hand
        // with a fresh MediaPlayer.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, progress.getVisibility());

        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningToThePlayerPlaysOnFromWhereItLeft() {
        video.seekTo(5000);
        // After a full pause and stop, returning must restart playback at the 5000 ms seeked to
        // before.
        controller.pause().stop().restart().resume();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(5000, video.getCurrentPosition());
    }

    @Test
    public void errorShowsTheUnableToPlayDialog() {
        // onError must return true, which marks the error as handled; the latest AlertDialog then
        // shows the unable-to-play text.
        assertTrue(shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals(activity.getString(R.string.error_unable_to_play),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backFinishes() {
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroySendsThePlayRecordToThePlayLog() throws Exception {
        // Robolectric only records the started service, so the HttpService is built and run from
        // that intent with flags 0 and startId 1.
        controller.pause().stop().destroy();
        Intent record = shadowOf(activity).getNextStartedService();
        assertEquals(HttpService.class.getName(), record.getComponent().getClassName());
        Robolectric.buildService(HttpService.class, record).create().startCommand(0, 1);

        // awaitRecord returns null after 10 s with no record, and the following get then fails the
        // test.
        Map<String, String> sent = playLog.awaitRecord(10000);
        assertEquals("u42", sent.get("userId"));
        assertEquals("123", sent.get("bookId"));
        // beginTime is in seconds: it must lie within 60 s of now, with now computed as millis /
        // 1000.
        long beginTime = Long.parseLong(sent.get("beginTime"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - beginTime) < 60);
        assertTrue(Long.parseLong(sent.get("totalPlay")) >= 0);
    }
}
