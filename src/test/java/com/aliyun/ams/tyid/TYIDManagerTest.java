/*
 * Tests TYIDManager against a service object installed through TyidServices, covering how get
 * finds the manager, synchronous queries, asynchronous results through callbacks and handlers,
 * service errors, argument checks, the shape of the requests sent and behavior when the service is
 * dead. setUp resets the process-wide manager before each test, so no state carries over.
 */
package com.aliyun.ams.tyid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.TyidServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class TYIDManagerTest {
    private Context context;
    private TyidServiceStandIn service;
    private TYIDManager manager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // install forgets any earlier manager and registers a fresh service object; get without a
        // service then returns that manager.
        service = TyidServices.install(context);
        manager = TYIDManager.get(context);
    }

    @Test
    public void getFindsTheServiceItWasHandedAndThrowsWithoutOne() throws Exception {
        // Once a manager exists, passing a null service still returns the same instance.
        assertSame(manager, TYIDManager.get(context, null));
        TyidServices.forgetManager();
        // After forgetting the manager, get throws whether or not a null service is passed.
        assertThrows(TYIDException.class, () -> TYIDManager.get(context));
        assertThrows(TYIDException.class, () -> TYIDManager.get(context, null));
    }

    @Test
    public void synchronousQueriesAskTheService() {
        // Each synchronous call returns the service's answer directly: 201 for login state, the
        // echoed appKey, 200 for logout.
        assertEquals(201, manager.yunosGetLoginState());
        assertEquals("key", manager.yunosPeekToken("key").getString("appKey"));
        assertEquals(200, manager.yunosLogout());
    }

    @Test
    public void asynchronousResultComesThroughTheCallbackOnTheGivenHandler() throws Exception {
        HandlerThread thread = new HandlerThread("callbacks");
        thread.start();
        BlockingQueue<Object[]> calls = new ArrayBlockingQueue<Object[]>(2);
        // The callback records its thread and result, or the exception if getResult throws, so the
        // test can check both.
        TYIDManagerCallback<Bundle> callback = future -> {
            try {
                calls.add(new Object[] {Thread.currentThread(), future.getResult()});
            } catch (Exception e) {
                calls.add(new Object[] {e});
            }
        };
        TYIDManagerFuture<Bundle> future = manager.yunosGetToken("key", callback, new Handler(thread.getLooper()));
        Object[] call = calls.poll(5, TimeUnit.SECONDS);
        // With a handler given, the callback runs on that handler's thread and sees the same
        // Bundle the future returns.
        assertSame(thread, call[0]);
        assertSame(future.getResult(), call[1]);
        assertEquals(200, future.getResult().getInt("code"));
        assertEquals("key", future.getResult().getString("appKey"));

        manager.yunosGetToken("key", callback, null);
        // With a null handler the callback is posted to the main looper, so nothing arrives until
        // that looper is idled.
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), calls.poll()[0]);
        thread.quit();
    }

    @Test
    public void serviceErrorCompletesTheFutureWithItsCodeAndMessage() throws Exception {
        TyidServices.forgetManager();
        manager = TYIDManager.get(context, new TyidServiceStandIn() {
            @Override
            public void yunosGetToken(ITYIDManagerResponse response, String appKey) throws RemoteException {
                // onError's code and message become the result Bundle's code and message rather
                // than an exception from getResult.
                response.onError(403, "refused");
            }
        });
        Bundle result = manager.yunosGetToken("key", null, null).getResult(5, TimeUnit.SECONDS);
        assertEquals(403, result.getInt("code"));
        assertEquals("refused", result.getString("message"));
    }

    @Test
    public void emptyArgumentsAreRefusedBeforeTheServiceIsCalled() {
        // Each call with an empty or null required argument throws IllegalArgumentException before
        // the service is reached.
        assertThrows(IllegalArgumentException.class, () -> manager.yunosRegister("", "secret", null, null, null));
        assertThrows(IllegalArgumentException.class, () -> manager.yunosLogin22("alice", null, "", null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> manager.yunosGetToken(null, null, null));
        assertThrows(IllegalArgumentException.class, () -> manager.yunosPeekToken(""));
        assertThrows(IllegalArgumentException.class, () -> manager.peekToken(""));
        assertThrows(IllegalArgumentException.class, () -> manager.yunosCommonApi(null, new HashMap<String, String>(), null, null));
    }

    @Test
    public void commonApiSendsOnlyEntriesWithKeyAndValue() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("api", "yunosGetQrCodeToken");
        // An empty value and an empty key are both dropped, leaving api and time, hence two JSON
        // entries.
        params.put("at", "");
        params.put("", "orphan");
        params.put("time", "42");
        Bundle sent = manager.yunosCommonApi(null, params, "secret", null).getResult();
        JSONObject json = new JSONObject(sent.getString("params"));
        assertEquals(2, json.length());
        assertEquals("42", json.getString("time"));
        // The secret travels beside the params JSON rather than inside it.
        assertEquals("secret", sent.getString("secret"));
    }

    @Test
    public void oauthCallsLeaveOutNullsAndNestExtrasUnderParams() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("scope", "user");
        // OAuth calls send the method name and an outer params Bundle; extras appear nested under
        // params inside it.
        Bundle sent = manager.yunosGenerateOAuthCode("key", extras, null, null).getResult();
        assertEquals("yunosGenerateOAuthCode", sent.getString("method"));
        Bundle params = sent.getBundle("params");
        assertEquals("key", params.getString("appKey"));
        assertEquals("user", params.getBundle("params").getString("scope"));

        params = manager.yunosCheckOAuthAppIdentity("key", null, null, "apk", null, null, null).getResult().getBundle("params");
        assertEquals("apk", params.getString("apkSign"));
        // Null arguments are left out entirely, so no key exists for them; with every argument
        // null the params Bundle is empty.
        assertFalse(params.containsKey("pluginName") || params.containsKey("sign") || params.containsKey("params"));
        assertTrue(manager.yunosGenerateOAuthToken(null, null, null).getResult().getBundle("params").isEmpty());
    }

    @Test
    public void deadServiceGivesMinusTenThroughTheCallbackAnd201OrNull() throws Exception {
        // With the service dead, an asynchronous call completes through the callback with code -10
        // once the main looper runs, login state reads 201, peekToken gives code 201 and
        // getLoginId gives null.
        service.setDead(true);
        BlockingQueue<Integer> codes = new ArrayBlockingQueue<Integer>(1);
        manager.yunosGetBarCode(future -> {
            try {
                codes.add(future.getResult().getInt("code"));
            } catch (Exception e) {
                codes.add(0);
            }
        }, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(-10), codes.poll());
        assertEquals(201, manager.yunosGetLoginState());
        assertEquals(201, manager.yunosPeekToken("key").getInt("code"));
        assertNull(manager.yunosGetLoginId());
    }
}
