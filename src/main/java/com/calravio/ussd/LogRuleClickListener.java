/*
 * Handles a click on a log entry. It passes the captured activity, dialogs, entry, package, label,
 * blocked flag and the clicked view to the activity's block-rule or allow-rule opener, chosen by
 * variant.
 */
package com.calravio.ussd;

import android.app.Dialog;
import android.view.View;

public final class LogRuleClickListener implements View.OnClickListener {
    public final int variant;
    public final CalraVioFirewallActivityV540 owner;
    /**
     * Holds the array itself, so dialogs stored into it after construction are visible to the
     * target method at click time.
     */
    public final Dialog[] dialogs;
    public final CalraVioFirewallLogV540.Entry entry;
    public final String packageName;
    public final String label;
    public final boolean blocked;

    public LogRuleClickListener(CalraVioFirewallActivityV540 owner, Dialog[] dialogs, CalraVioFirewallLogV540.Entry entry, String packageName, String label, boolean blocked, int variant) {
        this.variant = variant;
        this.owner = owner;
        this.dialogs = dialogs;
        this.entry = entry;
        this.packageName = packageName;
        this.label = label;
        this.blocked = blocked;
    }

    @Override
    public final void onClick(View v) {
        // Only 0 opens the block rule; any other value opens the allow rule.
        switch (this.variant) {
            case 0:
                CalraVioFirewallActivityV540.openBlockRuleFromLog(this.owner, this.dialogs, this.entry, this.packageName, this.label, this.blocked, v);
                return;
            default:
                CalraVioFirewallActivityV540.openAllowRuleFromLog(this.owner, this.dialogs, this.entry, this.packageName, this.label, this.blocked, v);
                return;
        }
    }
}
