/*
 * Exposes Android features to a Capacitor web page: the install referrer, SIM listing and calls,
 * reading verification SMS through the user-consent API, the notification permission and Firebase
 * token, system bar colours, sharing, chunked file uploads saved to shared storage, and an APK
 * update that is checked with SHA-256. The broadcast receiver registered in load fills the
 * consentements queue, which lireSms drains one intent at a time; the result comes back in
 * apresConsentement. ecouteDepuis is set by ecouterSms and cleared by oublierSms, and it decides
 * whether the receiver starts listening again. Files must first be written with fichierMorceau
 * into the envoi cache folder before partager (through "fichiers") or enregistrer can use them by
 * name.
 */
package money.xof.exchange;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Window;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Pont natif de XT Exchange :
 *  - referrer : lit le referrer d'installation (Play Install Referrer).
 *  - sims / composer : détecte les cartes SIM et lance un appel via la
 *    bonne SIM, ou, en repli, ouvre le clavier avec le numéro.
 *  - sms : écoute les SMS de code de vérification via l'API de
 *    consentement SMS ; la page lit chaque SMS après accord de l'utilisateur.
 *  - notifications, barres système, partage, enregistrement et mise à jour.
 */
@CapacitorPlugin(
    name = "XTNatif",
    permissions = {
        @Permission(alias = "telephone", strings = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE
        }),
        @Permission(alias = "notifications", strings = {
            Manifest.permission.POST_NOTIFICATIONS
        })
    }
)
public class XTNatifPlugin extends Plugin {

    // Intents de consentement SMS reçus, en file (trois au plus) jusqu'à
    // ce que la page appelle lireSms.
    private final List<Intent> consentements = new ArrayList<>();
    // Registered in load and unregistered in handleOnDestroy; it receives SMS_RETRIEVED broadcasts
    // and queues their consent intents.
    private BroadcastReceiver recepteur;
    // Time in milliseconds of the last ecouterSms call; 0 means no listening window is open, and
    // the receiver starts listening again only while the window is open.
    private long ecouteDepuis = 0;
    // 15 minutes, i.e. 900000 ms. If ecouterSms runs at t, an SMS at t+10 min starts listening
    // again, but one at t+16 min does not.
    private static final long ECOUTE_MAX = 15 * 60 * 1000L;

