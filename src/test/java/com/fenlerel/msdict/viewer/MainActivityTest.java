/*
 * Robolectric tests that drive MainActivity as a user would: typing a word and firing the keyboard
 * search action, tapping article links, switching dictionary segments and sending intents. Each
 * test reads its result from the last HTML handed to the ArticleView, from the fragment manager or
 * from the latest alert dialog. When a test needs the thesaurus, it records the purchase through
 * BillingUtils before building the activity.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.fenlerel.billing.BillingUtils;
import com.fenlerel.msdict.dictionary.engine.query.DictionaryUri;
import com.fenlerel.msdict.dictionary.engine.query.QueryBuilder;
import com.fenlerel.msdict.viewer.data.AppDataStore;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.SegmentedControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the HTML of the latest loadDataWithBaseURL call, which is how showArticle displays
     * text; this throws NullPointerException if nothing has been shown yet.
     */
    static String article(ArticleView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    static String search(MainActivity activity, String word) {
        EditText field = activity.findViewById(R.id.search_field);
        field.setText(word);
        // IME_ACTION_SEARCH runs the lookup as the keyboard's search key would, so the HTML read
        // next is this word's result.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return article((ArticleView) activity.findViewById(R.id.article));
    }

    static boolean upgradeShown(MainActivity activity) {
        // Idles the main looper first, so a fragment transaction that was committed asynchronously
        // has run before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("Buy fragment") != null;
    }

    @Test
    public void searchShowsArticleOrNotFound() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The capitalized "Apple" finds the same article that "apple" finds in the later tests.
        assertTrue(search(activity, "Apple").contains("round fruit"));
        String notFound = activity.getString(R.string.not_found);
        // An unknown word, the empty word and "big" each replace the article with exactly the
        // not_found text; "big" is missing from the default dictionary, although the thesaurus has
        // it.
        assertEquals(notFound, search(activity, "zebra"));
        assertEquals(notFound, search(activity, ""));
        assertEquals(notFound, search(activity, "big"));
    }

    @Test
    public void linkOpensArticleAndBackReturns() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ArticleView view = activity.findViewById(R.id.article);
        search(activity, "apple");
        // Calling the WebViewClient directly simulates a tap on a link that uses the same msdict
        // URL form as a search.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "msdict://english?word=fruit&type=2");
        assertTrue(article(view).contains("sweet product"));
        // Back restores the previous article and does not finish the activity, so link navigation
        // keeps a history.
        activity.onBackPressed();
        assertTrue(article(view).contains("round fruit"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unlockedThesaurusSegmentTakesLaterSearches() {
        // The purchase is recorded before the activity is built, so the thesaurus segment, child
        // 1, is unlocked from the start.
        BillingUtils.setPurchased(RuntimeEnvironment.getApplication(), BillingUtils.PREMIUM);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SegmentedControl segments = activity.findViewById(R.id.segments);
        segments.getChildAt(1).performClick();
        assertTrue(segments.getChildAt(1).isSelected());
        assertTrue(search(activity, "big").contains("large, great"));
    }

    @Test
    public void lockedSegmentOffersUpgradeOrWarnsOffline() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SegmentedControl segments = activity.findViewById(R.id.segments);
        segments.getChildAt(1).performClick();
        // Without a purchase, the tap leaves the segment unselected and opens the fragment tagged
        // "Buy fragment".
        assertFalse(segments.getChildAt(1).isSelected());
        assertTrue(upgradeShown(activity));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same tap shows a dialog titled "No Internet Connection", and
        // searches still use the first dictionary.
        shadowOf(cm).setActiveNetworkInfo(null);
        segments.getChildAt(1).performClick();
        assertEquals("No Internet Connection",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(search(activity, "apple").contains("round fruit"));
    }

    @Test
    public void selectedSegmentSurvivesRecreation() {
        BillingUtils.setPurchased(RuntimeEnvironment.getApplication(), BillingUtils.PREMIUM);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((SegmentedControl) controller.get().findViewById(R.id.segments)).getChildAt(1).performClick();
        // After recreation, the thesaurus segment must still be selected and the data store must
        // still report the thesaurus URI as current.
        controller.recreate();
        SegmentedControl segments = controller.get().findViewById(R.id.segments);
        assertTrue(segments.getChildAt(1).isSelected());
        assertEquals("msdict://thesaurus",
                AppDataStore.getInstance(controller.get()).getCurrentDictionary());
    }

    @Test
    public void intentsSearchOpenWordOfDayAndOfferUpgrade() {
        Intent search = new Intent(MainActivity.DICTIONARY_SEARCH, Uri.parse("msdict://english?word=river&type=2"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, search).setup().get();
        assertTrue(article((ArticleView) activity.findViewById(R.id.article)).contains("natural stream"));

        // ACTION + "WOTD" starts WordDayActivity with startedFromMain set, and that flag decides
        // what its back button does.
        activity.onNewIntent(new Intent(MainActivity.ACTION + "WOTD"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WordDayActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("startedFromMain", false));

        // No buy fragment exists before ACTION + "BUY" arrives, so the next check shows that this
        // intent opened it.
        assertFalse(upgradeShown(activity));
        activity.onNewIntent(new Intent(MainActivity.ACTION + "BUY"));
        assertTrue(upgradeShown(activity));
    }

    @Test
    public void queryRoundTrip() {
        QueryBuilder qb = new QueryBuilder();
        qb.setQuery("ice cream");
        qb.setSearchType((byte) 2);
        // The query built from "ice cream" must parse back to the same word, space included. An
        // empty word parses to null, and only a URL with an audio parameter counts as audio.
        String url = "msdict://english?" + qb;
        assertEquals("ice cream", DictionaryUri.parse(Uri.parse(url).getQuery()).getWord());
        assertNull(DictionaryUri.parse("word=&type=2"));
        assertTrue(DictionaryUri.isAudioUrl("msdict://english?audio=apple"));
        assertFalse(DictionaryUri.isAudioUrl(url));
    }
}
