// Stand-in for the Sony Small App host (not served). It does the host's part: start() creates the
// small app on a Context and calls its onCreate; finish() calls onDestroy and closes the window.
package com.sony.smallapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;

public abstract class SmallApplication extends ContextWrapper {

    private final SmallAppWindow window = new SmallAppWindow();
    private boolean finished;

    protected SmallApplication() {
        super(null);
    }

    public static <T extends SmallApplication> T start(Class<T> appClass, Context context)
            throws ReflectiveOperationException {
        T app = appClass.getDeclaredConstructor().newInstance();
        app.attachBaseContext(context);
        app.onCreate();
        return app;
    }

    protected void onCreate() {
    }

    protected void onDestroy() {
    }

    protected boolean onSmallAppConfigurationChanged(Configuration newConfig) {
        return true;
    }

    public SmallAppWindow getWindow() {
        return window;
    }

    public void setContentView(int layoutResId) {
        window.setContentView(LayoutInflater.from(this).inflate(layoutResId, null));
    }

    public View findViewById(int id) {
        return window.getContentView().findViewById(id);
    }

    public void finish() {
        if (!finished) {
            finished = true;
            onDestroy();
        }
    }

    public boolean isFinished() {
        return finished;
    }
}
