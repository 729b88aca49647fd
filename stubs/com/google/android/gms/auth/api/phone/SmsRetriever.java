// Stand-in for Google Play services' SMS user-consent API: startSmsUserConsent opens listening for
// one SMS; an SMS handed to recevoirSms while listening is sent as Play services would send it, as
// the SMS_RETRIEVED broadcast with a SUCCESS status and the consent screen's intent.
package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class SmsRetriever {

    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_CONSENT_INTENT = "com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    public static final String SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND";
    /** Action of the consent screen's intent, which carries the SMS text in EXTRA_SMS_MESSAGE. */
    public static final String ACTION_CONSENTEMENT = "com.google.android.gms.auth.api.phone.CONSENTEMENT";

    private static Context contexte;
    private static boolean ecoute = false;
    private static String expediteur;

    private SmsRetriever() {}

    public static SmsRetrieverClient getClient(Context context) {
        contexte = context.getApplicationContext();
        return new SmsRetrieverClient();
    }

    static synchronized void ecouter(String sender) {
        ecoute = true;
        expediteur = sender;
    }

    /**
     * An SMS arrives from that sender (null: unknown). Returns false when no listening is open for
     * it; otherwise listening closes and the broadcast is sent.
     */
    public static boolean recevoirSms(String sender, String texte) {
        synchronized (SmsRetriever.class) {
            if (!ecoute || contexte == null || (expediteur != null && !expediteur.equals(sender))) return false;
            ecoute = false;
        }
        Intent consentement = new Intent(ACTION_CONSENTEMENT).putExtra(EXTRA_SMS_MESSAGE, texte);
        Intent diffusion = new Intent(SMS_RETRIEVED_ACTION)
            .setPackage(contexte.getPackageName())
            .putExtra(EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
            .putExtra(EXTRA_CONSENT_INTENT, consentement);
        // Sent under SEND_PERMISSION, which Play services holds, so that only receivers that ask
        // for that sender get it.
        contexte.sendBroadcast(diffusion, SEND_PERMISSION);
        return true;
    }
}
