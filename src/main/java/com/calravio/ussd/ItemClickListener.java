/*
 * Passes a click on one app item either to resetNetworkRules with a summary text or to
 * addManualRuleFromApp with a dialog. The constructor that is used fixes which of the two runs.
 */
package com.calravio.ussd;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/** App item click listeners selected by kind. */
public final class ItemClickListener implements View.OnClickListener {public final int kind;public final CalraVioFirewallActivityV540 owner;public final CalraVioFirewallActivityV540.AppItem item;public final Dialog dialog;public final TextView summary;public ItemClickListener(CalraVioFirewallActivityV540 owner,CalraVioFirewallActivityV540.AppItem item,TextView summary){kind=0;this.owner=owner;this.item=item;this.summary=summary;dialog=null;}
    /**
     * This constructor sets summary to null and the other sets dialog to null, so each handler
     * receives only the reference its constructor stored.
     */
    public ItemClickListener(CalraVioFirewallActivityV540 owner,Dialog dialog,CalraVioFirewallActivityV540.AppItem item){kind=1;this.owner=owner;this.dialog=dialog;this.item=item;summary=null;}
    @Override public void onClick(View v){if(kind==0)CalraVioFirewallActivityV540.resetNetworkRules(owner,item,summary,v);else CalraVioFirewallActivityV540.addManualRuleFromApp(owner,dialog,item,v);}}
