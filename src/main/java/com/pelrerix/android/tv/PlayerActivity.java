/*
 * Plays the video whose address arrives in the url extra, hides a progress bar once the player is
 * prepared, and closes itself when playback ends or Back is pressed. The playback position is
 * saved on pause and restored on resume. The time between each resume and the next pause is summed
 * as watch time. When the activity is destroyed it starts HttpService with the user id, the book
 * id, the start time and the total watch time, with both times in seconds.
 */
package com.pelrerix.android.tv;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.TimeZone;

public class PlayerActivity extends Activity {
    private VideoView mainVideo;
    /**
     * Captured once when playback first starts; its epoch milliseconds are sent as the session
     * start.
     */
    private Calendar beginTime;
    /**
     * Wall-clock time of the latest start or resume; countDuration measures the watch interval
     * from it.
     */
    private long lastBegin;
    /**
     * Accumulated watch time in milliseconds.
     */
    private long totalPlay = 0;
    /**
     * Playback position in ms saved at pause so that resumePlay can continue from it; it is 0 on
     * the first resume.
     */
    private int position = 0;
    private ProgressBar progressBar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);
        initVideo();
        progressBar = findViewById(R.id.progressBar);
    }

    private void initVideo() {
        mainVideo = findViewById(R.id.videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(mainVideo);
        mainVideo.setMediaController(controller);
        mainVideo.setVisibility(View.VISIBLE);

        mainVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                progressBar.setVisibility(View.GONE);
            }
        });

        mainVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mainVideo.stopPlayback();
                finish();
            }
        });

        mainVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Utils.showErrorDialog(PlayerActivity.this, R.string.error_unable_to_play);
                return true;
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        mainVideo.setVideoURI(Uri.parse(url));
        mainVideo.requestFocus();
        mainVideo.start();

        beginTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        lastBegin = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        mainVideo.stopPlayback();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The position is read before pausing so that the next resumePlay seeks back to it.
        position = mainVideo.getCurrentPosition();
        mainVideo.pause();
        super.onPause();
        MobclickAgent.onPause(this);
        // Adds the interval since the last start or resume to totalPlay.
        countDuration();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tracker t = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        t.setPage(this.getLocalClassName());
        t.setScreenName(this.getLocalClassName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
        MobclickAgent.onResume(this);
        // Also runs right after onCreate, where it seeks to 0 and restarts the watch interval.
        resumePlay();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back stops playback and finishes without waiting for the completion listener.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mainVideo.stopPlayback();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Intent intent = new Intent(this, HttpService.class);
        intent.putExtra("userId", getIntent().getStringExtra("userId"));
        intent.putExtra("bookId", getIntent().getStringExtra("bookId"));
        // Both times are sent as whole seconds, rounded: a totalPlay of 61,499 ms becomes 61 and
        // 61,500 ms becomes 62.
        intent.putExtra("beginTime", Math.round(beginTime.getTimeInMillis() / 1000.0));
        intent.putExtra("totalPlay", Math.round(totalPlay / 1000.0));
        startService(intent);
    }

    private void resumePlay() {
        mainVideo.seekTo(position);
        mainVideo.start();
        lastBegin = System.currentTimeMillis();
    }

    private void countDuration() {
        long now = System.currentTimeMillis();
        long local = now - lastBegin;
        // A negative interval, as when the clock was set back, adds nothing.
        if (local >= 0) {
            totalPlay += local;
        }
    }
}
