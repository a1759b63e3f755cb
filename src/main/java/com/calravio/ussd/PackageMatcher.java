/*
 * Untyped predicate with two modes. Variant 0 matches app items against a package name; other
 * values check whether a rule has the same target as the held rule.
 */
package com.calravio.ussd;

import java.util.function.Predicate;

public final class PackageMatcher implements Predicate {
    public final int variant;
    /**
     * A String in mode 0, a target rule otherwise; it is cast on each test.
     */
    public final Object constant;

    public PackageMatcher(Object constant, int variant) {
        this.variant = variant;
        this.constant = constant;
    }

    @Override
    public final boolean test(Object value) {
        switch (this.variant) {
            case 0:
                return CalraVioFirewallAppCatalogV541.matchesPackage((String) this.constant, (CalraVioFirewallActivityV540.AppItem) value);
            default:
                return CalraVioFirewallStoreV540.isSameTarget((CalraVioFirewallStoreV540.TargetRule) this.constant, (CalraVioFirewallStoreV540.TargetRule) value);
        }
    }
}
