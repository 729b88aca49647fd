// Stand-in for Google Play services' SMS retriever client: starting user consent opens listening
// in SmsRetriever and succeeds at once, as Play services does.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {

    SmsRetrieverClient() {}

    public Task<Void> startSmsUserConsent(String senderPhoneNumber) {
        SmsRetriever.ecouter(senderPhoneNumber);
        return Tasks.forResult(null);
    }
}
