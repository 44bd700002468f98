package com.yunos.account.callback;

import android.os.Bundle;
import com.yunos.account.callback.IAccountCallback;

interface IAccountInformation {
    void authorize(String appKey, in Bundle bundle, IAccountCallback callback);
    void isAuthorized(String appKey, IAccountCallback callback);
}
