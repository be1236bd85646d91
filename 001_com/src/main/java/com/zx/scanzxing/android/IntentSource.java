/*
 * Where the scan request came from; the scan screen is only started by the app itself.
 */
package com.zx.scanzxing.android;

enum IntentSource {
    NONE
}
