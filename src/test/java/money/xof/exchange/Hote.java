/*
 * The hosts' part around the real MainActivity under Robolectric, one typed line at a time: the
 * page's calls through the bridge, links and notification taps, the back button, a dying renderer,
 * Firebase's pushes and tokens, an SMS for Play services, and the user's answers to permission
 * requests, the consent screen and the unknown-sources setting. executer returns what came back.
 */
package money.xof.exchange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.google.android.finsky.externalreferrer.ServiceReferrerMagasin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wraps one MainActivity under Robolectric and turns each typed command into actions on it.
 * executer dispatches the command, attendre then pumps the main looper and appends to sortie
 * whatever changed (page, screens, permission requests, phone calls), and executer drains sortie
 * as its return value. State carried between commands decides what counts as new: the last URL,
 * the last permission request seen, how many calls are already printed, and the request or screen
 * waiting for accorder or refuser.
 */
public class Hote {

    private final Application application = RuntimeEnvironment.getApplication();
    private final ActivityController<MainActivity> controleur;
    /**
     * Lines gathered since the last executer. ecrire appends and executer empties it, both under
     * the buffer's own lock, because call and event callbacks may write from another thread.
     */
    private final StringBuilder sortie = new StringBuilder();
    /**
     * One messaging service for the host's whole life, used by both push and jeton.
     */
    private final XTMessagingService service = Robolectric.setupService(XTMessagingService.class);
    /**
     * The bridge that already carries the printing listener. It is compared by identity, so a
     * recreated activity's new bridge gets exactly one listener of its own.
     */
    private Bridge branche;
    /**
     * The last URL reported, so a "page" line appears only when the loaded URL changes.
     */
    private String derniereUrl;
    /**
     * The last permission request already reported. demandeEnAttente is the one still waiting for
     * accorder or refuser; repondre clears it.
     */
    private ShadowActivity.PermissionsRequest demandeVue;
    private ShadowActivity.PermissionsRequest demandeEnAttente;
    /**
     * How many outgoing-call records have been printed. attendre resumes from this index in the
     * shadow's cumulative list.
     */
    private int appelsTelephoniques = 0;
    /**
     * The last activity started for a result that waits for the user's answer. repondre delivers
     * the result and clears it.
     */
    private ShadowActivity.IntentForResult ecranEnAttente;
    /**
     * The last screen reported. repondre checks it to know whether the unknown-sources setting is
     * what awaits an answer.
     */
    private Intent dernierEcran;
    /**
     * Bridge calls whose response has not come yet. It is incremented before each call,
     * decremented in its callback, and guarded by this object's lock.
     */
    private int appelsEnCours = 0;

    /** Starts MainActivity, on a link ("#/…" as a notification's, else a VIEW URI) when one is given; the Play Store holds referrer when it isn't empty. */
    public Hote(String lien, String referrer) {
        // The store and the SIM are installed before the activity is built, so code running at its
        // start already finds them.
        if (referrer != null && !referrer.isEmpty()) installerMagasin(referrer);
        installerSim();
        // FileProvider keeps its roots in a static map; each Robolectric test has a new data folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Intent intent = new Intent(application, MainActivity.class);
        if (lien != null && lien.startsWith("#/")) intent.putExtra("lien", lien);
        else if (lien != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(lien));
        // setup() takes the activity through create, start and resume; attendre then reports the
        // first page load.
        controleur = Robolectric.buildActivity(MainActivity.class, intent).setup();
        attendre();
    }

    public MainActivity activite() {
        return controleur.get();
    }

