/*
 * Hosts the web app in a full-screen Capacitor bridge WebView and sends each incoming intent to
 * the right page. onCreate and onNewIntent both pass their intent to ouvrirLien. A "lien" extra
 * starting with "#/" (set by Notifs) is appended to SITE. For a VIEW intent's URI, login links
 * load SITE plus their query, root URLs of the site that carry a query or fragment load as-is, and
 * other paths of the site open in an external browser. The back button first asks the page's
 * window.xtRetour and only moves the task to the background when that reports nothing was
 * consumed.
 */
package money.xof.exchange;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * Écran principal — un WebView plein écran qui charge l’interface du site.
 */
public class MainActivity extends BridgeActivity {

    /** Adresse du site chargée à l’ouverture. */
    private static final String SITE = "https://app.portail.example/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugin natif de l’appli
        registerPlugin(XTNatifPlugin.class);
        // super.onCreate builds the bridge, so the plugin must be registered before it and the
        // listener added only after it.
        super.onCreate(savedInstanceState);
        // Si le processus du WebView s’arrête, on recrée l’activité
        // plutôt que d’afficher une page blanche.
        if (bridge != null) {
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // The check stops recreate from being called on an activity that is already
                    // finishing or destroyed.
                    runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) recreate(); });
                    return true; // géré : pas de crash de l’appli
                }
            });
        }
        // Si l’appli s’est ouverte sur un lien / une notification, on y mène directement
        ouvrirLien(getIntent());
        // Bouton « retour » Android : d’abord revenir à l’écran précédent dans la page
        // (window.xtRetour), sinon l’appli passe en arrière-plan.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = (bridge != null) ? bridge.getWebView() : null;
                if (wv != null) {
                    // The script yields 1 only when xtRetour exists and returns a truthy value;
                    // evaluateJavascript hands back the result as a JSON string, so a number
                    // arrives as "1".
                    wv.evaluateJavascript("(window.xtRetour && window.xtRetour()) ? 1 : 0", result -> {
                        if ("1".equals(result)) return; // une étape « retour » a été consommée dans la page
                        moveTaskToBack(true);           // rien d’ouvert : l’appli passe en arrière-plan
                    });
                } else {
                    moveTaskToBack(true);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Because Notifs uses SINGLE_TOP and CLEAR_TOP, tapping a notification while this activity
        // is running arrives here instead of in onCreate.
        ouvrirLien(intent);
    }

    /** Navigateur par défaut de l’appareil (au cas où un lien y est à ouvrir). */
    private String navigateur() {
        try {
            Intent essai = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"));
            ResolveInfo info = getPackageManager().resolveActivity(essai, PackageManager.MATCH_DEFAULT_ONLY);
            String p = (info != null && info.activityInfo != null) ? info.activityInfo.packageName : null;
            // This rejects "android", which is returned when no default is set and the system
            // chooser would resolve, and rejects this app itself, so the link is not routed back
            // into the app.
            if (p != null && !"android".equals(p) && !getPackageName().equals(p)) return p;
        } catch (Exception ignored) {}
        // A null result passed to setPackage leaves the intent open to any matching activity.
        return null;
    }

    /**
     * Ouvre l’appli sur le bon écran selon le lien reçu :
     *   - notification (extra "lien") → écran interne du site (#/…)
     *   - connexion (xoftrader://connexion ou connexion-android.html) → site avec la requête reçue
     *   - lien https du domaine sur la racine (avec requête ou ancre) → chargé dans le WebView ;
     *     autre chemin du domaine → navigateur externe.
     */
    private void ouvrirLien(Intent intent) {
        if (intent == null) return;
        WebView wv = (bridge != null) ? bridge.getWebView() : null;

        // 1) Notification avec un lien interne du site (#/…)
        String lien = intent.getStringExtra("lien");
        // Without a WebView the extra is left in place and the intent falls through to the VIEW
        // checks.
        if (lien != null && lien.startsWith("#/") && wv != null) {
            // The extra is removed because recreate runs onCreate again with the same getIntent(),
            // which would otherwise reopen this screen.
            intent.removeExtra("lien");
            final String url = SITE + lien;
            wv.post(() -> wv.loadUrl(url));
            return;
        }

        // 2) Lien de connexion ou lien web du domaine
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri u = intent.getData();
        if (u == null) return;
        String cible = null;
        if (("xoftrader".equals(u.getScheme()) && "connexion".equals(u.getHost()))
                || ("https".equals(u.getScheme()) && "app.portail.example".equals(u.getHost())
                    && "/connexion-android.html".equals(u.getPath()))) {
            // Connexion → site avec la requête reçue
            cible = SITE + ((u.getEncodedQuery() != null) ? "?" + u.getEncodedQuery() : "");
        } else if ("https".equals(u.getScheme()) && "app.portail.example".equals(u.getHost())) {
            String chemin = u.getPath();
            // For example, "/compte" goes to the browser, while null, empty, "/" and "/index.html"
            // stay in the app.
            if (chemin != null && !chemin.isEmpty() && !"/".equals(chemin) && !"/index.html".equals(chemin)) {
                // Autre chemin du domaine → navigateur externe.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(navigateur()));
                } catch (Exception e) {
                    // Any failure of the targeted launch falls back to a system chooser, and a
                    // failure there is dropped silently.
                    try { startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, u), "Ouvrir avec")); } catch (Exception ignored) {}
                }
                return;
            }
            // A bare root link with no query and no fragment does nothing, so the current page is
            // not reloaded; "/index.html" without a query still loads.
            if ((chemin == null || chemin.isEmpty() || "/".equals(chemin)) && u.getQuery() == null && u.getFragment() == null) return;
            cible = u.toString(); // garde la requête et l’ancre s’il y en a
        }
        // When the bridge has no WebView, the computed target is dropped.
        if (cible != null && wv != null) {
            final String url = cible;
            wv.post(() -> wv.loadUrl(url));
        }
    }
}
