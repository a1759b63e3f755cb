/*
 * Maps an app item to a string key, choosing which of three static key helpers to call from an
 * integer fixed per instance.
 */
package com.calravio.ussd;

import java.util.function.Function;

public final class AppLabelFunction implements Function<CalraVioFirewallActivityV540.AppItem, String> {
    /**
     * Checked on every apply call, so each instance always yields the same kind of key.
     */
    public final int variant;

    public AppLabelFunction(int variant) {
        this.variant = variant;
    }

    @Override
    public final String apply(CalraVioFirewallActivityV540.AppItem item) {
        // Variant 0 sorts by label and 1 by package. Any other value groups by category.
        switch (this.variant) {
            case 0:
                return CalraVioFirewallActivityV540.labelSortKey(item);
            case 1:
                return CalraVioFirewallActivityV540.packageSortKey(item);
            default:
                return CalraVioFirewallAppCatalogV541.categoryKey(item);
        }
    }
}
