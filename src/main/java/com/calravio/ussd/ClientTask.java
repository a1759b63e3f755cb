/*
 * Runs one of two unrelated jobs from untyped fields. With variant 0 it applies a stats result to
 * the activity; any other value hands a socket to the SOCKS handler.
 */
package com.calravio.ussd;

import java.net.Socket;

public final class ClientTask implements Runnable {
    public final int variant;
    public final Object owner;
    public final Object payload;

    public ClientTask(Object owner, Object payload, int variant) {
        this.variant = variant;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                // If owner or payload is the wrong type, this throws ClassCastException when run,
                // not at construction.
                CalraVioFirewallActivityV540.applyUsage((CalraVioFirewallActivityV540) this.owner, (CalraVioFirewallStatsV540.Result) this.payload);
                return;
            default:
                ((CalraVioFirewallSocksV540) this.owner).handle((Socket) this.payload);
                return;
        }
    }
}
