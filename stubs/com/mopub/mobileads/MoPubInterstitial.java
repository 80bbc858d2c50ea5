/*
 * Stand-in for MoPub's interstitial (see com.mopub.common.MoPub). A load of a non-empty unit id
 * succeeds and an empty one fails, posted to the main thread; a show of a loaded ad plays at once:
 * shown, impression, dismissed. A show uses up the load.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.common.MoPub;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionsEmitter;

public class MoPubInterstitial {

    private final String adUnitId;
    private InterstitialAdListener listener;
    private volatile boolean ready;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        listener = interstitialAdListener;
    }

    public void load() {
        Log.i(MoPub.TAG, "interstitial load " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onInterstitialFailed(this, MoPubErrorCode.MISSING_AD_UNIT_ID);
            } else {
                ready = true;
                listener.onInterstitialLoaded(this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        Log.i(MoPub.TAG, "interstitial show " + adUnitId + ": played");
        listener.onInterstitialShown(this);
        ImpressionsEmitter.send(adUnitId, new ImpressionData(adUnitId, "Fullscreen"));
        listener.onInterstitialDismissed(this);
    }
}
