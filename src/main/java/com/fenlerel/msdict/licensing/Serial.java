package com.fenlerel.msdict.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

/**
 * The install day of this copy, kept from its first start. Registration is not decided here: only
 * the licence server confirms it.
 */
public class Serial {
    private static Serial instance;

    private final int installDay;

    private Serial(int installDay) {
        this.installDay = installDay;
    }

    /**
     * Reads the stored install day, storing today on the first start. The product's trial days,
     * app id and hr identify it to the licence server, which TrialManager asks.
     */
    public static void initialize(Context context, short trialDays, short appId, short hr,
            short version) {
        SharedPreferences prefs = context.getSharedPreferences("serial", Context.MODE_PRIVATE);
        // Only the first start stores a day; later starts keep it, so the trial counts from that
        // day.
        if (!prefs.contains("install_day"))
            prefs.edit().putInt("install_day", getCurrentDay()).commit();
        // getCurrentDay() here is only the fallback for a missing stored value.
        instance = new Serial(prefs.getInt("install_day", getCurrentDay()));
    }

    /**
     * Null until initialize has run.
     */
    public static Serial getInstance() {
        return instance;
    }

    public int getInstallDay() {
        return installDay;
    }

    public int getDaysSinceInstall() {
        return getCurrentDay() - installDay;
    }

    /** Whole days since the epoch. */
    public static int getCurrentDay() {
        // Counted in UTC from epoch milliseconds (86,400,000 per day), so the day turns at
        // midnight UTC, not local midnight.
        return (int) (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS);
    }
}
