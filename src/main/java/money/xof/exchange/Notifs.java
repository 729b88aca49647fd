/*
 * Registers the app's notification channels and posts system notifications that reopen
 * MainActivity on an internal page. Each CANAUX row is id, name, description, and creerCanaux
 * registers them on API 26 and up, with "autres" at default importance and the rest high. afficher
 * re-runs creerCanaux, builds an intent carrying the "lien" extra that MainActivity.ouvrirLien
 * reads, wraps it in a PendingIntent, and posts the notification.
 */
package money.xof.exchange;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class Notifs {

    // Canaux Android : identifiant, nom, description.
    static final String[][] CANAUX = {
        {"paiements", "Paiements reçus", "Votre paiement est bien arrivé"},
        {"livraisons", "Échanges livrés", "Vos cryptos ou votre mobile money sont envoyés"},
        {"problemes", "Problèmes et remboursements", "Montant différent, retard, échange expiré, remboursement"},
        {"compte", "Vérification du compte", "Votre identité ou votre numéro est vérifié"},
        {"parrainage", "Parrainage", "Nouveau filleul, retraits de vos gains"},
        {"autres", "Autres", "Annonces et essais"},
    };

    private Notifs() {}

    static void creerCanaux(Context c) {
        // Channels exist only from API 26; below that the builder ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        for (String[] d : CANAUX) {
            NotificationChannel ch = new NotificationChannel(
                    d[0], d[1],
                    "autres".equals(d[0]) ? NotificationManager.IMPORTANCE_DEFAULT
                                          : NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(d[2]);
            ch.enableLights(true);
            ch.setLightColor(Color.parseColor("#F29100"));
            // Creating a channel that already exists updates only its name and description and
            // keeps the user's settings, so calling this on every notification is harmless.
            nm.createNotificationChannel(ch);
        }
    }

    /** Affiche une notification système. Sans permission, c’est ignoré sans erreur. */
    static void afficher(Context c, String canal, String titre, String texte, String lien, String id) {
        creerCanaux(c);
        Intent i = new Intent(c, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.putExtra("lien", lien);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Extras are not compared when PendingIntents are matched, so the request code keeps them
        // apart: the same id gives the same code and FLAG_UPDATE_CURRENT replaces the stored lien,
        // and every null id shares code 0.
        int rc = id != null ? id.hashCode() : 0;
        PendingIntent pi = PendingIntent.getActivity(c, rc, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder n = new NotificationCompat.Builder(c, canal)
                .setSmallIcon(R.drawable.ic_stat_xt)
                .setColor(Color.parseColor("#F29100"))
                .setContentTitle(titre)
                .setContentText(texte)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texte))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            // The tag plus the fixed id 1 identifies the notification, so a new message with the
            // same id replaces the old one, and a null id gives "xt-null", which all such messages
            // share.
            NotificationManagerCompat.from(c).notify("xt-" + id, 1, n.build());
        } catch (SecurityException ignored) {
            // Permission de notification non accordée : ignoré.
        }
    }
}
