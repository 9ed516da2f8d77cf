/*
 * Failure reasons passed to callbackFail and the listener's onAdFailed.
 */
package com.galrivio.publisher_sdk.Configs;

public enum ErrorCode {
    NO_INVENTORY,
    SERVER_ERROR,
    NETWORK_ERROR,
    INVALID_PARAMETERS
}
