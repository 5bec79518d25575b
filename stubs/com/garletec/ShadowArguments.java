/*
 * Stand-in for React Native's native maps: RN's Arguments gives maps and arrays backed by its JNI
 * library, which has no build for this machine. This Robolectric shadow gives RN's own Java-only
 * JavaOnlyMap and JavaOnlyArray instead.
 */
package com.garletec;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
