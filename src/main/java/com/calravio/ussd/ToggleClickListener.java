package com.calravio.ussd;

import android.view.View;

/** Click listener choosing the rule action with shared flags and a refresh task. */
public final class ToggleClickListener implements View.OnClickListener {public final int kind;public final boolean[] flags;public final DeferredTask task;public ToggleClickListener(boolean[] flags,DeferredTask task,int kind){this.kind=kind;this.flags=flags;this.task=task;}@Override public void onClick(View v){switch(kind){case 0:CalraVioFirewallActivityV540.chooseBlockAction(flags,task,v);break;default:CalraVioFirewallActivityV540.chooseAllowAction(flags,task,v);break;}}}
