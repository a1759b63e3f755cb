package com.calravio.ussd;

import android.widget.LinearLayout;

/** Per-app row network switches. */
public final class AppToggleListener implements BooleanCallback {public final int kind;public final CalraVioFirewallActivityV540 owner;public final CalraVioFirewallActivityV540.AppItem item;public final LinearLayout layout;public AppToggleListener(CalraVioFirewallActivityV540 owner,CalraVioFirewallActivityV540.AppItem item,LinearLayout layout,int kind){this.kind=kind;this.owner=owner;this.item=item;this.layout=layout;}@Override public void onChanged(boolean checked){switch(kind){case 0:CalraVioFirewallActivityV540.setWifiBlocked(owner,item,layout,checked);break;default:CalraVioFirewallActivityV540.setMobileBlocked(owner,item,layout,checked);break;}}}
