package com.fenlerel.msdict.viewer.ads;

/**
 * The dictionary in use, which ads are chosen for.
 */
public class AdPreferences {
    /**
     * Static, so one value is shared by the whole process.
     */
    private static String dictionary;

    public static void setDictionary(String dictionary) {
        AdPreferences.dictionary = dictionary;
    }
}
