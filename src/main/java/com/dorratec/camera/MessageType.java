package com.dorratec.camera;

/**
 * Constants serve as Handler message codes by ordinal, so reordering or inserting them shifts the
 * later codes.
 */
public enum MessageType {
    INTERNET_ERR,
    INTERNET_VERSION,
    INTERNET_LOG,
    INTERNET_DOWNLOADING,
    INTERNET_JSON,
    INTERNET_DOWNLOAD_DONE,
    PTZ_CHECK_ERR,
    PTZ_CHECK_OK,
    WINDOW_REC,
    WINDOW_FLASH,
    WINDOW_HDR,
    WINDOW_SETTING,
    WINDOW_OTA,
    WINDOW_UPDATE,
    WINDOW_MENU,
    WINDOW_FACE,
    WINDOW_CONNECT
}
