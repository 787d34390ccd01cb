package com.fenlerel.msdict.dictionary.engine.query;

import android.net.Uri;

/**
 * The word of a decoded dictionary query, as QueryBuilder writes it.
 */
public class DictionaryUri {
    private final String word;

    private DictionaryUri(String word) {
        this.word = word;
    }

    /**
     * Returns null when the query names no word.
     */
    public static DictionaryUri parse(String query) {
        if (query != null) {
            for (String part : query.split("&")) {
                // The first "word" part with text left after trimming wins; "word=  " is skipped
                // and a later part is looked at instead.
                if (part.startsWith("word=") && !part.substring(5).trim().isEmpty())
                    return new DictionaryUri(part.substring(5).trim());
            }
        }
        return null;
    }

    public String getWord() {
        return word;
    }

    /**
     * Audio links name their sound in the "audio" parameter, such as msdict://english?audio=apple.
     */
    public static boolean isAudioUrl(String url) {
        // True for any value of "audio", even an empty one; only a missing parameter makes this
        // false.
        return Uri.parse(url).getQueryParameter("audio") != null;
    }
}
