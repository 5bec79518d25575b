/*
 * Registers the Bluetooth native module with React Native. getModule builds a NativeBleModule only
 * for the name NativeBleSpec.NAME and returns null for any other name, and the info provider
 * advertises that one module under the same name, with the last constructor flag marking it as a
 * TurboModule.
 */
package com.garletec.ble;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.Collections;
import java.util.Map;

public final class BlePackage extends BaseReactPackage {
    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // getClass() is called only for its null check, so a null name or context throws
        // NullPointerException before any lookup.
        name.getClass();
        reactContext.getClass();
        if (name.equals(NativeBleSpec.NAME)) {
            return new NativeBleModule(reactContext);
        }
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return BlePackage::getReactModuleInfos;
    }

    private static Map<String, ReactModuleInfo> getReactModuleInfos() {
        return Collections.singletonMap(NativeBleSpec.NAME, new ReactModuleInfo(NativeBleSpec.NAME, NativeBleModule.class.getName(), false, false, false, true));
    }
}
