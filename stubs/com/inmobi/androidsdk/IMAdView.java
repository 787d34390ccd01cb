// Stand-in for the InMobi SDK's banner view (an ad service), inflatable from XML. There is no ad
// network here, so every load ends, on the main thread, in the listener's failure callback.
package com.inmobi.androidsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class IMAdView extends View {
    private IMAdListener listener;

    public IMAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAppId(String appId) {
    }

    public void setIMAdListener(IMAdListener listener) {
        this.listener = listener;
    }

    /**
     * Never loads an ad, unlike the library; it always posts a network-error failure.
     */
    public void loadNewAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onAdRequestFailed(IMAdView.this, IMAdRequest.ErrorCode.NETWORK_ERROR);
            }
        });
    }
}
