/*
 * Receives the outcome of a QR-code login as a numeric code and a message.
 */
package com.yunos.account.login;

public interface QRCodeLoginCallback {
	void onQRCodeLoginResult(int code, String message);
}
