/*
 * Robolectric tests for WordDayActivity: the word it shows compared with the one the notification
 * names, its response to dictionary changes, its ads, its back button and its buy dialog.
 * AsyncTask work runs inline, and the main looper is idled after opening and before reading, so
 * the HTML is final when the test reads it.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.billing.BillingUtils;
import com.fenlerel.msdict.licensing.Serial;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.SegmentedControl;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WordDayActivityTest {
    Application app;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void reinstallToday() {
        TrialTest.installedDaysAgo(0);
    }

    static WordDayActivity open(Intent intent) {
        WordDayActivity activity = Robolectric.buildActivity(WordDayActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String wordOfDay(WordDayActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((ArticleView) activity.findViewById(R.id.article)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showsTheWordThatTheNotificationNames() {
        // Opening WordDayActivity from the intent that MainActivity starts for ACTION + "WOTD"
        // follows the same path as a notification tap.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(MainActivity.ACTION + "WOTD")).setup().get();
        WordDayActivity activity = open(shadowOf(main).getNextStartedActivity());

        app.sendBroadcast(new Intent(app, Notificator.class).setAction("WOTD")
                .putExtra("INSTALL_DAY", Serial.getInstance().getInstallDay()));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        String word = NotificatorTest.text(notification);
        // The article begins with the notification's word in bold, which shows that both use the
        // same word of the day.
        assertTrue(wordOfDay(activity).startsWith("<b>" + word + "</b>"));
    }

    @Test
    public void dictionaryChangeShowsItsWordAndSwapsFailedAdForBanner() {
        WordDayActivity activity = open(new Intent(app, WordDayActivity.class));
        // After a dictionary change the ad is an AdView inside main_view. Once the looper runs, a
        // banner image replaces it and a swap is marked pending, and the next change clears that
        // mark.
        MSDictApp.notifyDictionaryChanged("msdict://english");
        ViewGroup main = activity.findViewById(R.id.main_view);
        assertTrue(activity.adView instanceof AdView);
        assertSame(main, activity.adView.getParent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.adView.getParent());
        assertSame(main, activity.adBannerImage.getParent());
        assertTrue(activity.adSwapPending);

        MSDictApp.notifyDictionaryChanged("msdict://english");
        assertFalse(activity.adSwapPending);
    }

    @Test
    public void mainScreenSwitchReachesOpenScreenAndHidesAdsWhenPaid() {
        // With a purchase, picking the thesaurus segment in MainActivity also updates the open
        // WordDayActivity, which now shows an adjective entry and creates no ad views.
        BillingUtils.setPurchased(app, BillingUtils.PREMIUM);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        WordDayActivity activity = open(new Intent(app, WordDayActivity.class));
        ((SegmentedControl) main.findViewById(R.id.segments)).getChildAt(1).performClick();
        assertTrue(wordOfDay(activity).contains("<i>adj.</i>"));
        assertNull(activity.adView);
        assertNull(activity.adBannerImage);
    }

    @Test
    public void backStartsMainUnlessStartedFromIt() {
        // When opened on its own, back starts MainActivity; when opened with startedFromMain, back
        // only finishes the activity.
        WordDayActivity alone = open(new Intent(app, WordDayActivity.class));
        alone.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(alone).getNextStartedActivity().getComponent().getClassName());

        WordDayActivity fromMain = open(new Intent(app, WordDayActivity.class).putExtra("startedFromMain", true));
        fromMain.onBackPressed();
        assertNull(shadowOf(fromMain).getNextStartedActivity());
        assertTrue(fromMain.isFinishing());
    }

    @Test
    public void buyDialogCarriesThePromo() {
        // Seven days after install, the buy dialog's message is upgrade_text followed by " 50%
        // off!", on the same day that NotificatorTest gets the personal promo text.
        TrialTest.installedDaysAgo(7);
        WordDayActivity activity = open(new Intent(app, WordDayActivity.class));
        activity.showBuyDialog();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.upgrade_text) + " 50% off!",
                shadowOf(dialog).getMessage().toString());
    }
}
