/*
 * Server address constants, each later one built by appending a path segment to the previous one.
 */
package com.pelrerix.android.tv;

public class Config {
    public static final String BASE_SERVER_URL = "http://www.storyhost.example/tv";
    public static final String SERVER_URL = BASE_SERVER_URL + "/lg";
    public static final String SERVER_VIDEO_URL = Config.SERVER_URL + "/video-log";
}