    /**
     * Registers a package at ServiceReferrerMagasin.VERSION_MINIMALE and declares its service with
     * the referrer action's filter. It then binds that component to a local ServiceReferrerMagasin
     * that serves the given referrer, so a bind by that action reaches it.
     */
    private void installerMagasin(String referrer) {
        ComponentName composant = new ComponentName(ServiceReferrerMagasin.PAQUET, ServiceReferrerMagasin.CLASSE);
        PackageInfo magasin = new PackageInfo();
        magasin.packageName = ServiceReferrerMagasin.PAQUET;
        magasin.versionCode = ServiceReferrerMagasin.VERSION_MINIMALE;
        magasin.setLongVersionCode(ServiceReferrerMagasin.VERSION_MINIMALE);
        shadowOf(application.getPackageManager()).installPackage(magasin);
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(composant);
        shadowOf(application.getPackageManager()).addIntentFilterForService(composant,
            new IntentFilter(ServiceReferrerMagasin.ACTION));
        shadowOf(application).setComponentNameAndServiceForBindService(composant,
            new ServiceReferrerMagasin(referrer));
    }

    /** The device's SIM: slot 0, subscription 1, with its call account. */
    private void installerSim() {
        shadowOf(application.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                .setCarrierName("Orange").setDisplayName("SIM 1").buildSubscriptionInfo());
        // The call account's id "1" is mapped to subscription 1, so attendre prints a call placed
        // on that SIM as "compte 1".
        PhoneAccountHandle compte = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephonie"), "1");
        application.getSystemService(TelecomManager.class).registerPhoneAccount(
            PhoneAccount.builder(compte, "SIM 1").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
        shadowOf(application.getSystemService(TelephonyManager.class)).setPhoneAccountHandleSubscriptionId(compte, 1);
    }

    /** Runs one line and returns what came back, one line each. */
    public String executer(String ligne) {
        try {
            // Only the first word is split off. "XTNatif.notifs {\"demander\":true}" gives
            // "XTNatif.notifs", with the JSON as reste; a blank line gives "" and only runs
            // attendre.
            String[] mots = ligne.trim().split("\\s+", 2);
            String reste = mots.length > 1 ? mots[1] : "";
            switch (mots[0]) {
                case "": break;
                // "lien" hands a VIEW intent to the running activity's onNewIntent; "notif" hands
                // an explicit intent with the "lien" extra, as a notification tap would.
                case "lien": controleur.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(reste))); break;
                case "notif": controleur.newIntent(new Intent(application, MainActivity.class).putExtra("lien", reste)); break;
                case "retour": retour(reste); break;
                case "rendu": rendu(); break;
                case "push": push(new JSONObject(reste.isEmpty() ? "{}" : reste)); break;
                case "jeton":
                    service.onNewToken(reste);
                    // Prints what the service stored under "jeton_fcm" in the "xt" preferences, or
                    // "null" when nothing was stored.
                    ecrire("jeton_fcm " + application.getSharedPreferences("xt", Context.MODE_PRIVATE).getString("jeton_fcm", null));
                    break;
                case "sms":
                    // The boolean tells whether the SMS retriever had a listener to take the
                    // message.
                    ecrire(SmsRetriever.recevoirSms(null, reste) ? "sms reçu par Play services" : "sms ignoré : aucune écoute");
                    break;
                case "accorder": repondre(true); break;
                case "refuser": repondre(false); break;
                default:
                    // Only a "Plugin.method" word falls through to the bridge; anything else
                    // becomes an error line.
                    if (!mots[0].matches("\\w+\\.\\w+")) throw new IllegalArgumentException("commande inconnue : " + mots[0]);
                    appeler(mots[0], new JSObject(reste.isEmpty() ? "{}" : reste));
            }
            attendre();
        } catch (Exception e) {
            ecrire("erreur : " + e.getMessage());
        }
        synchronized (sortie) {
            String texte = sortie.toString();
            sortie.setLength(0);
            return texte;
        }
    }

    private void ecrire(String ligne) {
        synchronized (sortie) {
            sortie.append(ligne).append('\n');
        }
    }

    /**
     * The call is counted before it starts, so a response delivered synchronously inside appeler
     * still balances the counter. For example, "XTNatif.lireSms" splits into plugin "XTNatif" and
     * method "lireSms", and the callback prints "XTNatif.lireSms résolu {…}" or "… rejeté :
     * message".
     */
    private void appeler(String nom, JSObject data) {
        String[] parties = nom.split("\\.");
        synchronized (this) { appelsEnCours++; }
        brancher().appeler(parties[0], parties[1], data, (resultat, erreur) -> {
            ecrire(nom + (erreur == null ? " résolu " + resultat : " rejeté : " + erreur));
            synchronized (this) { appelsEnCours--; }
        });
    }

    /** The bridge of the activity now running, with the events it sends printed. */
    private Bridge brancher() {
        // The bridge is looked up each time because rendu can replace the activity, and with it
        // the bridge.
        Bridge bridge = activite().getBridge();
        if (bridge != branche) {
            branche = bridge;
            bridge.ajouterEcouteur((plugin, nom, data) -> ecrire("événement " + plugin + "." + nom + " " + data));
        }
        return bridge;
    }

    /**
     * Presses back, prints the script the page was asked to run, then answers that script's
     * callback with reponsePage as the page's reply. In the tests, "1" keeps the app open and "0"
     * sends the task to the background. If pressing back evaluated no script, the callback is null
     * and executer reports the exception as an error line.
     */
    private void retour(String reponsePage) {
        activite().getOnBackPressedDispatcher().onBackPressed();
        WebView vue = brancher().getWebView();
        ecrire("script " + shadowOf(vue).getLastEvaluatedJavascript());
        shadowOf(vue).getLastEvaluatedJavascriptCallback().onReceiveValue(reponsePage);
        ecrire(shadowOf(activite()).isTaskMovedToBack() ? "tâche passée en arrière-plan" : "reste dans l'appli");
    }

    /**
     * Simulates the renderer dying by calling the WebView client's onRenderProcessGone with no
     * detail. It then compares the activity before and after the looper ran to detect a
     * recreation.
     */
    private void rendu() {
        MainActivity avant = activite();
        WebView vue = brancher().getWebView();
        boolean gere = shadowOf(vue).getWebViewClient().onRenderProcessGone(vue, null);
        attendre();
        ecrire("rendu perdu, géré " + gere + (activite() != avant ? ", activité recréée" : ""));
    }

    /**
     * A "notification" key holding an object becomes the notification payload (title and body);
     * every other key becomes a data entry. The posted notification is read back under tag "xt-"
     * plus the "id" value, with id 1: {"id":"9",…} looks for "xt-9", and with no id the tag is
     * "xt-null". When nothing was posted, the resulting exception becomes an error line.
     */
    private void push(JSONObject json) throws org.json.JSONException {
        Map<String, String> data = new HashMap<>();
        RemoteMessage.Notification notification = null;
        for (Iterator<String> cles = json.keys(); cles.hasNext(); ) {
            String cle = cles.next();
            JSONObject objet = json.optJSONObject(cle);
            if ("notification".equals(cle) && objet != null) {
                notification = new RemoteMessage.Notification(objet.optString("title", null), objet.optString("body", null));
            } else data.put(cle, json.getString(cle));
        }
        service.onMessageReceived(new RemoteMessage(data, notification));
        NotificationManager gestionnaire = application.getSystemService(NotificationManager.class);
        Notification posee = shadowOf(gestionnaire).getNotification("xt-" + data.get("id"), 1);
        ecrire("notification canal " + posee.getChannelId()
            + " titre " + posee.extras.getString(Notification.EXTRA_TITLE)
            + " texte " + posee.extras.getString(Notification.EXTRA_TEXT)
            + " lien " + shadowOf(posee.contentIntent).getSavedIntent().getStringExtra("lien"));
    }

    /** The user's answer to what waits for one: a permission request, the consent screen, or the unknown-sources setting. */
    private void repondre(boolean oui) {
        // Answers in this order: a pending permission request first, then a screen waiting for its
        // result, then the unknown-sources setting if it was the last screen opened.
        ShadowActivity ombre = shadowOf(activite());
        ShadowActivity.PermissionsRequest demande = demandeEnAttente;
        if (demande != null) {
            demandeEnAttente = null;
            int[] resultats = new int[demande.requestedPermissions.length];
            java.util.Arrays.fill(resultats, oui ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // The shadow application's grant state is updated too, so later permission checks
            // agree with the answer passed to onRequestPermissionsResult.
            if (oui) shadowOf(application).grantPermissions(demande.requestedPermissions);
            else shadowOf(application).denyPermissions(demande.requestedPermissions);
            activite().onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, resultats);
        } else if (ecranEnAttente != null) {
            Intent ecran = ecranEnAttente.intent;
            ecranEnAttente = null;
            // A yes returns RESULT_OK with the SMS text copied from the intent that opened the
            // consent screen; a no returns RESULT_CANCELED with no data.
            Intent donnees = oui ? new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE,
                ecran.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)) : null;
            ombre.receiveResult(ecran, oui ? MainActivity.RESULT_OK : MainActivity.RESULT_CANCELED, donnees);
        } else if (dernierEcran != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(dernierEcran.getAction())) {
            // Only flips the install permission. The app sees it on its next check, which is why
            // the mettreAJour test calls again.
            shadowOf(activite().getPackageManager()).setCanRequestPackageInstalls(oui);
            ecrire("installation d'applis inconnues " + (oui ? "permise" : "refusée"));
        } else {
            throw new IllegalStateException("rien n'attend de réponse");
        }
    }

    /** Runs the main looper until the calls under way are answered or wait for the user (30 s at most), then reports the page loaded and the screens opened. */
    private void attendre() {
        long fin = System.currentTimeMillis() + 30000;
        do {
            // Each pass runs pending main-looper work and picks up new screens and permission
            // requests. It stops when no call is outstanding or the user must answer; otherwise it
            // sleeps 10 ms, giving calls answered on other threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity ombre = shadowOf(activite());
            ShadowActivity.IntentForResult pourResultat;
            while ((pourResultat = ombre.getNextStartedActivityForResult()) != null) {
                // Only the last such screen is kept; permission dialogs are left to
                // getLastRequestedPermission below.
                if (pourResultat.requestCode >= 0 && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(pourResultat.intent.getAction())) ecranEnAttente = pourResultat;
            }
            ShadowActivity.PermissionsRequest demande = ombre.getLastRequestedPermission();
            // The shadow keeps returning the last request, so comparing its identity with
            // demandeVue reports each request only once.
            if (demande != null && demande != demandeVue) {
                demandeVue = demandeEnAttente = demande;
                ecrire("permission demandée " + java.util.Arrays.toString(demande.requestedPermissions));
            }
            boolean attendUtilisateur = ecranEnAttente != null || demandeEnAttente != null;
            synchronized (this) { if (appelsEnCours == 0 || attendUtilisateur) break; }
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        } while (System.currentTimeMillis() < fin);
        String url = shadowOf(brancher().getWebView()).getLastLoadedUrl();
        if (url != null && !url.equals(derniereUrl)) ecrire("page " + url);
        derniereUrl = url;
        Intent ecran;
        // Drains every activity started since the last pass, skipping the permission dialog's own
        // intent.
        while ((ecran = shadowOf(application).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(ecran.getAction())) continue;
            dernierEcran = ecran;
            ecrire("écran " + decrire(ecran));
        }
        List<ShadowTelecomManager.OutgoingCallRecord> appels =
            shadowOf(application.getSystemService(TelecomManager.class)).getAllOutgoingCalls();
        // Prints only records added since the previous attendre, e.g. "appel tel:*144%23 compte
        // 1". A call without an account extra prints "par défaut".
        for (; appelsTelephoniques < appels.size(); appelsTelephoniques++) {
            ShadowTelecomManager.OutgoingCallRecord appel = appels.get(appelsTelephoniques);
            PhoneAccountHandle compte = appel.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle.class);
            ecrire("appel " + appel.address + " compte " + (compte == null ? "par défaut" : compte.getId()));
        }
    }

    private static String decrire(Intent intent) {
        StringBuilder texte = new StringBuilder(intent.toUri(0));
        Intent dedans = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        if (dedans != null) texte.append(" avec ").append(decrire(dedans));
        if (intent.getClipData() != null) {
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                texte.append(" fichier ").append(intent.getClipData().getItemAt(i).getUri());
            }
        }
        return texte.toString();
    }
}
