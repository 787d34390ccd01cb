package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.msdict.util.NetworkUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.TTTSettingsFragment;

import java.util.List;

public class TTTProvider extends ContentProvider {

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * Answers the app.state action with one column and one row holding MSDictApp.isAppVisible() as
     * a Boolean. isAppActive reads it back as text through Boolean.valueOf.
     */
    private MatrixCursor appStateCursor() {
        String[] columns = new String[1];
        columns[0] = "visible";
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(new Object[] { MSDictApp.isAppVisible() });
        return cursor;
    }

    /**
     * Queries the own package's provider with the disable action and puts the own package name in
     * slot 5, which is the name disable checks against, so the receiver is this app itself.
     */
    public static void sendDisableSignal(final Context context) {
        String authority =  context.getPackageName() +".TTTProvider";
        String url = "content://" + authority;

        context.getContentResolver().query(Uri.parse(url),
                new String[] {"", "", "", "false", "", context.getPackageName()},
                "com.fenlerel.msdict.intent.action.ttt.disable",
                null, null);
    }

    /**
     * Sends the notify action to every package from TTTReceiver.getTTTPackages except the own one.
     * Slot 2 carries the given package name and slot 5 the sender, which the receiving
     * syncSettings uses to ignore messages from itself.
     */
    public static void notifyOthers(final Context context, final String packageName) {
        List<ResolveInfo> packages = TTTReceiver.getTTTPackages(context);

        for (ResolveInfo info : packages) {
            if (context.getPackageName().equals(info.activityInfo.packageName)) continue;

            String authority =  info.activityInfo.packageName+".TTTProvider";
            String url = "content://" + authority;

            context.getContentResolver().query(Uri.parse(url),
                    new String[] {"", "", packageName, "false", "", context.getPackageName()},
                    "com.fenlerel.msdict.intent.action.ttt.notify",
                    null, null);
        }
    }

