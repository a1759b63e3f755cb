package com.calravio.ussd;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Runnable selecting its UI work by kind. */
public final class DeferredTask implements Runnable {public final int kind;public final CalraVioFirewallActivityV540 owner;public final Object first,second;public final View view;public DeferredTask(CalraVioFirewallActivityV540 owner,Object first,Object second,View view,int kind){this.kind=kind;this.owner=owner;this.first=first;this.second=second;this.view=view;}@Override public void run(){if(kind==0)CalraVioFirewallActivityV540.loadObservedConnections(owner,(CalraVioFirewallActivityV540.AppItem)first,(Dialog)second,(LinearLayout)view);else CalraVioFirewallActivityV540.updateActionButtons(owner,(TextView)first,(boolean[])second,(TextView)view);}}