    // Always resolves and never rejects: the page gets dispo and referrer (empty when
    // unavailable), plus the raw response code for non-OK setups.
    @PluginMethod
    public void referrer(PluginCall call) {
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(getContext()).build();
        try {
            client.startConnection(new InstallReferrerStateListener() {
                // Guards against resolving twice, since both callbacks (or a repeated setup
                // callback) could fire for the same connection.
                private boolean fini = false;

                @Override
                public void onInstallReferrerSetupFinished(int code) {
                    if (fini) return;
                    fini = true;
                    JSObject ret = new JSObject();
                    try {
                        if (code == InstallReferrerClient.InstallReferrerResponse.OK) {
                            ReferrerDetails details = client.getInstallReferrer();
                            ret.put("referrer", details.getInstallReferrer());
                            ret.put("dispo", true);
                        } else {
                            // Among non-OK codes only FEATURE_NOT_SUPPORTED (no store to ask) gives
                            // dispo false; the others, such as SERVICE_UNAVAILABLE, may pass and
                            // give true, and "code" lets the page tell them apart.
                            ret.put("dispo", code != InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
                            ret.put("referrer", "");
                            ret.put("code", code);
                        }
                    } catch (Exception e) {
                        ret.put("dispo", false);
                        ret.put("referrer", "");
                    }
                    // The service binding is released before resolving, and a failure to close is
                    // ignored so that the call still resolves.
                    try { client.endConnection(); } catch (Exception e) { /* déjà clos */ }
                    call.resolve(ret);
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    if (fini) return;
                    fini = true;
                    JSObject ret = new JSObject();
                    ret.put("dispo", false);
                    ret.put("referrer", "");
                    call.resolve(ret);
                }
            });
        } catch (Exception e) {
            // startConnection itself threw, so neither callback will run and the call is resolved
            // here.
            JSObject ret = new JSObject();
            ret.put("dispo", false);
            ret.put("referrer", "");
            call.resolve(ret);
        }
    }

    // ── Cartes SIM et appel direct ───────────────────────────

    @PluginMethod
    public void sims(PluginCall call) {
        // Permission is requested only when the page passes demander true; otherwise the current
        // state is returned at once, with an empty SIM list unless permission is already granted.
        if (getPermissionState("telephone") != PermissionState.GRANTED
                && call.getBoolean("demander", false)) {
            // apresTelephone runs after the dialog whatever the user chose, and etatSims reports
            // the resulting state.
            requestPermissionForAlias("telephone", call, "apresTelephone");
            return;
        }
        call.resolve(etatSims());
    }

    @PermissionCallback
    private void apresTelephone(PluginCall call) {
        call.resolve(etatSims());
    }

    private JSObject etatSims() {
        JSObject ret = new JSObject();
        PermissionState etat = getPermissionState("telephone");
        // A null state becomes "prompt"; otherwise the PermissionState text (such as "granted" or
        // "denied") is sent as is.
        ret.put("permission", etat == null ? "prompt" : etat.toString());
        JSArray sims = new JSArray();
        // SIM details are read only with the telephone permission; without it "sims" stays an
        // empty array.
        if (etat == PermissionState.GRANTED) {
            for (SubscriptionInfo info : abonnements()) {
                JSObject sim = new JSObject();
                // The 0-based slot index becomes 1-based, so slot 0 is reported as emplacement 1;
                // composer and compte use the same numbering.
                sim.put("emplacement", info.getSimSlotIndex() + 1);
                sim.put("operateur", info.getCarrierName() == null ? "" : info.getCarrierName().toString().trim());
                sim.put("nom", info.getDisplayName() == null ? "" : info.getDisplayName().toString().trim());
                try {
                    String numero = info.getNumber();
                    // The number is included only when the system returns a non-empty one, and
                    // many SIMs do not store it.
                    if (numero != null && !numero.isEmpty()) sim.put("numero", numero);
                } catch (Exception e) {
                    // lecture du numéro refusée : l'opérateur et le nom suffisent
                }
                sims.put(sim);
            }
        }
        ret.put("sims", sims);
        return ret;
    }

    // Returns an empty list instead of null or an exception, so callers can loop without checks; a
    // missing permission therefore also yields no SIMs.
    private List<SubscriptionInfo> abonnements() {
        try {
            SubscriptionManager manager = SubscriptionManager.from(getContext());
            List<SubscriptionInfo> infos = manager.getActiveSubscriptionInfoList();
            return infos == null ? new ArrayList<>() : infos;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    // Reads the number from "code"; emplacement 0 (the default) means no SIM is chosen. It tries a
    // direct call when the telephone permission is granted, otherwise or on failure it opens the
    // dialer, and it rejects only on an empty code or when the dialer cannot open.
    @PluginMethod
    public void composer(PluginCall call) {
        String numero = call.getString("code", "");
        int emplacement = call.getInt("emplacement", 0);
        JSObject ret = new JSObject();
        if (numero.isEmpty()) {
            call.reject("Code vide");
            return;
        }
        // fromParts encodes the number as the scheme-specific part, so characters such as '#' in
        // USSD codes are escaped rather than read as a URI fragment.
        Uri uri = Uri.fromParts("tel", numero, null);

        if (getPermissionState("telephone") == PermissionState.GRANTED) {
            try {
                Bundle extras = new Bundle();
                PhoneAccountHandle compte = compte(emplacement);
                // Without a handle the extras stay empty and the system uses its default account
                // or asks the user.
                if (compte != null) {
                    extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, compte);
                }
                TelecomManager tm = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
                tm.placeCall(uri, extras);
                ret.put("mode", "appel");
                // "sim" echoes the requested slot only when a matching call account was found; for
                // example emplacement 2 with no SIM in slot 2 reports sim 0.
                ret.put("sim", compte != null ? emplacement : 0);
                call.resolve(ret);
                return;
            } catch (Exception e) {
                // appel direct impossible : repli sur le clavier
            }
        }
        // Reached when permission is missing or placeCall threw; ACTION_DIAL needs no permission
        // and only pre-fills the number.
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            // NEW_TASK is needed because the activity is started from the plugin context rather
            // than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            ret.put("mode", "clavier");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Impossible d'ouvrir le téléphone : " + e.getMessage());
        }
    }

    /** Compte d'appel correspondant à l'emplacement SIM demandé (1-based). */
    private PhoneAccountHandle compte(int emplacement) {
        // Slots are 1-based, so 0 or negative values mean no preference.
        if (emplacement <= 0) return null;
        SubscriptionInfo choisi = null;
        for (SubscriptionInfo info : abonnements()) {
            // Matches the 1-based slot against each active subscription; if several share a slot,
            // the last one wins.
            if (info.getSimSlotIndex() + 1 == emplacement) choisi = info;
        }
        if (choisi == null) return null;
        TelecomManager tm = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
        TelephonyManager tmSys = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        for (PhoneAccountHandle compteAppel : tm.getCallCapablePhoneAccounts()) {
            boolean correspond = false;
            // On API 30 and above, TelephonyManager maps a call account straight to its
            // subscription id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                correspond = tmSys.getSubscriptionId(compteAppel) == choisi.getSubscriptionId();
            } else {
                // Before API 30 there is no such mapping, so the account id is compared with the
                // subscription id as text, or searched for the SIM's ICC id, covering both id
                // formats that call accounts use.
                correspond = compteAppel.getId().equals(String.valueOf(choisi.getSubscriptionId()))
                    || (choisi.getIccId() != null && compteAppel.getId().contains(choisi.getIccId()));
            }
            if (correspond) return compteAppel;
        }
        // null makes composer place the call without choosing an account.
        return null;
    }

