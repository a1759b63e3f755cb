/*
 * Dialog action that just dismisses whatever dialog it receives.
 */
package com.calravio.ussd;

import android.app.Dialog;

public final class DismissDialogAction implements CalraVioFirewallActivityV540.DialogAction {
    @Override
    public final void accept(Dialog dialog) {
        dialog.dismiss();
    }
}
