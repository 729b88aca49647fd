// Stand-in for Capacitor's BridgeActivity: the activity that holds the bridge, built in onCreate
// with the plugins registered before it.
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends ComponentActivity {

    protected Bridge bridge;
    private final List<Class<? extends Plugin>> classes = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        classes.add(plugin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, classes);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onDestroy() {
        if (bridge != null) bridge.detruire();
        super.onDestroy();
    }
}
