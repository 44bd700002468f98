/*
 * Stand-in for TyidService, the device's account service (a sign-in service, not rebuilt): a
 * binder implementing ITYIDService. It issues QR login bar codes (QrCodeBook), logs in with a
 * confirmed code's token, and gives every other call a plain answer: "code" 200 and what it was
 * given. setDead(true) makes every call throw RemoteException, as a dead service does.
 */
package stubs;

import android.os.Bundle;
import android.os.RemoteException;

import com.aliyun.ams.tyid.ITYIDManagerResponse;
import com.aliyun.ams.tyid.service.ITYIDService;

public class TyidServiceStandIn extends ITYIDService.Stub {
    public final QrCodeBook codes = new QrCodeBook();
    private volatile boolean mDead;
    private volatile String mLoginId;

    public void setDead(boolean dead) {
        mDead = dead;
    }

    /**
     * A dead service here throws a plain RemoteException. On Android, a call to a binder whose
     * process has died throws DeadObjectException, a subclass of RemoteException, so code that
     * catches only DeadObjectException will not catch this one.
     */
    private void check() throws RemoteException {
        if (mDead) {
            throw new RemoteException("TyidService is dead");
        }
    }

    /** Answers "code" 200 with the given name/value pairs. */
    private void answer(ITYIDManagerResponse response, Object... given) throws RemoteException {
        check();
        Bundle result = new Bundle();
        result.putInt("code", 200);
        for (int i = 0; i < given.length; i += 2) {
            String key = (String) given[i];
            Object value = given[i + 1];
            if (value instanceof Bundle) {
                result.putBundle(key, (Bundle) value);
            } else if (value instanceof Integer) {
                result.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                result.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long) {
                result.putLong(key, (Long) value);
            } else {
                result.putString(key, (String) value);
            }
        }
        response.onResult(result);
    }

    @Override
    public void yunosGetBarCode(ITYIDManagerResponse response) throws RemoteException {
        check();
        QrCodeBook.Code code = codes.issue();
        Bundle result = new Bundle();
        result.putBoolean("success", true);
        result.putString("url", code.url);
        result.putLong("t", code.t);
        result.putString("at", code.at);
        response.onResult(result);
    }

    @Override
    public void yunosGetQrCodeToken(ITYIDManagerResponse response, long time, String at) throws RemoteException {
        check();
        String[] status = codes.status(time, at);
        Bundle result = new Bundle();
        result.putString("code", status[0]);
        if (status[1] != null) {
            result.putString("token", status[1]);
        }
        response.onResult(result);
    }

    @Override
    public void yunosLoginByBarCode(ITYIDManagerResponse response, String barCode) throws RemoteException {
        check();
        String account = codes.redeem(barCode);
        if (account != null) {
            mLoginId = account;
        }
        Bundle result = new Bundle();
        result.putInt("code", account != null ? 200 : 201);
        response.onResult(result);
    }

    @Override
    public int yunosGetLoginState() throws RemoteException {
        check();
        return mLoginId != null ? 200 : 201;
    }

    @Override
    public String yunosGetLoginId() throws RemoteException {
        check();
        return mLoginId;
    }

    @Override
    public int yunosClearIDAndToken() throws RemoteException {
        check();
        mLoginId = null;
        return 200;
    }

    @Override
    public int getLoginState() throws RemoteException {
        return yunosGetLoginState();
    }

    @Override
    public String getTYID() throws RemoteException {
        return yunosGetLoginId();
    }

    @Override
    public String getAliyunID() throws RemoteException {
        return yunosGetLoginId();
    }

    @Override
    public String getNickName() throws RemoteException {
        return yunosGetLoginId();
    }

    @Override
    public String yunosGetSsoTaoNick() throws RemoteException {
        return yunosGetLoginId();
    }

    @Override
    public String peekServiceToken_Deprecated(String serviceId) throws RemoteException {
        check();
        return null;
    }

    @Override
    public String peekMobile() throws RemoteException {
        check();
        return null;
    }

