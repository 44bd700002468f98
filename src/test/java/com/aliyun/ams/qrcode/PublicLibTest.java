/*
 * Robolectric tests for the PublicLib helpers: field validators, QR bitmap drawing, broadcasts,
 * package version lookup, network state, the device message, masking, stream copying, bitmap
 * decoding, toasts, command execution and system properties. Each test calls the static helper
 * directly against the test application or a throwaway activity and checks the outcome through
 * shadows.
 */
package com.aliyun.ams.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PublicLibTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Robolectric application serves as the Context for the helpers and records the broadcasts
     * sent through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void validatorsFollowTheirRules() {
        assertTrue(PublicLib.validEmail("tv-user.1@mail.example.com"));
        assertFalse(PublicLib.validEmail("tv-user@example"));
        assertFalse(PublicLib.validEmail(null));
        // Password rules seen here: six characters pass, five or twenty-one fail, and an
        // underscore fails even within length.
        assertTrue(PublicLib.validSetPass("abc123"));
        assertFalse(PublicLib.validSetPass("abc12"));
        assertFalse(PublicLib.validSetPass("abc123abc123abc123abc"));
        assertFalse(PublicLib.validSetPass("abc_123"));
        // With length 5, five digits pass while six or one fail; with length 0, twenty digits
        // pass.
        assertTrue(PublicLib.validNum("12345", 5));
        assertFalse(PublicLib.validNum("123456", 5));
        assertFalse(PublicLib.validNum("1", 5));
        assertTrue(PublicLib.validNum("12345678901234567890", 0));
        // A mobile number passes with eleven digits starting with 1; a leading 2 or only ten
        // digits fail.
        assertTrue(PublicLib.validMobile("13812345678"));
        assertFalse(PublicLib.validMobile("23812345678"));
        assertFalse(PublicLib.validMobile("1381234567"));
    }

    @Test
    public void qrCodeBitmapPaintsTheDarkModulesAndShowRandSetsIt() throws Exception {
        // The expected matrix uses the same charset, margin 1 and 270 by 270 size the helper is
        // checked against, so pixels can be compared one to one.
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode("code-1", BarcodeFormat.QR_CODE, 270, 270, hints);
        Bitmap bitmap = PublicLib.create2DCode("code-1");
        assertEquals(matrix.getWidth(), bitmap.getWidth());
        // Sampling every seventh row and fifth column keeps the check short while still crossing
        // many modules.
        for (int y = 0; y < matrix.getHeight(); y += 7) {
            for (int x = 0; x < matrix.getWidth(); x += 5) {
                // A dark module must be opaque black 0xff000000 and a light one fully transparent
                // 0.
                assertEquals(matrix.get(x, y) ? 0xff000000 : 0, bitmap.getPixel(x, y));
            }
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        // showRand must draw the code into the given ImageView, leaving it with a drawable.
        PublicLib.showRand(activity, "code-1", view);
        assertNotNull(view.getDrawable());
    }

    @Test
    public void logoutAndFinishBroadcasts() {
        PublicLib.sendLogoutBroadcast(app);
        PublicLib.sendPreActivityFinishBroadcast(app);
        // Broadcasts are checked in send order: logout first, carrying the success flag, then the
        // finish action.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(Config.LOGOUT_ACCOUNT_ACTION, sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("aliyun_account_logout_success", false));
        assertEquals(Config.FINISH_ACTIVITY_ACTION, sent.get(1).getAction());
    }

    @Test
    public void versionOfTheAccountAppWhenAbsentAndInstalled() {
        // Before com.yunos.account is installed the lookups fall back to 0 and null; after
        // installing a PackageInfo they report its code and name.
        assertEquals(0, PublicLib.getVersioncode(app));
        assertNull(PublicLib.getVersionName(app));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.yunos.account";
        info.versionCode = 7;
        info.versionName = "1.7";
        shadowOf(app.getPackageManager()).installPackage(info);
        assertEquals(7, PublicLib.getVersioncode(app));
        assertEquals("1.7", PublicLib.getVersionName(app));
    }

    @Test
    public void networkAvailability() {
        // Robolectric starts with an active network; clearing it must make the helper report none.
        assertTrue(PublicLib.isNetworkAvailable(app));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(PublicLib.isNetworkAvailable(app));
    }

    @Test
    public void userMessageFallsBackToTheAllZeroUuid() throws Exception {
        // With no device identifier available in the test runtime, the message uses the fallback
        // UUID, while the OS version comes straight from Build.
        JSONObject message = new JSONObject(PublicLib.collectUserMessage(app));
        assertEquals("00000000000000000000000000000000", message.getString("UUID"));
        assertEquals(android.os.Build.VERSION.RELEASE, message.getString("os_version"));
        // Only a prefix is checked, since the helper may add text after Build.MODEL.
        assertTrue(message.getString("model").startsWith(android.os.Build.MODEL));
    }

    @Test
    public void replaceByAsteriskMasksEveryOccurrenceOfTheEnds() {
        // Every occurrence of the first and last characters becomes an asterisk: abcb has ends a
        // and b, giving **c*, and ab comes back empty.
        assertEquals("", PublicLib.replaceByAsterisk("ab"));
        assertEquals("*b*", PublicLib.replaceByAsterisk("abc"));
        assertEquals("**c*", PublicLib.replaceByAsterisk("abcb"));
    }

    @Test
    public void streamHelpers() throws Exception {
        byte[] text = "淘TV stream".getBytes(StandardCharsets.UTF_8);
        // A null charset still decodes these UTF-8 bytes correctly, and copyStream returns the
        // number of bytes copied.
        assertEquals("淘TV stream", PublicLib.streamToString(new ByteArrayInputStream(text), null));
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        assertEquals(text.length, PublicLib.copyStream(new ByteArrayInputStream(text), copy));
        assertEquals("淘TV stream", copy.toString("UTF-8"));
    }

    @Test
    public void readBitmapDecodesInRgb565() {
        Bitmap bitmap = PublicLib.readBitmap(app, android.R.drawable.btn_star_big_on);
        // readBitmap decodes resources in RGB_565, two bytes per pixel with no alpha.
        assertEquals(Bitmap.Config.RGB_565, bitmap.getConfig());
    }

    @Test
    public void toastShowsTheMessageOnlyWhenThereIsOne() {
        // A null message shows no toast at all; a real one becomes the latest toast text.
        PublicLib.toastMessage(app, null);
        assertNull(ShadowToast.getLatestToast());
        PublicLib.toastMessage(app, "logged in");
        assertEquals("logged in", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doExecRunsTheCommand() throws Exception {
        File made = new File(folder.getRoot(), "made");
        // do_exec runs the string as a command on the host, so the file existing right after
        // proves the command finished before do_exec returned.
        PublicLib.do_exec("touch " + made.getPath());
        assertTrue(made.exists());
    }

    @Test
    public void systemPropertiesAndDebugSwitch() {
        // An unset property yields the given default.
        assertEquals("fallback", PublicLib.getSystemProperty("ro.test.unset", "fallback"));
        assertFalse(com.yunos.account.login.Config.isDebug());
        // The debug switch matches yes case-insensitively and as the whole value: YeS turns it on,
        // yes please does not.
        ShadowSystemProperties.override("log.account.debugmode", "YeS");
        assertTrue(com.yunos.account.login.Config.isDebug());
        ShadowSystemProperties.override("log.account.debugmode", "yes please");
        assertFalse(com.yunos.account.login.Config.isDebug());
    }
}
