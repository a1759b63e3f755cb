/*
 * Sends row clicks to six static handlers by kind. It stores owner and payload as Object and casts
 * them to the types that kind needs, so a wrong pairing fails only when the row is clicked.
 */
package com.calravio.ussd;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Firewall screen click listeners. */
public final class RowClickListener implements View.OnClickListener {public final int kind;public final Object owner,payload;public RowClickListener(Object owner,Object payload,int kind){this.kind=kind;this.owner=owner;this.payload=payload;}@Override public void onClick(View v){switch(kind){
        case 0:CalraVioFirewallActivityV540.confirmRemoveRule((CalraVioFirewallActivityV540)owner,(CalraVioFirewallStoreV540.TargetRule)payload,v);break;
        case 1:CalraVioFirewallActivityV540.showConnectionDetails((CalraVioFirewallActivityV540)owner,(CalraVioFirewallLogV540.Entry)payload,v);break;
        // Only this kind casts owner to DialogAction rather than to the activity, so
        // DialogToggleAction or TargetDialogAction can act as the owner.
        case 2:CalraVioFirewallActivityV540.runDialogAction((CalraVioFirewallActivityV540.DialogAction)owner,(Dialog)payload,v);break;
        case 3:CalraVioFirewallActivityV540.openAppDetail((CalraVioFirewallActivityV540)owner,(CalraVioFirewallActivityV540.AppItem)payload,v);break;
        case 4:CalraVioFirewallActivityV540.showMoreApps((CalraVioFirewallActivityV540)owner,(LinearLayout)payload,v);break;
        // Any kind above 4 falls through to the sort menu.
        default:CalraVioFirewallActivityV540.showSortMenu((CalraVioFirewallActivityV540)owner,(TextView)payload,v);break;
    }}}
