/*
 * Robolectric tests for the Notificator receiver: the single daily alarm it keeps scheduled, the
 * notification it posts for each action and the promo text it reports. The install day, moved by
 * TrialTest.installedDaysAgo, decides the alarm's action and hour, the trial stage and the promo,
 * so every test resets it to today afterwards. Broadcasts carry the same INSTALL_DAY extra as the
 * scheduled alarm intents, and results are read from the shadow alarm and notification managers.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.licensing.Serial;
import com.fenlerel.msdict.viewer.data.AppDataStore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificatorTest {
    Application app;
    ShadowAlarmManager alarms;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Runs AsyncTask work on the calling thread, so background work has finished by the time
        // the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void reinstallToday() {
        TrialTest.installedDaysAgo(0);
    }

    /**
     * All notifications are cancelled first, so a null return proves that this broadcast posted
     * nothing; every notification is read under id 1 once the looper has delivered the broadcast.
     */
    Notification receive(String action) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        app.sendBroadcast(new Intent(app, Notificator.class).setAction(action)
                .putExtra("INSTALL_DAY", Serial.getInstance().getInstallDay()));
        shadowOf(Looper.getMainLooper()).idle();
        return notifications.getNotification(1);
    }

    static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Fails unless exactly one alarm exists, so each scheduling must replace the earlier alarm
     * rather than add a second one.
     */
    ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    /**
     * Checks the action, the install-day extra, the day (tomorrow) and the hour; minutes are not
     * checked.
     */
    void assertAlarm(String action, int hour) {
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(action, intent.getAction());
        assertEquals(Serial.getInstance().getInstallDay(), intent.getIntExtra("INSTALL_DAY", -1));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Writes key=value lines into the FETCH_FILE in the app's files directory; the bulk-promo
     * checks below depend on this content.
     */
    void remoteConfig(String properties) throws IOException {
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), FirebaseRemoteConfig.FETCH_FILE))) {
            writer.write(properties);
        }
    }

    /**
     * The year, month and day parts are joined without padding, and the month gets +1 because
     * Calendar months start at 0. The bulk date must match this string exactly.
     */
    static String today() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void startSchedulesWordOfDayAlarmThatPostsTheDaysWord() {
        // Nothing in this test schedules an alarm, so this one was already set when the
        // application started.
        assertAlarm("WOTD", 8);
        alarms.fireAlarm(onlyAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast was kept open through the fetch, then finished.
        BroadcastReceiver receiver = shadowOf(app).getRegisteredReceivers().stream().map(wrapper -> wrapper.broadcastReceiver)
                .filter(registered -> registered instanceof Notificator).findFirst().get();
        assertTrue(shadowOf(receiver).wentAsync());
        assertTrue(((ShadowBroadcastPendingResult) Shadow.extract(shadowOf(receiver).getOriginalPendingResult())).getFuture().isDone());
        Notification notification = notifications.getNotification(1);
        assertEquals(app.getString(R.string.msg_word_day_notification_title), title(notification));
        String word = text(notification);
        // The posted text is itself a heading in the data store, so getWordHeading returns it
        // unchanged.
        assertEquals(word, AppDataStore.getInstance(app).getWordHeading(word));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(MainActivity.ACTION + "WOTD", tap.getAction());
        // Handling the alarm scheduled the next WOTD alarm, again for 8 the next day and still the
        // only alarm.
        assertAlarm("WOTD", 8);

        // A second WOTD broadcast on the same day names the same word; once the word_day
        // preference is off, nothing is posted.
        assertEquals(word, text(receive("WOTD")));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("word_day", false).commit();
        assertNull(receive("WOTD"));
    }

    @Test
    public void typeAndHourFollowTheDaysUsed() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancels the alarm set at startup so that onlyAlarm sees only the one scheduled next.
        alarmManager.cancel(onlyAlarm().operation);
        TrialTest.installedDaysAgo(2);
        Notificator.scheduleNotifications(app);
        // Two days after install the next alarm is Trial at 10, and six days after install it is
        // Personal at 10. That Personal alarm fires on day seven, the day on which getPromoText
        // returns the 50% text.
        assertAlarm("Trial", 10);
        alarmManager.cancel(onlyAlarm().operation);
        TrialTest.installedDaysAgo(6);
        Notificator.scheduleNotifications(app);
        assertAlarm("Personal", 10);
    }

    @Test
    public void trialStagesShowOnce() {
        // Each trial stage posts once, and a repeat broadcast on the same day posts nothing. The
        // first stage's tap sends ACTION + "BUY".
        TrialTest.installedDaysAgo(2);
        assertEquals(app.getString(R.string.msg_trial_notification1_title), title(receive("Trial")));
        Intent tap = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.ACTION + "BUY", tap.getAction());
        assertNull(receive("Trial"));
        TrialTest.installedDaysAgo(26);
        // The install day counts as day one of 30, so 26 days ago leaves 29 - 26 = 3 days, which
        // matches the title.
        assertEquals("Your trial ends in 3 days", title(receive("Trial")));
        assertNull(receive("Trial"));
        TrialTest.installedDaysAgo(30);
        assertEquals(app.getString(R.string.msg_trial_notification3_title), title(receive("Trial")));
        assertNull(receive("Trial"));
        // After all three stages, the notification-state preference holds 3.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("notification-state", 0));
    }

    @Test
    public void personalPromoUnlessBulkDayReplacesIt() throws IOException {
        Notification personal = receive("Personal");
        assertEquals("A gift for you", title(personal));
        assertEquals("Upgrade today at 50% off!", text(personal));

        // A date with text appended after today's does not match, so the personal gift stays and
        // the bulk promo is inactive.
        remoteConfig("bulk_notification_date=" + today() + "x\nbulk_notification_inapp=Sale\n");
        assertEquals("A gift for you", title(receive("Personal")));
        assertFalse(Notificator.isBulkPromoActive(app));

        // An exact date match, with a title and text, replaces the gift. The bulk title shows, the
        // tap carries ACTION + "BULK_PROMO", the bulk-promo flag is stored, and the promo text
        // becomes " 30% off!", leading space included.
        remoteConfig("bulk_notification_date=" + today() + "\nbulk_notification_inapp=Sale\n"
                + "bulk_notification_title=Big sale\nbulk_notification_text=Every dictionary\n");
        Notification bulk = receive("Personal");
        assertEquals("Big sale", title(bulk));
        assertEquals(MainActivity.ACTION + "BULK_PROMO", shadowOf(bulk.contentIntent).getSavedIntent().getAction());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("bulk-promo", false));
        assertEquals(" 30% off!", Notificator.getPromoText(app));
    }

    @Test
    public void promoTextOnPersonalPromoDaysOnly() {
        // Promo text is empty on the install day and on day eight, and on day seven it is the
        // personal_promo_50_off string.
        assertEquals("", Notificator.getPromoText(app));
        TrialTest.installedDaysAgo(7);
        assertEquals(app.getString(R.string.personal_promo_50_off), Notificator.getPromoText(app));
        TrialTest.installedDaysAgo(8);
        assertEquals("", Notificator.getPromoText(app));
    }
}
