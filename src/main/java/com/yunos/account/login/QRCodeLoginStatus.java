/*
 * Lists the login status codes that QR polling receives, each pairing a numeric string code with a
 * message. getMessage(int) maps the parsed number back to the same text and returns an empty
 * string for any code not listed.
 */
package com.yunos.account.login;

/**
 * QR Code Login status
 */
public enum QRCodeLoginStatus {
	LOGIN_SUCCESS("10006", "login success"), LOGIN_START("10000",
			"login start state"), LOGIN_SCAN_SUCCESS("10001",
			"mobile scan QRCode success"), LOGIN_SCAN_FIELD("10002",
			"mobile scan QRCode failed"), LOGIN_CANCLE("10003",
			"mobile login cancel"), LOGIN_EXPIRED("10004", "QRCode expired"), LOGIN_FAILED(
			"10005", "login failed"), LOGIN_NETWORK_ISSUE("-10000",
			"login network issue");

	private String code;
	private String message;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Keyed by int because callers parse the service's code first; for example, 10004 gives
	 * "QRCode expired", while 200 gives "".
	 */
	public static String getMessage(int code) {
		String message = "";
		switch (code) {
		case -10000:
			message = "login network issue";
			break;
		case 10000:
			message = "login start state";
			break;
		case 10001:
			message = "mobile scan QRCode success";
			break;
		case 10002:
			message = "mobile scan QRCode failed";
			break;
		case 10003:
			message = "mobile login cancel";
			break;
		case 10004:
			message = "QRCode expired";
			break;
		case 10005:
			message = "login failed";
			break;
		case 10006:
			message = "login success";
			break;
		}
		return message;
	}

	private QRCodeLoginStatus(String code, String message) {
		this.code = code;
		this.message = message;
	}
}
