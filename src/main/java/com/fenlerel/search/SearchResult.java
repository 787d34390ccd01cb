package com.fenlerel.search;

/**
 * What a search found: the article of the word, or none.
 */
public class SearchResult {
    private final String article;

    public SearchResult(String article) {
        // A null article means the search found nothing.
        this.article = article;
    }

    public String getArticle() {
        return article;
    }

    public boolean isReady() {
        return article != null;
    }
}
