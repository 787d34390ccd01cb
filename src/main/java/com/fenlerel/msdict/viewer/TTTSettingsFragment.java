/*
 * Saves the tap to translate switch under "ttt_translate_switch" and at once starts or stops the
 * clipboard listener in MSDictApp to match.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.preference.PreferenceManager;

public class TTTSettingsFragment {

    public static void setTapToTranslateEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("ttt_translate_switch", enabled).apply();
        if (enabled)
            MSDictApp.enableTapToTranslate(context);
        else
            MSDictApp.disableTapToTranslate(context);
    }
}
