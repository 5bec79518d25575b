package com.garletec.ble;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import java.util.Collections;
import java.util.Map;

import unnamed.ia;
import unnamed.r21;
import unnamed.r8;

/**
 * Supplies only the Ble native module; every other module name gets null from getModule.
 */
public final class BlePackage extends ia {
    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // Fails fast with a NullPointerException if React passes a null name or context.
        name.getClass();
        reactContext.getClass();
        if (name.equals(NativeBleSpec.NAME)) {
            return new NativeBleModule(reactContext);
        }
        return null;
    }

    @Override
    public r21 getReactModuleInfoProvider() {
        return new r8(1);
    }

    public static /* synthetic */ Map a() {
        return getReactModuleInfos();
    }

    private static Map getReactModuleInfos() {
        // The key and the info name are both NativeBleSpec.NAME, the same name getModule matches.
        Map singletonMap = Collections.singletonMap(NativeBleSpec.NAME, new ReactModuleInfo(NativeBleSpec.NAME, NativeBleModule.class.getName(), false, false, false, true));
        singletonMap.getClass();
        return singletonMap;
    }
}
