// Stand-in for AppLovin MAX, an ad network (not rebuilt here): an ad of one format loads after
// a turn of the main looper; a full-screen ad shows as an overlay on the activity's content (a tap
// on it is a click, its Close button closes it; a rewarded ad rewards once its video has played
// VIDEO_MS, so closing it earlier gives no reward); a banner ad is a view. The tests and the
// example host set failLoad / failShow to make loads / shows fail, and ecpm to price the ads that
// load.
package com.applovin.mediation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class MaxAd {
    public enum Format { BANNER, INTERSTITIAL, REWARDED, APP_OPEN }

    public interface LoadListener {
        void onAdLoaded(MaxAd ad);

        void onAdLoadFailed(String adUnitId, String error);
    }

    public interface ShowListener {
        void onAdDisplayed(MaxAd ad);

        void onAdDisplayFailed(MaxAd ad, String error);

        void onAdClicked(MaxAd ad);

        void onUserRewarded(MaxAd ad);

        void onAdHidden(MaxAd ad);
    }

    /** When set, loads fail. */
    public static volatile boolean failLoad;
    /** When set, shows fail. */
    public static volatile boolean failShow;
    /** The eCPM (USD per thousand impressions) of the ads that load. */
    public static volatile double ecpm;

    /** How long a rewarded ad's video plays before it rewards, in milliseconds. */
    public static final long VIDEO_MS = 15_000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final Format format;
    private final double price;
    private boolean shown;

    private MaxAd(String adUnitId, Format format, double price) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.price = price;
    }

    /** Loads an ad of [format]; the listener hears of it on the main thread. */
    public static void load(String adUnitId, Format format, LoadListener listener) {
        boolean fail = failLoad;
        double price = ecpm;
        MAIN.post(() -> {
            if (fail) {
                listener.onAdLoadFailed(adUnitId, "no fill");
            } else {
                listener.onAdLoaded(new MaxAd(adUnitId, format, price));
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public double getEcpm() {
        return price;
    }

    /** True until the ad is shown: an ad shows once. */
    public boolean isReady() {
        return !shown;
    }

    /** Shows a full-screen ad over [activity]'s content. */
    public void show(Activity activity, ShowListener listener) {
        if (failShow || shown || activity == null) {
            MAIN.post(() -> listener.onAdDisplayFailed(this, "cannot show"));
            return;
        }
        shown = true;
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.rgb(32, 32, 48));
        TextView body = new TextView(activity);
        body.setText("Ad (" + format.name().toLowerCase() + ")");
        body.setTextColor(Color.WHITE);
        body.setGravity(Gravity.CENTER);
        body.setId(viewId(activity, "max_ad_body"));
        body.setOnClickListener(v -> listener.onAdClicked(this));
        overlay.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(activity);
        close.setText("Close");
        close.setId(viewId(activity, "max_ad_close"));
        close.setOnClickListener(v -> {
            content.removeView(overlay);
            listener.onAdHidden(this);
        });
        overlay.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        MAIN.post(() -> listener.onAdDisplayed(this));
        if (format == Format.REWARDED) {
            MAIN.postDelayed(() -> {
                if (overlay.getParent() != null) listener.onUserRewarded(this);
            }, VIDEO_MS);
        }
    }

    /** The app's resource id of that name (res/values/ids_ad.xml), for the host to find the view by. */
    private static int viewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /** The view of a banner ad; the ad counts as shown from here on. */
    public TextView createView(Context context) {
        shown = true;
        TextView view = new TextView(context);
        view.setText("Ad (banner)");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(32, 32, 48));
        view.setGravity(Gravity.CENTER);
        view.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        return view;
    }
}
