/*
 * Immutable description of one dictionary: its display name, its url (which AppDataStore compares
 * with a url's scheme and host), whether it is bought separately, and whether it is locked.
 */
package com.fenlerel.msdict.viewer;

public class DictionaryInfo {
    private final String name;
    private final String url;
    private final boolean separatePurchase;
    private final boolean locked;

    public DictionaryInfo(String name, String url, boolean separatePurchase, boolean locked) {
        this.name = name;
        this.url = url;
        this.separatePurchase = separatePurchase;
        this.locked = locked;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSeparatePurchase() {
        return separatePurchase;
    }

    public boolean isLocked() {
        return locked;
    }
}
