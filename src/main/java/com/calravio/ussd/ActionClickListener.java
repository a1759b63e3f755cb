/*
 * Passes a click to one of four static handlers chosen by the kind given at construction. Kinds 0
 * to 2 cast the target to HyperSwitchV440 and any other kind casts it to Dialog, so a mismatched
 * pair throws ClassCastException on click.
 */
package com.calravio.ussd;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

/** Click listener for switches and a dialog, selected by kind. */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback target;
    public ActionClickListener(KeyEvent.Callback target, int kind){this.kind=kind;this.target=target;}
    @Override public void onClick(View v){switch(kind){
        case 0:HyperSwitchV440.invokeClickHandler((HyperSwitchV440)target,v);break;
        case 1:CalraVioFirewallActivityV540.toggleSettingSwitch((HyperSwitchV440)target,v);break;
        case 2:CalraVioFirewallActivityV540.toggleLineSwitch((HyperSwitchV440)target,v);break;
        default:CalraVioFirewallActivityV540.dismissDialog((Dialog)target,v);break;
    }}
}
