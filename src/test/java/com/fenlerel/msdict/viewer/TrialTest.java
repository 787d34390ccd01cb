/*
 * Robolectric tests of the trial clock and of purchase state. installedDaysAgo, shared with the
 * other test classes, moves the stored install day back and reinitializes Serial, so expiry and
 * the day-dependent notifications can be tested without waiting; each class resets the install day
 * to today afterwards.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.fenlerel.billing.BillingUtils;
import com.fenlerel.msdict.licensing.Serial;
import com.fenlerel.msdict.viewer.data.AppDataStore;
import com.fenlerel.msdict.viewer.data.TrialManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {

    /** The test's own setup of the stored install day, behind the trial check. */
    static void installedDaysAgo(int days) {
        Application app = RuntimeEnvironment.getApplication();
        // Serial is reinitialized after the write; as the test below shows, initializing keeps a
        // stored install day rather than resetting it.
        app.getSharedPreferences("serial", Context.MODE_PRIVATE).edit()
                .putInt("install_day", Serial.getCurrentDay() - days).commit();
        Serial.initialize(app, (short) 30, (short) 101, (short) 7, (short) 7);
    }

    @After
    public void reinstallToday() {
        installedDaysAgo(0);
    }

    @Test
    public void trialCountsInstallDayAsDayOneAndExpires() {
        Application app = RuntimeEnvironment.getApplication();
        int installDay = Serial.getInstance().getInstallDay();
        // The install day counts as day one of 30, so 29 days are left on it, and ten days later
        // 29 - 10 = 19 are left.
        assertEquals(29, TrialManager.getInstance(app).getDaysLeft());
        Serial.initialize(app, (short) 30, (short) 101, (short) 7, (short) 7);
        assertEquals(installDay, Serial.getInstance().getInstallDay());

        installedDaysAgo(10);
        assertEquals(19, TrialManager.getInstance(app).getDaysLeft());

        installedDaysAgo(31);
        // A stored serial number does not make the app registered. After 31 days, a search intent
        // opens the buy fragment and loads no article.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("serial_number", "101-7-1234").commit();
        AppDataStore store = AppDataStore.getInstance(app);
        assertFalse(TrialManager.getInstance(app).isRegistered(store.getAppId(), store.getHr()));
        Intent search = new Intent(MainActivity.DICTIONARY_SEARCH, Uri.parse("msdict://english?word=river&type=2"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, search).setup().get();
        assertTrue(MainActivityTest.upgradeShown(activity));
        ArticleView view = activity.findViewById(R.id.article);
        assertNull(shadowOf(view).getLastLoadDataWithBaseURL());
    }

    @Test
    public void unpaidUntilATestBuys() {
        Application app = RuntimeEnvironment.getApplication();
        // By default nothing is bought: not premium, not the full version, ads allowed and no
        // thesaurus. Buying PREMIUM makes the app premium and the full version, and turns ads off.
        assertFalse(MSDictApp.isPremium(app));
        assertFalse(MSDictApp.isFullVersion());
        assertTrue(BillingUtils.adsAllowed(app));
        assertFalse(MSDictApp.isThesaurusPurchased());
        BillingUtils.setPurchased(app, BillingUtils.PREMIUM);
        assertTrue(MSDictApp.isPremium(app));
        assertTrue(MSDictApp.isFullVersion());
        assertFalse(BillingUtils.adsAllowed(app));
    }
}
