package com.yunos.account.callback;

import android.os.Bundle;

interface IAccountCallback {
    void getAuthorizeCode(int resultCode, String authorizeCode, in Bundle bundle);
    void getAuthorizeStatus(boolean status);
}
