/*
 * Lower bounds for ad size, button size, timeout and rotate settings.
 */
package com.galrivio.publisher_sdk.Configs;

public interface ConfigInterface {

    int HEIGHT_MIN = 50;
    int WIDTH_MIN = HEIGHT_MIN * 2;

    int BUTTON_HEIGHT_MIN = 30;
    int BUTTON_WIDTH_MIN = BUTTON_HEIGHT_MIN;

    int TIMEOUT_MIN = 5;
    int ROTATE_MIN = 10;

}
