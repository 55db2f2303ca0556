// Stand-in for Google AdMob's banner view, an ad network (not rebuilt here): loadAd answers
// its listener after a turn of the main looper. The tests and the example host set failLoad to make
// loads fail, and ecpm to price the banners that load.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public interface AdListener {
        void onAdLoaded();

        void onAdFailedToLoad(String error);
    }

    /** When set, loads fail. */
    public static volatile boolean failLoad;
    /** The eCPM (USD per thousand impressions) of the banners that load. */
    public static volatile double ecpm;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private double price;

    public AdView(Context context) {
        super(context);
        setText("Ad (AdMob banner)");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(24, 64, 40));
        setGravity(Gravity.CENTER);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    /** Loads a banner into this view; the listener hears of it on the main thread. */
    public void loadAd(AdListener listener) {
        boolean fail = failLoad;
        double loaded = ecpm;
        MAIN.post(() -> {
            if (fail) {
                listener.onAdFailedToLoad("no fill");
            } else {
                price = loaded;
                listener.onAdLoaded();
            }
        });
    }

    public double getEcpm() {
        return price;
    }
}
