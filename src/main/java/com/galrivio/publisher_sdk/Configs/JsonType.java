/*
 * Lowercase constants named like the keys of an OpenRTB bid response.
 */
package com.galrivio.publisher_sdk.Configs;

public enum JsonType {

    adm,
    banner,
    bid,
    h,
    markup,
    nurl,
    seatbid,
    target,
    w
}
