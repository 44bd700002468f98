package com.pelrerix.android.tv;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * The app's start: launches MainActivity as the launcher would and prints what the screen did.
 * Left out of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScaleWebViewShadow.class)
public class Start {

    @Test
    public void launch() {
        // setup() runs create, start and resume, so the page load and the splash video are already
        // set when the prints run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        VideoView splash = activity.findViewById(R.id.splash);
        // Prints null when no URL was loaded.
        System.out.println("Loaded URL: " + shadowOf(web).getLastLoadedUrl());
        // The cast holds only because @Config installs ScaleWebViewShadow. Without it this throws
        // ClassCastException.
        System.out.println("Scale: " + ((ScaleWebViewShadow) Shadow.extract(web)).initialScale);
        System.out.println("Splash video: " + shadowOf(splash).getVideoURIString());
    }
}
