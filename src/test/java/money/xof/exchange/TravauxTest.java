/*
 * One short test for each of the app's features, through the real MainActivity, its bridge and
 * XTNatifPlugin or XTMessagingService, driven by the start's host.
 */
package money.xof.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class TravauxTest {

    /**
     * Asserts that the output holds every expected piece, and shows the whole output when one is
     * missing.
     */
    static void contient(String sortie, String... attendus) {
        for (String attendu : attendus) assertTrue(sortie + " sans " + attendu, sortie.contains(attendu));
    }

    /** Serves these bytes at http://127.0.0.1:port/x.apk and returns the port. */
    static int servir(byte[] octets) throws Exception {
        // Port 0 lets the system pick a free port. Each request to /x.apk gets status 200 with the
        // exact length and these bytes.
        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/x.apk", echange -> {
            echange.sendResponseHeaders(200, octets.length);
            echange.getResponseBody().write(octets);
            echange.close();
        });
        serveur.start();
        return serveur.getAddress().getPort();
    }

    /**
     * Lowercase hex with two digits per byte, so 64 characters, the form the tests pass as the
     * update's "sha256".
     */
    static String sha256(byte[] octets) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(octets)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * With no link, the start page set up by the bridge loads.
     */
    @Test public void ouvrir() {
        contient(new Hote(null, null).executer(""), "page https://app.portail.example/");
    }

    @Test public void lienEtNotification() {
        contient(new Hote("#/paiements", null).executer(""), "page https://app.portail.example/#/paiements");
        contient(new Hote(null, null).executer("lien xoftrader://connexion?t=1"), "page https://app.portail.example/?t=1");
    }

    /**
     * The back script "xtRetour" must be run. The page's reply "1" keeps the app open, and "0"
     * sends the task to the background.
     */
    @Test public void retour() {
        Hote hote = new Hote(null, null);
        contient(hote.executer("retour 1"), "xtRetour", "reste dans l'appli");
        contient(hote.executer("retour 0"), "tâche passée en arrière-plan");
    }

    @Test public void renduPerdu() {
        contient(new Hote(null, null).executer("rendu"), "activité recréée");
    }

    /**
     * The data's "canal" must create that channel. The notification is found under tag "xt-7", and
     * tapping it with its saved link loads that route.
     */
    @Test public void push() {
        Hote hote = new Hote(null, null);
        contient(hote.executer("push {\"titre\":\"Reçu\",\"texte\":\"5000\",\"canal\":\"paiements\",\"lien\":\"#/p/1\",\"id\":\"7\"}"),
            "canal paiements titre Reçu texte 5000 lien #/p/1");
        NotificationManager gestionnaire = hote.activite().getSystemService(NotificationManager.class);
        Notification n = shadowOf(gestionnaire).getNotification("xt-7", 1);
        assertNotNull(gestionnaire.getNotificationChannel("paiements"));
        contient(hote.executer("notif " + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("lien")),
            "page https://app.portail.example/#/p/1");
    }

    @Test public void jeton() {
        contient(new Hote(null, null).executer("jeton abc"), "jeton_fcm abc");
    }

    /**
     * With the store installed by Hote, the referrer given to it comes back; without a store, the
     * call reports "dispo" false and "code" 2.
     */
    @Test public void referrer() {
        contient(new Hote(null, "utm_source=ami").executer("XTNatif.referrer {}"), "\"referrer\":\"utm_source=ami\"", "\"dispo\":true");
    }

    @Test public void referrerSansMagasin() {
        contient(new Hote(null, null).executer("XTNatif.referrer {}"), "\"dispo\":false", "\"code\":2");
    }

    /**
     * Asking must show a permission request; once it is granted, the carrier set up by Hote's SIM
     * is listed.
     */
    @Test public void sims() {
        Hote hote = new Hote(null, null);
        contient(hote.executer("XTNatif.sims {\"demander\":true}"), "permission demandée");
        contient(hote.executer("accorder"), "\"permission\":\"granted\"", "\"operateur\":\"Orange\"");
    }

    /**
     * Without phone permission, the code goes to the dialer ("clavier", DIAL). After granting,
     * slot 1 places the call on account "1", with "#" URI-encoded as "%23".
     */
    @Test public void composer() {
        Hote hote = new Hote(null, null);
        contient(hote.executer("XTNatif.composer {\"code\":\"*144#\"}"), "\"mode\":\"clavier\"", "android.intent.action.DIAL");
        hote.executer("XTNatif.sims {\"demander\":true}");
        hote.executer("accorder");
        contient(hote.executer("XTNatif.composer {\"code\":\"*144#\",\"emplacement\":1}"), "\"sim\":1", "appel tel:*144%23 compte 1");
    }

    /**
     * A received SMS is counted and read once through the consent screen; a second read finds
     * nothing.
     */
    @Test public void sms() {
        Hote hote = new Hote(null, null);
        contient(hote.executer("XTNatif.ecouterSms {}"), "\"ecoute\":true");
        contient(hote.executer("sms Code 1234"), "smsRecu {\"nombre\":1}");
        contient(hote.executer("XTNatif.smsDispo {}"), "\"nombre\":1");
        hote.executer("XTNatif.lireSms {}");
        contient(hote.executer("accorder"), "\"sms\":\"Code 1234\"", "\"reste\":0");
        contient(hote.executer("XTNatif.lireSms {}"), "\"aucun\":true");
    }

    /**
     * Once the permission is granted, the reply includes the push token.
     */
    @Test public void notifs() {
        Hote hote = new Hote(null, null);
        hote.executer("XTNatif.notifs {\"demander\":true}");
        contient(hote.executer("accorder"), "\"permission\":\"granted\"", "\"jeton\":\"");
    }

    @Test public void reglagesNotifs() {
        contient(new Hote(null, null).executer("XTNatif.reglagesNotifs {}"), "android.settings.APP_NOTIFICATION_SETTINGS");
    }

    /**
     * "#112233" must become the opaque color 0xFF112233.
     */
    @Test public void barres() {
        Hote hote = new Hote(null, null);
        contient(hote.executer("XTNatif.barres {\"haut\":\"#112233\",\"bas\":\"#445566\"}"), "XTNatif.barres résolu");
        assertEquals(0xFF112233, hote.activite().getWindow().getStatusBarColor());
        assertEquals(0xFF445566, hote.activite().getWindow().getNavigationBarColor());
    }

    /**
     * An uploaded .mp4 is shared through a chooser as video/mp4 from the file provider's "envoi"
     * folder, and counted under "images".
     */
    @Test public void partager() {
        Hote hote = new Hote(null, null);
        hote.executer("XTNatif.fichierMorceau {\"nom\":\"a.mp4\",\"b64\":\"AAAA\",\"debut\":true}");
        contient(hote.executer("XTNatif.partager {\"fichiers\":[\"a.mp4\"]}"),
            "\"images\":1", "action.CHOOSER", "type=video/mp4", "content://money.xof.exchange.fileprovider/envoi/a.mp4");
    }

    /**
     * "AAAA" decodes to 3 bytes. "debut" starts the file and the second chunk appends to it, so
     * the file reaches 6 bytes.
     */
    @Test public void fichierMorceau() {
        Hote hote = new Hote(null, null);
        hote.executer("XTNatif.fichierMorceau {\"nom\":\"a.bin\",\"b64\":\"AAAA\",\"debut\":true}");
        contient(hote.executer("XTNatif.fichierMorceau {\"nom\":\"a.bin\",\"b64\":\"AAAA\"}"), "\"taille\":6");
        assertEquals(6, new java.io.File(hote.activite().getCacheDir(), "envoi/a.bin").length());
    }

    @Test public void capacites() {
        contient(new Hote(null, null).executer("XTNatif.capacites {}"), "\"fichiers\":true", "\"enregistrer\":true");
    }

    @Test public void enregistrer() {
        Hote hote = new Hote(null, null);
        hote.executer("XTNatif.fichierMorceau {\"nom\":\"a.bin\",\"b64\":\"AAAA\",\"debut\":true}");
        // The reply's JSON escapes the slash as "\/".
        contient(hote.executer("XTNatif.enregistrer {\"nom\":\"a.bin\"}"), "\"dossier\":\"Download\\/XOF Trader\"");
        contient(hote.executer("XTNatif.enregistrer {\"nom\":\"b.bin\"}"), "rejeté : Fichier introuvable");
    }

    @Test public void version() {
        contient(new Hote(null, null).executer("XTNatif.version {}"), "\"code\":16", "\"nom\":\"1.16\"", "\"canal\":\"apk\"");
    }

    /**
     * The first call reports installs as not allowed and opens the unknown-sources setting. After
     * accorder, the same call downloads to 100% and opens the installer with the APK MIME type.
     */
    @Test public void mettreAJour() throws Exception {
        byte[] apk = new byte[200000];
        int port = servir(apk);
        Hote hote = new Hote(null, null);
        String appel = "XTNatif.mettreAJour {\"url\":\"http://127.0.0.1:" + port + "/x.apk\",\"sha256\":\"" + sha256(apk) + "\"}";
        contient(hote.executer(appel), "\"autorise\":false", "MANAGE_UNKNOWN_APP_SOURCES");
        hote.executer("accorder");
        contient(hote.executer(appel), "maj {\"p\":100}", "\"ok\":true", "application/vnd.android.package-archive");
    }
}
