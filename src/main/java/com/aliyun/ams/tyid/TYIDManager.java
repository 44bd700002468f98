/*
 * Wraps a remote account service reached through the binder registered as "TyidService", and keeps
 * it in one process-wide instance built by either get overload. Synchronous getters call the
 * service proxy directly. When a RemoteException occurs, they log it, look the binder up again
 * through reGetService and return a fixed fallback value. Asynchronous operations each create an
 * anonymous TYTask whose doWork hands the task's own Response stub to one service method. The
 * service replies through onResult or onError, which completes the future; FutureTask then calls
 * done(), which posts the caller's callback to the given handler or to the main-looper handler.
 */
package com.aliyun.ams.tyid;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.ams.tyid.service.ITYIDService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class TYIDManager {

	/**
	 * Singleton shared by every caller in the process, written only under the TYIDManager.class
	 * lock. Once it is set it is never replaced, so later get calls ignore their context and
	 * binder arguments and return the first instance.
	 */
	private static TYIDManager mTYIDManager = null;
	private final Context mContext;
	/**
	 * Handler on the main looper of the context given to the first successful get. postToHandler
	 * falls back to it whenever a caller passes no handler.
	 */
	Handler mMainHandler;
	/**
	 * Proxy used by every call. reGetService may swap it for a fresh proxy under the class lock,
	 * while the methods read it without taking that lock; each call uses whichever proxy is
	 * current when it reads the field.
	 */
	private ITYIDService mService = null;

	/**
	 * Private so that the get overloads are the only way to build an instance, which keeps at most
	 * one per process.
	 */
	private TYIDManager(Context context, ITYIDService service) {
		this.mContext = context;
		this.mService = service;
		this.mMainHandler = new Handler(this.mContext.getMainLooper());
	}

	/**
	 * The whole check-and-create step runs under the class lock, so two first callers cannot build
	 * two instances. A failed lookup throws TYIDException and leaves the singleton unset, so a
	 * later call tries the lookup again.
	 */
	public static TYIDManager get(Context context) throws TYIDException {
		if (context == null) {
			throw new IllegalArgumentException("context is null!");
		}
		synchronized (TYIDManager.class) {
			if (mTYIDManager == null) {
				IBinder ib = null;
				try {
					// android.os.ServiceManager is a hidden platform class, so its static
					// getService(String) is reached by reflection and invoked with a null
					// receiver. Any reflection failure is printed and leaves ib null.
					Class<?> mServiceManager = Class
							.forName("android.os.ServiceManager");

					Method mGetService = mServiceManager.getMethod(
							"getService", new Class[] { String.class });

					ib = (IBinder) mGetService.invoke(null,
							new Object[] { "TyidService" });
				} catch (Exception e) {
					e.printStackTrace();
				}

				Log.d("TYIDManager", "ServiceManager binder:" + ib);

				if (ib == null) {
					throw new TYIDException("cannot get TyidService!");
				}

				// asInterface wraps the raw binder in a proxy implementing ITYIDService, or
				// returns the local object when the service lives in this process.
				ITYIDService service = ITYIDService.Stub.asInterface(ib);
				mTYIDManager = new TYIDManager(context, service);
			}
		}
		return mTYIDManager;
	}

	/**
	 * Overload for callers that already hold the service binder. The binder is checked only while
	 * no instance exists; if the singleton is already built, even a null ib is ignored and the
	 * existing instance is returned.
	 */
	public static TYIDManager get(Context context, IBinder ib)
			throws TYIDException {
		if (context == null) {
			throw new IllegalArgumentException("context is null!");
		}
		synchronized (TYIDManager.class) {
			if (mTYIDManager == null) {
				if (ib == null) {
					throw new TYIDException("input binder is null!");
				}
				ITYIDService service = ITYIDService.Stub.asInterface(ib);
				mTYIDManager = new TYIDManager(context, service);
			}
		}
		return mTYIDManager;
	}

	/**
	 * One future per asynchronous request; subclasses supply only doWork. Completion flows from
	 * the service into mResponse, then set() finishes the FutureTask, then done() posts the
	 * callback. Because nothing calls run(), a task left without a reply stays incomplete until a
	 * waiter cancels it.
	 */
	private abstract class TYTask extends FutureTask<Bundle> implements
			TYIDManagerFuture<Bundle> {
		/**
		 * May be null, in which case done() posts nothing and the caller must poll or block on
		 * getResult.
		 */
		final TYIDManagerCallback<Bundle> mCallback;
		/**
		 * May be null; postToHandler then uses mMainHandler.
		 */
		final Handler mHandler;
		/**
		 * A separate Response per task, so replies to concurrent requests complete only their own
		 * future.
		 */
		final Response mResponse;

		/**
		 * The callable passed to FutureTask is never run, because start() calls doWork() directly
		 * and never run(). The future completes only when Response.onResult() or onError() calls
		 * set(), or when cancel() is called.
		 */
		public TYTask(Handler handler, TYIDManagerCallback<Bundle> callback) {
			// The result is delivered through set() from the binder response
			super(new Callable<Bundle>() {
				public Bundle call() throws Exception {
					throw new IllegalStateException(
							"this should never be called");
				}
			});
			this.mHandler = handler;
			this.mCallback = callback;
			this.mResponse = new Response();
		}

		/**
		 * Runs doWork synchronously on the caller's thread; the reply normally arrives later on a
		 * binder thread. When the transaction itself fails, the future completes immediately with
		 * a Bundle whose "code" is -10, and only after that is the proxy refreshed, so waiters are
		 * released without waiting on the lookup. The failed request is not retried on the new
		 * proxy.
		 */
		public final TYIDManagerFuture<Bundle> start() {
			try {
				doWork();
			} catch (RemoteException e) {
				Log.d("tyid", "service dead. have catch RemoteException.");
				Bundle mResult = new Bundle();
				mResult.putInt("code", -10);
				mResponse.onResult(mResult);
				TYIDManager.this.reGetService();
			}
			return this;
		}

		public abstract void doWork() throws RemoteException;

		/**
		 * FutureTask calls done() once, after set() or after a cancel. Both a normal reply and a
		 * cancellation from internalGetResult therefore post the callback.
		 */
		protected void done() {
			if (this.mCallback != null) {
				TYIDManager.this.postToHandler(this.mHandler, this.mCallback,
						this);
			}
		}

		/**
		 * Maps each way the wait can end. Cancellation gives TYIDException. A timeout or
		 * interruption leaves the try block and reaches the final TYIDException. An
		 * ExecutionException is unwrapped: IOException, RuntimeException and Error causes are
		 * rethrown as themselves, UnsupportedOperationException is wrapped in TYIDException, and
		 * anything else becomes IllegalStateException.
		 */
		private Bundle internalGetResult(Long timeout, TimeUnit unit)
				throws TYIDException, IOException {
			try {
				// A null timeout selects the untimed get(), which waits until a reply or a
				// cancellation arrives.
				return timeout == null ? get() : get(timeout.longValue(), unit);
			} catch (CancellationException e) {
				throw new TYIDException();
			} catch (TimeoutException e) {
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				if ((cause instanceof IOException)) {
					throw ((IOException) cause);
				}
				// Checked before the RuntimeException branch because UnsupportedOperationException
				// is itself a RuntimeException and would otherwise be rethrown unwrapped.
				if ((cause instanceof UnsupportedOperationException))
					throw new TYIDException(cause);
				if ((cause instanceof RuntimeException)) {
					throw ((RuntimeException) cause);
				}
				if ((cause instanceof Error)) {
					throw ((Error) cause);
				}
				throw new IllegalStateException(cause);
			} finally {
				// After a successful get the task is already complete, so this cancel has no
				// effect. After a timeout it cancels the task, which runs done() and posts the
				// callback, and a late reply's set() is then ignored. Example: getResult(5,
				// SECONDS) with no reply leads to TimeoutException, then cancel, then the callback
				// is posted, then TYIDException is thrown.
				cancel(true);
			}
			// Reached only after a TimeoutException or InterruptedException was caught above.
			throw new TYIDException();
		}

		public Bundle getResult() throws TYIDException, IOException {
			return internalGetResult(null, null);
		}

		public Bundle getResult(long timeout, TimeUnit unit)
				throws TYIDException, IOException {
			// Boxing the timeout lets internalGetResult use null to mean "no limit".
			return internalGetResult(Long.valueOf(timeout), unit);
		}

		/**
		 * Binder stub that the service calls back into. Incoming calls run on this process's
		 * binder threads, so set(), done() and the handler post all happen on such a thread, never
		 * on the caller's thread.
		 */
		private class Response extends ITYIDManagerResponse.Stub {
			public void onResult(Bundle bundle) {
				// A null bundle from the service completes the future with a null result.
				TYIDManager.TYTask.this.set(bundle);
			}

			/**
			 * An error reported through onError completes the future like a reply, with its "code"
			 * and "message".
			 */
			public void onError(int code, String message) {
				Bundle bundle = new Bundle();
				bundle.putInt("code", code);
				bundle.putString("message", message);
				TYIDManager.TYTask.this.set(bundle);
			}
		}
	}

	public TYIDManagerFuture<Bundle> getCookie(
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return null;
	}

	/**
	 * Returns -10 when the call fails. That is the same code TYTask.start reports, which lets
	 * callers treat both the synchronous and asynchronous paths alike.
	 */
	public int getLoginState() {
		int loginState = -10;
		try {
			loginState = this.mService.getLoginState();
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
		}
		return loginState;
	}

	/**
	 * Same failure handling as getLoginState, but with null as the fallback. This is
	 * indistinguishable from a null answer given by the service itself.
	 */
	public String getTYID() {
		String tyid = null;
		try {
			tyid = this.mService.getTYID();
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
		}
		return tyid;
	}

	public String getAliyunID() {
		String aliyunID = null;
		try {
			aliyunID = this.mService.getAliyunID();
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
		}
		return aliyunID;
	}

	public String getNickName() {
		String nickName = null;
		try {
			nickName = this.mService.getNickName();
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
		}
		return nickName;
	}

	public TYIDManagerFuture<Bundle> getToken(String serviceId, String accessId,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return null;
	}

	public Bundle peekToken(String serviceId, String accessId) {
		return null;
	}

	/**
	 * A null or empty serviceId is rejected before any binder call is made. The lookup itself goes
	 * to the service's peekServiceToken_Deprecated method.
	 */
	public String peekToken(String serviceId) {
		String token = null;
		if ((serviceId == null) || (serviceId.length() < 1)) {
			throw new IllegalArgumentException("serviceId is empty");
		}
		try {
			token = this.mService.peekServiceToken_Deprecated(serviceId);
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
		}
		return token;
	}

	public TYIDManagerFuture<Bundle> reset(TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return null;
	}

	public TYIDManagerFuture<Bundle> clear(TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return null;
	}

	/**
	 * Template for every asynchronous method below. doWork reads mService through TYIDManager.this
	 * at call time, so a proxy refreshed by reGetService is used by every later task. start()
	 * returns the task itself as the future.
	 */
	public TYIDManagerFuture<Bundle> getMobileBound(
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.getMobileBound(this.mResponse);
			}
		}.start();
	}

	/**
	 * Unlike the other synchronous getters, this one lets RemoteException reach the caller and
	 * does not look the service up again.
	 */
	public String peekMobileBound() throws RemoteException {
		return this.mService.peekMobile();
	}

	/**
	 * Repeats the lookup done in get, under the same class lock, so it cannot interleave with
	 * singleton creation. If the lookup fails, the old proxy is kept, so mService is never set to
	 * null here. The context and handler are left unchanged.
	 */
	private void reGetService() {
		synchronized (TYIDManager.class) {
			IBinder ib = null;
			try {
				Class<?> mServiceManager = Class
						.forName("android.os.ServiceManager");

				Method mGetService = mServiceManager.getMethod("getService",
						new Class[] { String.class });

				ib = (IBinder) mGetService.invoke(null,
						new Object[] { "TyidService" });
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (ib != null) {
				ITYIDService service = ITYIDService.Stub.asInterface(ib);
				if (service != null)
					this.mService = service;
			}
		}
	}

	/**
	 * The callback therefore always runs on the chosen handler's thread rather than on the binder
	 * thread. It receives the finished task, so calling getResult from inside the callback returns
	 * at once, or throws TYIDException if the task was cancelled.
	 */
	private void postToHandler(Handler handler,
			final TYIDManagerCallback<Bundle> callback,
			final TYIDManagerFuture<Bundle> future) {
		// A null handler falls back to the main-looper handler made in the constructor.
		handler = handler == null ? this.mMainHandler : handler;
		handler.post(new Runnable() {
			public void run() {
				callback.run(future);
			}
		});
	}

	/**
	 * Arguments are checked on the caller's thread before any task exists. An empty accountName or
	 * password throws IllegalArgumentException instead of returning a future, while code is
	 * forwarded unchecked and may be null.
	 */
	public TYIDManagerFuture<Bundle> yunosRegister(final String accountName,
			final String password, final String code,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		if (TextUtils.isEmpty(accountName)) {
			throw new IllegalArgumentException("accountName is empty");
		}
		if (TextUtils.isEmpty(password)) {
			throw new IllegalArgumentException("password is empty");
		}

		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosRegister(this.mResponse,
						accountName, password, code);
			}
		}.start();
	}

	/**
	 * Only accountName and password are checked; id, sessionId and code reach the service as
	 * given, including null.
	 */
	public TYIDManagerFuture<Bundle> yunosLogin(final String accountName,
			final String id, final String password, final String sessionId,
			final String code, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		if (TextUtils.isEmpty(accountName)) {
			throw new IllegalArgumentException("accountName is empty");
		}
		if (TextUtils.isEmpty(password)) {
			throw new IllegalArgumentException("password is empty");
		}

		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosLogin(this.mResponse,
						accountName, id, password, sessionId, code);
			}
		}.start();
	}

	/**
	 * An empty appKey throws before the request is sent.
	 */
	public TYIDManagerFuture<Bundle> yunosGetToken(final String appKey,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		if (TextUtils.isEmpty(appKey)) {
			throw new IllegalArgumentException("appKey is empty");
		}

		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosGetToken(this.mResponse, appKey);
			}
		}.start();
	}

	/**
	 * No argument checks are made, so a null mobile or securityCode is passed straight to the
	 * service.
	 */
	public TYIDManagerFuture<Bundle> yunosGetMobileCode(final String mobile,
			final String securityCode, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosGetMobileCode(this.mResponse,
						mobile, securityCode);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosCheckMobileCode(final String mobile,
			final String code, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosCheckMobileCode(this.mResponse,
						mobile, code);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosCheckMobileForReg(
			final String mobile, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosCheckMobileForReg(
						this.mResponse, mobile);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosCheckMobileForLogin(
			final String mobile, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosCheckMobileForLogin(
						this.mResponse, mobile);
			}
		}.start();
	}

	/**
	 * Shorthand for the five-argument overload with sellerMobile 0; both call the same
	 * yunosCheckIDForLogin service method.
	 */
	public TYIDManagerFuture<Bundle> yunosCheckAccountForLogin(
			final String accountName, final String id,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosCheckIDForLogin(this.mResponse,
						accountName, id, 0);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosCheckAccountForLogin(
			final String accountName, final String id,
			final int sellerMobile, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosCheckIDForLogin(this.mResponse,
						accountName, id, sellerMobile);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosGetBarCode(
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosGetBarCode(this.mResponse);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosSendBarCode(final String barCode,
			final String appToken, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosSendBarCode(this.mResponse,
						barCode, appToken);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosLoginByBarCode(final String barCode,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosLoginByBarCode(this.mResponse,
						barCode);
			}
		}.start();
	}

	/**
	 * Passes 0 for sellerMobile, as the short yunosCheckAccountForLogin overload does.
	 */
	public TYIDManagerFuture<Bundle> yunosActiveAccount(
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosActiveAccount(this.mResponse, 0);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosActiveAccount(
			final int sellerMobile, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosActiveAccount(this.mResponse,
						sellerMobile);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosActiveByAccessToken(
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService
						.yunosActiveByAccessToken(this.mResponse);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosGetCheckCode(
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosGetCheckCode(this.mResponse);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosValidateCheckCode(
			final String checkCode, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosValidateCheckCode(
						this.mResponse, checkCode);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosRefreshToken(
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosRefreshToken(this.mResponse);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosValidateToken(
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosValidateToken(this.mResponse);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosValidatePassword(
			final String passwd, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosValidatePassword(
						this.mResponse, passwd);
			}
		}.start();
	}

	/**
	 * The service receives the arguments in the order accountName, passwd, id, which differs from
	 * this method's parameter order. Keep that mapping if either signature changes.
	 */
	public TYIDManagerFuture<Bundle> yunosValidateAccount(
			final String accountName, final String id, final String passwd,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosValidateAccount(this.mResponse,
						accountName, passwd, id);
			}
		}.start();
	}

	/**
	 * Same reordering as yunosValidateAccount: passwd is sent before id.
	 */
	public TYIDManagerFuture<Bundle> yunosValidateAndGetUserInfo(
			final String accountName, final String id, final String passwd,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosValidateAndGetUserInfo(
						this.mResponse, accountName, passwd, id);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosFindOldAccount(
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosFindOldAccount(this.mResponse);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosCheckCanMove(
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosCheckCanMove(this.mResponse);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosCheckOldAccountLogin(
			final String accountName, final String passwd,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosCheckOldAccountLogin(
						this.mResponse, accountName, passwd);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosKPMove(final String ticket,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosKPMove(this.mResponse, ticket);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosKPMoveFota(
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosKPMoveFota(this.mResponse);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosGetSmsGateway(
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosGetSmsGateway(this.mResponse);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosGetMobileNumAndCode(
			final String uuid, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosGetMobileNumAndCode(
						this.mResponse, uuid);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosGetUserInfo(
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosGetUserInfo(this.mResponse);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosGetUserInfoByKP(final String ticket,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosGetUserInfoByKP(this.mResponse,
						ticket);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosInvalidateToken(
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosInvalidateToken(this.mResponse);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosGetAccountsByMobile(
			final String mobile, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosGetAccountsByMobile(
						this.mResponse, mobile);
			}
		}.start();
	}

	/**
	 * Requires a non-empty "api" entry. Entries with an empty key or value are dropped before
	 * sending. Example: {"api":"x","page":"","":"v"} becomes {"api":"x"}. The JSON is built on the
	 * caller's thread, so later changes to params do not affect this request.
	 */
	public TYIDManagerFuture<Bundle> yunosCommonApi(
			TYIDManagerCallback<Bundle> callback,
			final HashMap<String, String> params, final String secret,
			Handler handler) {
		if ((params == null) || (TextUtils.isEmpty(params.get("api")))) {
			throw new IllegalArgumentException("api method is empty");
		}

		// Only entries with a non-empty key and value are sent
		final JSONObject paramObj = new JSONObject();
		Set<Map.Entry<String, String>> paramSet = params.entrySet();
		for (Iterator<Map.Entry<String, String>> i = paramSet.iterator(); i
				.hasNext();) {
			Map.Entry<String, String> entry = i.next();
			String key = entry.getKey();
			String value = entry.getValue();
			if ((!TextUtils.isEmpty(key)) && (!TextUtils.isEmpty(value))) {
				try {
					paramObj.put(key, value);
				} catch (JSONException e) {
				}
			}
		}
		// paramObj is serialized when doWork runs, which start() does right away, so the string
		// matches what was built above.
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosCommonApi(this.mResponse,
						paramObj.toString(), secret);
			}
		}.start();
	}

	/**
	 * The fallback here is 201, unlike the -10 used by getLoginState; callers of the two methods
	 * must check for different values.
	 */
	public int yunosGetLoginState() {
		int result = 201;
		try {
			result = this.mService.yunosGetLoginState();
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
		}
		return result;
	}

	public String yunosGetLoginId() {
		String result = null;
		try {
			result = this.mService.yunosGetLoginId();
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
		}
		return result;
	}

	public String yunosGetKP() {
		String ticket = null;
		try {
			ticket = this.mService.yunosGetKP();
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
		}
		return ticket;
	}

	public String yunosGetLoginSite() {
		String result = null;
		try {
			result = this.mService.yunosGetLoginSite();
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
		}
		return result;
	}

	/**
	 * Logout maps to the service's yunosClearIDAndToken and returns its result, or 201 when the
	 * call fails.
	 */
	public int yunosLogout() {
		int result = 201;
		try {
			result = this.mService.yunosClearIDAndToken();
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
		}
		return result;
	}

	/**
	 * An empty appKey throws. A failed call returns a Bundle with "code" 201 instead of null, so
	 * callers can read "code" on that path; the service's own reply may still be null.
	 */
	public Bundle yunosPeekToken(String appKey) {
		if (TextUtils.isEmpty(appKey)) {
			throw new IllegalArgumentException("appKey is empty");
		}
		Bundle result = null;
		try {
			result = this.mService.yunosPeekToken(appKey);
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
			result = new Bundle();
			result.putInt("code", 201);
		}
		return result;
	}

	public TYIDManagerFuture<Bundle> yunosApplyMtopToken(final String ttid,
			final String appKey, final String from, final String deviceId,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosApplyMtopToken(this.mResponse,
						ttid, appKey, from, deviceId);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosApplyNewMtopToken(
			final String appMtopKey, final boolean isNeedEcodetoken,
			final int getAppKeyType, final boolean isNeedAutoLoginToken,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService
						.yunosApplyNewMtopToken(this.mResponse, appMtopKey,
								isNeedEcodetoken, getAppKeyType,
								isNeedAutoLoginToken);
			}
		}.start();
	}

	/**
	 * The OAuth and game-center requests share the generic yunosCommonMethod and are identified by
	 * a method-name string. Null arguments are left out of the params Bundle rather than stored as
	 * null, and the Bundle is built inside doWork.
	 */
	public TYIDManagerFuture<Bundle> yunosGetOAuthAppInfo(final String appKey,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				final Bundle params = new Bundle();
				if (appKey != null) {
					params.putString("appKey", appKey);
				}
				TYIDManager.this.mService.yunosCommonMethod(this.mResponse,
						"yunosGetOAuthAppInfo", params);
			}
		}.start();
	}

	/**
	 * extraParams is nested whole under the "params" key rather than merged into the top-level
	 * Bundle.
	 */
	public TYIDManagerFuture<Bundle> yunosGenerateOAuthCode(
			final String appKey, final Bundle extraParams,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				final Bundle params = new Bundle();
				if (appKey != null) {
					params.putString("appKey", appKey);
				}
				if (extraParams != null) {
					params.putBundle("params", extraParams);
				}
				TYIDManager.this.mService.yunosCommonMethod(this.mResponse,
						"yunosGenerateOAuthCode", params);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosGenerateOAuthToken(
			final String appKey, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				final Bundle params = new Bundle();
				if (appKey != null) {
					params.putString("appKey", appKey);
				}
				TYIDManager.this.mService.yunosCommonMethod(this.mResponse,
						"yunosGenerateOAuthToken", params);
			}
		}.start();
	}

	/**
	 * Each non-null string goes under a key of the same name, and extraParams is nested under
	 * "params". A null argument simply leaves its key absent.
	 */
	public TYIDManagerFuture<Bundle> yunosCheckOAuthAppIdentity(
			final String appKey, final String pluginName, final Bundle extraParams,
			final String apkSign, final String sign,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				final Bundle params = new Bundle();
				if (appKey != null) {
					params.putString("appKey", appKey);
				}
				if (pluginName != null) {
					params.putString("pluginName", pluginName);
				}
				if (apkSign != null) {
					params.putString("apkSign", apkSign);
				}
				if (sign != null) {
					params.putString("sign", sign);
				}
				if (extraParams != null) {
					params.putBundle("params", extraParams);
				}
				TYIDManager.this.mService.yunosCommonMethod(this.mResponse,
						"yunosCheckOAuthAppIdentity", params);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosGameCenterBindUuid(final String uuid,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				final Bundle params = new Bundle();
				if (uuid != null) {
					params.putString("uuid", uuid);
				}
				TYIDManager.this.mService.yunosCommonMethod(this.mResponse,
						"yunosGameCenterBindUuid", params);
			}
		}.start();
	}

	public TYIDManagerFuture<Bundle> yunosGameCenterUnbindUuid(
			final String uuid, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				final Bundle params = new Bundle();
				if (uuid != null) {
					params.putString("uuid", uuid);
				}
				TYIDManager.this.mService.yunosCommonMethod(this.mResponse,
						"yunosGameCenterUnbindUuid", params);
			}
		}.start();
	}

	/**
	 * time and at are forwarded unchanged, with no range or empty checks.
	 */
	public TYIDManagerFuture<Bundle> yunosGetQrCodeToken(final long time,
			final String at, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosGetQrCodeToken(this.mResponse,
						time, at);
			}
		}.start();
	}

	/**
	 * A failed call returns a Bundle whose "code" is 201, as yunosPeekToken does.
	 */
	public Bundle yunosLoginSsoToken() {
		Bundle result = null;
		try {
			result = this.mService.yunosLoginSsoToken();
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
			result = new Bundle();
			result.putInt("code", 201);
		}
		return result;
	}

	public String yunosGetSsoTaoNick() {
		String result = null;
		try {
			result = this.mService.yunosGetSsoTaoNick();
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
		}
		return result;
	}

	/**
	 * api is forwarded unchecked; a failed call returns 201.
	 */
	public int yunosRemoveToken(String api) {
		int result = 201;
		try {
			result = this.mService.yunosRemoveToken(api);
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
		}
		return result;
	}

	public String yunosGetSuperToken() {
		String result = null;
		try {
			result = this.mService.yunosGetSuperToken();
		} catch (RemoteException e) {
			Log.d("tyid", "service dead. have catch RemoteException.");
			reGetService();
		}
		return result;
	}

	/**
	 * The methods ending in 22 mirror their counterparts above but call the matching service
	 * methods that also end in 22.
	 */
	public TYIDManagerFuture<Bundle> yunosCheckMobileForReg22(
			final String mobile, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosCheckMobileForReg22(
						this.mResponse, mobile);
			}
		}.start();
	}

	/**
	 * Keeps the same accountName and password checks as yunosRegister.
	 */
	public TYIDManagerFuture<Bundle> yunosRegister22(final String accountName,
			final String password, final String code,
			TYIDManagerCallback<Bundle> callback, Handler handler) {
		if (TextUtils.isEmpty(accountName)) {
			throw new IllegalArgumentException("accountName is empty");
		}
		if (TextUtils.isEmpty(password)) {
			throw new IllegalArgumentException("password is empty");
		}
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosRegister22(this.mResponse,
						accountName, password, code);
			}
		}.start();
	}

	/**
	 * Only the form with an explicit sellerMobile exists for the 22 variant; there is no overload
	 * that defaults it to 0.
	 */
	public TYIDManagerFuture<Bundle> yunosCheckAccountForLogin22(
			final String accountName, final String id,
			final int sellerMobile, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosCheckIDForLogin22(
						this.mResponse, accountName, id, sellerMobile);
			}
		}.start();
	}

	/**
	 * Keeps the same accountName and password checks as yunosLogin, and forwards id, sessionId and
	 * code unchecked.
	 */
	public TYIDManagerFuture<Bundle> yunosLogin22(final String accountName,
			final String id, final String password, final String sessionId,
			final String code, TYIDManagerCallback<Bundle> callback,
			Handler handler) {
		if (TextUtils.isEmpty(accountName)) {
			throw new IllegalArgumentException("accountName is empty");
		}
		if (TextUtils.isEmpty(password)) {
			throw new IllegalArgumentException("password is empty");
		}

		return new TYTask(handler, callback) {
			public void doWork() throws RemoteException {
				TYIDManager.this.mService.yunosLogin22(this.mResponse,
						accountName, id, password, sessionId, code);
			}
		}.start();
	}
}
