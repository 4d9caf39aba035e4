/*
 * Android entry activity: it registers the NativeDocuments and ShareTarget plugin classes, then
 * lets BridgeActivity build the Capacitor bridge.
 */
package com.belbevan.pos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is built in onStart.
        registerPlugin(NativeDocumentsPlugin.class);
        registerPlugin(ShareTargetPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
