/*
 * Lets a bridge instance run either its native reader or its native writer as a Runnable, picked
 * by the variant given at construction.
 */
package com.calravio.ussd;

public final class BridgeRunnable implements Runnable {
    public final int variant;
    public final CalraVioFirewallBridgeV540 owner;

    public BridgeRunnable(CalraVioFirewallBridgeV540 owner, int variant) {
        this.variant = variant;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Any value other than 0 runs the writer.
        switch (this.variant) {
            case 0:
                CalraVioFirewallBridgeV540.runNativeReader(this.owner);
                return;
            default:
                CalraVioFirewallBridgeV540.runNativeWriter(this.owner);
                return;
        }
    }
}
