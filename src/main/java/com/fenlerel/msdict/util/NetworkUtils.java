package com.fenlerel.msdict.util;

import android.content.Context;

public class NetworkUtils {

    /**
     * Tap to translate looks up the text copied to the clipboard, so it needs the clipboard
     * service.
     */
    public static boolean isTTTSupported(Context context) {
        // Null means the device offers no clipboard service.
        return context.getSystemService(Context.CLIPBOARD_SERVICE) != null;
    }
}
