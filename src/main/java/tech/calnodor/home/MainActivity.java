package tech.calnodor.home;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Spouštěcí aktivita: Capacitor s pluginem WebUpdate.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which creates the bridge.
        registerPlugin(WebUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
