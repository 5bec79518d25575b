/*
 * Robolectric tests that call the FileOpener and Ble native modules through a Bridge by module
 * name, method name and arguments, then check the Call each returns and the activities started on
 * the app's shadow. A null code on a Call means no error code was reported. Opening and sharing
 * are expected to start a chooser that wraps a VIEW or SEND intent carrying a content URI under
 * com.garletec.fileprovider, while the Kiwi methods start their intent directly. Started
 * activities queue up, and each read removes the next one, so each expected start must be read
 * once, in order.
 */
package com.garletec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.garletec.ble.BlePackage;
import com.garletec.ble.NativeBleModule;
import com.garletec.file.FileOpenerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileOpenerTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own Bridge and
     * its own empty queue of started activities.
     */
    private final Bridge bridge;

    public FileOpenerTest() throws Exception {
        bridge = new Bridge();
    }

    /**
     * Writes the bytes 1, 2, 3 so the file exists and has content that the share test can compare
     * against the copy; an existing file is overwritten.
     */
    private File file(File dir, String name) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    /** The intent inside the chooser that the call started. */
    private Intent chosen() {
        // This removes the next started activity from the queue, so a second call reads a later
        // start; when nothing was started it is null and the next line throws.
        Intent chooser = shadowOf(bridge.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void openViewsTheFileWithItsTypeOrPdf() throws Exception {
        String text = file(bridge.app.getCacheDir(), "a.txt").getPath();
        // The second argument is an empty string; no error code means the open went through.
        assertNull(bridge.call("FileOpener", "open", text, "").code);
        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A file in the cache folder maps to the cache segment of the provider URI.
        assertEquals(Uri.parse("content://com.garletec.fileprovider/cache/a.txt"), view.getData());
        assertEquals("text/plain", view.getType());

        // An extension with no known type, here .gzi, is expected to fall back to application/pdf.
        bridge.call("FileOpener", "open", file(bridge.app.getFilesDir(), "b.gzi").getPath(), "");
        assertEquals("application/pdf", chosen().getType());

        // A path that does not exist reports E_OPEN_FILE instead of starting anything.
        Bridge.Call missing = bridge.call("FileOpener", "open", "/nowhere/c.pdf", "");
        assertEquals("E_OPEN_FILE", missing.code);
    }

    @Test
    public void shareCopiesIntoTheCacheEachTime() throws Exception {
        File dir = Files.createTempDirectory("share").toFile();
        String path = "file://" + file(dir, "a.pdf").getPath();
        for (int i = 0; i < 2; i++) {
            assertTrue(bridge.call("FileOpener", "share", path, "").settled);
            Intent send = chosen();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("application/pdf", send.getType());
            assertEquals(Uri.parse("content://com.garletec.fileprovider/cache/a.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        }
        // The copy in the cache keeps the source's bytes.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(bridge.app.getCacheDir(), "a.pdf").toPath()));
        assertEquals("E_SHARE_FILE", bridge.call("FileOpener", "share", "/nowhere/a.pdf", "").code);
    }

    @Test
    public void kiwiViewerOpensOnlyWhenInstalled() throws Exception {
        String path = file(bridge.app.getFilesDir(), "0007.gzi").getPath();
        Bridge.Call absent = bridge.call("FileOpener", "openKiwi");
        assertEquals("E_KIWI", absent.code);
        // Without Kiwi installed, both methods fail with E_KIWI and this message.
        assertEquals("KIWI Viewer is not installed", absent.message);
        assertEquals("E_KIWI", bridge.call("FileOpener", "sendToKiwi", path).code);

        bridge.installKiwi();
        assertNull(bridge.call("FileOpener", "openKiwi").code);
        // Unlike open and share, no chooser is read here: the started intent names KIWI_PACKAGE
        // itself.
        assertEquals(FileOpenerModule.KIWI_PACKAGE, shadowOf(bridge.app).getNextStartedActivity().getComponent().getPackageName());
        assertNull(bridge.call("FileOpener", "sendToKiwi", path).code);
        Intent send = shadowOf(bridge.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(FileOpenerModule.KIWI_PACKAGE, send.getComponent().getPackageName());
        // A file in the files folder maps to the files segment of the provider URI.
        assertEquals(Uri.parse("content://com.garletec.fileprovider/files/0007.gzi"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void blePackageRegistersBle() {
        BlePackage blePackage = new BlePackage();
        ReactModuleInfo info = blePackage.getReactModuleInfoProvider().getReactModuleInfos().get("Ble");
        assertEquals("Ble", info.name());
        assertTrue(info.isTurboModule());
        ReactApplicationContext context = new BridgeReactContext(bridge.app);
        assertTrue(blePackage.getModule("Ble", context) instanceof NativeBleModule);
        // A name the package does not provide gives null.
        assertNull(blePackage.getModule("FileOpener", context));
    }
}
