/*
 * Dialog subtype that offers info and error display by string resource id or by text; the base
 * activity keeps one as its progress dialog.
 */
package com.quaroren.zima;

import android.app.Dialog;

public class BleKeyClickListener extends Dialog {
    protected BleKeyClickListener() {
        super(null);
    }

    public void showInfo(String s) {
        throw null;
    }

    public void showError(int id) {
        throw null;
    }

    public void showInfo(int id) {
        throw null;
    }
}
