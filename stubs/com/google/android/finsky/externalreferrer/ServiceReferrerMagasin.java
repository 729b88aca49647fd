// Stand-in for the Play Store app's install-referrer service: the binder that the install
// referrer library binds to, answering with the referrer that the store holds for this install.
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

public class ServiceReferrerMagasin extends IGetInstallReferrerService.Stub {

    public static final String PAQUET = "com.android.vending";
    public static final String CLASSE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    public static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    /** Oldest store version that the library accepts. */
    public static final int VERSION_MINIMALE = 80837300;

    private final String referrer;

    public ServiceReferrerMagasin(String referrer) {
        this.referrer = referrer;
    }

    @Override
    public Bundle c(Bundle demande) {
        Bundle reponse = new Bundle();
        reponse.putString("install_referrer", referrer);
        return reponse;
    }
}
