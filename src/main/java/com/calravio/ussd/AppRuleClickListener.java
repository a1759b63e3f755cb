/*
 * Forwards a view click to one of two static rule-opening methods on the firewall activity. It
 * passes along everything captured at construction plus the clicked view. The variant picks the
 * target and never changes after construction.
 */
package com.calravio.ussd;

import android.app.Dialog;
import android.view.View;

public final class AppRuleClickListener implements View.OnClickListener {
    public final int variant;
    public final CalraVioFirewallActivityV540 owner;
    public final Dialog dialog;
    public final CalraVioFirewallActivityV540.AppItem app;
    public final String packageName;
    public final CalraVioFirewallLogV540.Entry entry;
    public final String uid;
    public final boolean internetFirst;

    /**
     * Arguments are stored as given and passed back in the same order on each click, so the
     * references must still be valid when the user taps.
     */
    public AppRuleClickListener(CalraVioFirewallActivityV540 owner, Dialog dialog, CalraVioFirewallActivityV540.AppItem app, String packageName, CalraVioFirewallLogV540.Entry entry, String uid, boolean internetFirst, int variant) {
        this.variant = variant;
        this.owner = owner;
        this.dialog = dialog;
        this.app = app;
        this.packageName = packageName;
        this.entry = entry;
        this.uid = uid;
        this.internetFirst = internetFirst;
    }

    @Override
    public final void onClick(View v) {
        // Only 0 opens the block rule; 1 and every other value open the allow rule.
        switch (this.variant) {
            case 0:
                CalraVioFirewallActivityV540.openBlockRuleFromApp(this.owner, this.dialog, this.app, this.packageName, this.entry, this.uid, this.internetFirst, v);
                return;
            default:
                CalraVioFirewallActivityV540.openAllowRuleFromApp(this.owner, this.dialog, this.app, this.packageName, this.entry, this.uid, this.internetFirst, v);
                return;
        }
    }
}
