/*
 * Holds the application-wide state: a static reference to the running app, a count of started
 * activities and the activities that listen for dictionary changes, all kept current by the
 * activity lifecycle callbacks registered in onCreate. Static helpers answer edition, purchase and
 * screen-size questions from resources and BillingUtils. Tap to translate adds one clipboard
 * listener that turns copied text into a search intent for MainActivity. WordDayTask picks the
 * word of the day from a seeded generator and records which day it was picked for.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fenlerel.billing.BillingUtils;
import com.fenlerel.msdict.dictionary.engine.query.DictionaryUri;
import com.fenlerel.msdict.dictionary.engine.query.QueryBuilder;
import com.fenlerel.msdict.viewer.data.AppDataStore;
import com.fenlerel.search.SearchResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class MSDictApp extends Application implements Application.ActivityLifecycleCallbacks {

    public interface WordChangeListener {
        void onDictionaryChanged(String newDict, String newFulltextDict, boolean differentLanguage);
    }

    /**
     * Set in onCreate; the static helpers that read it assume onCreate has already run.
     */
    static MSDictApp app;

    private final List<WordChangeListener> wordChangeListeners = new ArrayList<>();
    /**
     * Incremented on each start and decremented on each stop, so it is positive only while some
     * activity is visible.
     */
    private int startedActivities;
    /**
     * Null while tap to translate is off; the same instance is needed to unregister it.
     */
    private ClipboardManager.OnPrimaryClipChangedListener tapToTranslateListener;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        registerActivityLifecycleCallbacks(this);
        // Remote config defaults are set before anything can read a value.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.default_config);
        Notificator.scheduleNotifications(this);
    }

    public static boolean isPremium(Context context) {
        return BillingUtils.isPurchased(context, BillingUtils.PREMIUM);
    }

    public static boolean isThesaurusPurchased() {
        return BillingUtils.isPurchased(app, BillingUtils.THESAURUS);
    }

    public static boolean isLiteVersion(Context context) {
        return context.getResources().getBoolean(R.bool.lite_version);
    }

    /** The full edition, or the lite one once premium is bought. */
    public static boolean isFullVersion() {
        // A build that is not lite is always full; a lite build becomes full once premium is
        // purchased.
        return !isLiteVersion(app) || isPremium(app);
    }

    public static boolean isTablet() {
        // Uses the smallest width, so the answer does not change on rotation.
        return app.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** True while an activity of the app is started. */
    public static boolean isAppVisible() {
        return app != null && app.startedActivities > 0;
    }

    /** Tells the live listeners, such as WordDayActivity, that the current dictionary changed. */
    static void notifyDictionaryChanged(String dictionary) {
        // Iterates over a copy so a listener may register or unregister during the loop; the same
        // url goes in both dictionary arguments and the language is reported as unchanged.
        for (WordChangeListener listener : new ArrayList<>(app.wordChangeListeners))
            listener.onDictionaryChanged(dictionary, dictionary, false);
    }

    /** While tap to translate is on, text copied to the clipboard is looked up in this app. */
    public static void enableTapToTranslate(Context context) {
        final MSDictApp app = (MSDictApp) context.getApplicationContext();
        // Enabling twice adds no second listener, since an existing one is kept.
        if (app.tapToTranslateListener == null) {
            final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(CLIPBOARD_SERVICE);
            app.tapToTranslateListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                public void onPrimaryClipChanged() {
                    ClipData clip = clipboard.getPrimaryClip();
                    // Only text in the first item of the clip is looked up; clips with no text,
                    // such as a copied image, are ignored.
                    if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null)
                        app.lookUp(clip.getItemAt(0).getText().toString());
                }
            };
            clipboard.addPrimaryClipChangedListener(app.tapToTranslateListener);
        }
    }

    public static void disableTapToTranslate(Context context) {
        MSDictApp app = (MSDictApp) context.getApplicationContext();
        // Removes exactly the listener that was added, then clears the field so a later enable can
        // add a fresh one.
        if (app.tapToTranslateListener != null) {
            ((ClipboardManager) app.getSystemService(CLIPBOARD_SERVICE))
                    .removePrimaryClipChangedListener(app.tapToTranslateListener);
            app.tapToTranslateListener = null;
        }
    }

    private void lookUp(String text) {
        QueryBuilder qb = new QueryBuilder();
        qb.setQuery(text.trim());
        qb.setSearchType((byte) 2);
        String url = AppDataStore.getInstance(this).getCurrentDictionary() + "?" + qb;
        Intent intent = new Intent(MainActivity.DICTIONARY_SEARCH, Uri.parse(url), this,
                MainActivity.class);
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TOP removes
        // activities stacked above an existing MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only activities implementing WordChangeListener are registered; onActivityDestroyed
        // removes them again so destroyed activities are not kept.
        if (activity instanceof WordChangeListener)
            wordChangeListeners.add((WordChangeListener) activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removing an activity that was never added leaves the list unchanged.
        wordChangeListeners.remove(activity);
    }

    /**
     * Picks the day's word from the first of the given dictionaries with the given generator.
     * run() works off the main thread; onFinished() follows on the main thread.
     */
    public static class WordDayTask {
        /**
         * Only the first element is used by run().
         */
        private final DictionaryInfo[] dictionaries;
        private final Random random;
        /**
         * Null until run() has completed; onFinished skips saving while it is null.
         */
        protected String resultUrl;
        private SearchResult result;

        public WordDayTask(DictionaryInfo[] dictionaries, Random random) {
            this.dictionaries = dictionaries;
            this.random = random;
        }

        public void run(AppDataStore store) {
            // The word list follows file order, so the same generator state picks the same word as
            // long as the data is unchanged.
            String dictionary = dictionaries[0].getUrl();
            List<String> words = store.getWords(dictionary);
            QueryBuilder qb = new QueryBuilder();
            // An empty word list makes nextInt throw, since its bound must be positive.
            qb.setQuery(words.get(random.nextInt(words.size())));
            qb.setSearchType((byte) 2);
            resultUrl = dictionary + "?" + qb;
            result = store.search(resultUrl);
        }

        public SearchResult getResult() {
            return result;
        }

        /** Keeps the day's url, so that MainActivity.isWordOfDayCached can tell. */
        public void onFinished() {
            // Stores the url with today's seed; MainActivity.isWordOfDayCached compares that seed
            // with the current day.
            if (resultUrl != null) {
                PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putString(MainActivity.WORD_DAY_URL, resultUrl)
                        .putLong(MainActivity.WORD_DAY_SEED, getDaySeed(Calendar.getInstance()))
                        .apply();
            }
        }

        /** Valid when the url names a word that a dictionary has. */
        public boolean isValidUrl(String url, Context context) {
            DictionaryUri uri = DictionaryUri.parse(Uri.parse(url).getQuery());
            // The word must be a headword of some dictionary, compared case-insensitively,
            // regardless of which dictionary the url names.
            return uri != null && AppDataStore.getInstance(context).getWordHeading(uri.getWord()) != null;
        }

        /** The same for every moment of one calendar day: its year and day of the year. */
        public static long getDaySeed(Calendar calendar) {
            // Day of year is at most 366, so year times 1000 plus it never collides: day 45 of
            // year Y gives Y*1000+45, and it stays the same all day.
            return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
        }
    }
}
