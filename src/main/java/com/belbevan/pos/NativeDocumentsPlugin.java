/*
 * Exposes two JavaScript-callable document actions that go through the system document picker.
 * Saving takes two steps: saveFile checks its options and opens a create-document screen, then
 * saveFileResult copies bytes from the caller's sourceUri into the location the user picked.
 * Opening works the same way: it launches the picker, and openTextFileResult reads the whole
 * chosen file as UTF-8 text. Both result handlers reject the pending call on cancel or failure,
 * and otherwise resolve it with the URI and the display name found by queryDisplayName.
 */
package com.belbevan.pos;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "NativeDocuments")
public class NativeDocumentsPlugin extends Plugin {
    private static final String TAG = "NativeDocumentsPlugin";

    @PluginMethod
    public void saveFile(PluginCall call) {
        String fileName = call.getString("fileName");
        String sourceUri = call.getString("sourceUri");
        // Defaults to JSON when the caller passes no type. The type only filters the picker and
        // labels the new document; it is never checked against the source bytes.
        String mimeType = call.getString("mimeType", "application/json");

        // Blank names such as "  " are rejected along with missing ones, so the picker is never
        // seeded with an empty title.
        if (fileName == null || fileName.trim().isEmpty()) {
            call.reject("fileName is required");
            return;
        }
        if (sourceUri == null || sourceUri.trim().isEmpty()) {
            call.reject("sourceUri is required");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        // Nothing is copied here. The third argument names the callback that receives the picker
        // result together with this same call, and that callback reads the call's options
        // (including sourceUri) again.
        startActivityForResult(call, intent, "saveFileResult");
    }

    @PluginMethod
    public void openTextFile(PluginCall call) {
        // Same JSON default as saveFile; here the type limits which files the user can choose.
        String mimeType = call.getString("mimeType", "application/json");

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        startActivityForResult(call, intent, "openTextFileResult");
    }

    @ActivityCallback
    private void saveFileResult(PluginCall call, ActivityResult result) {
        // Any result other than OK, including backing out of the picker, is treated as
        // cancellation.
        if (result.getResultCode() != android.app.Activity.RESULT_OK) {
            call.reject("User cancelled document save.");
            return;
        }

        Intent data = result.getData();
        Uri destinationUri = data != null ? data.getData() : null;
        if (destinationUri == null) {
            call.reject("No save location selected.");
            return;
        }

        // Read from the saved call rather than from a field, so the value survives if the activity
        // was rebuilt while the picker was showing. After the check in saveFile, null here means
        // those options were lost.
        String sourceUriString = call.getString("sourceUri");
        if (sourceUriString == null) {
            call.reject("Source file path lost during activity recreation.");
            return;
        }

        try {
            Uri sourceUri = Uri.parse(sourceUriString);
            ContentResolver resolver = getContext().getContentResolver();
            // Both streams are closed by try-with-resources even on the early returns below, which
            // reject the call without resolving it.
            try (InputStream inputStream = resolver.openInputStream(sourceUri);
                 OutputStream outputStream = resolver.openOutputStream(destinationUri)) {

                if (inputStream == null) {
                    call.reject("Could not open the source backup file.");
                    return;
                }
                if (outputStream == null) {
                    call.reject("Could not open the selected save location.");
                    return;
                }

                // Copies in 8 KB chunks, so a large source is streamed rather than held in memory;
                // read returns -1 only at end of stream.
                byte[] buffer = new byte[8192];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            }

            JSObject responseData = new JSObject();
            responseData.put("uri", destinationUri.toString());
            // The name may be null when the provider reports no display name.
            responseData.put("name", queryDisplayName(destinationUri));
            call.resolve(responseData);
        } catch (Exception error) {
            // An exception with no message falls back to fixed text, so the rejection always
            // carries a readable reason.
            String message = error.getMessage() != null ? error.getMessage() : "Failed to save file.";
            Logger.error(TAG, message, error);
            call.reject(message);
        }
    }

    @ActivityCallback
    private void openTextFileResult(PluginCall call, ActivityResult result) {
        if (result.getResultCode() != android.app.Activity.RESULT_OK) {
            call.reject("User cancelled document picker.");
            return;
        }

        Intent data = result.getData();
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) {
            call.reject("No file selected.");
            return;
        }

        try {
            ContentResolver resolver = getContext().getContentResolver();
            String contents;
            try (InputStream inputStream = resolver.openInputStream(uri);
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                if (inputStream == null) {
                    call.reject("Could not open the selected file.");
                    return;
                }

                // Unlike the save path, the entire file is buffered in memory before decoding, so
                // file size is bounded by available heap.
                byte[] buffer = new byte[8192];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }

                // Bytes are decoded as UTF-8 whatever mimeType was requested; malformed sequences
                // become replacement characters rather than raising an error.
                contents = outputStream.toString(StandardCharsets.UTF_8.name());
            }

            JSObject responseData = new JSObject();
            responseData.put("uri", uri.toString());
            responseData.put("name", queryDisplayName(uri));
            // Reports the provider's own type for the picked file, which can differ from the
            // filter passed in or be null.
            responseData.put("mimeType", resolver.getType(uri));
            responseData.put("text", contents);
            call.resolve(responseData);
        } catch (Exception error) {
            String message = error.getMessage() != null ? error.getMessage() : "Failed to read file.";
            Logger.error(TAG, message, error);
            call.reject(message);
        }
    }

    /**
     * Queries only the DISPLAY_NAME column and returns the first row's value. It returns null when
     * there is no row, the column is absent, or the query throws, so a missing name never fails
     * the caller.
     */
    private String queryDisplayName(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    return cursor.getString(nameIndex);
                }
            }
        } catch (Exception error) {
            Logger.error(TAG, "Failed to read display name", error);
        } finally {
            // Closing in finally releases the cursor on every path, including the early return.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
