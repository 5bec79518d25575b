/*
 * Runs a script of module calls against a Bridge and prints each call and every activity it
 * starts, with no fixed assertions. The environment is set from system properties before any call:
 * Bluetooth off, or else a simulated device serving a folder; denied Bluetooth permissions; and an
 * installed Kiwi. Each script line is split into words, turned into arguments and sent through
 * bridge.call. The call is awaited unless the line ends in &, and at the end every call is awaited
 * again so that any promise left pending is reported.
 */
package com.garletec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: the host as React Native would be, with the device in range. Runs the calls in
 * -Dcalls=FILE, a line each: {@code Module.method arg…}, numbers as double, {@code null}, text in
 * double quotes as one string, else strings, where $FILES and $CACHE stand for the app's folders; a trailing {@code &} does not wait for the promise.
 * -Ddevice.files=DIR holds the device's files, -Dkiwi=installed installs KIWI Viewer,
 * -Dbluetooth=off and -Dpermissions=denied set the other cases.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * A quoted word yields group 1 without its quotes and always stays a string, even "null" or
     * "7". Any other run of non-blank characters yields group 2, for example: FileOpener.open "a
     * b.pdf" 3 gives FileOpener.open, a b.pdf and 3.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    @Test
    public void run() throws Exception {
        Bridge.out = System.out;
        Bridge bridge = new Bridge();
        // With Bluetooth off, no device is created; otherwise the device serves device.files,
        // which defaults to the current folder.
        if ("off".equals(System.getProperty("bluetooth"))) {
            shadowOf(bridge.adapter).setEnabled(false);
        } else {
            bridge.device(new File(System.getProperty("device.files", ".")));
        }
        if ("denied".equals(System.getProperty("permissions"))) {
            shadowOf(bridge.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        }
        if ("installed".equals(System.getProperty("kiwi"))) {
            bridge.installKiwi();
        }
        List<Bridge.Call> calls = new ArrayList<>();
        // The calls property is required; without it Path.of gets null and the run fails.
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            List<Object> words = new ArrayList<>();
            // The placeholders are replaced before splitting, also inside quotes, so "$CACHE/a
            // b.pdf" stays one argument even when the path has spaces.
            Matcher word = WORD.matcher(line.replace("$FILES", bridge.app.getFilesDir().getPath())
                    .replace("$CACHE", bridge.app.getCacheDir().getPath()));
            while (word.find()) {
                words.add(word.group(1) != null ? word.group(1) : argument(word.group(2)));
            }
            if (words.isEmpty()) {
                continue;
            }
            // Only the last word counts as the no-wait marker, and it is dropped before the call
            // is made.
            boolean wait = !"&".equals(words.get(words.size() - 1));
            if (!wait) {
                words.remove(words.size() - 1);
            }
            // The split is at the first dot only; a first word with no dot leaves target with one
            // element, and target[1] throws.
            String[] target = words.get(0).toString().split("\\.", 2);
            System.out.println("> " + line.trim());
            Bridge.Call call = bridge.call(target[0], target[1], words.subList(1, words.size()).toArray());
            calls.add(call);
            if (wait) {
                call.await();
            }
            // Printing after each call places intents under the call that started them, at least
            // for awaited calls.
            printStartedActivities(bridge);
        }
        // Awaited calls are already settled, so only calls marked with & can still be reported
        // here.
        for (Bridge.Call call : calls) {
            if (!call.await().settled) {
                System.out.println("  " + call.name + " never settled");
            }
        }
        printStartedActivities(bridge);
    }

    /**
     * Numbers become Double, which is how JavaScript numbers reach the modules: 7 gives 7.0 and
     * 1e3 gives 1000.0. A word such as 0x10 does not parse and stays a string.
     */
    private static Object argument(String word) {
        if (word.equals("null")) {
            return null;
        }
        try {
            return Double.valueOf(word);
        } catch (NumberFormatException e) {
            return word;
        }
    }

    private static void printStartedActivities(Bridge bridge) {
        // Drains the queue until getNextStartedActivity returns null.
        for (Intent started; (started = shadowOf(bridge.app).getNextStartedActivity()) != null; ) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            // For a chooser, the inner intent is printed, since it carries the action, data and
            // extras.
            Intent shown = inner == null ? started : inner;
            System.out.println("  started " + (inner == null ? "" : "in a chooser ") + shown + " " + shown.getExtras());
        }
    }
}
