package com.calravio.ussd;

import android.app.Dialog;

/** Boolean callbacks selected by kind; as a dialog action it removes a target rule. */
public final class TargetDialogAction implements CalraVioFirewallActivityV540.DialogAction, BooleanCallback {public final int kind;public final CalraVioFirewallActivityV540 owner;public final Object value;public TargetDialogAction(CalraVioFirewallActivityV540 owner,Object value,int kind){this.kind=kind;this.owner=owner;this.value=value;}@Override public void onChanged(boolean checked){switch(kind){case 1:CalraVioFirewallActivityV540.onUsageAccessToggled(owner,(HyperSwitchV440)value,checked);break;default:CalraVioFirewallActivityV540.setSmartException(owner,(CalraVioFirewallActivityV540.AppItem)value,checked);break;}}@Override public void accept(Dialog dialog){CalraVioFirewallActivityV540.removeRuleConfirmed(owner,(CalraVioFirewallStoreV540.TargetRule)value,dialog);}}
