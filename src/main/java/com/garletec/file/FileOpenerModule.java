package com.garletec.file;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;

import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

@ReactModule(name = FileOpenerModule.NAME)
public final class FileOpenerModule extends ReactContextBaseJavaModule {
    public static final String NAME = "FileOpener";
    /**
     * Used both to find that package's launcher activity and as the target of the explicit URI
     * read grant.
     */
    public static final String KIWI_PACKAGE = "com.nppmt.kiwiviewer";
    public static final Companion Companion = new Companion();

    public FileOpenerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.getClass();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public final void open(String path, String mimeType, Promise promise) {
        // These null checks run before the try, so a null argument throws NullPointerException
        // instead of rejecting the promise.
        path.getClass();
        mimeType.getClass();
        promise.getClass();
        try {
            ReactApplicationContext context = getReactApplicationContext();
            context.getClass();
            File file = new File(StringsKt.removePrefix(path, "file://"));
            if (!file.exists()) {
                promise.reject("E_OPEN_FILE", "File not found: ".concat(path));
                return;
            }
            String authority = context.getPackageName() + ".fileprovider";
            // getUriForFile throws IllegalArgumentException for files outside the provider's
            // configured paths; the catch below turns that into an E_OPEN_FILE rejection.
            Uri uri = FileProvider.getUriForFile(context, authority, file);
            // A blank MIME type is guessed from the file extension and defaults to PDF when the
            // extension is unknown.
            String resolvedMimeType = StringsKt.isBlank(mimeType) ? getMimeType(file, "application/pdf") : mimeType;
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, resolvedMimeType);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the application
            // context.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Grants must be given before the chooser starts, because the viewer chosen lives in
            // another package and would otherwise be refused access to the URI.
            grantResolvedReadPermission(context, intent, uri);
            Intent chooser = Intent.createChooser(intent, "Открыть руководство");
            // The URI is also attached to the chooser as ClipData so that the chooser's own
            // FLAG_GRANT_READ_URI_PERMISSION covers it.
            chooser.setClipData(ClipData.newRawUri("", uri));
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            promise.resolve(null);
        } catch (Exception error) {
            promise.reject("E_OPEN_FILE", error.getMessage(), error);
        }
    }

    @ReactMethod
    public final void share(String path, String mimeType, Promise promise) {
        path.getClass();
        mimeType.getClass();
        promise.getClass();
        try {
            ReactApplicationContext context = getReactApplicationContext();
            context.getClass();
            File source = new File(StringsKt.removePrefix(path, "file://"));
            if (!source.exists()) {
                promise.reject("E_SHARE_FILE", "File not found: ".concat(path));
                return;
            }
            // Copy into the cache dir so the file provider can serve it
            File shared = new File(context.getCacheDir(), source.getName());
            // Canonical paths are compared so that a file already in the cache directory is not
            // copied onto itself. Any other cached file with the same name is overwritten, and a
            // failed copy throws into the catch as E_SHARE_FILE.
            if (!Intrinsics.areEqual(source.getCanonicalFile(), shared.getCanonicalFile())) {
                FilesKt.copyTo(source, shared, true, ConstantsKt.DEFAULT_BUFFER_SIZE);
                source = shared;
            }
            String authority = context.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(context, authority, source);
            // shared has the same name as the original file, so the extension used for the guess
            // is the same whether or not a copy was made.
            String resolvedMimeType = StringsKt.isBlank(mimeType) ? getMimeType(shared, "application/octet-stream") : mimeType;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType(resolvedMimeType);
            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.putExtra("android.intent.extra.SUBJECT", shared.getName());
            intent.setClipData(ClipData.newRawUri("", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            grantResolvedReadPermission(context, intent, uri);
            Intent chooser = Intent.createChooser(intent, "Отправка файла");
            chooser.setClipData(ClipData.newRawUri("", uri));
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(chooser);
            promise.resolve(null);
        } catch (Exception error) {
            promise.reject("E_SHARE_FILE", error.getMessage(), error);
        }
    }

    @ReactMethod
    public final void openKiwi(Promise promise) {
        promise.getClass();
        try {
            Intent intent = kiwiIntent();
            if (intent == null) {
                promise.reject("E_KIWI", "KIWI Viewer is not installed");
                return;
            }
            // kiwiIntent already sets FLAG_ACTIVITY_NEW_TASK, which starting from the application
            // context requires.
            getReactApplicationContext().startActivity(intent);
            promise.resolve(null);
        } catch (Exception error) {
            promise.reject("E_KIWI", error.getMessage(), error);
        }
    }

    @ReactMethod
    public final void sendToKiwi(String path, Promise promise) {
        path.getClass();
        promise.getClass();
        try {
            ReactApplicationContext context = getReactApplicationContext();
            context.getClass();
            File file = new File(StringsKt.removePrefix(path, "file://"));
            if (!file.exists()) {
                promise.reject("E_KIWI", "File not found: ".concat(path));
                return;
            }
            String authority = context.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(context, authority, file);
            // No chooser is involved here, so read access is granted explicitly to the target
            // package.
            context.grantUriPermission(KIWI_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent intent = kiwiIntent();
            if (intent == null) {
                promise.reject("E_KIWI", "KIWI Viewer is not installed");
                return;
            }
            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.putExtra("android.intent.extra.SUBJECT", "Отправка файла...");
            intent.putExtra("android.intent.extra.TEXT", "Отправка файла...");
            intent.setClipData(ClipData.newRawUri("", uri));
            context.startActivity(intent);
            promise.resolve(null);
        } catch (Exception error) {
            promise.reject("E_KIWI", error.getMessage(), error);
        }
    }

    // Grants read access on the URI to every activity that can handle the intent
    private void grantResolvedReadPermission(ReactApplicationContext context, Intent intent, Uri uri) {
        // The inner intent is queried, before it is wrapped in a chooser, and MATCH_DEFAULT_ONLY
        // limits the result to activities that accept CATEGORY_DEFAULT.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    private Intent kiwiIntent() {
        // Null when the package is not installed or has no launcher activity; callers treat that
        // as not installed.
        Intent launchIntent = getReactApplicationContext().getPackageManager().getLaunchIntentForPackage(KIWI_PACKAGE);
        if (launchIntent == null) {
            return null;
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setComponent(launchIntent.getComponent());
        intent.setPackage(KIWI_PACKAGE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The extension is taken from the file name and looked up in the platform table. For example,
     * "report.pdf" resolves to application/pdf, while an unknown or missing extension returns the
     * fallback.
     */
    private String getMimeType(File file, String fallback) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            return mimeType;
        }
        return fallback;
    }

    /** Holds no members; FileOpenerModule's constants are its own static fields. */
    public static final class Companion {
    }
}
