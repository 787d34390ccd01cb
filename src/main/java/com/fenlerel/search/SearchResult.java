package com.fenlerel.search;

/**
 * What a search found: the article of the word, or none.
 */
public class SearchResult {
    private final String word;
    private final String article;

    public SearchResult(String word, String article) {
        this.word = word;
        this.article = article;
    }

    public String getWord() {
        return word;
    }

    public String getArticle() {
        return article;
    }

    public boolean isReady() {
        return article != null;
    }
}
