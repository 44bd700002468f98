package com.aliyun.ams.tyid;

import android.content.Context;

import java.lang.reflect.Field;

import stubs.TyidServiceStandIn;

/**
 * Test helper: forgets the process-wide TYIDManager, so that each test hands TYIDManager a new
 * TyidService stand-in (or none).
 */
public final class TyidServices {

    private TyidServices() {
    }

    public static void forgetManager() throws ReflectiveOperationException {
        // The static field is found by its name, so renaming mTYIDManager breaks every TYID test.
        Field manager = TYIDManager.class.getDeclaredField("mTYIDManager");
        manager.setAccessible(true);
        // A null target is used because the field is static.
        manager.set(null, null);
    }

    public static TyidServiceStandIn install(Context context) throws Exception {
        forgetManager();
        TyidServiceStandIn service = new TyidServiceStandIn();
        TYIDManager.get(context, service);
        return service;
    }
}
