/*
 * Requests an authorization code or status for an app key from a bound remote account service, and
 * looks up a user nickname and avatar URL through TopSdkService. The four-argument constructor
 * starts a handler thread, binds the service and registers a login broadcast receiver; release()
 * undoes the binding and the receiver. Each authorization request runs as an AuthorizeTask on a
 * shared thread pool. The remote service completes that task through an IAccountCallback stub, and
 * done() posts the result bundle to the handler, which reads the "what" key to pick the caller's
 * callback method. When the user is logged out, authorizeAccount saves the request, opens the
 * login activity, and the receiver resumes the request when a matching login broadcast arrives.
 */
package com.yunos.account.auth;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.ams.tyid.TYIDException;
import com.aliyun.ams.tyid.TYIDManager;
import com.yunos.account.callback.IAccountCallback;
import com.yunos.account.callback.IAccountInformation;
import com.yunos.account.topsdk.TopSdkService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

public class AccountAuthClient {
    public static final String TAG = AccountAuthClient.class.getSimpleName();

    private Context mContext;

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind. It is volatile because pool
     * threads read it while connection callbacks write it.
     */
    private volatile IAccountInformation mAccountInformation;

    private String mAppKey;

    /**
     * Used only in the log line of the four-argument constructor.
     */
    private static final long sVersionCode = 2;

    /**
     * Hosts mHandler's looper, so every IAuthorizeCallback and ITopCallback method runs on this
     * thread rather than the caller's.
     */
    HandlerThread handlerThread = new HandlerThread("AccountThread");

    /**
     * Stays null unless the four-argument constructor ran; AuthorizeTask.done skips delivery while
     * it is null.
     */
    private Handler mHandler = null;

    /**
     * Holds the pending request saved by authorizeAccount during login, together with
     * mAuthorizeCallback; the login receiver reads both. A second call made while logged out
     * overwrites the first pending request.
     */
    private Bundle mParameters;

    private IAuthorizeCallback mAuthorizeCallback;

    private BroadcastReceiver mLoginReceiver = null;

    private ThreadPoolExecutor mExecutor;

    public static interface IAuthorizeCallback {

        /**
         * authorize_msg是授权过程完成时的结果返回值
         * 
         * @param authorize_msg It is, among others, one of the following integer:
         *            <ul>
         *            <li>-1004-Authorization is failed because the bind service
         *            is not ready <li>-1007-Authorization is failed because user
         *            not log in account <li>-1008-Authorization is failed
         *            because remote exception<br>
         *            </ul>
         * @param authorize_code 授权码
         * @param bundle extra information
         */
        public void onAuthorizeEnd(int authorize_msg, String authorize_code,
                Bundle bundle);

        /**
         * @param status 授权状态, true授权通过, false授权未通过
         */
        public void onAuthorizeResult(boolean status);
    }

    public static interface ITopCallback {
        public void onTopResult(Bundle bundle);
    }

    /**
     * Values stored under AUTHORIZE_WHAT_KEY; handleMessage uses them to choose which callback
     * method to call and how to cast msg.obj.
     */
    private static final int AUTHORIZE_END = 1000;

    private static final int AUTHORIZE_STATUS = 1001;

    private static final int TOP_SERVER_RESULT = 1002;

    private static final String AUTHORIZE_WHAT_KEY = "what";

    private static final String AUTHORIZE_MESSAGE_KEY = "authorize_msg";

    private static final String AUTHORIZE_CODE_KEY = "authorize_code";

    private static final String AUTHORIZE_STATUS_KEY = "status";

    private static final String AUTHORIZE_OTHER_KEY = "other";

    private static final String TOP_SERVER_RESULT_KEY = "top_result";

    /**
     * Prefix to which getUserInfo appends the encoded nickname to build the "avatar" value.
     */
    private static final String URI_AVATAR = "http://wwc.taobaocdn.com/wangwang/headshow.htm?longId=";

    /**
     * Only stores the context. It starts no handler thread, executor, service binding or login
     * receiver, which the other methods use.
     */
    public AccountAuthClient(Context context) {
        mContext = context;
    }

