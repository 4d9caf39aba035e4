/*
 * Turns an incoming SEND or VIEW intent that carries a file into a payload for the web layer, and
 * keeps the latest payload in a static slot. The launch intent is checked once when the plugin
 * loads; later intents arrive through handleOnNewIntent, which also fires a shareReceived event.
 * Each accepted file is first copied into the app's cache directory, so JavaScript gets a local
 * path instead of another app's content URI. The web side reads the payload with getPendingShare
 * and discards it with clearPendingShare; reading alone never clears it.
 */
package com.belbevan.pos;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@CapacitorPlugin(name = "ShareTarget")
public class ShareTargetPlugin extends Plugin {
    /**
     * Guards the static payload, which intent handling writes and plugin calls read or clear.
     * Being static, it outlives any single plugin instance.
     */
    private static final Object PENDING_SHARE_LOCK = new Object();
    private static JSObject pendingSharePayload;

    @Override
    public void load() {
        super.load();
        // No event is sent here, so a payload from the launch intent is only reachable through
        // getPendingShare.
        cacheShareIntent(getActivity() != null ? getActivity().getIntent() : null, false);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Intents delivered while the app is running replace the pending payload and are also
        // pushed to listeners.
        cacheShareIntent(intent, true);
    }

    @PluginMethod
    public void getPendingShare(PluginCall call) {
        synchronized (PENDING_SHARE_LOCK) {
            // Resolves with an empty object instead of rejecting when nothing is pending, so
            // callers test for the files key.
            call.resolve(pendingSharePayload != null ? pendingSharePayload : new JSObject());
        }
    }

    @PluginMethod
    public void clearPendingShare(PluginCall call) {
        synchronized (PENDING_SHARE_LOCK) {
            pendingSharePayload = null;
        }
        call.resolve();
    }

    private void cacheShareIntent(Intent intent, boolean emitEvent) {
        JSObject payload = buildPayloadFromIntent(intent);
        // Non-share intents and failed copies leave any earlier pending payload in place.
        if (payload == null) {
            return;
        }

        synchronized (PENDING_SHARE_LOCK) {
            pendingSharePayload = payload;
        }

        if (emitEvent) {
            // The final true asks Capacitor to hold the event until a listener is registered if
            // none is attached yet.
            notifyListeners("shareReceived", payload, true);
        }
    }

    private JSObject buildPayloadFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        String action = intent.getAction();

        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_VIEW.equals(action)) {
            return null;
        }

        // SEND carries the file in EXTRA_STREAM while VIEW uses the data URI, so the extra is
        // tried first. Only one file is taken.
        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (fileUri == null) {
            fileUri = intent.getData();
        }
        if (fileUri == null) {
            return null;
        }

        try {
            JSObject file = buildSharedFile(fileUri, intent.getType());
            JSArray files = new JSArray();
            files.put(file);

            JSObject payload = new JSObject();
            // The receipt time in milliseconds serves as the id that tells one share from another;
            // texts is always empty and title blank.
            payload.put("receivedId", String.valueOf(System.currentTimeMillis()));
            payload.put("action", action);
            payload.put("title", "");
            payload.put("texts", new JSArray());
            payload.put("files", files);
            return payload;
        } catch (Exception error) {
            Logger.error("Failed to process incoming file", error);
            return null;
        }
    }

    private JSObject buildSharedFile(Uri uri, String fallbackMimeType) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        String name = queryDisplayName(resolver, uri);
        String mimeType = resolver.getType(uri);

        // The MIME type falls back from the provider's answer, to the intent's declared type, to a
        // generic binary type.
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = fallbackMimeType != null && !fallbackMimeType.isEmpty()
                ? fallbackMimeType
                : "application/octet-stream";
        }

        if (name == null || name.trim().isEmpty()) {
            name = "shared-file.sekiwa";
        }

        File outputDirectory = new File(getContext().getCacheDir(), "incoming-files");
        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }

        // The display name comes from another app; keep it from leaving the output directory
        String safeName = name.replace('/', '_');
        // The millisecond prefix keeps repeated shares with the same name from overwriting each
        // other; for example, a name of "a/b.json" becomes "<millis>-a_b.json".
        File outputFile = new File(outputDirectory, System.currentTimeMillis() + "-" + safeName);

        try (InputStream inputStream = resolver.openInputStream(uri);
             FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            if (inputStream == null) {
                // Thrown rather than returned so that the catch in buildPayloadFromIntent turns it
                // into a null payload.
                throw new IllegalStateException("Incoming file could not be opened.");
            }

            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        }

        JSObject file = new JSObject();
        // uri holds an absolute file-system path to the cached copy, while name keeps the original
        // display name without the slash replacement.
        file.put("uri", outputFile.getAbsolutePath());
        file.put("name", name);
        file.put("mimeType", mimeType);
        return file;
    }

    /**
     * The same lookup as in the documents plugin, using the caller's resolver; a null result makes
     * buildSharedFile use its default name.
     */
    private String queryDisplayName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    return cursor.getString(nameIndex);
                }
            }
        } catch (Exception error) {
            Logger.error("Failed to read incoming file name", error);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
