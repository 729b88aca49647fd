/*
 * The rules that the app's features rest on: link routing, the SMS consent queue, the notification
 * permission's answer, the calls' rejections, the update's checks and the push fallbacks.
 */
package money.xof.exchange;

import static money.xof.exchange.TravauxTest.contient;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReglesTest {

    /**
     * Expects a page path on the site to load as given, and the site's root to load nothing and
     * open nothing. A "#/" route must load, connexion-android.html must load the root with its
     * query kept ("?t=2"), and any other path on the site must leave for a browsable screen.
     */
    @Test public void liens() {
        Hote hote = new Hote(null, null);
        contient(hote.executer("lien https://app.portail.example/index.html?x=1"), "page https://app.portail.example/index.html?x=1");
        String racine = hote.executer("lien https://app.portail.example/");
        assertFalse(racine, racine.contains("page") || racine.contains("écran"));
        contient(hote.executer("lien https://app.portail.example/#/a"), "page https://app.portail.example/#/a");
        contient(hote.executer("lien https://app.portail.example/connexion-android.html?t=2"), "page https://app.portail.example/?t=2");
        contient(hote.executer("lien https://app.portail.example/compte"), "écran https://app.portail.example/compte", "BROWSABLE");
    }

    /**
     * With a listener on, four SMS arrive but the count stops at 3, and the first read gives "Code
     * 2". So the oldest one is dropped and the queue keeps the latest three. Each read removes
     * one, whether accepted or refused.
     */
    @Test public void fileDeConsentements() {
        Hote hote = new Hote(null, null);
        hote.executer("XTNatif.ecouterSms {}");
        for (int i = 1; i <= 3; i++) hote.executer("sms Code " + i);
        contient(hote.executer("sms Code 4"), "smsRecu {\"nombre\":3}");
        hote.executer("XTNatif.lireSms {}");
        contient(hote.executer("accorder"), "\"sms\":\"Code 2\"", "\"reste\":2");
        hote.executer("XTNatif.lireSms {}");
        contient(hote.executer("refuser"), "\"refuse\":true", "\"reste\":1");
        // A TIMEOUT broadcast with an empty consent intent, sent under the retriever's permission,
        // must leave the count at 1.
        hote.activite().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(hote.activite().getPackageName())
            .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT))
            .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent()), SmsRetriever.SEND_PERMISSION);
        contient(hote.executer("XTNatif.smsDispo {}"), "\"nombre\":1");
        hote.executer("XTNatif.oublierSms {}");
        contient(hote.executer("XTNatif.smsDispo {}"), "\"nombre\":0");
        // After "Code 5", the next SMS is expected to find no listener.
        hote.executer("sms Code 5");
        contient(hote.executer("sms Code 6"), "sms ignoré");
    }

    /**
     * Backdates the plugin's ecouteDepuis by 16 minutes through reflection. The next SMS is still
     * received, but the one after it is ignored.
     */
    @Test public void ecouteLimiteeAQuinzeMinutes() {
        Hote hote = new Hote(null, null);
        hote.executer("XTNatif.ecouterSms {}");
        Map<String, ?> plugins = ReflectionHelpers.getField(hote.activite().getBridge(), "plugins");
        ReflectionHelpers.setField(plugins.get("XTNatif"), "ecouteDepuis", System.currentTimeMillis() - 16 * 60 * 1000L);
        contient(hote.executer("sms Code 1"), "smsRecu");
        contient(hote.executer("sms Code 2"), "sms ignoré");
    }

    /**
     * A permission never asked is "prompt", and one refused after asking is "denied". Once
     * granted, notifications turned off in the system make it "denied" again.
     */
    @Test public void permissionDesNotifications() {
        Hote hote = new Hote(null, null);
        contient(hote.executer("XTNatif.notifs {}"), "\"permission\":\"prompt\"");
        hote.executer("XTNatif.notifs {\"demander\":true}");
        contient(hote.executer("refuser"), "\"permission\":\"denied\"");
        hote.executer("XTNatif.notifs {\"demander\":true}");
        hote.executer("accorder");
        shadowOf(hote.activite().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        contient(hote.executer("XTNatif.notifs {}"), "\"permission\":\"denied\"");
    }

    @Test public void appelsRejetes() {
        Hote hote = new Hote(null, null);
        contient(hote.executer("XTNatif.composer {}"), "rejeté : Code vide");
        contient(hote.executer("XTNatif.mettreAJour {\"url\":\"http://127.0.0.1:1/x.apk\"}"), "rejeté : Empreinte SHA-256 manquante");
    }

    /**
     * The first call with hash "0", followed by accorder, turns on unknown-source installs. A
     * 50000-byte file with its true hash is then rejected as too small, and a 200000-byte file
     * checked against the small file's hash is rejected as damaged.
     */
    @Test public void miseAJourVerifiee() throws Exception {
        Hote hote = new Hote(null, null);
        hote.executer("XTNatif.mettreAJour {\"url\":\"http://127.0.0.1:1/x.apk\",\"sha256\":\"0\"}");
        hote.executer("accorder");
        byte[] petit = new byte[50000];
        contient(hote.executer("XTNatif.mettreAJour {\"url\":\"http://127.0.0.1:" + TravauxTest.servir(petit)
            + "/x.apk\",\"sha256\":\"" + TravauxTest.sha256(petit) + "\"}"), "rejeté", "trop petit");
        contient(hote.executer("XTNatif.mettreAJour {\"url\":\"http://127.0.0.1:" + TravauxTest.servir(new byte[200000])
            + "/x.apk\",\"sha256\":\"" + TravauxTest.sha256(petit) + "\"}"), "rejeté", "fichier abîmé");
    }

    /**
     * A push with only a notification payload falls back to channel "autres" and link
     * "#/notifications". A data "titre" wins over the payload's title, while the body still comes
     * from the payload.
     */
    @Test public void pushSansDonnees() {
        Hote hote = new Hote(null, null);
        contient(hote.executer("push {\"id\":\"9\",\"notification\":{\"title\":\"T\",\"body\":\"B\"}}"),
            "canal autres titre T texte B lien #/notifications");
        contient(hote.executer("push {\"id\":\"8\",\"titre\":\"D\",\"notification\":{\"title\":\"T\",\"body\":\"B\"}}"),
            "titre D texte B");
    }
}
