package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * Takes another app's "ttt.response" to this app's query and hands its settings to this app's own
 * TTTProvider.
 */
public class TTTReceiver extends BroadcastReceiver {
    /**
     * Both sent as the broadcast action apps register for and passed as the selection of the query
     * to this app's own TTTProvider.
     */
    static final String RESPONSE = "com.fenlerel.msdict.intent.action.ttt.response";

    /** The installed apps, this one among them, whose TTTReceiver answers "ttt.response". */
    public static List<ResolveInfo> getTTTPackages(Context context) {
        return context.getPackageManager().queryBroadcastReceivers(new Intent(RESPONSE), 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every app's receiver gets the response, so only the one whose package was queried passes
        // it on.
        if (context.getPackageName().equals(intent.getStringExtra("package-query"))) {
            // Slots 2 to 4 carry the selected package, the enabled flag and the prompt type. A
            // missing enabled extra becomes "true"; missing string extras go in as null.
            context.getContentResolver().query(
                    Uri.parse("content://" + context.getPackageName() + ".TTTProvider"),
                    new String[] {"", context.getPackageName(),
                            intent.getStringExtra("ttt-package-selected"),
                            String.valueOf(intent.getBooleanExtra("ttt-enabled", true)),
                            intent.getStringExtra("ttt-prompt-type"), ""},
                    RESPONSE, null, null);
        }
    }
}
