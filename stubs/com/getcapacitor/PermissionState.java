// Stand-in for Capacitor's permission state, sent to the page in lower case.
package com.getcapacitor;

import java.util.Locale;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
