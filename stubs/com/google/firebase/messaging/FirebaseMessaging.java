// Stand-in for Firebase Cloud Messaging's client: getToken answers with this install's
// registration token, made once and kept, as Firebase's servers would issue it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String jeton;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (jeton == null) jeton = UUID.randomUUID().toString().replace("-", "");
        return Tasks.forResult(jeton);
    }
}
