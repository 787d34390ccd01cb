/*
 * Robolectric tests for the SearchSmallApp window started through SmallApplication.start. They
 * cover lookups with back history, the dictionary selector, clipboard lookups, audio playback, the
 * hand-off to MainActivity once the trial has ended, and which configuration changes the window
 * accepts. Results come from the last HTML in its ArticleView, from toasts and from activities
 * started on the application.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenlerel.billing.BillingUtils;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.sony.smallapp.SmallApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SearchSmallAppTest {
    Application app;
    SearchSmallApp window;

    @Before
    public void setUp() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        // Each test starts its own window, so each one begins with back disabled.
        window = SmallApplication.start(SearchSmallApp.class, app);
    }

    @After
    public void reinstallToday() {
        TrialTest.installedDaysAgo(0);
    }

    String search(String word) {
        EditText field = (EditText) window.findViewById(R.id.search_field);
        field.setText(word);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return article();
    }

    String article() {
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf((ArticleView) window.findViewById(R.id.article))
                .getLastLoadDataWithBaseURL();
        // Null when nothing has been shown; tests use this to prove that a search was refused.
        return shown == null ? null : shown.data;
    }

    void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text));
    }

    @Test
    public void windowLooksWordsUpAndGoesBack() {
        // The window is at least 420 wide and 420 tall, and its header view is the back button,
        // which is disabled while there is nothing to go back to.
        assertTrue(window.getWindow().getAttributes().width >= 420);
        assertTrue(window.getWindow().getAttributes().height >= 420);
        View back = window.getWindow().getHeaderView();
        assertSame(window._btnBack, back);
        assertFalse(back.isEnabled());

        assertTrue(search("cat").contains("carnivorous"));
        assertEquals(View.GONE, window.findViewById(R.id.progress).getVisibility());
        // A single search leaves back disabled and hides the progress view. A second search
        // enables back, and going back restores the first article and disables back again.
        assertFalse(back.isEnabled());
        assertTrue(search("tree").contains("woody plant"));
        assertTrue(back.isEnabled());
        back.performClick();
        assertTrue(article().contains("carnivorous"));
        assertFalse(back.isEnabled());
    }

    @Test
    public void selectorShowsOnFocusAndThesaurusNeedsPurchase() {
        EditText field = (EditText) window.findViewById(R.id.search_field);
        RadioGroup selector = (RadioGroup) window.findViewById(R.id.dictionary_selector);
        // Calling the focus listener directly shows the selector, whose second button is the
        // thesaurus.
        field.getOnFocusChangeListener().onFocusChange(field, true);
        assertEquals(View.VISIBLE, selector.getVisibility());
        assertEquals("English Thesaurus", ((RadioButton) window.findViewById(R.id.dictionary2)).getText().toString());

        // Without a purchase, choosing the thesaurus refuses the search with no article shown,
        // shows a toast and re-checks the first dictionary.
        selector.check(R.id.dictionary2);
        assertNull(search("big"));
        assertEquals("The Thesaurus is available as a separate in-app purchase.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.dictionary1, selector.getCheckedRadioButtonId());
    }

    @Test
    public void clipboardIsLookedUpUntilDestroyed() {
        // Copied text is looked up without being written into the search field. After finish, new
        // clipboard text no longer changes the article.
        copy("water");
        assertTrue(article().contains("clear liquid"));
        assertEquals("", ((EditText) window.findViewById(R.id.search_field)).getText().toString());
        window.finish();
        copy("house");
        assertTrue(article().contains("clear liquid"));
    }

    @Test
    public void premiumOnlyAudioIsNotPlayedForUnpaid() {
        search("apple");
        ArticleView view = (ArticleView) window.findViewById(R.id.article);
        // For an unpaid user, an audio link only shows a toast and creates no player.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "msdict://english?audio=apple");
        assertEquals(app.getString(R.string.msg_small_apps_no_audio), ShadowToast.getTextOfLatestToast());
        assertNull(window._controller.player);

        BillingUtils.setPurchased(app, BillingUtils.PREMIUM);
        // The media info provider lets the shadow player accept the data source. Once premium is
        // bought, playback uses the raw resource named after the word in the link.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "msdict://english?audio=apple");
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://com.fenlerel.msdict.viewer/raw/apple")),
                shadowOf(window._controller.player).getDataSource());
        assertTrue(window._controller.player.isPlaying());
    }

    @Test
    public void expiredTrialHandsSearchToMainActivity() {
        // Thirty-one days after install, the search loads nothing, a DICTIONARY_SEARCH intent with
        // the word's msdict URL goes to MainActivity, and the window finishes.
        TrialTest.installedDaysAgo(31);
        assertNull(search("cat"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.DICTIONARY_SEARCH, started.getAction());
        assertEquals("msdict://english?word=cat&type=2", started.getDataString());
        assertTrue(window.isFinished());
    }

    @Test
    public void onlyOrientationAndSizeChangesAreAccepted() {
        // Flipping the orientation and widening the screen is accepted (true); adding a locale
        // change on top makes the same call return false.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        config.screenWidthDp += 100;
        assertTrue(window.onSmallAppConfigurationChanged(config));
        config.setLocale(Locale.FRENCH);
        assertFalse(window.onSmallAppConfigurationChanged(config));
    }
}
