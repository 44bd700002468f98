/*
 * Drives QR-code login. It asks the account service for a login URL, starts polling every few
 * seconds for the token that a phone scan produces, and exchanges that token for a login. Results
 * and intermediate status codes go to a QRCodeLoginCallback as a numeric code and a message, which
 * is either the URL, a status text or a login outcome. Service callbacks run on mHandler. Polling
 * runs on a Timer held in a static field, so all instances share one poll loop and starting a new
 * loop cancels the old one. Call qrCodeLoginHandle to start and clearQrCodeLoginManager to stop
 * polling.
 */
package com.yunos.account.login;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.aliyun.ams.qrcode.QRCodeManager;
import com.aliyun.ams.tyid.TYIDException;
import com.aliyun.ams.tyid.TYIDManager;
import com.aliyun.ams.tyid.TYIDManagerCallback;
import com.aliyun.ams.tyid.TYIDManagerFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class QRCodeLoginManager {
	private static final String TAG = "ACCOUNT";
	private static final String LOGIN_URL = "url";
	private static final String LOGIN_SUCCESS = "success";
	private static final String LOGIN_AT = "at";
	private static final String LOGIN_TIME = "t";
	/**
	 * Static, so starting or clearing polling in one instance affects every instance.
	 */
	private static Timer autoLoginTimer = null;
	/**
	 * Session values from the last barcode reply, passed to each token poll.
	 */
	private long t = 0;
	private String at = null;
	private TYIDManager mTYIDManager = null;
	private static QRCodeManager mQRCodeManager;
	/**
	 * Counts timer ticks since the last fresh code and is reset by refreshQRCodeImage and on a
	 * success code.
	 */
	private int reTryTimes = 0;
	private Handler mHandler = null;
	private Context mContext = null;

	/**
	 * Falls back to a private HandlerThread so service callbacks and token polling run off the
	 * caller's thread. If TYIDManager.get throws, mTYIDManager stays null and qrCodeLoginHandle
	 * later refuses to start.
	 */
	public QRCodeLoginManager(Context context) {
		try {
			mTYIDManager = TYIDManager.get(context);
			mContext = context;
			mQRCodeManager = new QRCodeManager(context);
		} catch (TYIDException e) {
			e.printStackTrace();
		}
		if (mHandler == null) {
			HandlerThread myThread = new HandlerThread("MyHandlerThread");
			myThread.start();
			mHandler = new Handler(myThread.getLooper());
		}
	}

	/**
	 * Behaves like the one-argument constructor, but callbacks run on the given handler; a null
	 * handler falls back to a new HandlerThread.
	 */
	public QRCodeLoginManager(Context context, Handler handler) {
		try {
			mTYIDManager = TYIDManager.get(context);
			mContext = context;
			mQRCodeManager = new QRCodeManager(context);
		} catch (TYIDException e) {
			e.printStackTrace();
		}
		this.mHandler = handler;
		if (mHandler == null) {
			HandlerThread myThread = new HandlerThread("MyHandlerThread");
			myThread.start();
			mHandler = new Handler(myThread.getLooper());
		}
	}

	/**
	 * Needs a non-null view and an initialised TYIDManager; otherwise it only logs and returns
	 * without calling the callback.
	 */
	public void qrCodeLoginHandle(ImageView qrCodeImageView,
			QRCodeLoginCallback qrCodeResult) {

		if (qrCodeImageView == null) {
			Log.d(TAG, "qrCodeImageView is null");
			return;
		}

		if (mTYIDManager == null) {
			Log.d(TAG, "mTYIDManager is null, please initiate TYIDManager!");
			return;
		}
		refreshQRCodeImage(qrCodeImageView, qrCodeResult);
	}

	/**
	 * Stops the shared polling timer; a cancelled Timer cannot be reused, so the next refresh
	 * builds a new one.
	 */
	public void clearQrCodeLoginManager() {
		if (autoLoginTimer != null) {
			autoLoginTimer.cancel();
		}
	}

	private void refreshQRCodeImage(final ImageView imageView,
			final QRCodeLoginCallback qrCodeResult) {
		if (Config.isDebug()) {
			Log.d(TAG, "go to refreshQRCodeImage");
		}
		// A fresh code starts a new retry window, so the 15-tick expiry check counts from here.
		reTryTimes = 0;
		mTYIDManager
				.yunosGetBarCode(
						new TYIDManagerCallback<Bundle>() {
							public void run(TYIDManagerFuture<Bundle> future) {
								try {
									Bundle result = future.getResult();
									boolean success = result.getBoolean(
											LOGIN_SUCCESS, false);
									if (success) {
										String barCode = result
												.getString(LOGIN_URL);
										// Stored as -1 when the reply has no time, which makes
										// every later poll tick skip its request.
										t = result.getLong(LOGIN_TIME, -1);
										at = result.getString(LOGIN_AT);
										if (mHandler == null) {
											Log.d(TAG,
													"mHandler is null, so refreshQRCodeImage function is in ui thread, so refresh view");
											showRand(barCode, imageView);
										}
										// Reports code 10006 with the login URL as the message
										// before polling starts, so the caller learns a code was
										// issued.
										qrCodeResult.onQRCodeLoginResult(
												Integer.parseInt(QRCodeLoginStatus.LOGIN_SUCCESS
														.getCode()), barCode);
										// Polling starts only after the barcode request succeeds;
										// if the success flag is false, nothing further happens
										// and no timer runs.
										getQrToken(imageView, t, at,
												qrCodeResult);
									}
								} catch (TYIDException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

							}
						}, mHandler);

	}

	private void showRand(String numString, ImageView imageView) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			// A non-empty string is encoded and shown; an empty or null string clears the view.
			if (imageView != null && !TextUtils.isEmpty(numString)) {
				// 用barcode生成图片
				Bitmap icontv = create2DCode(numString);
				// 显示
				imageView.setImageBitmap(icontv);
			} else if (imageView != null && TextUtils.isEmpty(numString)) {
				imageView.setImageBitmap(null);
			}
		} catch (WriterException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getQrToken(final ImageView imageView, final long time,
			final String at, final QRCodeLoginCallback qrCodeResult) {
		if (Config.isDebug()) {
			Log.d(TAG, "go to getQrToken");
		}
		try {
			// Cancels any earlier loop so only one Timer polls, even across instances.
			if (autoLoginTimer != null) {
				autoLoginTimer.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		autoLoginTimer = new Timer();
		// The first poll comes after 2000 ms and later polls every 4000 ms, on the Timer's own
		// thread, until a new loop, a successful login or clearQrCodeLoginManager cancels it.
		autoLoginTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Counted per tick rather than per reply, so it tracks elapsed time rather than
				// answers received.
				reTryTimes++;
				// Skips the request when the barcode reply lacked a time or at, but the timer
				// keeps ticking.
				if (time > 0 && at != null) {
					try {
						mTYIDManager.yunosGetQrCodeToken(
								time,
								at,
								new TYIDManagerCallback<Bundle>() {
									public void run(
											TYIDManagerFuture<Bundle> future) {
										try {
											Bundle result = future.getResult();
											String code = String.valueOf(result
													.get("code"));
											// Code 10006 means the phone confirmed, and the token
											// is then exchanged for a login.
											if (code.equalsIgnoreCase(QRCodeLoginStatus.LOGIN_SUCCESS.getCode())) {
												reTryTimes = 0;
												String token = result
														.getString("token");
												Log.d(TAG,
														"yunosGetQrCodeToken success, code ="
																+ code);
												loginByBarCode(token,
														qrCodeResult);
											} else {
												if (Config.isDebug()) {
													Log.d(TAG,
															"yunosGetQrCodeToken get other code = "
																	+ code
																	+ " reTryTimes = "
																	+ reTryTimes);
												}
												// Each non-success code is forwarded to the caller
												// with its text, then decides whether to keep
												// polling or issue a new code.
												qrCodeResult
														.onQRCodeLoginResult(
																Integer.parseInt(code),
																QRCodeLoginStatus.getMessage(Integer.parseInt(code)));
												if (code.equalsIgnoreCase(QRCodeLoginStatus.LOGIN_START.getCode())) {
													// An unscanned code (10000) is replaced after 15
													// ticks: the first tick comes at 2 s and later ones
													// every 4 s, so the 15th comes at about 58 s.
													if (reTryTimes >= 15) {
														refreshQRCodeImage(
																imageView,
																qrCodeResult);
														reTryTimes = 0;
													}
												} else if (code.equalsIgnoreCase(QRCodeLoginStatus.LOGIN_SCAN_SUCCESS.getCode())) {

												} else {
													// Any other code, such as expired (10004), cancelled
													// (10003) or failed (10005), gets a new QR code and
													// a restarted poll loop; scanned-but-unconfirmed
													// (10001) just keeps polling.
													refreshQRCodeImage(
															imageView,
															qrCodeResult);
												}
											}
										} catch (TYIDException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}, mHandler);
					} catch (NoSuchMethodError e) {
						// Thrown when the installed service lacks yunosGetQrCodeToken. Polling
						// then goes through the generic API on a service above the version
						// threshold, and through QRCodeManager otherwise.
						Log.d(TAG, "exception ->" + e);
						Log.d(TAG,
								"maybe an old version system, go to use common api.");
						if (isTyidServiceSupported()) {
							commonApi(imageView, time, at, qrCodeResult);
						} else {
							Log.d(TAG, "tyidservice is not support");
							getQrCodeToken(imageView, time, at, qrCodeResult);
						}
					}
				}
			}
		}, 2000, 4000);
	}

	private void getQrCodeToken(final ImageView imageView, final long time,
			final String at, final QRCodeLoginCallback qrCodeResult) {

		// Posted to mHandler so the synchronous getQRToken call runs off the Timer thread; the
		// reply follows the same code rules as the service callback path.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Bundle result = mQRCodeManager.getQRToken(time, at);
				String code = result.getString("code", "");
				if (code.equalsIgnoreCase(QRCodeLoginStatus.LOGIN_SUCCESS.getCode())) {
					reTryTimes = 0;
					String token = result.getString("token");
					Log.d(TAG, "yunosGetQrCodeToken success, code =" + code);
					loginByBarCode(token, qrCodeResult);
				} else {
					Log.d(TAG, "yunosGetQrCodeToken get other code = " + code
							+ " reTryTimes = " + reTryTimes);
					qrCodeResult.onQRCodeLoginResult(Integer.parseInt(code),
							QRCodeLoginStatus.getMessage(Integer.parseInt(code)));
					if (code.equalsIgnoreCase(QRCodeLoginStatus.LOGIN_START
							.getCode())) {
						if (reTryTimes >= 15) {
							refreshQRCodeImage(imageView, qrCodeResult);
							reTryTimes = 0;
						}
					} else if (code.equalsIgnoreCase(QRCodeLoginStatus.LOGIN_SCAN_SUCCESS
							.getCode())) {

					} else {
						refreshQRCodeImage(imageView, qrCodeResult);
					}
				}

			}
		});

	}

	private void commonApi(final ImageView imageView, final long time,
			final String at, final QRCodeLoginCallback qrCodeResult) {
		// Names the API and passes time and at as strings, the same inputs as the direct call.
		HashMap<String, String> apiParams = new HashMap<String, String>();
		apiParams.put("api", "yunosGetQrCodeToken");
		apiParams.put("time", String.valueOf(time));
		apiParams.put("at", at);
		mTYIDManager.yunosCommonApi(new TYIDManagerCallback<Bundle>() {
			public void run(TYIDManagerFuture<Bundle> future) {
				try {
					Bundle result = future.getResult();
					String code = String.valueOf(result.get("code"));
					if (code.equalsIgnoreCase(QRCodeLoginStatus.LOGIN_SUCCESS.getCode())) {
						reTryTimes = 0;
						String token = result.getString("token");
						Log.d(TAG, "yunosGetQrCodeToken success, code =" + code);
						loginByBarCode(token, qrCodeResult);
					} else {
						if (Config.isDebug()) {
							Log.d(TAG, "yunosGetQrCodeToken get other code = "
									+ code + " reTryTimes = " + reTryTimes);
						}
						qrCodeResult.onQRCodeLoginResult(
								Integer.parseInt(code),
								QRCodeLoginStatus.getMessage(Integer.parseInt(code)));
						if (code.equalsIgnoreCase(QRCodeLoginStatus.LOGIN_START
								.getCode())) {
							if (reTryTimes >= 15) {
								refreshQRCodeImage(imageView, qrCodeResult);
								reTryTimes = 0;
							}
						} else if (code
								.equalsIgnoreCase(QRCodeLoginStatus.LOGIN_SCAN_SUCCESS
										.getCode())) {

						} else {
							refreshQRCodeImage(imageView, qrCodeResult);
						}
					}
				} catch (TYIDException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}, apiParams, "yunosGetQrCodeToken", mHandler);
	}

	private boolean isTyidServiceSupported() {
		// A missing package reads as version 0 from getVersioncode, so it counts as unsupported.
		return (getVersioncode(mContext, "com.aliyun.ams.tyid") >= 2100280008);
	}

	/**
	 * Returns the package's versionCode widened to long, or 0 when the package is not installed.
	 */
	public static long getVersioncode(Context context, String packageName) {
		PackageInfo pinfo;
		long versionCode = 0;
		try {
			pinfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_CONFIGURATIONS);
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "application: " + packageName + "is not found");
		}
		return versionCode;
	}

	private void loginByBarCode(final String token,
			final QRCodeLoginCallback qrCodeResult) {
		if (mTYIDManager == null) {
			Log.d(TAG, "mTYIDManager is null");
			return;
		}
		mTYIDManager.yunosLoginByBarCode(token,
				new TYIDManagerCallback<Bundle>() {
					public void run(TYIDManagerFuture<Bundle> future) {
						// Starts from an empty Bundle, so a failed getResult yields code 0 and
						// takes the failure branch.
						Bundle result = new Bundle();
						try {
							result = future.getResult();
						} catch (Exception e) {
							e.printStackTrace();
						}
						int retCode = result.getInt("code");
						// Both 200 and 71009 count as success and stop polling, but the callback
						// fires only if the login state reads 200 afterwards.
						if (retCode == 200 || retCode == 71009) {
							if (autoLoginTimer != null) {
								autoLoginTimer.cancel();
							}
							if (mTYIDManager.yunosGetLoginState() == 200) {
								String loginAccount = mTYIDManager
										.yunosGetLoginId();
								Log.d(TAG, "user " + loginAccount
										+ " login succeess");
								qrCodeResult.onQRCodeLoginResult(retCode,
										"login by barcode success");
							}
						} else {
							Log.d(TAG, "yunosLoginByBarCode failed, retCode = "
									+ retCode);
							qrCodeResult.onQRCodeLoginResult(retCode,
									"login by barcode failed");
						}
					}
				}, mHandler);

	}

	/**
	 * 用字符串生成二维码
	 *
	 * @param str
	 * @return bitmap
	 * @throws WriterException
	 */
	private static Bitmap create2DCode(String str) throws WriterException {
		// 生成二维矩阵,编码时指定大小
		Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
		// Encodes the text as UTF-8 and keeps the border around the code to one module inside the
		// 270-by-270 request.
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new MultiFormatWriter().encode(str,
				BarcodeFormat.QR_CODE, 270, 270, hints);
		// Sizes the bitmap from the matrix itself rather than from the requested 270.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// 二维矩阵转为一维像素数组,也就是一直横着排了
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Set modules become opaque black, and unset pixels keep the array's default 0,
				// which is fully transparent in ARGB_8888. The array is row-major, so with width
				// 270, x=5 and y=2 land at 2*270+5 = 545.
				if (matrix.get(x, y)) {
					pixels[y * width + x] = 0xff000000;
				}
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
