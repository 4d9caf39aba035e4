package com.belbevan.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Tests the NativeDocuments plugin through the bridge: each test posts a call, acts as the system
 * document picker with pick, then reads the answer. The picked documents are served by
 * TestDocumentsProvider, so what the plugin writes or reads can be checked as plain files.
 */
public class NativeDocumentsPluginTest extends BridgeTestCase {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Plays the document picker: takes the intent the plugin started and hands back a result. */
    private IntentForResult pick(int resultCode, Intent data) throws Exception {
        // The started intent is polled for up to about five seconds; if none appears, started
        // stays null and the test fails at receiveResult.
        IntentForResult started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        // The result is delivered for the exact intent the plugin started, as if the user had
        // picked a document.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started;
    }

    @Test
    public void saveFileCopiesTheSourceToTheChosenDocument() throws Exception {
        File source = new File(activity.getCacheDir(), "backup.json");
        byte[] bytes = "{\"sales\":[1,2,3]}".getBytes(StandardCharsets.UTF_8);
        Files.write(source.toPath(), bytes);

        String callbackId = post("NativeDocuments", "saveFile",
            new JSONObject().put("fileName", "pos-backup.json").put("sourceUri", "file://" + source.getAbsolutePath()));
        Intent picker = pick(Activity.RESULT_OK, new Intent().setData(TestDocumentsProvider.uri("pos-backup.json"))).intent;
        JSONObject answer = answer(callbackId);

        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/json", picker.getType());
        assertEquals("pos-backup.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(TestDocumentsProvider.uri("pos-backup.json").toString(), data.getString("uri"));
        assertEquals("pos-backup.json", data.getString("name"));
        // The copied bytes land in files/docs/pos-backup.json, because the provider maps the
        // picked URI to that file.
        assertArrayEquals(bytes, Files.readAllBytes(TestDocumentsProvider.file(activity, "pos-backup.json").toPath()));
    }

    @Test
    public void openTextFileReadsTheWholeDocument() throws Exception {
        // Each repeat is 25 characters but 30 UTF-8 bytes (é, Ü and ï take two bytes, ✓ takes
        // three), so the document is 12000 bytes with multi-byte characters all through it.
        String text = "{\"name\":\"Café Ünïcode ✓\"}".repeat(400);
        Files.write(TestDocumentsProvider.file(activity, "stock.json").toPath(), text.getBytes(StandardCharsets.UTF_8));

        String callbackId = post("NativeDocuments", "openTextFile", new JSONObject());
        Intent picker = pick(Activity.RESULT_OK, new Intent().setData(TestDocumentsProvider.uri("stock.json"))).intent;
        JSONObject data = answer(callbackId).getJSONObject("data");

        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals(text, data.getString("text"));
        assertEquals("stock.json", data.getString("name"));
        // The name comes from the provider's DISPLAY_NAME column and the mimeType from its
        // getType.
        assertEquals("application/json", data.getString("mimeType"));
    }

    @Test
    public void rejectsBadArgumentsCancelledPickersAndUnreadableSources() throws Exception {
        // A missing fileName is answered without a picker, so call can wait for the answer
        // directly.
        JSONObject noName = call("NativeDocuments", "saveFile", new JSONObject().put("sourceUri", "file:///x"));
        assertFalse(noName.getBoolean("success"));
        assertEquals("fileName is required", noName.getJSONObject("error").getString("message"));

        String cancelled = post("NativeDocuments", "openTextFile", new JSONObject());
        // A cancelled picker returns no data intent.
        pick(Activity.RESULT_CANCELED, null);
        assertEquals("User cancelled document picker.", answer(cancelled).getJSONObject("error").getString("message"));

        // The picker succeeds here, but the source file does not exist, so the call must still
        // fail; only success is checked, not the message.
        String missingSource = post("NativeDocuments", "saveFile", new JSONObject().put("fileName", "a.json")
            .put("sourceUri", "file://" + new File(activity.getCacheDir(), "missing.json").getAbsolutePath()));
        pick(Activity.RESULT_OK, new Intent().setData(TestDocumentsProvider.uri("a.json")));
        assertFalse(answer(missingSource).getBoolean("success"));
    }
}
