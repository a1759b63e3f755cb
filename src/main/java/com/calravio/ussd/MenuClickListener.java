/*
 * Sends firewall menu clicks to one of six static handlers of the activity, chosen by the kind
 * given at construction.
 */
package com.calravio.ussd;

import android.view.View;

/** Firewall screen menu click listeners. */
public final class MenuClickListener implements View.OnClickListener {public final int kind;public final CalraVioFirewallActivityV540 owner;public MenuClickListener(CalraVioFirewallActivityV540 owner,int kind){this.kind=kind;this.owner=owner;}@Override public void onClick(View v){switch(kind){
        case 0:CalraVioFirewallActivityV540.closeScreen(owner,v);break;
        case 1:CalraVioFirewallActivityV540.openUsageSettings(owner,v);break;
        case 2:CalraVioFirewallActivityV540.openSettings(owner,v);break;
        case 3:CalraVioFirewallActivityV540.toggleSystemApps(owner,v);break;
        case 4:CalraVioFirewallActivityV540.toggleOnlyBlocked(owner,v);break;
        // Any kind above 4, not only 5, falls through to confirmClearLog.
        default:CalraVioFirewallActivityV540.confirmClearLog(owner,v);break;
    }}}
