package com.belbevan.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Tests the ShareTarget plugin: share writes a document into the test provider and builds the
 * intent another app would send. Shares arrive either as the launch intent or through
 * controller.newIntent while running. The retained share is then read back through
 * getPendingShare, addListener or clearPendingShare, and resolvedActivity confirms that the
 * manifest routes the intent to MainActivity.
 */
public class ShareTargetPluginTest extends BridgeTestCase {
    /** Plays the sharing app: SEND carries the document in EXTRA_STREAM, VIEW in its data. */
    private static Intent share(String action, String name, String contents) throws Exception {
        Uri uri = TestDocumentsProvider.uri(name);
        Files.write(TestDocumentsProvider.file(RuntimeEnvironment.getApplication(), name).toPath(), contents.getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(action);
        // SEND carries the URI in EXTRA_STREAM with only a type, while VIEW carries it as data
        // with the type.
        return Intent.ACTION_SEND.equals(action) ? intent.setType("application/json").putExtra(Intent.EXTRA_STREAM, uri)
            : intent.setDataAndType(uri, "application/json");
    }

    private static String resolvedActivity(Intent intent) {
        // Resolving through the package manager checks the manifest's intent filters, not the
        // plugin.
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    private JSONObject pendingShare() throws Exception {
        return call("ShareTarget", "getPendingShare", new JSONObject()).getJSONObject("data");
    }

    private static JSONObject onlyFile(JSONObject payload) throws Exception {
        assertEquals(1, payload.getJSONArray("files").length());
        return payload.getJSONArray("files").getJSONObject(0);
    }

    @Test
    public void shareAtLaunchIsCopiedToTheCacheAndPending() throws Exception {
        Intent intent = share(Intent.ACTION_SEND, "order.json", "{\"order\":7}");
        MainActivity activity = launch(intent);

        JSONObject payload = pendingShare();
        JSONObject file = onlyFile(payload);
        // The returned uri is a plain path to the copy in the cache, not the provider URI.
        File copy = new File(file.getString("uri"));

        assertEquals(MainActivity.class.getName(), resolvedActivity(intent));
        assertEquals(Intent.ACTION_SEND, payload.getString("action"));
        assertEquals("", payload.getString("title"));
        assertEquals(0, payload.getJSONArray("texts").length());
        assertTrue(payload.getString("receivedId").matches("\\d+"));
        assertEquals(new File(activity.getCacheDir(), "incoming-files"), copy.getParentFile());
        // The copy is named with a leading number, then a hyphen and the original name, for
        // example 1234-order.json.
        assertTrue(copy.getName().matches("\\d+-order\\.json"));
        assertEquals("order.json", file.getString("name"));
        assertEquals("application/json", file.getString("mimeType"));
        assertEquals("{\"order\":7}", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void shareWhileRunningIsRetainedUntilAListenerIsAdded() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        Intent view = share(Intent.ACTION_VIEW, "second.json", "2");
        // first.json is delivered before second.json, even though the VIEW intent was built first;
        // only delivery order matters.
        controller.newIntent(share(Intent.ACTION_SEND, "first.json", "1"));
        controller.newIntent(view);

        // Both shares arrive before any listener exists; adding the listener answers with the
        // later one, and it also stays pending.
        JSONObject event = call("ShareTarget", "addListener", new JSONObject().put("eventName", "shareReceived"));

        assertEquals("second.json", onlyFile(event.getJSONObject("data")).getString("name"));
        assertEquals("second.json", onlyFile(pendingShare()).getString("name"));
        assertEquals(MainActivity.class.getName(), resolvedActivity(view));
    }

    @Test
    public void clearPendingShareLeavesNothingPending() throws Exception {
        launch(share(Intent.ACTION_SEND, "order.json", "{}"));

        call("ShareTarget", "clearPendingShare", new JSONObject());

        // After clearing, getPendingShare answers with an empty data object.
        assertEquals(0, pendingShare().length());
    }

    @Test
    public void intentsWithoutAFileAreNoShare() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Any pending state from launch is cleared first, so only the two intents below can create
        // a share.
        call("ShareTarget", "clearPendingShare", new JSONObject());

        // A SEND with no stream extra and a VIEW with no data carry no file and must leave nothing
        // pending.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW));

        assertEquals(0, pendingShare().length());
    }
}
