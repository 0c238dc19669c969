/*
 * Capacitor bridge activity that registers RideCopilotPlugin before the bridge initializes.
 */
package br.com.pelvarix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // O plugin tem de ser registrado antes do super.onCreate() do bridge.
        registerPlugin(RideCopilotPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
