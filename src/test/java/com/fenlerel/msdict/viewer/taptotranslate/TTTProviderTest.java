/*
 * Robolectric tests of the tap-to-translate content provider and its static helpers, which drive
 * it the way another app would. Commands go through ask as content queries whose selection is the
 * action prefix plus a command name and whose projection carries positional values. Each test then
 * checks the resulting broadcasts, started activities and default preferences, and uses
 * copyLooksUp to see whether a clipboard copy makes this app look the word up. The last test plugs
 * in OtherAppProvider to record what this app sends to other apps' providers.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.viewer.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TTTProviderTest {
    /**
     * Every command selection and broadcast action starts with this prefix; ask and the assertions
     * append only the command name, such as "ttt.query".
     */
    static final String ACTION = "com.fenlerel.msdict.intent.action.";
    static final String OTHER = "com.fenlerel.other";

    Application app;
    String self;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        self = app.getPackageName();
    }

    Cursor ask(String selection, String... projection) {
        return app.getContentResolver().query(Uri.parse("content://" + self + ".TTTProvider"),
                projection.length == 0 ? null : projection, ACTION + selection, null, null);
    }

    /** True when copying a word makes this app look it up. */
    boolean copyLooksUp(String word) {
        // Clears activities queued by earlier steps, so an older start is not mistaken for a
        // lookup caused by this copy.
        shadowOf(app).clearNextStartedActivities();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("copied", word));
        // Only an activity started by the time setPrimaryClip returns is seen here; null yields
        // false.
        Intent started = shadowOf(app).getNextStartedActivity();
        // For copyLooksUp("river"), the started intent must have the DICTIONARY_SEARCH action and
        // data containing "word=river".
        return started != null && MainActivity.DICTIONARY_SEARCH.equals(started.getAction())
                && started.getDataString().contains("word=" + word);
    }

    @Test
    public void queryAndResponseExchangeTheSettings() {
        // The query's reply is expected as the first broadcast of the test, hence get(0).
        ask("ttt.query", self, self, "", "", "", "");
        Intent response = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(ACTION + "ttt.response", response.getAction());
        assertTrue(response.getBooleanExtra("ttt-enabled", false));
        assertEquals(app.getString(com.fenlerel.msdict.viewer.R.string.settings_ttt_prompt_icon),
                response.getStringExtra("ttt-prompt-type"));
        assertEquals(self, response.getStringExtra("package-query"));
        // Runs the tasks posted to the main looper before the preferences and clipboard behaviour
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(self, prefs.getString("ttt_dict_package", null));
        assertTrue(prefs.getBoolean("ttt_settings_initialized", false));
        assertTrue(copyLooksUp("river"));

        // A response naming OTHER at index 2 hands the dictionary role to that package and stores
        // "bubble" as the prompt type, so the next copy no longer starts a lookup here.
        ask("ttt.response", "", self, OTHER, "true", "bubble", "");
        assertEquals(OTHER, prefs.getString("ttt_dict_package", null));
        assertEquals("bubble", prefs.getString("ttt_prompt_type", null));
        assertFalse(copyLooksUp("tree"));
    }

    @Test
    public void appStateAndSupportAreAnswered() {
        assertTrue(TTTProvider.hasTTT(app, self));
        // setup() takes MainActivity to resumed, and while it is resumed ttt.app.state answers
        // "true" in column 0; after pause and stop, isAppActive reports false.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try (Cursor cursor = ask("ttt.app.state")) {
            cursor.moveToFirst();
            assertEquals("true", cursor.getString(0));
        }
        main.pause().stop();
        assertFalse(TTTProvider.isAppActive(app));
    }

    @Test
    public void notifyFromAnotherAppEnablesOrOpensLookup() {
        // Overlays start out not drawable here, so this notify starts a SHOW_LOOKUP activity
        // instead of turning on clipboard lookup.
        ask("ttt.notify", "", "", self, "false", "", OTHER);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ACTION + "SHOW_LOOKUP", started.getAction());
        assertFalse(copyLooksUp("cat"));

        // With overlays allowed, the same notify turns lookup on.
        ShadowSettings.setCanDrawOverlays(true);
        ask("ttt.notify", "", "", self, "false", "", OTHER);
        assertTrue(copyLooksUp("cat"));

        TTTProvider.sendDisableSignal(app);
        // The default of true means this passes only if false was actually stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ttt_translate_switch", true));
        assertFalse(copyLooksUp("house"));
    }

    /**
     * Plays another app's provider by recording each query's selection and projection entries 2, 3
     * and 5. The list is static so the test can read what the instance created by Robolectric
     * recorded.
     */
    public static class OtherAppProvider extends ContentProvider {
        static final List<String[]> asked = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Needs a projection of at least six entries; entries 0, 1 and 4 are not kept.
            asked.add(new String[] {selection, projection[2], projection[3], projection[5]});
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void othersAreNotifiedThroughTheirProviders() {
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = OTHER;
        // Makes OTHER resolve as an app that handles the ttt.response action, and the next line
        // serves its provider under OTHER.TTTProvider.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION + "ttt.response"), other);
        Robolectric.setupContentProvider(OtherAppProvider.class, OTHER + ".TTTProvider");
        // The static list may still hold entries from another test, so it is emptied before
        // counting.
        OtherAppProvider.asked.clear();

        TTTProvider.notifyOthers(app, self);
        TTTProvider.broadcastTranslateSwitch(app, true);
        // One query from each call, in call order: the notify carries this package at indexes 2
        // and 5, and the switch carries "true" at index 3.
        assertEquals(2, OtherAppProvider.asked.size());
        assertEquals(ACTION + "ttt.notify", OtherAppProvider.asked.get(0)[0]);
        assertEquals(self, OtherAppProvider.asked.get(0)[1]);
        assertEquals(self, OtherAppProvider.asked.get(0)[3]);
        assertEquals("true", OtherAppProvider.asked.get(1)[2]);
    }
}
