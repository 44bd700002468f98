package com.aliyun.ams.tyid;

import android.os.Bundle;

interface ITYIDManagerResponse {
    void onResult(in Bundle bundle);
    void onError(int code, String message);
}
