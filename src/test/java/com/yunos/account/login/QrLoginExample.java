/*
 * Logs in by QR code end to end. The callback drives each step: on 10006 it stores the bar code,
 * draws it into the ImageView with PublicLib.showRand and has the TyidServiceStandIn scan it. On
 * 10001 it confirms the stored code under a user, and on 200 it releases the latch that the test
 * thread waits on.
 */
package com.yunos.account.login;

import android.app.Activity;
import android.widget.ImageView;

import com.aliyun.ams.qrcode.PublicLib;
import com.aliyun.ams.tyid.TYIDManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.TyidServiceStandIn;

/**
 * The account library's example: QR-code login against the TyidService stand-in, with the
 * phone's scan and confirm played through the stand-in. Left out of the test run; the README's
 * example command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class QrLoginExample {

    @Test
    public void loginByQrCode() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TyidServiceStandIn tyidService = new TyidServiceStandIn();
        // Done before QRCodeLoginManager is built; the final lookup then uses
        // TYIDManager.get(activity) without the service.
        TYIDManager.get(activity, tyidService);

        final ImageView qrCodeView = new ImageView(activity);
        final CountDownLatch loggedIn = new CountDownLatch(1);
        // A one-element array lets the anonymous callback keep the bar code from its 10006 call to
        // its 10001 call, since captured locals must be effectively final.
        final String[] barCode = new String[1];
        QRCodeLoginManager loginManager = new QRCodeLoginManager(activity);
        loginManager.qrCodeLoginHandle(qrCodeView, new QRCodeLoginCallback() {
            @Override
            public void onQRCodeLoginResult(int code, String message) {
                System.out.println("(" + code + ", " + message + ")");
                if (code == 10006) {
                    barCode[0] = message;
                    PublicLib.showRand(activity, message, qrCodeView);
                    System.out.println("bar code drawn: " + (qrCodeView.getDrawable() != null));
                    System.out.println("phone scans the bar code");
                    tyidService.codes.scan(message);
                } else if (code == 10001) {
                    System.out.println("phone confirms the login");
                    tyidService.codes.confirm(barCode[0], "example-user");
                } else if (code == 200) {
                    loggedIn.countDown();
                }
            }
        });
        // await returns false if no 200 arrived within 30 s, which ends the run with an
        // AssertionError.
        if (!loggedIn.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("no login within 30 s");
        }
        // Stops the polling before the login id is printed.
        loginManager.clearQrCodeLoginManager();
        System.out.println("logged in as " + TYIDManager.get(activity).yunosGetLoginId());
    }
}
