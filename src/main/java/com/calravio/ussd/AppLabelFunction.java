package com.calravio.ussd;

import java.util.function.Function;

public final class AppLabelFunction implements Function {
    public final int variant;

    public AppLabelFunction(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object apply(Object arg0) {
        CalraVioFirewallActivityV540.AppItem item = (CalraVioFirewallActivityV540.AppItem) arg0;
        // Variant 0 sorts by label and 1 by package. Any other value groups by category. A
        // non-AppItem argument throws ClassCastException.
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
