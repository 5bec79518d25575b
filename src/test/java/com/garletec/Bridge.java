/*
 * Tests and the start-up code get their modules from here by name. call looks up a @ReactMethod by
 * reflection and hands it a proxy Promise, which records the result in a Call; Call.await then
 * steps the main looper until that result arrives. Nothing in the modules runs on another thread,
 * so a result is seen only after await or after the looper has been idled. Each Bridge grants the
 * BLE runtime permissions and turns the shadow adapter on, and the static out stream is shared by
 * every Call.
 */
package com.garletec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;
import com.garletec.ble.BlePackage;
import com.garletec.ble.NativeBleSpec;
import com.garletec.ble.UartDevice;
import com.garletec.file.FileOpenerModule;
import com.garletec.file.FileOpenerPackage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Does React Native's part for the start and the tests: the React context on the application, the
 * modules from their packages, calls through reflection with a Promise, and the main looper.
 */
public final class Bridge {
    /**
     * UartDevice instances are created on this address, and the tests connect to it.
     */
    public static final String DEVICE = "C4:DE:E2:19:5A:01";
    /** Where settled calls are printed; null prints nothing. */
    public static PrintStream out;

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    public final Map<String, NativeModule> modules = new HashMap<>();

    public Bridge() throws ReflectiveOperationException {
        // FileProvider keeps its roots for the process; each test here has a new data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it is opened up and read with a null receiver.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ReactApplicationContext context = new BridgeReactContext(app);
        // Stored under NativeBleSpec.NAME, which is the key the tests look up as "Ble".
        modules.put(NativeBleSpec.NAME, new BlePackage().getModule(NativeBleSpec.NAME, context));
        for (NativeModule module : new FileOpenerPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        // With these granted, requestPermissions resolves true unless a test denies one again.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
    }

    public UartDevice device(File files) {
        return new UartDevice(app, DEVICE, "Garletec", files);
    }

    /**
     * Adds a launcher activity under the package constant on FileOpenerModule, so the package
     * manager can resolve a launch intent for it.
     */
    public void installKiwi() throws Exception {
        ComponentName kiwi = new ComponentName(FileOpenerModule.KIWI_PACKAGE, FileOpenerModule.KIWI_PACKAGE + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(kiwi);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(kiwi, launcher);
    }

    /**
     * Calls the module's {@code @ReactMethod} of that name, found as the bridge finds it: on the spec
     * class for a TurboModule. A trailing Promise parameter gets the call's.
     */
    public Call call(String module, String method, Object... args) throws Exception {
        NativeModule target = modules.get(module);
        Class<?> type = target.getClass();
        // Java does not inherit method annotations, so @ReactMethod sits on the spec's methods;
        // invoke still dispatches to the module's override.
        if (TurboModule.class.isAssignableFrom(type.getSuperclass())) {
            type = type.getSuperclass();
        }
        Call call = new Call(module + "." + method);
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                int count = m.getParameterCount();
                // A method with no trailing Promise returns nothing, so the call counts as settled
                // as soon as it returns.
                call.settled = count == 0 || m.getParameterTypes()[count - 1] != Promise.class;
                // Missing arguments are padded with null and extra ones dropped; the Promise then
                // takes the last slot.
                Object[] all = Arrays.copyOf(args, count);
                if (!call.settled) {
                    all[count - 1] = call.promise;
                }
                // A promise settled during invoke has already been recorded by the time the Call
                // is returned.
                m.invoke(target, all);
                return call;
            }
        }
        throw new NoSuchMethodException(call.name);
    }

    public static final class Call {
        public final String name;
        public boolean settled;
        public Object value;
        public String code;
        public String message;
        final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, a) -> {
                    // resolve records its value; every other method is treated as a reject, with
                    // code and message taken from the first two arguments.
                    if (method.getName().equals("resolve")) {
                        settle(a[0], null, null);
                    } else {
                        settle(null, (String) a[0], (String) a[1]);
                    }
                    return null;
                });

        Call(String name) {
            this.name = name;
        }

        void settle(Object value, String code, String message) {
            // A later settle overwrites the earlier result.
            settled = true;
            this.value = value;
            this.code = code;
            this.message = message;
            if (out != null) {
                out.println("  " + name + (code == null ? " -> resolve " + value : " -> reject " + code + " " + message));
            }
        }

        /** Runs the main looper, its clock included, until the call settles or nothing is left to run. */
        public Call await() {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // A zero next-task time means nothing is scheduled, so the loop ends and the call may
            // still be unsettled; runToNextTask moves the clock forward to each delayed task.
            while (!settled && !looper.getNextScheduledTaskTime().isZero()) {
                looper.runToNextTask();
            }
            return this;
        }
    }
}