    @Override
    public String yunosGetKP() throws RemoteException {
        check();
        return null;
    }

    @Override
    public String yunosGetLoginSite() throws RemoteException {
        check();
        return null;
    }

    @Override
    public String yunosGetSuperToken() throws RemoteException {
        check();
        return null;
    }

    @Override
    public int yunosRemoveToken(String api) throws RemoteException {
        check();
        return 200;
    }

    @Override
    public Bundle yunosPeekToken(String appKey) throws RemoteException {
        check();
        Bundle result = new Bundle();
        result.putInt("code", 200);
        result.putString("appKey", appKey);
        return result;
    }

    @Override
    public Bundle yunosLoginSsoToken() throws RemoteException {
        check();
        Bundle result = new Bundle();
        result.putInt("code", 200);
        return result;
    }

    @Override
    public void getMobileBound(ITYIDManagerResponse response) throws RemoteException {
        answer(response);
    }

    @Override
    public void yunosRegister(ITYIDManagerResponse response, String accountName, String password, String code) throws RemoteException {
        answer(response, "accountName", accountName, "password", password, "checkCode", code);
    }

    @Override
    public void yunosLogin(ITYIDManagerResponse response, String accountName, String id, String password, String sessionId, String code) throws RemoteException {
        answer(response, "accountName", accountName, "id", id, "password", password, "sessionId", sessionId, "checkCode", code);
    }

    @Override
    public void yunosGetToken(ITYIDManagerResponse response, String appKey) throws RemoteException {
        answer(response, "appKey", appKey);
    }

    @Override
    public void yunosGetMobileCode(ITYIDManagerResponse response, String mobile, String securityCode) throws RemoteException {
        answer(response, "mobile", mobile, "securityCode", securityCode);
    }

    @Override
    public void yunosCheckMobileCode(ITYIDManagerResponse response, String mobile, String code) throws RemoteException {
        answer(response, "mobile", mobile, "checkCode", code);
    }

    @Override
    public void yunosCheckMobileForReg(ITYIDManagerResponse response, String mobile) throws RemoteException {
        answer(response, "mobile", mobile);
    }

    @Override
    public void yunosCheckMobileForLogin(ITYIDManagerResponse response, String mobile) throws RemoteException {
        answer(response, "mobile", mobile);
    }

    @Override
    public void yunosCheckIDForLogin(ITYIDManagerResponse response, String accountName, String id, int sellerMobile) throws RemoteException {
        answer(response, "accountName", accountName, "id", id, "sellerMobile", sellerMobile);
    }

    @Override
    public void yunosSendBarCode(ITYIDManagerResponse response, String barCode, String appToken) throws RemoteException {
        answer(response, "barCode", barCode, "appToken", appToken);
    }

    @Override
    public void yunosActiveAccount(ITYIDManagerResponse response, int sellerMobile) throws RemoteException {
        answer(response, "sellerMobile", sellerMobile);
    }

    @Override
    public void yunosActiveByAccessToken(ITYIDManagerResponse response) throws RemoteException {
        answer(response);
    }

    @Override
    public void yunosGetCheckCode(ITYIDManagerResponse response) throws RemoteException {
        answer(response);
    }

    @Override
    public void yunosValidateCheckCode(ITYIDManagerResponse response, String checkCode) throws RemoteException {
        answer(response, "checkCode", checkCode);
    }

    @Override
    public void yunosRefreshToken(ITYIDManagerResponse response) throws RemoteException {
        answer(response);
    }

    @Override
    public void yunosValidateToken(ITYIDManagerResponse response) throws RemoteException {
        answer(response);
    }

    @Override
    public void yunosValidatePassword(ITYIDManagerResponse response, String passwd) throws RemoteException {
        answer(response, "passwd", passwd);
    }

    @Override
    public void yunosValidateAccount(ITYIDManagerResponse response, String accountName, String passwd, String id) throws RemoteException {
        answer(response, "accountName", accountName, "passwd", passwd, "id", id);
    }

