package com.calravio.ussd;

import android.app.Dialog;

/** Master switch callback and dialog actions selected by kind. */
public final class DialogToggleAction implements CalraVioFirewallActivityV540.DialogAction, BooleanCallback {public final int kind;public final CalraVioFirewallActivityV540 owner;public DialogToggleAction(CalraVioFirewallActivityV540 owner,int kind){this.kind=kind;this.owner=owner;}@Override public void onChanged(boolean checked){CalraVioFirewallActivityV540.applyMasterSwitch(owner,checked);}@Override public void accept(Dialog dialog){switch(kind){case 0:CalraVioFirewallActivityV540.clearLogAndRender(owner,dialog);break;case 1:CalraVioFirewallActivityV540.closeDialogAndRender(owner,dialog);break;default:CalraVioFirewallActivityV540.openUsageAccessFromDialog(owner,dialog);break;}}}
