/*
 * Checks that a plain launcher start brings up the bridge with both plugins registered under the
 * names NativeDocuments and ShareTarget and bound to the app's plugin classes.
 */
package com.belbevan.pos;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;

public class MainActivityTest extends BridgeTestCase {
    @Test
    public void launchBringsUpTheBridgeWithBothPlugins() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Bridge bridge = launch(intent).getBridge();

        assertTrue(bridge.getPlugin("NativeDocuments").getInstance() instanceof NativeDocumentsPlugin);
        assertTrue(bridge.getPlugin("ShareTarget").getInstance() instanceof ShareTargetPlugin);
    }
}