    @Override
    public void yunosValidateAndGetUserInfo(ITYIDManagerResponse response, String accountName, String passwd, String id) throws RemoteException {
        answer(response, "accountName", accountName, "passwd", passwd, "id", id);
    }

    @Override
    public void yunosFindOldAccount(ITYIDManagerResponse response) throws RemoteException {
        answer(response);
    }

    @Override
    public void yunosCheckCanMove(ITYIDManagerResponse response) throws RemoteException {
        answer(response);
    }

    @Override
    public void yunosCheckOldAccountLogin(ITYIDManagerResponse response, String accountName, String passwd) throws RemoteException {
        answer(response, "accountName", accountName, "passwd", passwd);
    }

    @Override
    public void yunosKPMove(ITYIDManagerResponse response, String ticket) throws RemoteException {
        answer(response, "ticket", ticket);
    }

    @Override
    public void yunosKPMoveFota(ITYIDManagerResponse response) throws RemoteException {
        answer(response);
    }

    @Override
    public void yunosGetSmsGateway(ITYIDManagerResponse response) throws RemoteException {
        answer(response);
    }

    @Override
    public void yunosGetMobileNumAndCode(ITYIDManagerResponse response, String uuid) throws RemoteException {
        answer(response, "uuid", uuid);
    }

    @Override
    public void yunosGetUserInfo(ITYIDManagerResponse response) throws RemoteException {
        answer(response, "loginId", mLoginId);
    }

    @Override
    public void yunosGetUserInfoByKP(ITYIDManagerResponse response, String ticket) throws RemoteException {
        answer(response, "ticket", ticket);
    }

    @Override
    public void yunosInvalidateToken(ITYIDManagerResponse response) throws RemoteException {
        answer(response);
    }

    @Override
    public void yunosGetAccountsByMobile(ITYIDManagerResponse response, String mobile) throws RemoteException {
        answer(response, "mobile", mobile);
    }

    @Override
    public void yunosCommonApi(ITYIDManagerResponse response, String params, String secret) throws RemoteException {
        answer(response, "params", params, "secret", secret);
    }

    @Override
    public void yunosApplyMtopToken(ITYIDManagerResponse response, String ttid, String appKey, String from, String deviceId) throws RemoteException {
        answer(response, "ttid", ttid, "appKey", appKey, "from", from, "deviceId", deviceId);
    }

    @Override
    public void yunosApplyNewMtopToken(ITYIDManagerResponse response, String appMtopKey, boolean isNeedEcodetoken, int getAppKeyType, boolean isNeedAutoLoginToken) throws RemoteException {
        answer(response, "appMtopKey", appMtopKey, "isNeedEcodetoken", isNeedEcodetoken,
                "getAppKeyType", getAppKeyType, "isNeedAutoLoginToken", isNeedAutoLoginToken);
    }

    @Override
    public void yunosCommonMethod(ITYIDManagerResponse response, String method, Bundle params) throws RemoteException {
        answer(response, "method", method, "params", params);
    }

    @Override
    public void yunosCheckMobileForReg22(ITYIDManagerResponse response, String mobile) throws RemoteException {
        answer(response, "mobile", mobile);
    }

    @Override
    public void yunosRegister22(ITYIDManagerResponse response, String accountName, String password, String code) throws RemoteException {
        answer(response, "accountName", accountName, "password", password, "checkCode", code);
    }

    @Override
    public void yunosCheckIDForLogin22(ITYIDManagerResponse response, String accountName, String id, int sellerMobile) throws RemoteException {
        answer(response, "accountName", accountName, "id", id, "sellerMobile", sellerMobile);
    }

    @Override
    public void yunosLogin22(ITYIDManagerResponse response, String accountName, String id, String password, String sessionId, String code) throws RemoteException {
        answer(response, "accountName", accountName, "id", id, "password", password, "sessionId", sessionId, "checkCode", code);
    }
}
