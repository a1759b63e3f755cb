package com.calravio.ussd;

import android.view.View;

/** Click listeners carrying an index. */
public final class IndexClickListener implements View.OnClickListener {public final int kind,index;public final CalraVioFirewallActivityV540 owner;public IndexClickListener(CalraVioFirewallActivityV540 owner,int index,int kind){this.kind=kind;this.owner=owner;this.index=index;}@Override public void onClick(View v){switch(kind){case 0:CalraVioFirewallActivityV540.setAttemptFilter(owner,index,v);break;default:CalraVioFirewallActivityV540.selectTab(owner,index,v);break;}}}
