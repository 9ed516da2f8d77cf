/*
 * Status bar choices that VideoAOC.setStatusBar stores for display.
 */
package com.galrivio.publisher_sdk.Configs;

public enum StatusBar {
    SHOW_STATUS_BAR,
    HIDE_STATUS_BAR,
    DEFAULT
}