    /**
     * Replies only when the query names this package as destination. It reads the stored switch
     * (default true), the chosen dictionary package (default null) and the prompt type (default
     * the icon string resource). It then broadcasts them in a response intent, with the asking
     * package under package-query.
     */
    private void sendResponse(final Context context, final String dstPackage,
                              final String src_package) {
        if (dstPackage.equals(context.getPackageName())) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final String packageName = prefs.getString("ttt_dict_package", null);
            final boolean translateSwitch = prefs.getBoolean("ttt_translate_switch", true);
            final String defaultPromptType = context.getString(R.string.settings_ttt_prompt_icon);
            final String promptType = prefs.getString("ttt_prompt_type", defaultPromptType);

            Intent intent = new Intent("com.fenlerel.msdict.intent.action.ttt.response");
            intent.putExtra("ttt-enabled", translateSwitch);
            intent.putExtra("ttt-package-selected", packageName);
            intent.putExtra("ttt-prompt-type", promptType);
            intent.putExtra("package-query", src_package);


            context.sendBroadcast(intent);
        }
    }

    /**
     * Acts only when the message names this package as source. A null or empty dictionary package
     * falls back to the own package, so a blank choice enables tap-to-translate here. commit
     * writes the preferences synchronously before enable or disable is called, and
     * ttt_settings_initialized is set on every save.
     */
    private void saveSettings(final Context context, final String src_package,
                              final String dict_package, final boolean translateSwitch,
                              final String promptType) {

        if (context.getPackageName().equals(src_package)) {
            String p = dict_package;
            if (TextUtils.isEmpty(p)) {
                p = context.getPackageName();
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("ttt_dict_package", p);
            editor.putBoolean("ttt_translate_switch", translateSwitch);
            editor.putString("ttt_prompt_type", promptType);
            editor.putBoolean("ttt_settings_initialized", true);
            editor.commit();

            if (context.getPackageName().equals(p)) {
                MSDictApp.enableTapToTranslate(context);
            } else {
                MSDictApp.disableTapToTranslate(context);
            }
        }
    }

    /**
     * Same fan-out as notifyOthers, but slot 3 carries the switch as the text true or false and
     * slot 2 stays empty.
     */
    public static void broadcastTranslateSwitch(final Context context, final boolean switch_on) {
        List<ResolveInfo> packages = TTTReceiver.getTTTPackages(context);

        for (ResolveInfo info : packages) {
            if (context.getPackageName().equals(info.activityInfo.packageName)) continue;

            String authority =  info.activityInfo.packageName+".TTTProvider";
            String url = "content://" + authority;

            context.getContentResolver().query(Uri.parse(url),
                    new String[] {"", "", "", (switch_on)?"true":"false", "", context.getPackageName()},
                    "com.fenlerel.msdict.intent.action.ttt.notify",
                    null, null);
        }
    }

    /**
     * Answers the has.ttt action with NetworkUtils.isTTTSupported under a column also named
     * visible. hasTTT reads only column 0, so the column name is not checked.
     */
    private MatrixCursor hasTTTCursor() {
        String[] columns = new String[1];
        columns[0] = "visible";
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(new Object[] { NetworkUtils.isTTTSupported(getContext()) });
        return cursor;
    }

    /**
     * A null cursor or one without rows gives true, so the app counts as active when the provider
     * gives no answer. The cursor is closed in finally on every path.
     */
    public static boolean isAppActive(final Context context) {
        String authority =  context.getPackageName() +".TTTProvider";
        String url = "content://" + authority;

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(Uri.parse(url),
                null ,
                "com.fenlerel.msdict.intent.action.ttt.app.state",
                null, null);

        try {
            if ((null != cursor) && cursor.moveToFirst()) {
                return Boolean.valueOf(cursor.getString(0));
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }

        return true;
    }

    /**
     * Asks the provider of the named package. As with isAppActive, no cursor or no row counts as
     * true. Otherwise only the text true in column 0 gives true, and any other text gives false.
     */
    public static boolean hasTTT(final Context context, final String packageName) {
        String authority =  packageName +".TTTProvider";
        String url = "content://" + authority;

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(Uri.parse(url),
                null,
                "com.fenlerel.msdict.intent.action.has.ttt",
                null, null);

        try {
            if ((null != cursor) && cursor.moveToFirst()) {
                return  Boolean.valueOf(cursor.getString(0));
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }

        return true;
    }

    /**
     * Runs only for messages from other packages. It snapshots the stored switch, dictionary
     * package and prompt type, reloads TTTManager, and writes back just the values that changed
     * before an asynchronous apply. Without a TTTManager instance nothing is written.
     */
    private void syncSettings(final Context context, final String packageName) {
        if (!context.getPackageName().equals(packageName)) {

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            final boolean old_enabled = prefs.getBoolean("ttt_translate_switch", true);
            final String old_dict_package = prefs.getString("ttt_dict_package", null);
            final String old_prompt_type = prefs.getString("ttt_prompt_type", null);

            TTTManager.init(context);
            if(null != TTTManager.getInstance()){
                TTTManager.getInstance().reload(context);

                final boolean new_enabled = TTTManager.getInstance().isEnabled();
                final String new_dict_package = TTTManager.getInstance().getDictPackage();
                final String new_prompt_type = TTTManager.getInstance().getPromptType();

                if (new_enabled != old_enabled) {
                    editor.putBoolean("ttt_translate_switch", new_enabled);
                }

                if (!new_dict_package.equals(old_dict_package)) {
                    editor.putString("ttt_dict_package", new_dict_package);
                }

                if (!new_prompt_type.equals(old_prompt_type)) {
                    editor.putString("ttt_prompt_type", new_prompt_type);
                }

                editor.apply();

                // From API level Q on, without overlay permission, tap-to-translate is not enabled
                // here. showLookup opens the lookup screen instead, and only when the new
                // dictionary package is this one.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && !Settings.canDrawOverlays(context)){
                    showLookup(context, new_dict_package);
                }
                else {
                    MSDictApp.enableTapToTranslate(context);
                }

            }

        }
    }

    /**
     * Only a disable aimed at the own package, as sendDisableSignal sends, turns tap-to-translate
     * off, and only after TTTManager.init yields an instance.
     */
    private void disable(final Context context, final String packageName) {
        if (context.getPackageName().equals(packageName)) {
            TTTManager.init(context);
            if(null != TTTManager.getInstance()){
                TTTSettingsFragment.setTapToTranslateEnabled(context,false);
            }
        }
    }

    private static void showLookup(final Context context, final String dictPackageName) {
        if (context.getPackageName().equals(dictPackageName)) {
            Intent intent = new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", null, context, MainActivity.class);
            // NEW_TASK is required because the provider's context is not an activity. CLEAR_TOP
            // brings an existing MainActivity forward and drops the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Message actions need a non-null projection with at least six entries, while the two
        // cursor actions ignore it. Unknown selections and all message actions return null.
        if (selection.equals("com.fenlerel.msdict.intent.action.ttt.app.state")) {
            return appStateCursor();
        } else if (selection.equals("com.fenlerel.msdict.intent.action.has.ttt")) {
            return hasTTTCursor();
        } else if (null != projection) {
            // The projection carries the message fields in fixed positions
            String dstPackage = projection[0];
            String srcPackage = projection[1];
            String dictPackage = projection[2];
            // Boolean.valueOf yields true only for the text true, ignoring case, so empty slots
            // give false.
            boolean translateSwitch = Boolean.valueOf(projection[3]);
            String promptType = projection[4];
            String packageName = projection[5];

            if (selection.equals("com.fenlerel.msdict.intent.action.ttt.query")) {
                sendResponse(getContext(), dstPackage, srcPackage);
            } else if (selection.equals("com.fenlerel.msdict.intent.action.ttt.response")) {
                saveSettings(getContext(), srcPackage, dictPackage, translateSwitch, promptType);
            } else if (selection.equals("com.fenlerel.msdict.intent.action.ttt.notify")) {
                syncSettings(getContext(), packageName);
            } else if (selection.equals("com.fenlerel.msdict.intent.action.ttt.disable")) {
                disable(getContext(), packageName);
            }
        }
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                @Nullable String[] selectionArgs) {
        return 0;
    }
}
