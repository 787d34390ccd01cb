/*
 * A broadcast receiver that, each time its alarm fires, picks one kind of daily notification
 * (trial reminder, personal promo, word of the day, or none), shows it, and arms the next alarm
 * for the following day. scheduleNotifications starts the chain from the serial's install day.
 * scheduleAlarm stores the chosen type as the intent action and the install day as an extra, and
 * onReceive reads both back once a remote config fetch completes. Remote config supplies the bulk
 * promo date, type, texts and discount, and the personal promo interval; on the configured bulk
 * day the bulk promo replaces whatever the alarm's type would have shown. Static helpers let other
 * code ask whether a promo applies and which promo text to show.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.licensing.Serial;
import com.fenlerel.msdict.network.ConnectionUtils;
import com.fenlerel.msdict.dictionary.engine.query.DictionaryUri;
import com.fenlerel.msdict.viewer.data.AppDataStore;
import com.fenlerel.msdict.viewer.data.TrialManager;
import com.fenlerel.msdict.viewer.data.license.SerialNumber;

import java.util.Calendar;
import java.util.Random;

public class Notificator extends BroadcastReceiver {

    /**
     * Each constant's name is also used as the alarm intent's action string, so renaming one
     * changes which pending alarms are found and cancelled and which actions handleReceivedAction
     * accepts.
     */
    private enum NotificationType {
        Trial, Personal, WOTD, None
    }

    /**
     * Turns the remote config string "bulk_notification_date", expected as three dash-separated
     * numbers for year, month and day, into a whole-day count (epoch milliseconds divided by
     * DAY_IN_MILLIS). That is the value compared with Serial.getCurrentDay by the bulk promo
     * checks.
     */
    private static int bulkNotificationDay(){
        // Fallback returned when the string does not split into exactly three parts or any part
        // fails to parse.
        int day = 17130;
        String bulkNotificationDate = FirebaseRemoteConfig.getInstance().getString("bulk_notification_date");
        String[] date = bulkNotificationDate.split("-");
        if (date.length == 3){
            try {
                int year = Integer.parseInt(date[0]);
                int month = Integer.parseInt(date[1]);
                int dayOfMonth = Integer.parseInt(date[2]);

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                // Calendar months are zero-based, so a configured month of 1 becomes Calendar
                // month 0.
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The hour is set to noon before the millisecond value is truncated to whole days,
                // keeping the instant away from the local midnight boundaries; minutes and seconds
                // keep the current time's values.
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                day = (int) (calendar.getTimeInMillis() / DateUtils.DAY_IN_MILLIS);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return day;
    }


    /**
     * Returns tomorrow at the hour for the type, with the minute set to 0 and the seconds and
     * milliseconds left at their current values. Trial and Personal fire at 10, WOTD and None at
     * 8. Example: called at 21:37:12 for Trial, the result is tomorrow at 10:00:12.
     */
    private static long getNotificationTime(NotificationType notificationType) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MINUTE, 0);
        int hour = 8;
        switch (notificationType) {
            case Trial:
                hour = 10;
                break;
            case Personal:
                hour = 10;
                break;
            case WOTD:
                hour = 8;
                break;
            case None:
                hour = 8;
                break;
        }

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTimeInMillis();
    }

    /**
     * Starts the alarm chain. When no Serial instance exists yet, it tries to create one from
     * stored license data, and any exception from that attempt is swallowed. If there is still no
     * serial, nothing is scheduled.
     */
    public static void scheduleNotifications(Context context) {
        Serial serial = Serial.getInstance();
        if (serial == null) {
            try {
                initSerialNumber(context);
                serial = Serial.getInstance();
            } catch (Exception e) {
            }
        }
        if (serial == null)
            return;
        // The install day travels in the alarm intent, so the receiver can reschedule without
        // reading Serial again.
        int installDay = serial.getInstallDay();
        scheduleAlarm(context, installDay);
    }

    /**
     * Intent equality compares the action but not the extras. Alarms scheduled under different
     * type actions are therefore separate PendingIntents, so the pending alarm of every type is
     * cancelled before the new one is set.
     */
    private static void scheduleAlarm(Context context, int installDay) {
        NotificationType notificationType = getNotificationType(context, installDay);
        long time = getNotificationTime(notificationType);

        Intent intent = new Intent(context, Notificator.class);
        intent.setAction(notificationType.toString());
        intent.putExtra("INSTALL_DAY", installDay);

        // Request code 0 with FLAG_UPDATE_CURRENT means an existing PendingIntent with the same
        // action gets its install-day extra replaced instead of a second one being made.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (NotificationType type : NotificationType.values()) {
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so the loop never
            // creates intents just to cancel them. It also finds the one built above for the
            // current type; cancelling removes only its alarm, which is set again below.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, Notificator.class)
                    .setAction(type.toString()), PendingIntent.FLAG_NO_CREATE);
            if (pending != null)
                alarmManager.cancel(pending);
        }
        // From KitKat on, set() may be delayed or batched by the system, so setExact is used there
        // to keep the chosen hour. RTC uses wall-clock time and does not wake the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC, time, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, time, pendingIntent);
        }
    }

    /**
     * Proceeds only when the action is one of the four type names, because isUnknownAction
     * returns false exactly for those. Any other action is ignored and nothing is rescheduled.
     */
    private void handleReceivedAction(Context context, Intent intent) {
        String action = intent.getAction();
        if (!isUnknownAction(action)) {
            // A missing extra gives 0, which is then passed on to scheduleAlarm.
            int installDay = intent.getIntExtra("INSTALL_DAY", 0);

            // On the bulk day the bulk promo is shown in place of the type's own notification.
            if (isBulkPromoActive(context)) {
                setBulkPromoFlag(context);
                showBulkPromo(context);
            }else if (action.equals(NotificationType.Trial.toString())) {
                // A Trial alarm first runs a word-of-day lookup, and the trial notification
                // appears only once that lookup's result is ready.
                scheduleWordOfDayIfAllowed(context);

            } else if (action.equals(NotificationType.Personal.toString())) {
                showPersonalPromo(context);

            } else if (action.equals(NotificationType.WOTD.toString())) {
                Calendar calendar = Calendar.getInstance();
                try {
                    // Exceptions are only printed, so a failing word-of-day lookup still lets the
                    // next alarm be scheduled below.
                    showWordOfDay(context, calendar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs after every accepted action, including None, but clears the flag only once the
            // current day is past the bulk day.
            clearBulkPromoFlag(context);
            // Each handled alarm arms the next one, so the daily chain continues only through this
            // call.
            scheduleAlarm(context, installDay);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Handling waits for the remote config fetch to finish, and the broadcast is kept open
        // until then. It runs on failure too, in which case the previously activated values or
        // the XML defaults are used.
        final PendingResult pendingResult = goAsync();
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setDefaults(R.xml.default_config);
        config.fetch().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    // Activating makes the fetched values visible to the getString and getLong
                    // calls made during handling; without it the old values stay in effect.
                    config.activateFetched();
                }
                handleReceivedAction(context, intent);
                // finish() ends the goAsync broadcast, so it must run after handling is done.
                pendingResult.finish();
            }
        });

    }

    /**
     * Tapping the notification opens MainActivity with the given action. Every notification is
     * posted with id 1, so a new one replaces any notification from this class that is still
     * shown.
     */
    private void showNotification(Context context, CharSequence title, CharSequence text, String action) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(action);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_status_wotd)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_launcher))
                .setContentTitle(title).setContentText(text)
                .setAutoCancel(true).setShowWhen(true)
                .setContentIntent(contentIntent);

        // Get an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Uses the id to update a notification.
        mNotifyMgr.notify(1, builder.build());
    }

    /**
     * Shows nothing when the context is null, when the "word_day" preference (default true) is
     * off, or when the device is offline and no word of the day is cached. The generator is seeded
     * from the date, so the same date gives the same sequence of draws.
     */
    private void showWordOfDay(final Context context, final Calendar curDate) {
        if (context == null)
            return;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        boolean isWordDay = prefs.getBoolean("word_day", true);
        if (!isWordDay)
            return;

        if (!ConnectionUtils.isNetworkAvailable(context) && !MainActivity.isWordOfDayCached(context)) {
            return;
        }
        final AppDataStore store = AppDataStore.getInstance(context);
        Random rand = new Random(MSDictApp.WordDayTask.getDaySeed(curDate));
        // With more than one dictionary, one draw is taken before the task gets the generator,
        // matching the identical step in scheduleWordOfDay.
        if (store.getDictionaries().length > 1) {
            // Advance the seeded generator
            rand.nextInt(2);
        }
        store.execute(new MSDictApp.WordDayTask(store.getDictionaries(), rand) {
            @Override
            public void onFinished() {
                super.onFinished();
                // A null result ends the lookup with no notification.
                if (resultUrl != null) {
                    if (isValidUrl(resultUrl, context)) {
                        DictionaryUri dictionaryUri = DictionaryUri
                                .parse(Uri.parse(resultUrl).getQuery());
                        // A query that does not parse as a DictionaryUri is dropped without
                        // retrying.
                        if (dictionaryUri != null) {
                            String wordDayHeading = store.getWordHeading(dictionaryUri
                                    .getWord());
                            String title = context.getString(R.string.msg_word_day_notification_title);
                            Spanned text = Html.fromHtml("<b>" + wordDayHeading + "</b>");
                            showNotification(context, title, text, "com.fenlerel.msdict.intent.action.WOTD");
                        }
                    } else {
                        // An invalid result draws the day's next word from the same generator.
                        store.execute(this);
                    }
                }
            }
        });
    }

    /**
     * Due only for non-premium users when daysUsed is nonzero and divisible by the
     * "personal_promo_interval" value; 7 is kept only if reading it throws. Example: with interval
     * 7, days 7, 14 and 21 are due and day 0 never is.
     */
    public static boolean isPersonalPromoDue(Context context, int daysUsed) {
        int modulus = 7;
        try {
            modulus = (int) FirebaseRemoteConfig.getInstance().getLong("personal_promo_interval");
        } catch (Exception e){
            Log.e("Notificator", "Error parsing personal promo interval");
        }
        return !(MSDictApp.isPremium(context) || daysUsed == 0 || (daysUsed % modulus) != 0);
    }

    /**
     * A null action counts as unknown, because equals(null) is false for every type name.
     */
    private boolean isUnknownAction(String action) {
        return !(NotificationType.Trial.toString().equals(action) ||
                NotificationType.Personal.toString().equals(action) ||
                NotificationType.WOTD.toString().equals(action) ||
                NotificationType.None.toString().equals(action));
    }

    /**
     * Returns an empty string when no promo applies. During a bulk promo the text is a leading
     * space, the configured discount and "% off!" (discount 30 gives " 30% off!"); if reading the
     * discount throws, it stays empty. Otherwise the personal promo string resource is used.
     */
    public static String getPromoText(Context context){
        String promoText = "";

        if (Notificator.shouldShowPromo(context)) {
            if (Notificator.isBulkPromoActive(context)){
                try {
                    promoText = " " + FirebaseRemoteConfig.getInstance().getLong("bulk_notification_discount") + "% off!";
                } catch (Exception e){
                    Log.e("Notificator", "Cannot parse discount.");
                }
            } else {
                promoText = context.getString(R.string.personal_promo_50_off);
            }
        }

        return promoText;
    }

    /**
     * daysUsed counts the install day itself as day 1: with installDay 100 and current day 106 it
     * is 7. Checks run in priority order trial, personal promo, word of day, so only the first
     * match is chosen and None is the fallback.
     */
    private static NotificationType getNotificationType(Context context, int installDay) {
        NotificationType notificationType = NotificationType.None;

        int daysUsed = Serial.getCurrentDay() - installDay + 1;

        if (isTrialNotificationDue(context, daysUsed)) {
            notificationType = NotificationType.Trial;
        } else if (isPersonalPromoDue(context, daysUsed)) {
            notificationType = NotificationType.Personal;
        } else if (isWordOfDayDue(context, daysUsed)) {
            notificationType = NotificationType.WOTD;
        }
        return notificationType;
    }

    /**
     * True only for non-premium users, on exactly the configured bulk day, and when either the
     * type is not "promo" or the in-app text "bulk_notification_inapp" is non-empty. Example: type
     * "promo" with an empty in-app text gives false even on the bulk day.
     */
    public static boolean isBulkPromoActive(Context context) {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

        String notificationType = config.getString("bulk_notification_type");
        String notificationTitle = config.getString("bulk_notification_inapp");
        boolean isPromo = notificationType != null && notificationType.equals("promo");

        boolean isInApp = !TextUtils.isEmpty(notificationTitle);

        boolean typeIsAppropriate = !isPromo || isInApp;


        int presentDay = Serial.getCurrentDay();
        int eventDay = Notificator.bulkNotificationDay();

        return !MSDictApp.isPremium(context) && presentDay == eventDay && typeIsAppropriate;
    }


    /**
     * During an active bulk promo this is true only when the type is "promo". Otherwise it defers
     * to the personal promo rule, using getDaysSinceInstall rather than the daysUsed formula of
     * getNotificationType, and gives false when there is no serial.
     */
    public static boolean shouldShowPromo(Context context) {
        boolean shouldShowPromo = false;
        if (isBulkPromoActive(context)) {
            String notificationType = FirebaseRemoteConfig.getInstance().getString("bulk_notification_type");
            if (notificationType.equals("promo")) {
                shouldShowPromo = true;
            }
        } else {
            Serial serial = Serial.getInstance();
            if (serial != null) {
                int daysSinceInstall = serial.getDaysSinceInstall();
                shouldShowPromo = Notificator.isPersonalPromoDue(context, daysSinceInstall);
            }
        }
        return shouldShowPromo;
    }

    /**
     * The parameter named installDay receives daysUsed from getNotificationType. daysLeft is
     * getTrialDays minus that value, and the notice is due for a non-premium trial license at 27,
     * 3 or 0 days left. Example: getTrialDays 30 and daysUsed 27 give 3, so it is due.
     */
    private static boolean isTrialNotificationDue(Context c, int installDay) {
        boolean result = false;
        AppDataStore st = AppDataStore.getInstance(c);
        boolean isTrialLicense = st.isTrialLicense();
        int lastDay = AppDataStore.getInstance(c).getTrialDays();
        int daysLeft = lastDay - installDay;

        result = isTrialLicense && !MSDictApp.isPremium(c) && (daysLeft == 0 || daysLeft == 3 || daysLeft == 27);


        return result;
    }

    /**
     * Acts only when no Serial exists and the store has a trial period. The app id and hr come
     * from the stored serial number when one exists and from the store otherwise. All values are
     * narrowed to short for Serial.initialize.
     */
    private static void initSerialNumber(Context context) {
        if (Serial.getInstance() == null) {
            AppDataStore st = AppDataStore.getInstance(context);
            if (st.hasTrialPeriod()) {
                int appID = st.getAppId();
                int hr = st.getHr();
                int installDay = st.getTrialDays();
                SerialNumber sn = st.getSerialNumber();
                if (sn != null) {
                    appID = sn.getAppId();
                    hr = sn.getHr();
                }
                Serial.initialize(context, (short) installDay,
                        (short) appID, (short) hr,
                        (short) 7);
            }
        }
    }

    /**
     * Due whenever the store has word of day enabled, except when daysUsed is 0.
     */
    private static boolean isWordOfDayDue(Context c, int daysUsed) {
        boolean firstDay = daysUsed == 0;
        return AppDataStore.getInstance(c).isWordOfDayEnabled() && !firstDay;
    }

    /**
     * The "bulk-promo" preference stays true through the bulk day and is reset only on a later
     * alarm, because this runs right after setBulkPromoFlag in the same handling.
     */
    private void clearBulkPromoFlag(Context c){
        if (Serial.getCurrentDay() > bulkNotificationDay()){
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
            e.putBoolean("bulk-promo", false);
            e.apply();
        }
    }

    /**
     * Called only while the bulk promo is active, when the current day equals the bulk day, so the
     * check passes then.
     */
    private void setBulkPromoFlag(Context c){
        if (Serial.getCurrentDay() <= bulkNotificationDay()){
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
            e.putBoolean("bulk-promo", true);
            e.apply();
        }
    }

    /**
     * Runs the same date-seeded word-of-day lookup as showWordOfDay, but on a ready result it
     * shows the trial notifications instead of the word. A result that is not ready re-runs the
     * same task object, which continues drawing from the same generator. When offline with no
     * cached word, no trial notification appears.
     */
    private void scheduleWordOfDay(final Context context) {
        if (!ConnectionUtils.isNetworkAvailable(context) && !MainActivity.isWordOfDayCached(context)) {
            return;
        }
        final Calendar curDate = Calendar.getInstance();
        final AppDataStore store = AppDataStore.getInstance(context);
        Random rand = new Random(MSDictApp.WordDayTask.getDaySeed(curDate));
        if (store.getDictionaries().length > 1) {
            // Advance the seeded generator
            rand.nextInt(2);
        }
        store.execute(new MSDictApp.WordDayTask(store.getDictionaries(), rand) {
            @Override
            public void onFinished() {
                super.onFinished();
                if (getResult().isReady()) {
                    showTrialNotifications(context);
                } else {
                    store.execute(this);
                }
            }
        });

    }

    /**
     * For non-premium users, the "notification-state" preference records the furthest trial stage
     * shown (0 to 3), so each stage appears at most once. The day ranges 27 to 4, 3 to 1, and 0 or
     * less do not overlap, so at most one notice is posted per call.
     */
    private void showTrialNotifications(final Context context) {
        final AppDataStore store = AppDataStore.getInstance(context);
        TrialManager trialManager = TrialManager.getInstance(context);
        initSerialNumber(context);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        int notState = prefs.getInt("notification-state", 0);
        int trialDays = trialManager.getDaysLeft();
        if (!MSDictApp.isPremium(context)) {
            // Example: 10 days left with state 0 shows the first notice and moves the state to 1.
            if (trialDays <= 27 && trialDays > 3 && notState == 0) {
                String title = context.getString(R.string.msg_trial_notification1_title);
                String text = context.getString(R.string.msg_trial_notification1_text);
                showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BUY");
                notState = 1;

            }
            // The second notice also requires the store's getTrialDays to be above 1. Its title is
            // formatted with the number of days left.
            if (trialDays <= 3 && trialDays > 0 && notState < 2
                    && store.getTrialDays() > 1) {
                String title = String.format(context.getString(R.string.msg_trial_notification2_title), trialDays);
                String text = context.getString(R.string.msg_trial_notification2_text);
                showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BUY");
                notState = 2;
            }
            if (trialDays <= 0 && notState < 3) {
                String title = context.getString(R.string.msg_trial_notification3_title);
                String text = context.getString(R.string.msg_trial_notification3_text);
                showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BUY");
                notState = 3;
            }
            // The state is written back even when no stage matched, leaving it unchanged.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("notification-state", notState);
            ed.apply();
        }
    }

    private void showBulkPromo(final Context context) {
        if (MSDictApp.isPremium(context)){
            return;
        }
        // Title and body come from remote config, and the body is shown in bold.
        String title = FirebaseRemoteConfig.getInstance().getString("bulk_notification_title");
        Spanned text = Html.fromHtml("<b>" + FirebaseRemoteConfig.getInstance().getString("bulk_notification_text") + "</b>");
        showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BULK_PROMO");
    }

    private void showPersonalPromo(Context context) {
        if (!MSDictApp.isPremium(context)) {
            String title = FirebaseRemoteConfig.getInstance().getString("personal_promo_title");
            Spanned text = Html.fromHtml("<b>" + FirebaseRemoteConfig.getInstance().getString("personal_promo_body") + "</b>");
            showNotification(context, title, text, "com.fenlerel.msdict.intent.action.PERSONAL_PROMO");
        }
    }

    /**
     * Premium users get no word-of-day lookup here and therefore no trial notification.
     */
    private void scheduleWordOfDayIfAllowed(Context context) {
        if (!MSDictApp.isPremium(context)) {
            scheduleWordOfDay(context);
        }
    }

}
