// Stand-in for Capacitor's PluginCall: one call from the page, its JSON data, and its answer, which
// is given once.
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {

    /** Receives the answer: data when resolved, or the error message when rejected. */
    public interface Reponse {
        void repondre(JSObject data, String erreur);
    }

    private final JSObject data;
    private final Reponse reponse;
    private boolean repondu = false;

    public PluginCall(JSObject data, Reponse reponse) {
        this.data = data != null ? data : new JSObject();
        this.reponse = reponse;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object valeur = data.opt(key);
        return valeur instanceof String ? (String) valeur : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object valeur = data.opt(key);
        return valeur instanceof Boolean ? (Boolean) valeur : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object valeur = data.opt(key);
        return valeur instanceof Number ? ((Number) valeur).intValue() : defaultValue;
    }

    public JSArray getArray(String key, JSArray defaultValue) {
        Object valeur = data.opt(key);
        if (!(valeur instanceof JSONArray)) return defaultValue;
        JSArray tableau = new JSArray();
        for (int i = 0; i < ((JSONArray) valeur).length(); i++) tableau.put(((JSONArray) valeur).opt(i));
        return tableau;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject resultat) {
        repondre(resultat, null);
    }

    public void reject(String message) {
        repondre(null, message);
    }

    /**
     * Only the first resolve or reject reaches the Reponse and later ones are dropped, whereas
     * Capacitor's PluginCall sends each answer it is given.
     */
    private synchronized void repondre(JSObject resultat, String erreur) {
        if (repondu) return;
        repondu = true;
        reponse.repondre(resultat, erreur);
    }
}
