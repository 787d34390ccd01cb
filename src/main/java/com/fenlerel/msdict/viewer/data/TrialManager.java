package com.fenlerel.msdict.viewer.data;

import android.content.Context;

import com.fenlerel.licensing.LicenseServer;
import com.fenlerel.msdict.licensing.Serial;
import com.fenlerel.msdict.viewer.data.license.SerialNumber;

public class TrialManager {
    private final Context context;

    private TrialManager(Context context) {
        this.context = context;
    }

    public static TrialManager getInstance(Context context) {
        // A new instance on each call, bound to the application context so no activity is held.
        return new TrialManager(context.getApplicationContext());
    }

    /**
     * Trial days less the days used, where the install day is day 1 as Notificator counts it:
     * 29 on the first day of a 30-day trial.
     */
    public int getDaysLeft() {
        int trialDays = AppDataStore.getInstance(context).getTrialDays();
        Serial serial = Serial.getInstance();
        // Before Serial.initialize, the whole trial is reported as left.
        if (serial == null)
            return trialDays;
        // Negative once the trial has run out: day 31 of a 30-day trial gives -1.
        return trialDays - (Serial.getCurrentDay() - serial.getInstallDay() + 1);
    }

    /**
     * Only the licence server confirms a registration.
     */
    public boolean isRegistered(int appId, int hr) {
        SerialNumber serialNumber = AppDataStore.getInstance(context).getSerialNumber();
        // No stored serial means unregistered, without asking the server.
        return serialNumber != null
                && LicenseServer.confirmRegistration(serialNumber.toString(), appId, hr);
    }
}
