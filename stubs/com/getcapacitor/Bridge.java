// Stand-in for Capacitor's Bridge: the WebView that shows the app's start page, the plugins that
// the page calls by name, their permission requests and activity results, and their events.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    /** Hears the events that plugins send to the page. */
    public interface Ecouteur {
        void evenement(String plugin, String nom, JSObject data);
    }

    private final BridgeActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<WebViewListener> webViewListeners = new ArrayList<>();
    private final List<Ecouteur> ecouteurs = new ArrayList<>();
    // Permissions already asked for: a refused permission that was asked before is DENIED.
    private final SharedPreferences demandees;
    private final ActivityResultLauncher<String[]> permissions;
    private final ActivityResultLauncher<Intent> activites;
    // The plugin, call and callback waiting for the answer of the request under way.
    private Plugin enAttente;
    private PluginCall appelEnAttente;
    private String rappelEnAttente;

    Bridge(BridgeActivity activity, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        demandees = activity.getSharedPreferences("capacitor-permissions", Context.MODE_PRIVATE);
        permissions = activity.registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), resultat -> rappeler(null));
        activites = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::rappeler);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                boolean gere = false;
                for (WebViewListener ecouteur : new ArrayList<>(webViewListeners)) {
                    gere |= ecouteur.onRenderProcessGone(view, detail);
                }
                return gere;
            }
        });
        activity.setContentView(webView);
        for (Class<? extends Plugin> classe : classes) {
            try {
                Plugin plugin = classe.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                CapacitorPlugin annotation = classe.getAnnotation(CapacitorPlugin.class);
                plugins.put(annotation != null && !annotation.name().isEmpty()
                    ? annotation.name() : classe.getSimpleName(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plugin " + classe.getName(), e);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
        webView.loadUrl(adresseDeDepart());
    }

    /** server.url of assets/capacitor.config.json, else the local start page. */
    private String adresseDeDepart() {
        try (InputStream entree = activity.getAssets().open("capacitor.config.json")) {
            String texte = new String(entree.readAllBytes(), StandardCharsets.UTF_8);
            String url = new JSObject(texte).optJSONObject("server").optString("url", "");
            if (!url.isEmpty()) return url;
        } catch (Exception e) {
            // pas de configuration : page locale
        }
        return "https://localhost/";
    }

    public WebView getWebView() {
        return webView;
    }

    public Context getContext() {
        return activity;
    }

    public BridgeActivity getActivity() {
        return activity;
    }

    public void addWebViewListener(WebViewListener listener) {
        webViewListeners.add(listener);
    }

    public void ajouterEcouteur(Ecouteur ecouteur) {
        ecouteurs.add(ecouteur);
    }

    /**
     * A call from the page: the @PluginMethod of that name receives the call; an unknown plugin or
     * method is rejected.
     */
    public void appeler(String nomPlugin, String methode, JSObject data, PluginCall.Reponse reponse) {
        PluginCall call = new PluginCall(data, reponse);
        Plugin plugin = plugins.get(nomPlugin);
        if (plugin == null) {
            call.reject("Plugin inconnu : " + nomPlugin);
            return;
        }
        Method cible = methode(plugin, methode, PluginMethod.class);
        if (cible == null) {
            call.reject("Méthode inconnue : " + nomPlugin + "." + methode);
            return;
        }
        // Invokes the method at once on the caller's thread, unlike Capacitor, which runs page
        // calls on its own plugin thread.
        try {
            cible.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            call.reject(String.valueOf(cause.getMessage()));
        }
    }

    void evenement(Plugin plugin, String nom, JSObject data) {
        String nomPlugin = "";
        for (Map.Entry<String, Plugin> entree : plugins.entrySet()) {
            if (entree.getValue() == plugin) nomPlugin = entree.getKey();
        }
        // Events reach only these JVM listeners, whereas in Capacitor a plugin's events go to the
        // page's JavaScript listeners.
        for (Ecouteur ecouteur : new ArrayList<>(ecouteurs)) ecouteur.evenement(nomPlugin, nom, data);
    }

    PermissionState etatPermission(Plugin plugin, String alias) {
        String[] chaines = chaines(plugin, alias);
        boolean toutes = true;
        boolean demandee = false;
        for (String permission : chaines) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                toutes = false;
                demandee |= demandees.getBoolean(permission, false);
            }
        }
        return toutes ? PermissionState.GRANTED : demandee ? PermissionState.DENIED : PermissionState.PROMPT;
    }

    void demanderPermission(Plugin plugin, String alias, PluginCall call, String rappel) {
        String[] chaines = chaines(plugin, alias);
        SharedPreferences.Editor edition = demandees.edit();
        for (String permission : chaines) edition.putBoolean(permission, true);
        edition.apply();
        attendre(plugin, call, rappel);
        permissions.launch(chaines);
    }

    void lancerActivite(Plugin plugin, PluginCall call, Intent intent, String rappel) {
        attendre(plugin, call, rappel);
        activites.launch(intent);
    }

    private void attendre(Plugin plugin, PluginCall call, String rappel) {
        enAttente = plugin;
        appelEnAttente = call;
        rappelEnAttente = rappel;
    }

    /** Hands the saved call to the waiting callback: with the activity's result, or alone after a permission request. */
    private void rappeler(ActivityResult resultat) {
        Plugin plugin = enAttente;
        if (plugin == null) return;
        enAttente = null;
        Method cible = methode(plugin, rappelEnAttente,
            resultat != null ? ActivityCallback.class : PermissionCallback.class);
        if (cible == null) return;
        try {
            if (resultat != null) cible.invoke(plugin, appelEnAttente, resultat);
            else cible.invoke(plugin, appelEnAttente);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            appelEnAttente.reject(String.valueOf(cause.getMessage()));
        }
    }

    private static Method methode(Plugin plugin, String nom, Class<? extends Annotation> marque) {
        for (Class<?> classe = plugin.getClass(); classe != null; classe = classe.getSuperclass()) {
            for (Method m : classe.getDeclaredMethods()) {
                if (m.getName().equals(nom) && m.isAnnotationPresent(marque)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    private static String[] chaines(Plugin plugin, String alias) {
        CapacitorPlugin annotation = plugin.getClass().getAnnotation(CapacitorPlugin.class);
        if (annotation != null) {
            for (Permission permission : annotation.permissions()) {
                if (permission.alias().equals(alias)) return permission.strings();
            }
        }
        return new String[0];
    }

    void detruire() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
