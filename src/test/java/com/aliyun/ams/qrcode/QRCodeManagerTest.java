/*
 * Runs QRCodeManager against a local HTTPS login server to check the QR-code fetch, the token poll
 * before and after confirmation, argument checks, a timeout and a refused certificate. Tests that
 * point Config.TAOBAO_QR_CODE at another port rely on stop restoring it, since it is a shared
 * static.
 */
package com.aliyun.ams.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import stubs.QrCodeBook;
import stubs.QrLoginServer;

@RunWith(RobolectricTestRunner.class)
public class QRCodeManagerTest {
    private static final String CODE_URL = Config.TAOBAO_QR_CODE;

    private QrLoginServer server;
    private QRCodeManager manager;

    @Before
    public void start() throws Exception {
        // The login server listens on the default HTTPS port using the keystore given here.
        server = QrLoginServer.start(443, "stubs/qrlogin.jks");
        manager = new QRCodeManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.stop();
        // Restores the shared URL that some tests rewrite, so later tests start from the default.
        Config.TAOBAO_QR_CODE = CODE_URL;
    }

    @Test
    public void qrCodeAndTokenComeFromTheLoginServer() {
        Bundle code = manager.getQRCode();
        assertTrue(code.getBoolean("success"));
        assertEquals("", code.getString("message"));
        // The server's last recorded dsp value must be 淘TV, non-ASCII character included.
        assertEquals("淘TV", server.lastDsp());
        long t = code.getLong("t");
        String at = code.getString("at");
        // Polled before confirmation, the token call answers code 10000.
        assertEquals("10000", manager.getQRToken(t, at).getString("code"));

        server.codes.confirm(code.getString("url"), "alice");
        Bundle token = manager.getQRToken(t, at);
        assertEquals(QrCodeBook.CONFIRMED, token.getString("code"));
        // The issued token must not appear in any logged line.
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
            assertFalse(line.msg.contains(token.getString("token")));
        }
        // Redeeming the token on the server gives back the user who confirmed the code.
        assertEquals("alice", server.codes.redeem(token.getString("token")));
    }

    @Test
    public void missingTimeOrAtAsksNothing() {
        // With the server stopped, a negative time or null at returns an empty bundle without any
        // request, while valid arguments reach the network and fail with -10000.
        server.stop();
        assertTrue(manager.getQRToken(-1, "at").isEmpty());
        assertTrue(manager.getQRToken(1, null).isEmpty());
        assertEquals("-10000", manager.getQRToken(1, "at").getString("code"));
    }

    @Test
    public void silentServerTimesOut() throws Exception {
        // The socket accepts connections but never answers, so getQRCode must give up on its own
        // and return -10000 within the 30-second wait.
        try (ServerSocket silent = new ServerSocket(8444)) {
            Config.TAOBAO_QR_CODE = CODE_URL.replace("taobao.com/", "taobao.com:8444/");
            Future<Bundle> code = Executors.newSingleThreadExecutor().submit(manager::getQRCode);
            assertEquals("-10000", code.get(30, TimeUnit.SECONDS).getString("code"));
        }
    }

    @Test
    public void untrustedCertificateIsRefused() throws Exception {
        // This server presents a certificate the platform doesn't trust; the code request fails
        // with -10000 and carries no url.
        QrLoginServer untrusted = QrLoginServer.start(8443, "stubs/untrusted.jks");
        Config.TAOBAO_QR_CODE = CODE_URL.replace("taobao.com/", "taobao.com:8443/");
        try {
            Bundle code = manager.getQRCode();
            assertEquals("-10000", code.getString("code"));
            assertFalse(code.containsKey("url"));
        } finally {
            untrusted.stop();
        }
    }
}