    /**
     * 授权接口初始化需要传入以下信息 <br>
     * Example:
     * 
     * <pre>
     *     AccountAuthClient client = new AccountAuthClient(this,"appkey","appsecret","0");
     * </pre>
     * 
     * @param appKey 唯一标识应用的ID
     * @param appSecret 与appkey对应的密钥
     * @param uc 服务端标识
     */
    public AccountAuthClient(Context context, String appKey, String appSecret,
            String uc) {
        Log.d("AccountAuthClient", "current version is:" + sVersionCode);
        // The thread must be started before getLooper(), or no looper exists for the handler to
        // attach to.
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                Log.d(TAG, "handleMessage bundle:" + bundle);
                // A bundle without the "what" key reads as 0, matches no branch, and is dropped
                // silently.
                if (bundle != null) {
                    int requestCode = bundle.getInt(AUTHORIZE_WHAT_KEY);
                    if (requestCode == AUTHORIZE_END) {
                        String authorizeCode = bundle
                                .getString(AUTHORIZE_CODE_KEY);
                        int resultCode = bundle.getInt(AUTHORIZE_MESSAGE_KEY);
                        Bundle other = bundle.getBundle(AUTHORIZE_OTHER_KEY);
                        // msg.obj is the listener attached by sendAuthorizeMessage; when it is
                        // null, the result is discarded.
                        IAuthorizeCallback callback = (IAuthorizeCallback) msg.obj;
                        if (callback != null) {
                            callback.onAuthorizeEnd(resultCode, authorizeCode,
                                    other);
                        }
                    } else if (requestCode == AUTHORIZE_STATUS) {
                        IAuthorizeCallback callback = (IAuthorizeCallback) msg.obj;
                        if (callback != null) {
                            callback.onAuthorizeResult(bundle
                                    .getBoolean(AUTHORIZE_STATUS_KEY));
                        }
                    } else if (requestCode == TOP_SERVER_RESULT) {
                        ITopCallback callBack = (ITopCallback) msg.obj;
                        if (callBack != null) {
                            callBack.onTopResult(bundle
                                    .getBundle(TOP_SERVER_RESULT_KEY));
                        }
                    }
                }
            }
        };

        // All AuthorizeTask instances run on this shared default pool.
        mExecutor = ThreadPoolExecutorFactory.getDefaultThreadPoolExecutor();

        // A null or empty key throws before the service is bound or the receiver is registered.
        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("Appkey is null");
        }

        this.mAppKey = appKey;
        mTopSDKService = new TopSdkService(appKey, appSecret, uc);
        init(context);
    }

    /**
     * Binding and receiver registration happen together here; release() reverses both.
     */
    private void init(Context context) {
        mContext = context;
        bindService();
        registerLoginReceiver();
    }

    private void registerLoginReceiver() {
        final String AYUN_LOGIN_BROADCAST = "com.aliyun.xiaoyunmi.action.AYUN_LOGIN_BROADCAST";

        IntentFilter filter = new IntentFilter();
        filter.addAction(AYUN_LOGIN_BROADCAST);
        mLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AYUN_LOGIN_BROADCAST.equals(intent.getAction())) {
                    Log.d("AccountAuthClient", "get Login broadcast");
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    String from = bundle.getString("from");
                    Log.d("AccountAuthClient",
                            "get Login broadcast, from=" + from + " "
                                    + mContext.getPackageName()
                                    + " login_result="
                                    + bundle.get("aliyun_account_login_success"));
                    // Only broadcasts whose "from" extra equals this app's package name, compared
                    // case-insensitively, are handled. login() puts that same package name in its
                    // intent, so broadcasts meant for other apps are ignored.
                    if (mContext.getPackageName().equalsIgnoreCase(from)) {

                        // The extra is cast to Boolean; when it is missing, the value is null and
                        // the flow falls through to the failure report.
                        Boolean result = (Boolean) bundle
                                .get("aliyun_account_login_success");
                        // Resumes the saved request only when both the broadcast flag and a fresh
                        // isLogin() check succeed.
                        if (result != null && result && isLogin()) {
                            try {
                                Log.d("AccountAuthClient",
                                        "go to getAuthorizeCodeInner");
                                getAuthorizeCodeInner(mParameters,
                                        mAuthorizeCallback);
                                return;
                            } catch (RemoteException e) {
                                // fall through and report login failure
                            }
                        }
                        // A failed login, a missing flag or a RemoteException while resuming all
                        // report -1007 to the saved callback with no code.
                        Bundle returnBundle = new Bundle();
                        returnBundle.putInt(AUTHORIZE_WHAT_KEY,
                                AUTHORIZE_END);
                        returnBundle
                                .putInt(AUTHORIZE_MESSAGE_KEY, -1007);
                        sendAuthorizeMessage(mAuthorizeCallback,
                                returnBundle);
                    }
                }

            }
        };

        // Registered on mContext, so release() must be called on this same client to unregister
        // it.
        mContext.registerReceiver(mLoginReceiver, filter);
    }

    /**
     * 释放授权接口
     */
    public void release() {
        // unbindService does nothing unless an interface is held; the receiver is unregistered
        // whenever one was created.
        unbindService();
        if (mLoginReceiver != null)
            mContext.unregisterReceiver(mLoginReceiver);
    }

    /**
     * 获取授权码<br>
     * 
     * @param parameters 授权参数信息
     * @param authorizeCallback 授权结果回调
     */
    public void authorizeAccount(Bundle parameters,
            IAuthorizeCallback authorizeCallback) throws RemoteException {
        // When logged out, the result arrives later through the login receiver rather than from
        // this call.
        if (!isLogin()) {
            mParameters = parameters;
            mAuthorizeCallback = authorizeCallback;
            login();
        } else {
            getAuthorizeCodeInner(parameters, authorizeCallback);
        }
    }

    /**
     * The "what" key is written into the caller's own parameters bundle. That same bundle is
     * passed to the service and is embedded under "other" in any error bundle.
     */
    private void getAuthorizeCodeInner(Bundle parameters,
            IAuthorizeCallback authorizeCallback) throws RemoteException {
        final Bundle mData;
        if (parameters != null) {
            mData = parameters;
            mData.putInt(AUTHORIZE_WHAT_KEY, AUTHORIZE_END);
        } else {
            mData = new Bundle();
            mData.putInt(AUTHORIZE_WHAT_KEY, AUTHORIZE_END);
        }

        // Returns right after submitting; the callback fires only once the task's future is
        // completed.
        mExecutor.submit(new AuthorizeTask(authorizeCallback, mData) {
            @Override
            public void doWork() throws RemoteException {
                if (mAccountInformation != null) {
                    mAccountInformation.authorize(mAppKey, mData, mResponse);
                } else {
                    // Covers the service disconnecting between run()'s null check and this call.
                    throw new NullPointerException("mAccountInformation is null");
                }
            }
        });
    }

    private void login() {
        Intent intent = new Intent();
        intent.setClassName("com.yunos.account", "com.yunos.account.AccountLoginIndex");
        intent.putExtra("from", mContext.getPackageName());
        intent.putExtra("force_login", true);
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity; an Activity
        // context starts it in its own task.
        if (mContext instanceof Activity) {
            Log.d("AccountAuthClient", "mContext instanceof Activity");
            mContext.startActivity(intent);
        } else {
            Log.d("AccountAuthClient", "mContext is not an Activity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * 该接口为异步，结果通过回调形式返回
     * 
     * @param callback 回调结果，回调参数包含Account授权服务
     *            ，包含以下参数:bool类型，授权站点通过为true，否则为false
     */
    public void isAuthorized(IAuthorizeCallback callback) {
        // The service answers through getAuthorizeStatus, which leads to onAuthorizeResult on the
        // handler thread.
        final Bundle mData = new Bundle();
        mData.putInt(AUTHORIZE_WHAT_KEY, AUTHORIZE_STATUS);
        mExecutor.submit(new AuthorizeTask(callback, mData) {
            @Override
            public void doWork() throws RemoteException {
                if (mAccountInformation != null) {
                    mAccountInformation.isAuthorized(mAppKey, mResponse);
                } else {
                    throw new NullPointerException("mAccountInformation is null");
                }
            }
        });
    }

    /**
     * Uses FutureTask as a one-shot result holder. run() is overridden, so the Callable is never
     * invoked. The result is set either from getErrorBundle when the call cannot be made, or by
     * the AuthorizeCallback stub when the service replies. Setting it triggers done(), which
     * forwards the bundle to the handler. If the service never replies, the future stays
     * incomplete and no callback fires.
     */
    private abstract class AuthorizeTask extends FutureTask<Bundle> {
        final IAuthorizeCallback authorizeCallback;
        final AuthorizeCallback mResponse;
        private final Bundle mBundle;

        public AuthorizeTask(IAuthorizeCallback authorizeCallback, Bundle bundle) {
            super(new Callable<Bundle>() {
                @Override
                public Bundle call() throws Exception {
                    throw new IllegalStateException("this should never be called");
                }
            });
            this.authorizeCallback = authorizeCallback;
            this.mBundle = bundle;
            this.mResponse = new AuthorizeCallback();
        }

        public abstract void doWork() throws RemoteException;

        @Override
        public void run() {
            // For example, isAuthorized with no service gives getErrorBundle(-1004, {what:1001}),
            // which returns a bundle whose "what" is 1001. The handler then takes the
            // AUTHORIZE_STATUS branch and calls onAuthorizeResult(false), because the missing
            // "status" boolean defaults to false.
            if (mAccountInformation == null) {
                Bundle bundle = getErrorBundle(-1004, mBundle);
                set(bundle);
                return;
            }
            try {
                // doWork returns once the remote call is issued; the result comes back
                // asynchronously through mResponse.
                doWork();
            } catch (RemoteException e) {
                Bundle bundle = getErrorBundle(-1008, mBundle);
                set(bundle);
                e.printStackTrace();
            }
        }

        @Override
        protected void done() {
            if (mHandler != null) {
                try {
                    sendAuthorizeMessage(authorizeCallback, get());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The binder stub passed to the service; its methods run on a binder thread and complete
         * the enclosing future. FutureTask accepts only the first set, so any later reply is
         * ignored.
         */
        class AuthorizeCallback extends IAccountCallback.Stub {

            @Override
            public void getAuthorizeCode(int resultCode, String authorizeCode,
                    Bundle bundle) throws RemoteException {
                Bundle result = new Bundle();
                result.putInt(AUTHORIZE_WHAT_KEY, AUTHORIZE_END);
                result.putInt(AUTHORIZE_MESSAGE_KEY, resultCode);
                result.putString(AUTHORIZE_CODE_KEY, authorizeCode);
                result.putBundle(AUTHORIZE_OTHER_KEY, bundle);
                set(result);
            }

            @Override
            public void getAuthorizeStatus(boolean status)
                    throws RemoteException {
                Bundle result = new Bundle();
                result.putInt(AUTHORIZE_WHAT_KEY, AUTHORIZE_STATUS);
                result.putBoolean(AUTHORIZE_STATUS_KEY, status);
                set(result);
            }
        }
    }

    /**
     * 判断用户是否已登录
     * 
     * @return true已登录
     */
    public boolean isLogin() {
        // Any TYIDException leaves the code at -1, which counts as logged out.
        int status_code = -1;
        try {
            TYIDManager tyid_mgr = TYIDManager.get(mContext);
            status_code = tyid_mgr.yunosGetLoginState();
        } catch (TYIDException e) {
            status_code = -1;
            e.printStackTrace();
        }
        // Only state code 200 counts as logged in.
        return status_code == 200;
    }

    /**
     * Runs each call on a new plain thread rather than on mExecutor. The result is posted through
     * the handler, so onTopResult runs on the handler thread. Nothing is sent when mTopSDKService
     * is null.
     */
    public void getUserInfo(final String sessionKey,
            final ITopCallback callBack) {
        new Thread(new Runnable() {
            public void run() {
                if (mTopSDKService != null) {
                    String userNick = mTopSDKService.getUserNick(sessionKey);
                    Bundle bundle = new Bundle();
                    bundle.putInt(AUTHORIZE_WHAT_KEY, TOP_SERVER_RESULT);

                    Bundle resultBundle = new Bundle();
                    // With an empty or null nickname, the result bundle carries no "usernick" or
                    // "avatar" keys.
                    if (!TextUtils.isEmpty(userNick)) {
                        resultBundle.putString("usernick",
                                userNick);
                        String avatarUrl = URI_AVATAR;
                        try {
                            // The nickname is URL-encoded as GBK; if that charset is unsupported,
                            // the raw nickname is appended instead.
                            avatarUrl += URLEncoder.encode(userNick, "GBK");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            avatarUrl += userNick;
                        }
                        resultBundle.putString("avatar",
                                avatarUrl);
                    }
                    bundle.putBundle(TOP_SERVER_RESULT_KEY, resultBundle);

                    sendTopMessage(callBack, bundle);
                }
            }
        }).start();
    }

    /**
     * Binding is skipped by bindService when the service appears to be running and an interface is
     * already held.
     */
    private void reBindService() {
        Log.d(TAG, "Prepare rebind account service.");
        bindService();
    }

    /**
     * 绑定远程服务
     * 
     * @return true绑定成功<br>
     */
    private boolean bindService() {
        boolean bindResult = true;
        Log.d(TAG, "bindService enter");
        // Binds when the named authorize service is not among the running services, or when no
        // interface is held; otherwise it returns true without binding.
        if (!isServiceRunning() || mAccountInformation == null) {
            Intent intent = new Intent();
            intent.setAction("com.yunos.tv.accountservice");
            intent.setPackage("com.yunos.account");
            // A true result means only that the bind request was accepted. The interface arrives
            // later in onServiceConnected, and tasks that run before then report -1004.
            bindResult = mContext.bindService(intent, mConnection,
                    Context.BIND_AUTO_CREATE);
            Log.d(TAG, "bindService AccountService end, bindResult="
                    + bindResult);
        }
        return bindResult;
    }

    /**
     * 解绑远程服务
     */
    private void unbindService() {
        Log.d(TAG, "start to unbind service");
        // Unbinds only while an interface is held, then clears it so that later tasks report
        // -1004.
        if (mAccountInformation != null) {
            mContext.unbindService(mConnection);
            mAccountInformation = null;
        }
    }

    /**
     * Posts the listener as msg.obj and the bundle as data; the bundle's "what" key decides how
     * handleMessage casts obj.
     */
    private void sendAuthorizeMessage(IAuthorizeCallback listener,
            Bundle bundle) {
        Message msg = mHandler.obtainMessage();
        msg.obj = listener;
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private void sendTopMessage(ITopCallback listener, Bundle bundle) {
        Message msg = mHandler.obtainMessage();
        msg.obj = listener;
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * AidlServer Connection
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "service connected");
            // Wraps the binder in the interface that every AuthorizeTask calls.
            mAccountInformation = IAccountInformation.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "service disconnected");
            // After a disconnect, new tasks fail with -1004 until onServiceConnected runs again;
            // nothing in this callback rebinds.
            mAccountInformation = null;
        }
    };

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext
                .getApplicationContext().getSystemService(
                        Activity.ACTIVITY_SERVICE);
        // Inspects at most 20 running services and matches them by class name only.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(20)) {
            if ("com.yunos.account.gamebox.authorize.AuthorizeService"
                    .equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies "what" from inBundle so the handler routes the error to the right callback, and nests
     * inBundle under "other". Without inBundle, "what" is absent and handleMessage drops the
     * message.
     */
    private Bundle getErrorBundle(int messageId, Bundle inBundle) {
        Bundle data = new Bundle();
        data.putInt(AUTHORIZE_MESSAGE_KEY, messageId);
        data.putString(AUTHORIZE_CODE_KEY, null);

        if (inBundle != null) {
            int resultCode = inBundle.getInt(AUTHORIZE_WHAT_KEY);
            data.putInt(AUTHORIZE_WHAT_KEY, resultCode);
            data.putBundle(AUTHORIZE_OTHER_KEY, inBundle);
        }
        return data;
    }

    /**
     * Created by the four-argument constructor; getUserInfo does nothing while it is null.
     */
    private TopSdkService mTopSDKService = null;
}
