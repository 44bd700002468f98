/*
 * Shared constants for the QR login flow: JSON and Bundle key names, status codes, broadcast
 * actions, timeouts and the login endpoints. PublicLib reads the log tag and broadcast actions
 * from here, and QRCodeManager reads the endpoints, the display tip and the request timeout.
 */
package com.aliyun.ams.qrcode;

public class Config {

    public static final String STATUS = "status";

    public static final String DATA = "data";

    public static final int SUCCESS_CODE = 200;

    public static final int FAIL_CODE = 500;

    public static final int MSG_REG_CHECKUSER = 6;

    public static final int hUsername = 50;

    public static final int hPassword = 51;

    public static final int AUTO_LOGIN = 1;

    public static final int LOCK_USER = 71004;

    public static final int EYUNOS_LOGIN_PASSWORD_ERROR = 71008;

    public static final int LOGIN_CHECK_USERNAME = 2;

    public static final int LOGIN_CHECK_CODE = 4;

    public static final int LOGIN_PASS = 3;

    public static final int LOGIN_INDEX = 5;

    public static final int LOGIN_INDEX_RANNUM = 7;

    public static final int IS_CLEAR_DB = 1;

    /**
     * Timeout in milliseconds. QRCodeManager passes it to both setConnectTimeout and
     * setReadTimeout, so one request can wait up to 10000 ms to connect and up to 10000 ms more
     * between reads.
     */
    public static final Integer REQUEST_TIMEOUT = 10000;

    public static final int TYID_ERROR = -101;

    public static final String HOST_URL = "null";

    public static final String LOG_TAG = "ACCOUNT";

    public static final String SERVICE = "com.yunos.account.service.AccountService";

    /**
     * These names equal the literal keys QRCodeManager reads from the JSON replies and writes into
     * its result Bundles; changing a value here does not change those literals.
     */
    public static final String LOGIN_CODE = "code";

    public static final String LOGIN_TOKEN = "token";

    public static final String LOGIN_SUCCESS = "success";

    public static final String LOGIN_MESSAGE = "message";

    public static final String LOGIN_URL = "url";

    public static final String LOGIN_TIME = "t";

    public static final String LOGIN_AT = "at";

    public static final String TV_TIPS = "淘TV";

    public static final String LOGIN_ACCOUNT_ACTION = "com.aliyun.xiaoyunmi.action.AYUN_LOGIN_BROADCAST";

    public static final String LOGOUT_ACCOUNT_ACTION = "com.aliyun.xiaoyunmi.action.DELETE_ACCOUNT";

    public static final String FINISH_ACTIVITY_ACTION = "com.yunos.tv.aliguidenet.exit";

    public static final String[] LOGIN_TYPE = {
            "taobao", "alipay"
    };

    public static final int RQCODE_TIME = 5 * 60;

    public static final int FAIL_TIMEOUT = 10 * 60;

    public static final int RQCODE_TRY_TIME = 20;
    /**
     * Not final, so it can be reassigned at runtime; getQRCode reads it on each call and appends
     * "&dsp=" plus the encoded tip.
     */
    public static String TAOBAO_QR_CODE = "https://qrlogin.taobao.com/qrcodelogin/generateNoLoginQRCode.do?lt=m";

    public static String TAOBAO_REG_QR_CODE = "http://u.m.taobao.com/reg/new_user.htm";

    /**
     * Ends with "t=" so getQRToken can append the timestamp directly and then "&at=" and the at
     * value.
     */
    public static final String TAOBAO_QR_TOKEN = "https://qrlogin.taobao.com/qrcodelogin/loginByQRCode.do?lt=m&t=";

}
