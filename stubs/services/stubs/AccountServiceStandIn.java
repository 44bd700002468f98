/*
 * Stand-in for the account authorization service (bound by action com.yunos.tv.accountservice
 * in package com.yunos.account; a sign-in service, not rebuilt): a binder implementing
 * IAccountInformation. authorize answers a new authorization code and remembers the appKey;
 * isAuthorized answers whether that appKey was authorized.
 */
package stubs;

import android.os.Bundle;
import android.os.RemoteException;

import com.yunos.account.callback.IAccountCallback;
import com.yunos.account.callback.IAccountInformation;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServiceStandIn extends IAccountInformation.Stub {
    private final Set<String> mAuthorized = ConcurrentHashMap.newKeySet();

    @Override
    public void authorize(String appKey, Bundle bundle, IAccountCallback callback) throws RemoteException {
        mAuthorized.add(appKey);
        callback.getAuthorizeCode(200, UUID.randomUUID().toString().replace("-", ""), bundle);
    }

    @Override
    public void isAuthorized(String appKey, IAccountCallback callback) throws RemoteException {
        callback.getAuthorizeStatus(mAuthorized.contains(appKey));
    }
}
