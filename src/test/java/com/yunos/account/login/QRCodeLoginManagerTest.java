/*
 * Tests QRCodeLoginManager against a TyidServiceStandIn installed on the application context.
 * Setup starts login handling with an ImageView and a callback that queues "code message" strings,
 * and next waits up to 8 s for each. Every test first takes the 10006 result carrying the bar
 * code, then moves that code's state through service.codes and checks the next result. @After
 * clears the manager so no polling goes on past a test.
 */
package com.yunos.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.ImageView;

import com.aliyun.ams.tyid.TyidServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.TyidServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class QRCodeLoginManagerTest {
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    private TyidServiceStandIn service;
    private QRCodeLoginManager manager;

    @Before
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        service = TyidServices.install(context);
        manager = new QRCodeLoginManager(context);
        manager.qrCodeLoginHandle(new ImageView(context), (code, message) -> results.add(code + " " + message));
    }

    @After
    public void stop() {
        manager.clearQrCodeLoginManager();
    }

    private String next() throws InterruptedException {
        return results.poll(8, TimeUnit.SECONDS);
    }

    private String barCode() throws InterruptedException {
        String first = next();
        // The message is taken as the part after the first space, so a bar code containing spaces
        // would be cut short.
        assertEquals("10006", first.split(" ")[0]);
        return first.split(" ")[1];
    }

    @Test
    public void barCodeScannedAndConfirmedLogsIn() throws Exception {
        String url = barCode();
        // A scan yields 10001 and a confirm yields 200, after which the confirming user is the
        // login id.
        service.codes.scan(url);
        assertEquals("10001 mobile scan QRCode success", next());
        service.codes.confirm(url, "alice");
        assertEquals("200 login by barcode success", next());
        assertEquals("alice", com.aliyun.ams.tyid.TYIDManager.get(RuntimeEnvironment.getApplication()).yunosGetLoginId());
    }

    @Test
    public void expiredCodeBringsANewBarCode() throws Exception {
        String url = barCode();
        // Expiring the code yields 10004, followed by a fresh 10006 whose bar code differs from
        // the expired one.
        service.codes.expire(url);
        assertEquals("10004 QRCode expired", next());
        assertNotEquals(url, barCode());
    }

    @Test
    public void serviceDyingWhilePollingIsReported() throws Exception {
        barCode();
        // A dead service during polling gives -10 with an empty message, hence the trailing space.
        service.setDead(true);
        assertEquals("-10 ", next());
    }

    @Test
    public void clearingStopsThePolling() throws Exception {
        barCode();
        // 10000 arrives while the code is still unscanned; after clearing, no result may come
        // within 4.5 s.
        assertEquals("10000 login start state", next());
        manager.clearQrCodeLoginManager();
        assertNull(results.poll(4500, TimeUnit.MILLISECONDS));
    }
}
