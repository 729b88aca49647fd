// Stand-in for Capacitor's Plugin: the base of a native plugin that the bridge creates, with its
// context, events for the page, permission aliases and activity results.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

public class Plugin {

    protected Bridge bridge;

    public Context getContext() {
        return bridge.getContext();
    }

    public BridgeActivity getActivity() {
        return bridge.getActivity();
    }

    /** Called once the bridge has created the plugin. */
    public void load() {}

    /** Called when the bridge's activity is destroyed. */
    protected void handleOnDestroy() {}

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.evenement(this, eventName, data);
    }

    public PermissionState getPermissionState(String alias) {
        return bridge.etatPermission(this, alias);
    }

    /** Asks the system for the alias's permissions, then calls the @PermissionCallback method. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.demanderPermission(this, alias, call, callbackName);
    }

    /** Starts the activity, then hands its result to the @ActivityCallback method. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.lancerActivite(this, call, intent, callbackName);
    }
}
