/*
 * Tests AccountAuthClient against an AccountServiceStandIn bound for the client and a
 * TyidServiceStandIn installed by TyidServices. Callback results go into one blocking queue, as
 * "message code" strings or booleans, and next takes them one at a time. logIn completes a
 * bar-code login for the TyidServiceStandIn, and loginBroadcast plays the broadcast the client
 * waits for after opening the login screen. The client is released in @After unless the test
 * already released it.
 */
package com.yunos.account.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.aliyun.ams.tyid.TYIDManager;
import com.aliyun.ams.tyid.TyidServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.AccountServiceStandIn;
import stubs.QrCodeBook;
import stubs.TopGateway;
import stubs.TyidServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthClientTest {
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
    private final AccountAuthClient.IAuthorizeCallback callback = new AccountAuthClient.IAuthorizeCallback() {
        @Override
        public void onAuthorizeEnd(int message, String code, Bundle bundle) {
            // String concatenation turns a null code into "null", so a failure reads as, for
            // example, "-1007 null".
            results.add(message + " " + code);
        }

        @Override
        public void onAuthorizeResult(boolean status) {
            results.add(status);
        }
    };

    private Activity activity;
    private TyidServiceStandIn tyidService;
    private AccountAuthClient client;
    private boolean released;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tyidService = TyidServices.install(activity);
        // The action and package must match the intent the client binds with; the shadow then
        // hands back the AccountServiceStandIn binder for it.
        Intent bind = new Intent("com.yunos.tv.accountservice").setPackage("com.yunos.account");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.yunos.account", "AuthorizeService"), new AccountServiceStandIn());
        client = new AccountAuthClient(activity, "key", "secret", "0");
        // Runs the main looper's queued work so the bind started by the constructor has completed
        // before any test runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void release() {
        if (!released) {
            client.release();
        }
    }

    private void logIn() throws Exception {
        QrCodeBook.Code code = tyidService.codes.issue();
        tyidService.codes.confirm(code.url, "alice");
        // Logs in with the second element of the status answer for the issued and confirmed code.
        TYIDManager.get(activity).yunosLoginByBarCode(tyidService.codes.status(code.t, code.at)[1], null, null);
    }

    private Object next() throws InterruptedException {
        // Returns null after 5 s without a result, which makes the caller's cast or comparison
        // fail.
        return results.poll(5, TimeUnit.SECONDS);
    }

    private void loginBroadcast(boolean success) {
        // The broadcast carries this app's package as "from" and the success flag; idling the
        // looper delivers it to the client's receiver.
        activity.sendBroadcast(new Intent("com.aliyun.xiaoyunmi.action.AYUN_LOGIN_BROADCAST")
                .putExtra("from", activity.getPackageName())
                .putExtra("aliyun_account_login_success", success));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loggedInAuthorizeGivesTheServicesCode() throws Exception {
        logIn();
        assertTrue(client.isLogin());
        client.authorizeAccount(new Bundle(), callback);
        // AccountServiceStandIn answers a UUID without its hyphens, hence 32 lowercase hex digits.
        assertTrue(((String) next()).matches("200 [0-9a-f]{32}"));
    }

    @Test
    public void loggedOutAuthorizeOpensTheLoginScreenAndGoesOnAfterLogin() throws Exception {
        assertFalse(client.isLogin());
        // Not logged in, so the client opens the login screen with from and force_login extras.
        // After a login and a success broadcast, it carries on to a 200 result.
        client.authorizeAccount(null, callback);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.yunos.account.AccountLoginIndex", login.getComponent().getClassName());
        assertEquals(activity.getPackageName(), login.getStringExtra("from"));
        assertTrue(login.getBooleanExtra("force_login", false));

        logIn();
        loginBroadcast(true);
        assertTrue(((String) next()).startsWith("200 "));
    }

    @Test
    public void eachClientOpensTheLoginScreenFromItsOwnContext() throws Exception {
        // Started from the Application context, the login screen needs FLAG_ACTIVITY_NEW_TASK. The
        // Activity-based client's intent must not carry it.
        AccountAuthClient appClient = new AccountAuthClient(activity.getApplication(), "key", "secret", "0");
        appClient.authorizeAccount(null, callback);
        Intent login = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.yunos.account.AccountLoginIndex", login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        client.authorizeAccount(null, callback);
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Released here because @After releases only the field client.
        appClient.release();
    }

    @Test
    public void failedLoginGivesMinus1007() throws Exception {
        client.authorizeAccount(null, callback);
        loginBroadcast(false);
        assertEquals("-1007 null", next());
    }

    @Test
    public void unboundServiceGivesMinus1004() throws Exception {
        // Once released the service is unbound, so even a logged-in user gets -1004.
        client.release();
        released = true;
        logIn();
        client.authorizeAccount(null, callback);
        assertEquals("-1004 null", next());
    }

    @Test
    public void isAuthorizedOnlyAfterAuthorization() throws Exception {
        // AccountServiceStandIn remembers authorized app keys, so the answer turns true only after
        // authorizeAccount with "key"; next at 310 drains that authorize result.
        client.isAuthorized(callback);
        assertEquals(false, next());
        logIn();
        client.authorizeAccount(null, callback);
        next();
        client.isAuthorized(callback);
        assertEquals(true, next());
    }

    @Test
    public void userInfoGivesNickAndAvatarOfAKnownSessionOnly() throws Exception {
        // Stopped in finally so a failed assertion does not leave the gateway running.
        TopGateway gateway = TopGateway.start();
        BlockingQueue<Bundle> answers = new LinkedBlockingQueue<Bundle>();
        try {
            client.getUserInfo("session-xiaoming", answers::add);
            Bundle user = answers.poll(5, TimeUnit.SECONDS);
            assertEquals("小明", user.getString("usernick"));
            assertEquals("http://wwc.taobaocdn.com/wangwang/headshow.htm?longId=" + URLEncoder.encode("小明", "GBK"),
                    user.getString("avatar"));
            // TreeMap orders the parameters by name. The sign is then rebuilt as secret +
            // name1value1name2value2… + secret, for example {a=1, b=2} gives "serpegi0w9imhesf".
            // That string is MD5-hashed as UTF-8 and written as 32 uppercase hex digits,
            // zero-padded by %032X.
            TreeMap<String, String> request = new TreeMap<String, String>(gateway.lastRequest());
            assertEquals("taobao.user.buyer.get", request.get("method"));
            assertEquals("key", request.get("app_key"));
            String sign = request.remove("sign");
            StringBuilder signed = new StringBuilder("secret");
            request.forEach((name, value) -> signed.append(name).append(value));
            byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.append("secret").toString().getBytes("UTF-8"));
            assertEquals(String.format("%032X", new BigInteger(1, md5)), sign);

            client.getUserInfo("session-unknown", answers::add);
            // An unknown session still gets an answer Bundle, only without usernick; a missing
            // answer would make poll return null and fail here.
            assertFalse(answers.poll(5, TimeUnit.SECONDS).containsKey("usernick"));
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void releaseUnbindsAndUnregisters() {
        client.release();
        released = true;
        // Release must leave exactly one unbound connection and no receiver for the login
        // broadcast action.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(
                new Intent("com.aliyun.xiaoyunmi.action.AYUN_LOGIN_BROADCAST")).isEmpty());
    }

    @Test
    public void emptyAppKeyIsRefused() {
        // An empty app key makes the constructor throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new AccountAuthClient(activity, "", "secret", "0"));
    }
}
