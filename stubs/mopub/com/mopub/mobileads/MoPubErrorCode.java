// Stand-in for the MoPub mediation SDK's error codes: only those the adapters report.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    SERVER_ERROR,
    NETWORK_INVALID_STATE,
    NO_FILL,
    INTERNAL_ERROR
}
