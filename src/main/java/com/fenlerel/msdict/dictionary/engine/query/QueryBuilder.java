package com.fenlerel.msdict.dictionary.engine.query;

import android.net.Uri;

/**
 * Builds the query part of a dictionary url, such as "word=apple&type=2".
 */
public class QueryBuilder {
    private String query = "";
    /**
     * Zero until setSearchType is called.
     */
    private byte searchType;

    public void setQuery(String query) {
        this.query = query;
    }

    public void setSearchType(byte searchType) {
        this.searchType = searchType;
    }

    @Override
    public String toString() {
        // The word is percent-encoded, so a space or "&" in it cannot split the query.
        return "word=" + Uri.encode(query) + "&type=" + searchType;
    }
}