    // ── Écoute des SMS de code de vérification (consentement) ─────────

    @Override
    public void load() {
        // Each successful consent broadcast is queued and the page is told through the "smsRecu"
        // event.
        recepteur = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || intent.getExtras() == null) return;
                Bundle extras = intent.getExtras();
                Object status = extras.get(SmsRetriever.EXTRA_STATUS);
                // Only SUCCESS statuses carry a consent intent; a timeout arrives with another
                // code and is dropped.
                if (!(status instanceof Status) || ((Status) status).getStatusCode() != CommonStatusCodes.SUCCESS) return;
                Intent consentement = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                if (consentement == null) return;
                synchronized (consentements) {
                    consentements.add(consentement);
                    // borne la file aux trois consentements les plus récents
                    while (consentements.size() > 3) consentements.remove(0);
                }
                JSObject ping = new JSObject();
                // The count sent is the queue size after trimming, so it is between 1 and 3.
                ping.put("nombre", consentements.size());
                // startSmsUserConsent covers a single message, so listening must be started again
                // after each one to catch a further SMS within the window.
                notifyListeners("smsRecu", ping);
                // réarme l'écoute tant que la fenêtre d'écoute court
                if (ecouteDepuis > 0 && System.currentTimeMillis() - ecouteDepuis < ECOUTE_MAX) demarrerEcoute();
            }
        };
        IntentFilter filtre = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // If registration fails, recepteur is still set but not registered; handleOnDestroy then
        // hits the exception that its catch absorbs.
        try {
            // récepteur exporté, réservé aux émetteurs ayant la permission SEND
            ContextCompat.registerReceiver(getContext(), recepteur, filtre,
                SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) { /* récepteur indisponible : l'app marche sans */ }
    }

    @Override
    protected void handleOnDestroy() {
        // unregisterReceiver throws for a receiver that never registered, and that exception is
        // swallowed here.
        try { getContext().unregisterReceiver(recepteur); } catch (Exception e) { /* absent : sans conséquence */ }
    }

    // Starts consent listening again without reporting back; the null sender means an SMS from any
    // number can trigger consent.
    private void demarrerEcoute() {
        try {
            SmsRetriever.getClient(getContext()).startSmsUserConsent(null);
        } catch (Exception e) { /* services Google absents : rien à faire */ }
    }

    @PluginMethod
    public void ecouterSms(PluginCall call) {
        // Set before starting, so the 15-minute window for restarting counts from this call even
        // if starting fails.
        ecouteDepuis = System.currentTimeMillis();
        JSObject ret = new JSObject();
        try {
            // Resolves from the Task listeners; a failure still resolves, with ecoute false and
            // the message, rather than rejecting.
            SmsRetriever.getClient(getContext()).startSmsUserConsent(null)
                .addOnSuccessListener(voidTask -> {
                    ret.put("ecoute", true);
                    call.resolve(ret);
                })
                .addOnFailureListener(err -> {
                    ret.put("ecoute", false);
                    ret.put("erreur", String.valueOf(err.getMessage()));
                    call.resolve(ret);
                });
        } catch (Exception e) {
            ret.put("ecoute", false);
            ret.put("erreur", String.valueOf(e.getMessage()));
            call.resolve(ret);
        }
    }

    // Reports how many consent intents are waiting without removing any.
    @PluginMethod
    public void smsDispo(PluginCall call) {
        JSObject ret = new JSObject();
        synchronized (consentements) {
            ret.put("nombre", consentements.size());
        }
        call.resolve(ret);
    }

    // Takes the oldest queued intent and shows the system consent screen for it; the outcome
    // arrives in apresConsentement.
    @PluginMethod
    public void lireSms(PluginCall call) {
        Intent intention = null;
        synchronized (consentements) {
            // The intent leaves the queue before launch, so a failed launch or a refusal loses
            // that SMS.
            if (!consentements.isEmpty()) intention = consentements.remove(0);
        }
        // An empty queue resolves with aucun true rather than rejecting.
        if (intention == null) {
            JSObject ret = new JSObject();
            ret.put("aucun", true);
            call.resolve(ret);
            return;
        }
        try {
            startActivityForResult(call, intention, "apresConsentement");
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("aucun", true);
            ret.put("erreur", String.valueOf(e.getMessage()));
            call.resolve(ret);
        }
    }

    @ActivityCallback
    private void apresConsentement(PluginCall call, ActivityResult result) {
        // Capacitor can deliver a null call when the saved call is no longer held; nothing can be
        // resolved then.
        if (call == null) return;
        JSObject ret = new JSObject();
        Intent donnees = result.getData();
        // Only RESULT_OK with a message text counts as consent; cancelling or a missing text gives
        // refuse true.
        if (result.getResultCode() == Activity.RESULT_OK && donnees != null
                && donnees.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) != null) {
            ret.put("sms", donnees.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
        } else {
            ret.put("refuse", true);
        }
        // nombre de consentements encore en file
        synchronized (consentements) {
            // "reste" tells the page whether calling lireSms again would show another SMS.
            ret.put("reste", consentements.size());
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void oublierSms(PluginCall call) {
        // Stops the receiver from restarting listening; listening that has already started is not
        // cancelled.
        ecouteDepuis = 0;
        synchronized (consentements) { consentements.clear(); }
        call.resolve();
    }

    // ── Notifications ────────────────────────────────────────

    @PluginMethod
    public void notifs(PluginCall call) {
        // POST_NOTIFICATIONS exists only from API 33, so on older versions no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED
                && call.getBoolean("demander", false)) {
            requestPermissionForAlias("notifications", call, "apresNotifs");
            return;
        }
        etatNotifs(call);
    }

    @PermissionCallback
    private void apresNotifs(PluginCall call) {
        etatNotifs(call);
    }

    private void etatNotifs(PluginCall call) {
        JSObject ret = new JSObject();
        // Below API 33 the runtime permission counts as granted, and only the system switch
        // matters.
        boolean autorise = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState("notifications") == PermissionState.GRANTED;
        boolean actives = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        PermissionState etat = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            ? PermissionState.GRANTED : getPermissionState("notifications");
        // Both allowed and enabled gives "granted"; DENIED, or allowed but switched off in
        // settings, gives "denied"; anything else gives "prompt". For example, on API 34 with the
        // permission granted but notifications disabled, the result is "denied".
        ret.put("permission", (autorise && actives) ? "granted"
            : (etat == PermissionState.DENIED || (autorise && !actives)) ? "denied" : "prompt");
        Notifs.creerCanaux(getContext());
        try {
            // The call resolves only after the token request ends; a failed request still reports
            // disponible true with erreur, and only a synchronous exception (for example Firebase
            // not initialised) gives disponible false.
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(jeton -> {
                    ret.put("disponible", true);
                    ret.put("jeton", jeton);
                    call.resolve(ret);
                })
                .addOnFailureListener(err -> {
                    ret.put("disponible", true);
                    ret.put("erreur", String.valueOf(err.getMessage()));
                    call.resolve(ret);
                });
        } catch (Exception e) {
            ret.put("disponible", false);
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void reglagesNotifs(PluginCall call) {
        // Opens the app's notification settings; where that screen is missing, it falls back to
        // the app details page.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            Intent secours = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
            secours.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { getContext().startActivity(secours); } catch (Exception ignore) { }
        }
        // Resolves even if neither screen could open.
        call.resolve();
    }

    // ── Couleur des barres système ───────────────────────────

    @PluginMethod
    public void barres(PluginCall call) {
        // Window changes must run on the UI thread, and the call resolves inside the runnable so
        // the page waits until they are done.
        getActivity().runOnUiThread(() -> {
            try {
                Window fenetre = getActivity().getWindow();
                // parseColor throws on a malformed string; the catch then skips the remaining
                // settings, and the call still resolves.
                fenetre.setStatusBarColor(
                    Color.parseColor(call.getString("haut", "#34495E")));
                fenetre.setNavigationBarColor(
                    Color.parseColor(call.getString("bas", "#000000")));
                WindowInsetsControllerCompat controle =
                    WindowCompat.getInsetsController(fenetre, fenetre.getDecorView());
                // Status bar icons are always drawn light, for a dark background; navigation icons
                // follow basClair.
                controle.setAppearanceLightStatusBars(false);
                controle.setAppearanceLightNavigationBars(
                    call.getBoolean("basClair", false));
            } catch (Exception e) {
                // barres refusées : purement cosmétique, on n'insiste pas
            }
            call.resolve();
        });
    }

    // ── Partage des captures ─────────────────────────────────

    @PluginMethod
    public void partager(PluginCall call) {
        // Builds at most 5 content URIs, images from data URLs first and then files from the envoi
        // folder, and opens the system share sheet with them and the optional text.
        Context contexte = getContext();
        try {
            JSArray images = call.getArray("images", new JSArray());
            File dossier = new File(contexte.getCacheDir(), "partage");
            // The partage folder is emptied on each call, so files from a previous share no longer
            // exist.
            dossier.mkdirs();
            // vide d'abord le dossier de partage
            File[] vieux = dossier.listFiles();
            if (vieux != null) for (File fichier : vieux) fichier.delete();

            ArrayList<Uri> uris = new ArrayList<>();
            // Only the first five entries are read; an invalid one is skipped but keeps its index,
            // so if entry 0 is invalid, entry 1 is written as capture-xof-trader-2.
            for (int i = 0; i < images.length() && i < 5; i++) {
                String dataUrl = images.getString(i);
                int virgule = dataUrl.indexOf(',');
                if (!dataUrl.startsWith("data:image/") || virgule < 0) continue;
                // Decodes everything after the first comma; a data:image/png prefix gives .png,
                // and any other image type gives .jpg.
                byte[] octets = Base64.decode(dataUrl.substring(virgule + 1), Base64.DEFAULT);
                File fichier = new File(dossier, "capture-xof-trader-" + (i + 1)
                    + (dataUrl.startsWith("data:image/png") ? ".png" : ".jpg"));
                try (FileOutputStream sortie = new FileOutputStream(fichier)) {
                    sortie.write(octets);
                }
                // Uses the packageName + ".fileprovider" authority, the same one mettreAJour uses
                // for the APK.
                uris.add(FileProvider.getUriForFile(contexte,
                    contexte.getPackageName() + ".fileprovider", fichier));
            }
            // Number of image URIs, kept to choose the MIME type once files are added.
            int nImages = uris.size();
            // fichiers déjà déposés dans le dossier d'envoi
            JSArray fichiersNoms = call.getArray("fichiers", new JSArray());
            String typeCache = null;
            // Files fill only the slots left, so the total never exceeds 5; missing names are
            // skipped.
            for (int i = 0; i < fichiersNoms.length() && uris.size() < 5; i++) {
                // The name goes through nomSur, as in fichierMorceau, so it refers to the same
                // file that was written there.
                File fichier = new File(dossierEnvoi(), nomSur(fichiersNoms.getString(i)));
                if (!fichier.exists()) continue;
                uris.add(FileProvider.getUriForFile(contexte,
                    contexte.getPackageName() + ".fileprovider", fichier));
                String typeFichier = typeDe(fichier.getName());
                typeCache = (typeCache == null || typeCache.equals(typeFichier)) ? typeFichier : "*/*";
            }
            // SEND_MULTIPLE with a list extra for several URIs, SEND with a single stream
            // otherwise.
            Intent envoi = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            String texte = call.getString("texte", "");
            if (!texte.isEmpty()) envoi.putExtra(Intent.EXTRA_TEXT, texte);
            if (uris.isEmpty()) {
                envoi.setType("text/plain");
            } else {
                String type = typeCache == null ? "image/*" : (nImages > 0 ? "*/*" : typeCache);
                envoi.setType(type);
                if (uris.size() > 1) {
                    envoi.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                } else {
                    envoi.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                }
                // ClipData with every URI plus the read grant lets the receiving app open all the
                // streams, not only the first.
                ClipData clip = ClipData.newRawUri("", uris.get(0));
                for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
                envoi.setClipData(clip);
                envoi.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            Intent feuille = Intent.createChooser(envoi, call.getString("titre", "Partager"));
            feuille.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            contexte.startActivity(feuille);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            // Despite its name, "images" counts every shared URI, files included.
            ret.put("images", uris.size());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Partage impossible : " + e.getMessage());
        }
    }

    // ── Fichiers déposés par morceaux dans le dossier d'envoi ──

    private File dossierEnvoi() {
        // The upload folder is created when it is missing; fichierMorceau, partager and
        // enregistrer all resolve names inside it.
        File dossier = new File(getContext().getCacheDir(), "envoi");
        dossier.mkdirs();
        return dossier;
    }

    /** Nom sûr pour le disque : caractères limités, 80 au plus. */
    private static String nomSur(String nom) {
        // Any character outside letters, digits, '.', '_' and '-' becomes '_'; an empty name or
        // one starting with '.' gets the prefix "fichier". For example, "../a b.mp4" becomes
        // ".._a_b.mp4" and then "fichier.._a_b.mp4", and null becomes "fichier".
        String propre = nom == null ? "" : nom.replaceAll("[^A-Za-z0-9._-]", "_");
        if (propre.isEmpty() || propre.startsWith(".")) propre = "fichier" + propre;
        // Keeps the last 80 characters, so the extension that typeDe relies on survives.
        return propre.length() > 80 ? propre.substring(propre.length() - 80) : propre;
    }

    private static String typeDe(String nom) {
        // The MIME type comes from the extension, case-insensitively; unknown extensions give
        // application/octet-stream.
        String minuscule = nom.toLowerCase();
        if (minuscule.endsWith(".mp4")) return "video/mp4";
        if (minuscule.endsWith(".webm")) return "video/webm";
        if (minuscule.endsWith(".png")) return "image/png";
        if (minuscule.endsWith(".jpg") || minuscule.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    // "enregistrer" follows the API 29 check that enregistrer enforces.
    @PluginMethod
    public void capacites(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("fichiers", true);
        ret.put("enregistrer", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        call.resolve(ret);
    }

    // Receives a file in base64 chunks: debut true empties the whole envoi folder and starts the
    // file afresh, and later chunks are appended. It returns the size so far.
    @PluginMethod
    public void fichierMorceau(PluginCall call) {
        try {
            File dossier = dossierEnvoi();
            String nom = nomSur(call.getString("nom"));
            // Boolean.TRUE.equals also handles a null value.
            boolean nouveau = Boolean.TRUE.equals(call.getBoolean("debut", false));
            // Emptying the folder means that starting a new upload deletes every file uploaded
            // before it.
            if (nouveau) {
                File[] vieux = dossier.listFiles();
                if (vieux != null) for (File fichier : vieux) fichier.delete();
            }
            // Each chunk is decoded on its own, so the page must cut the base64 text at multiples
            // of four characters or encode each chunk separately.
            byte[] octets = Base64.decode(call.getString("b64", ""), Base64.DEFAULT);
            File fichier = new File(dossier, nom);
            // Opened in append mode except for the first chunk, which truncates.
            try (FileOutputStream sortie = new FileOutputStream(fichier, !nouveau)) {
                sortie.write(octets);
            }
            JSObject ret = new JSObject();
            ret.put("taille", fichier.length());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Fichier impossible : " + e.getMessage());
        }
    }

    @PluginMethod
    public void enregistrer(PluginCall call) {
        Context contexte = getContext();
        try {
            // Copies a file from the envoi folder into shared storage through MediaStore, in a
            // collection chosen by its type.
            File fichier = new File(dossierEnvoi(), nomSur(call.getString("nom")));
            if (!fichier.exists()) { call.reject("Fichier introuvable"); return; }
            // RELATIVE_PATH and VOLUME_EXTERNAL_PRIMARY exist only from API 29.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { call.reject("Android 10 ou plus récent nécessaire"); return; }
            String type = typeDe(fichier.getName());
            boolean video = type.startsWith("video/");
            boolean image = type.startsWith("image/");
            // For example, clip.mp4 goes to Movies/XOF Trader, shot.png to Pictures/XOF Trader,
            // and data.bin to Download/XOF Trader.
            String dossier = (video ? Environment.DIRECTORY_MOVIES
                : image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS)
                + "/XOF Trader";
            ContentValues valeurs = new ContentValues();
            valeurs.put(MediaStore.MediaColumns.DISPLAY_NAME, fichier.getName());
            valeurs.put(MediaStore.MediaColumns.MIME_TYPE, type);
            valeurs.put(MediaStore.MediaColumns.RELATIVE_PATH, dossier);
            Uri collection;
            if (video) {
                collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else if (image) {
                collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            // insert returns null when the provider refuses the entry; the exception then becomes
            // a reject.
            Uri cible = contexte.getContentResolver().insert(collection, valeurs);
            if (cible == null) throw new Exception("Android a refusé le fichier");
            // Copies in 64 KiB blocks until read returns no more bytes.
            try (InputStream entree = new FileInputStream(fichier);
                 OutputStream sortie = contexte.getContentResolver().openOutputStream(cible)) {
                byte[] tampon = new byte[65536];
                int lu;
                while ((lu = entree.read(tampon)) > 0) sortie.write(tampon, 0, lu);
            }
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("dossier", dossier);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Enregistrement impossible : " + e.getMessage());
        }
    }

    // ── Mise à jour (APK hors Play Store) ────────────────────
    // Le fichier est téléchargé, vérifié (SHA-256), puis confié à l'installeur.

    @PluginMethod
    public void version(PluginCall call) {
        // On API 28 and above the long version code is cast to int; if the lookup fails, code is 0
        // and nom is absent.
        JSObject ret = new JSObject();
        try {
            PackageInfo infos = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) infos.getLongVersionCode() : infos.versionCode;
            ret.put("code", code);
            ret.put("nom", infos.versionName);
        } catch (Exception e) {
            ret.put("code", 0);
        }
        ret.put("android", Build.VERSION.SDK_INT);
        ret.put("canal", BuildConfig.CANAL);
        ret.put("paquet", getContext().getPackageName());
        call.resolve(ret);
    }

    @PluginMethod
    public void mettreAJour(PluginCall call) {
        if ("play".equals(BuildConfig.CANAL)) {
            call.reject("Mise à jour par le Play Store");
            return;
        }
        Context contexte = getContext();
        String url = call.getString("url", "");
        String sha256 = call.getString("sha256", "");
        int code = call.getInt("code", 0);
        // An empty url is not checked here; new URL("") then throws inside the thread and the call
        // is rejected.
        if (sha256 == null || sha256.trim().isEmpty()) {
            call.reject("Empreinte SHA-256 manquante");
            return;
        }
        JSObject ret = new JSObject();
        // From API 26 the app needs the unknown-sources grant. Without it, the settings screen
        // opens and the call resolves with autorise false, so the page must call again after the
        // user allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !contexte.getPackageManager().canRequestPackageInstalls()) {
            // permission « Installer des applis inconnues » absente : renvoie
            // vers ses réglages
            Intent regle = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + contexte.getPackageName()));
            regle.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { contexte.startActivity(regle); } catch (Exception e) { /* écran absent */ }
            ret.put("autorise", false);
            call.resolve(ret);
            return;
        }
        // travail lourd hors thread UI
        new Thread(() -> {
            // Runs on a background thread, and resolve or reject happens from that thread.
            try {
                File dossier = new File(contexte.getCacheDir(), "maj");
                dossier.mkdirs();
                // The name carries the requested version code, for example xt-exchange-42.apk, or
                // xt-exchange-0.apk when no code is given.
                File cible = new File(dossier, "xt-exchange-" + code + ".apk");
                // télécharge seulement si absent ou d'empreinte différente
                boolean frais = cible.exists()
                    && sha256(cible).equalsIgnoreCase(sha256.trim());
                // A cached APK whose hash already matches is reused, which skips the download and
                // every "maj" progress event.
                if (!frais) {
                    // nettoie les anciens fichiers de mise à jour
                    File[] vieux = dossier.listFiles();
                    // Deletes everything in maj, including a stale APK and any leftover .part
                    // file.
                    if (vieux != null) for (File ancien : vieux) ancien.delete();
                    File temp = new File(dossier, "xt-exchange-" + code + ".part");
                    HttpURLConnection lien = (HttpURLConnection) new URL(url).openConnection();
                    lien.setUseCaches(false);
                    lien.setConnectTimeout(20000);
                    lien.setReadTimeout(60000);
                    // Any status other than 200 is an error; HttpURLConnection follows redirects
                    // only within the same protocol.
                    int statut = lien.getResponseCode();
                    if (statut != 200) {
                        lien.disconnect();
                        throw new Exception("réponse " + statut);
                    }
                    // -1 when the server sends no length, in which case no progress events are
                    // sent.
                    long total = lien.getContentLengthLong();
                    try (InputStream entree = lien.getInputStream();
                         FileOutputStream sortie = new FileOutputStream(temp)) {
                        byte[] tampon = new byte[65536];
                        long fait = 0;
                        int lu;
                        int pourcent = -1;
                        while ((lu = entree.read(tampon)) > 0) {
                            sortie.write(tampon, 0, lu);
                            fait += lu;
                            if (total > 0) {
                                // For example, 3500000 of 7000000 bytes gives 50; an event fires
                                // only when the whole percentage changes, so there are at most 101
                                // events.
                                int p = (int) (fait * 100 / total);
                                if (p != pourcent) {
                                    pourcent = p;
                                    JSObject progres = new JSObject();
                                    progres.put("p", p);
                                    notifyListeners("maj", progres);
                                }
                            }
                        }
                    } finally {
                        lien.disconnect();
                    }
                    // Files under 100000 bytes are rejected before hashing.
                    if (temp.length() < 100000) {
                        temp.delete();
                        throw new Exception("fichier reçu trop petit");
                    }
                    // Compared case-insensitively with the trimmed expected value, because
                    // sha256() returns lowercase hex.
                    if (!sha256(temp).equalsIgnoreCase(sha256.trim())) {
                        temp.delete();
                        throw new Exception("fichier abîmé, réessayez");
                    }
                    // The final name appears only after both checks, so a partial or mismatched
                    // download is never left under the .apk name.
                    if (!temp.renameTo(cible)) throw new Exception("enregistrement impossible");
                }
                // The installer gets a content URI with a read grant, since it cannot read the
                // app's cache folder directly.
                Uri uri = FileProvider.getUriForFile(contexte,
                    contexte.getPackageName() + ".fileprovider", cible);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(uri, "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                contexte.startActivity(install);
                JSObject ok = new JSObject();
                ok.put("autorise", true);
                ok.put("ok", true);
                // Resolves once the installer screen is started; whether the install succeeds is
                // not reported.
                call.resolve(ok);
            } catch (Exception e) {
                call.reject("Téléchargement impossible : " + e.getMessage());
            }
        }).start();
    }

    // Streams the file through SHA-256 in 64 KiB blocks and returns 64 lowercase hex characters,
    // two per byte.
    private static String sha256(File fichier) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream entree = new FileInputStream(fichier)) {
            byte[] tampon = new byte[65536];
            int lu;
            while ((lu = entree.read(tampon)) > 0) md.update(tampon, 0, lu);
        }
        StringBuilder hex = new StringBuilder();
        for (byte octet : md.digest()) hex.append(String.format("%02x", octet));
        return hex.toString();
    }
}
