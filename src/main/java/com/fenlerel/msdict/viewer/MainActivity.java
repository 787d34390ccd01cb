/*
 * The main screen: it shows articles through an ArticleBrowser.Controller, turns search field
 * input and incoming intents into dictionary urls, and lets a segment per dictionary switch the
 * current dictionary in AppDataStore. Every lookup first checks the trial: when it is over the
 * upgrade dialog appears instead of the article. The latest instance is kept in a static field for
 * other code to reach, and the back button walks the controller's history before leaving.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.msdict.dictionary.engine.query.QueryBuilder;
import com.fenlerel.msdict.viewer.data.AppDataStore;
import com.fenlerel.msdict.viewer.data.TrialManager;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.SegmentedControl;

import java.util.Calendar;

/**
 * The main screen: a search field, one segment per dictionary and the article.
 */
public class MainActivity extends FragmentActivity implements SegmentedControl.SegmentSelectListener {
    /**
     * Prefix of every custom intent action that handleIntent recognises.
     */
    static final String ACTION = "com.fenlerel.msdict.intent.action.";
    public static final String DICTIONARY_SEARCH = ACTION + "DICTIONARY_SEARCH";
    static final String WORD_DAY_URL = "word_day_url";
    static final String WORD_DAY_SEED = "word_day_seed";

    private static MainActivity instance;

    ArticleBrowser.Controller controller;
    EditText searchField;

    public static MainActivity getInstance() {
        return instance;
    }

    /** True when the day's word was already looked up today. */
    public static boolean isWordOfDayCached(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing seed reads as 0, which no real day seed equals, so a url saved without a seed
        // never counts as today's.
        return prefs.getString(WORD_DAY_URL, null) != null && prefs.getLong(WORD_DAY_SEED, 0)
                == MSDictApp.WordDayTask.getDaySeed(Calendar.getInstance());
    }

    public static boolean areAdsEnabled() {
        return MSDictApp.app.getResources().getBoolean(R.bool.ads_enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaced by each new instance; onDestroy clears it only if it still points to this one.
        instance = this;
        setContentView(R.layout.activity_main);
        // Passing the saved state lets the controller restore its history and show the last
        // article after recreation.
        controller = new ArticleBrowser.Controller((ArticleView) findViewById(R.id.article),
                savedInstanceState);
        searchField = (EditText) findViewById(R.id.search_field);
        // Any editor action, whatever its id or event, searches the field's text in the current
        // dictionary with type 2 and consumes the action.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                QueryBuilder qb = new QueryBuilder();
                qb.setQuery(v.getText().toString());
                qb.setSearchType((byte) 2);
                lookUp(AppDataStore.getInstance(MainActivity.this).getCurrentDictionary() + "?" + qb);
                return true;
            }
        });
        SegmentedControl segments = (SegmentedControl) findViewById(R.id.segments);
        segments.setOnSegmentSelectListener(this);
        // Segments are added in getDictionaries() order, so a segment index is also an index into
        // that array in onSegmentSelected.
        for (DictionaryInfo dictionary : AppDataStore.getInstance(this).getDictionaries())
            segments.addSegment(dictionary.getName());
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls see the new intent instead of the launch one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        controller.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An older instance destroyed after a newer one was created must not clear the newer
        // reference.
        if (instance == this)
            instance = null;
    }

    @Override
    public void onBackPressed() {
        if (controller.canGoBack())
            controller.goBack();
        else
            super.onBackPressed();
    }

    public void onSegmentSelected(int index) {
        AppDataStore store = AppDataStore.getInstance(this);
        // Relies on segment order matching the dictionary array.
        String dictionary = store.getDictionaries()[index].getUrl();
        store.setCurrentDictionary(dictionary);
        MSDictApp.notifyDictionaryChanged(dictionary);
    }

    /**
     * Unknown or null actions, such as a plain launcher start, do nothing; the three
     * purchase-related actions all open the same upgrade dialog.
     */
    void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (DICTIONARY_SEARCH.equals(action)) {
            lookUp(intent.getDataString());
        } else if ((ACTION + "WOTD").equals(action)) {
            startActivity(new Intent(this, WordDayActivity.class).putExtra("startedFromMain", true));
        } else if ((ACTION + "BUY").equals(action) || (ACTION + "PERSONAL_PROMO").equals(action)
                || (ACTION + "BULK_PROMO").equals(action)) {
            showUpgrade();
        } else if ((ACTION + "SHOW_LOOKUP").equals(action)) {
            searchField.requestFocus();
        }
    }

    /** Shows the article of a dictionary url, or the upgrade offer once the trial has run out. */
    void lookUp(String url) {
        // A lookup refused because the trial is over adds nothing to the history.
        if (isTrialOver())
            showUpgrade();
        else
            controller.loadUrl(url);
    }

    boolean isTrialOver() {
        AppDataStore store = AppDataStore.getInstance(this);
        TrialManager trialManager = TrialManager.getInstance(this);
        // Short-circuits: registration is asked only when a trial is configured, and days left
        // only when not registered. With a 30-day trial, days left reaches 0 twenty-nine days
        // after install, and lookups stop from then on.
        return store.hasTrialPeriod() && !trialManager.isRegistered(store.getAppId(), store.getHr())
                && trialManager.getDaysLeft() <= 0;
    }

    public void showUpgrade() {
        new BuyDialogFragment().show(getSupportFragmentManager(), "Buy fragment");
    }
}
