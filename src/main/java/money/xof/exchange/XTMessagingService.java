/*
 * Turns each incoming Firebase message into a local notification through Notifs.afficher, and
 * stores each refreshed FCM token in the "xt" preferences under "jeton_fcm".
 */
package money.xof.exchange;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Reçoit les notifications « push » de Firebase et les affiche comme les autres.
 */
public class XTMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> donnees = message.getData();
        // Les données priment ; sinon titre/corps de la notification « pure »
        RemoteMessage.Notification n = message.getNotification();
        // Data keys take priority over the notification payload, and a missing key falls back to
        // the payload, then to a fixed default.
        String titre = donnees.containsKey("titre") ? donnees.get("titre")
                : n != null ? n.getTitle() : "XOF Trader";
        String texte = donnees.containsKey("texte") ? donnees.get("texte")
                : n != null ? n.getBody() : "";
        // The channel id is passed on exactly as received, and "autres" is used when the key is
        // absent.
        String canal = donnees.containsKey("canal") ? donnees.get("canal") : "autres";
        String lien = donnees.containsKey("lien") ? donnees.get("lien") : "#/notifications";
        // A missing "id" passes null, which makes such notifications share one request code and
        // one tag in Notifs.
        Notifs.afficher(this, canal, titre, texte, lien, donnees.get("id"));
    }

    @Override
    public void onNewToken(String jeton) {
        // Jeton FCM mémorisé dans les préférences de l’appli.
        getSharedPreferences("xt", MODE_PRIVATE).edit().putString("jeton_fcm", jeton).apply();
    }
}
