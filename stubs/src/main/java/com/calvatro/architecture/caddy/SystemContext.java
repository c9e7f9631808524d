package com.calvatro.architecture.caddy;

/**
 * Stand-in for the maker's system jar: the current company (tenant), from the system property
 * company.id; null when unset.
 */
public class SystemContext {

    public static Long getCompanyId() {
        return Long.getLong("company.id");
    }
}
