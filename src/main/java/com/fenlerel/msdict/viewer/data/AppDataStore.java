/*
 * Loads all dictionary data once, when the store is built: the index file gives each dictionary's
 * fields, and each dictionary's raw file fills an in-memory map from headword to article. Lookups
 * parse a dictionary url, pick the map by scheme and host, and read the article of the lowercased
 * word. The instance is shared across the app and rebuilt only for a different application
 * context. Configuration values are read from resources each time they are asked for, and
 * WordDayTask work runs on an AsyncTask.
 */
package com.fenlerel.msdict.viewer.data;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.dictionary.engine.query.DictionaryUri;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.data.license.SerialNumber;
import com.fenlerel.search.SearchResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The dictionaries, listed in res/raw/dictionaries.txt as "name, url, separate purchase, locked"
 * and each read from the raw file named by its url's host as "headword, article" lines, and the
 * app's configuration (res/values/config.xml).
 */
public class AppDataStore {
    private static AppDataStore instance;

    private final Context context;
    private final DictionaryInfo[] dictionaries;
    /**
     * Keyed by dictionary url; each inner map keeps file order, which getWords and the seeded word
     * of the day depend on.
     */
    private final Map<String, Map<String, String>> articles = new HashMap<>();
    private String currentDictionary;

    private AppDataStore(Context context) {
        this.context = context;
        List<DictionaryInfo> list = new ArrayList<>();
        for (String line : readLines(R.raw.dictionaries)) {
            // Fields are split on tabs, and each line needs at least four of them or the indexing
            // below throws.
            String[] fields = line.split("\t");
            list.add(new DictionaryInfo(fields[0], fields[1], Boolean.parseBoolean(fields[2]),
                    Boolean.parseBoolean(fields[3])));
            Map<String, String> entries = new LinkedHashMap<>();
            for (String entry : readLines(context.getResources().getIdentifier(
                    Uri.parse(fields[1]).getHost(), "raw", context.getPackageName()))) {
                // The limit of 2 splits at the first tab only, so an article may itself contain
                // tabs; a line with no tab has no article and throws. A repeated headword takes
                // the later article but keeps its first position.
                String[] parts = entry.split("\t", 2);
                entries.put(parts[0], parts[1]);
            }
            articles.put(fields[1], entries);
        }
        dictionaries = list.toArray(new DictionaryInfo[0]);
        // The first listed dictionary is current until setCurrentDictionary changes it; an empty
        // index file has no first element and throws here.
        currentDictionary = dictionaries[0].getUrl();
    }

    public static synchronized AppDataStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Keyed on the application context, so callers may pass any context; synchronized so two
        // threads cannot each build a store.
        if (instance == null || instance.context != app)
            instance = new AppDataStore(app);
        return instance;
    }

    private List<String> readLines(int resourceId) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(resourceId), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Empty lines are skipped, so blank lines in the data files are allowed.
                if (!line.isEmpty())
                    lines.add(line);
            }
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so construction fails instead of leaving a
            // store with partial data.
            throw new Resources.NotFoundException("Cannot read dictionary data " + resourceId);
        }
        return lines;
    }

    public DictionaryInfo[] getDictionaries() {
        return dictionaries;
    }

    /** The dictionary that a dictionary url, with or without its query, belongs to. */
    public DictionaryInfo getDictionary(String url) {
        Uri uri = Uri.parse(url);
        for (DictionaryInfo info : dictionaries) {
            if (info.getUrl().equals(uri.getScheme() + "://" + uri.getHost()))
                return info;
        }
        return null;
    }

    public String getCurrentDictionary() {
        return currentDictionary;
    }

    public void setCurrentDictionary(String url) {
        currentDictionary = url;
    }

    /** Dictionaries are read with the store, so no switch waits to load: always null. */
    public String getPendingDictionary() {
        return null;
    }

    public List<String> getWords(String dictionaryUrl) {
        // Returns a copy in file order, so callers can index it without changing the store.
        return new ArrayList<>(articles.get(dictionaryUrl).keySet());
    }

    /** Looks up the word of a dictionary url, such as msdict://english?word=apple&type=2. */
    public SearchResult search(String url) {
        DictionaryInfo dictionary = getDictionary(url);
        DictionaryUri query = DictionaryUri.parse(Uri.parse(url).getQuery());
        // A url with no known dictionary or no word gives a result wrapping null.
        if (dictionary == null || query == null)
            return new SearchResult(null);
        // The word is lowercased with the root locale, so only lowercase headword keys can be
        // found here, while getWordHeading matches any case.
        return new SearchResult(articles.get(dictionary.getUrl())
                .get(query.getWord().toLowerCase(Locale.ROOT)));
    }

    /** The headword as the dictionaries write it, or null when none has the word. */
    public String getWordHeading(String word) {
        for (Map<String, String> entries : articles.values()) {
            for (String headword : entries.keySet()) {
                // Scans every dictionary in map order and returns the first match, so with
                // duplicates the result depends on HashMap iteration order.
                if (headword.equalsIgnoreCase(word))
                    return headword;
            }
        }
        return null;
    }

    /** Runs the task off the main thread, then its onFinished() on the main thread. */
    public void execute(final MSDictApp.WordDayTask task) {
        // The task's run() reads only data loaded in the constructor; onPostExecute runs
        // onFinished on the main thread after run() returns.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                task.run(AppDataStore.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                task.onFinished();
            }
        }.execute();
    }

    /** Null when no ad id is configured. */
    public String getAdId() {
        String id = context.getString(R.string.ad_id);
        // An empty ad_id string is turned into null.
        return id.isEmpty() ? null : id;
    }

    public boolean useInMobi() {
        return context.getResources().getBoolean(R.bool.use_inmobi);
    }

    public boolean isWordOfDayEnabled() {
        return context.getResources().getBoolean(R.bool.word_of_day_enabled);
    }

    public boolean isAudioPremiumOnly() {
        return context.getResources().getBoolean(R.bool.audio_premium_only);
    }

    public int getAppId() {
        return context.getResources().getInteger(R.integer.app_id);
    }

    public int getHr() {
        return context.getResources().getInteger(R.integer.hr);
    }

    public int getTrialDays() {
        return context.getResources().getInteger(R.integer.trial_days);
    }

    public boolean hasTrialPeriod() {
        return context.getResources().getBoolean(R.bool.has_trial_period);
    }

    public boolean isTrialLicense() {
        return context.getResources().getBoolean(R.bool.trial_license);
    }

    /** The serial number the user entered ("serial_number"), or null when there is none. */
    public SerialNumber getSerialNumber() {
        String serial = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("serial_number", null);
        return serial == null ? null : new SerialNumber(serial);
    }
}
