package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.util.NetworkUtils;
import com.fenlerel.msdict.viewer.R;

/**
 * The tap to translate settings that this app shares with the other dictionary apps.
 */
public class TTTManager {
    /**
     * Stays null when init finds tap to translate unsupported, so callers of getInstance must
     * allow null.
     */
    private static TTTManager instance;

    private boolean enabled;
    private String dictPackage;
    private String promptType;

    /** There is an instance only where tap to translate is supported. */
    public static void init(Context context) {
        // A second init keeps the first instance.
        if (instance == null && NetworkUtils.isTTTSupported(context))
            instance = new TTTManager();
    }

    public static TTTManager getInstance() {
        return instance;
    }

    /**
     * Asks the other apps for their settings, which come back through TTTReceiver, and reads the
     * settings held now: on, this app chosen and the icon prompt unless set otherwise.
     */
    public void reload(Context context) {
        // The list includes this app, so its own package is skipped below.
        for (ResolveInfo info : TTTReceiver.getTTTPackages(context)) {
            String other = info.activityInfo.packageName;
            if (!context.getPackageName().equals(other)) {
                // The query result is not read. Slot 0 names the asked app, and slots 1 and 5 name
                // this app, which TTTReceiver later matches.
                context.getContentResolver().query(Uri.parse("content://" + other + ".TTTProvider"),
                        new String[] {other, context.getPackageName(), "", "", "", context.getPackageName()},
                        "com.fenlerel.msdict.intent.action.ttt.query", null, null);
            }
        }
        // The fields hold the preferences as they are at this call; answers that arrive later show
        // only after another reload.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        enabled = prefs.getBoolean("ttt_translate_switch", true);
        dictPackage = prefs.getString("ttt_dict_package", context.getPackageName());
        promptType = prefs.getString("ttt_prompt_type", context.getString(R.string.settings_ttt_prompt_icon));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDictPackage() {
        return dictPackage;
    }

    public String getPromptType() {
        return promptType;
    }
}
