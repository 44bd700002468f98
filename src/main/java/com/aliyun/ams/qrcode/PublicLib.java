/*
 * Static helpers shared by the login code: reading the account package's version, sending logout
 * and finish broadcasts, null-tolerant logging, and rendering strings as QR bitmaps with ZXing. It
 * also holds regex checks for email, password, digit and mobile input, and reads device and OS
 * details, partly through reflection on platform classes. The rest are stream copy and read
 * helpers, masking, toasts and resource bitmap decoding. No method depends on any other having
 * been called first.
 */
package com.aliyun.ams.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicLib {

	private static SSLSocketFactory mSslFactory = null;
	private static final int DEFAULT_BUFFER_SIZE = 1024;
	private static final String DEFAULT_ENCODING = "utf-8";

	/**
	 * Returns 0 when the fixed account package is not installed, because NameNotFoundException is
	 * swallowed.
	 */
	public static int getVersioncode(Context mContext) {
		int versioncode = 0;
		String pName = "com.yunos.account";
		try {
			PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(pName,
					PackageManager.GET_CONFIGURATIONS);
			versioncode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versioncode;
	}

	/**
	 * Returns null when the package is not installed, so callers must handle a null name.
	 */
	public static String getVersionName(Context mContext) {
		String versionName = null;
		String pName = "com.yunos.account";
		try {
			PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(pName,
					PackageManager.GET_CONFIGURATIONS);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	public static void sendLogoutBroadcast(Context mContext) {
		Log.d("account_broadcast", "send logout broadcast");
		Intent logoutBroadcast = new Intent(Config.LOGOUT_ACCOUNT_ACTION);
		// Receivers of the logout action can read this boolean extra, which is always true here.
		logoutBroadcast.putExtra("aliyun_account_logout_success", true);
		mContext.sendBroadcast(logoutBroadcast);
	}

	public static void sendPreActivityFinishBroadcast(Context mContext) {
		Log.d("account_broadcast", "send finish hit broadcast");
		Intent finishActivityBroadcast = new Intent(Config.FINISH_ACTIVITY_ACTION);
		mContext.sendBroadcast(finishActivityBroadcast);
	}

	public static void log(String msg) {
		// Null is replaced with an empty string so Log never receives a null message.
		Log.d(Config.LOG_TAG, msg == null ? "" : msg);
	}

	public static void logE(String msg) {
		Log.e(Config.LOG_TAG, msg == null ? "" : msg);
	}

	/**
	 * Renders randomNum as a QR code into the given view; encoding or other failures are only
	 * logged and leave the view's current image in place.
	 */
	public static void showRand(Activity mActivity, String randomNum, ImageView im_randnum) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			Bitmap icontv = create2DCode(randomNum);
			im_randnum.setImageBitmap(icontv);
		} catch (WriterException e) {
			e.printStackTrace();
		} catch (Exception e){
			log("showRand Exception " + e);
		}
	}

	/**
	 * Asks ZXing for a 270x270 QR matrix in UTF-8 with a one-module quiet zone, then copies it row
	 * by row into an ARGB bitmap. The pixel for (x, y) sits at y * width + x; for example x=3,
	 * y=2, width=270 gives index 543.
	 */
	public static Bitmap create2DCode(String str) throws com.google.zxing.WriterException {
		// 生成二维矩阵,编码时要指定大小
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, 270,
				270, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// 二维矩阵转为一维像素数组 (一直横着排)
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					// Set modules become opaque black. Unset entries keep the array's default of
					// 0, which is fully transparent rather than white, so the code shows over the
					// view's background.
					pixels[y * width + x] = 0xff000000;
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	public static boolean validEmail(String str) {
		boolean result = false;
		if (null != str && !"".equals(str)) {
			// The local part is runs of letters and digits, each optionally followed by one of
			// '-', '|' or '.', and it must end in a letter or digit. The domain is one or more
			// labels, each with at most one inner hyphen part, then a final label of two or more
			// letters; for example "a.b@c-d.com" matches.
			String isEmail = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
			Pattern regex = Pattern.compile(isEmail);
			Matcher matcher = regex.matcher(str);
			result = matcher.matches();
		}
		return result;
	}

	public static boolean validSetPass(String str) {
		boolean isPass = false;
		// Null or empty input returns false without compiling the pattern.
		if (null != str && !"".equals(str)) {
			// 验证密码：6-20位字母或数字字母
			String reg = "^[a-z0-9A-Z]{6,20}$";
			Pattern Register = Pattern.compile(reg);
			Matcher matcher = Register.matcher(str);
			isPass = matcher.matches();

		}
		return isPass;
	}

	/**
	 * 纯数字，可以规定长度
	 *
	 * @param str
	 * @param maxnum
	 * @return
	 */
	public static boolean validNum(String str, int maxnum) {
		boolean isNum = false;
		if (null != str && !"".equals(str)) {
			// Without a positive maxnum, any run of two or more digits passes. With maxnum 4 the
			// pattern becomes ^[0-9]{2,4}$, so "123" passes and "12345" fails.
			String isNumeric = "^\\d{2,}$";
			if (maxnum > 0) {
				isNumeric = "^[0-9]{2," + maxnum + "}$";
			}
			Pattern Register = Pattern.compile(isNumeric);
			Matcher matcher = Register.matcher(str);
			isNum = matcher.matches();
		}
		return isNum;
	}

	/**
	 * 验证手机号
	 * @param str
	 * @return
	 */
	public static boolean validMobile(String str) {
		boolean is = false;
		if (null != str && !"".equals(str)) {
			try {
				// Accepts exactly eleven digits beginning with 1.
				Pattern p = Pattern.compile("^1\\d{10}$");
				Matcher m = p.matcher(str);
				is = m.matches();
			} catch (Exception e) {
			}
		}
		return is;
	}

	/**
	 * Returns false when there is no active network, but true when querying the connectivity
	 * service throws, so an unreadable state counts as connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean bisConnFlag = false;
		try{
			ConnectivityManager conManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = conManager.getActiveNetworkInfo();
			if (network != null) {
				bisConnFlag = network.isAvailable();
			}
		}catch (Exception e){
			return true;
		}
		return bisConnFlag;
	}

	public static String getDeviceId(Context mContext) {
		return "";
	}

	/**
	 * Builds a JSON object with UUID, os_version and model; if putting a value fails, the initial
	 * "{}" is returned.
	 */
	public static String collectUserMessage(Context mContext) {
		String jsonStr = "{}";
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("UUID", getUuid());
			jsonObject.put("os_version", getSystemVersion());
			jsonObject.put("model", getPhoneType());
			jsonStr = jsonObject.toString();

		} catch (JSONException e) {
		}
		return jsonStr;
	}

	/**
	 * 获取手机型号
	 *
	 * @return
	 */
	public static String getProductType() {
		return android.os.Build.MODEL;
	}

	/**
	 * 获取手机型号
	 *
	 * @return
	 */
	public static String getPhoneType() {
		// Appends the second dash-separated part of the OS release string to the model name. For
		// example, release "4.4-abc" gives MODEL + "abc", and a release with no dash gives the
		// model alone.
		String temp = android.os.Build.MODEL;
		String[] strTemps = getSystemVersion().split("-");
		if ((null != strTemps) && (strTemps.length > 1)) {
			temp += strTemps[1];
		}
		return temp;
	}

	/**
	 * 获取操作系统版本信息
	 *
	 * @return
	 */
	public static String getSystemVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	@SuppressWarnings("rawtypes")
	public static String getUuidBak(Context mContext) {
		String uuid;
		try {
			Class SystemProperties = Class.forName(
					"android.os.SystemProperties");
			Method Get = SystemProperties.getMethod("get",
					new Class[] {
							String.class, String.class
					});
			uuid = (String) Get
					.invoke(null, new Object[] {
							"ro.aliyun.clouduuid",
							"falsenull"
					});
			if ("falsenull".equals(uuid)) {
				uuid = getDeviceId(mContext);
			}
		} catch (Exception e) {
			uuid = getDeviceId(mContext);
		}
		return uuid;
	}

	/**
	 * Calls a static getCloudUUID through reflection. A result equal to "false" (any case), or any
	 * exception, yields the fixed placeholder string instead.
	 */
	public static String getUuid() {
		try {
			Class cloudUuid = Class
					.forName("com.yunos.baseservice.clouduuid.CloudUUID");
			Method getCloudUuid = cloudUuid.getMethod("getCloudUUID");
			String uuids = (String) getCloudUuid.invoke(null);
			if (!"false".equalsIgnoreCase(uuids)) {
				return uuids;
			} else {
				return "00000000000000000000000000000000";
			}
		} catch (Exception e) {
			return "00000000000000000000000000000000";
		}
	}

	@SuppressWarnings("rawtypes")
	public static String getSystemProperty(String key, String def) {
		String result;
		try {
			final Class SystemProperties = Class.forName("android.os.SystemProperties");
			final Method get = SystemProperties.getMethod("get", new Class[]{
					String.class, String.class
			});
			result = (String)get.invoke(null, new Object[]{
					key, def
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("getSystemProperty", "getSystemProperty fail for key(" + key + ")");
			result = def;
		}
		return result;
	}

	/**
	 * Null context or text is ignored silently; exceptions from showing the toast are only logged.
	 */
	public static void toastMessage(Context mContext, String str) {
		if (mContext == null || str == null) {
			return;
		} else {
			try {
				Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				log("toastSuccess fail");
			}
		}
	}


	/**
	 * Runs the command and blocks until it exits. The finally block closes all three process
	 * streams even when exec succeeds but waitFor is interrupted.
	 */
	public static void do_exec(String cmd) throws IOException, InterruptedException {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
		} finally {
			if (p != null) {
				p.getOutputStream().close();
				p.getInputStream().close();
				p.getErrorStream().close();
			}
		}
	}

	@SuppressWarnings("resource")
	public static int copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		long count = 0;
		int n;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		if (count <= Integer.MAX_VALUE) {
			return (int) count;
		} else {
			return -1;
		}
	}

	public static String streamToString(InputStream input, String encoding) throws IOException {
		// A null encoding falls back to UTF-8.
		if (encoding == null) {
			encoding = DEFAULT_ENCODING;
		}
		final char[] buffer = new char[DEFAULT_BUFFER_SIZE];
		final StringBuilder out = new StringBuilder();
		Reader in = new InputStreamReader(input, encoding);
		for (; ; ) {
			int rsz = in.read(buffer, 0, buffer.length);
			// read returns -1 at end of stream, which ends the loop. The reader is not closed
			// here, so the caller must close the underlying stream, as getHttpResult does.
			if (rsz <= 0) {
				break;
			}
			out.append(buffer, 0, rsz);
		}
		return out.toString();
	}

	/**
	 * Input that is null or shorter than 3 characters yields "". Otherwise every occurrence of the
	 * first character is replaced, then every occurrence of the new last character. For example
	 * "hello" becomes "*ello" and then "*ell*".
	 */
	public static String replaceByAsterisk(String src) {
		String value = "";
		if (src == null || src.length() < 3) {
			return value;
		}
		value = src.replace(src.charAt(0), '*');
		value = value.replace(value.charAt(value.length() - 1), '*');
		return value;
	}

	/**
	 * Decodes the resource as RGB_565 (two bytes per pixel, no alpha) with dithering and a 32 KB
	 * scratch buffer. BitmapFactory returns null if decoding fails.
	 */
	public static Bitmap readBitmap(Context context, int resId) {
		Bitmap bitmap = null;
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = true;
		opt.inTempStorage = new byte[32 * 1024];
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmap = BitmapFactory.decodeResource(context.getResources(), resId, opt);
		return bitmap;
	}
}
