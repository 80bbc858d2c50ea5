/*
 * Stand-in for MoPub's rewarded videos (see com.mopub.common.MoPub). A load of a non-empty unit id
 * succeeds and an empty one fails, posted to the main thread. A show of a loaded unit plays at
 * once: started, impression, completed with a successful reward, closed; a show of a unit that is
 * not loaded reports a playback error and closes. A show uses up the load.
 */
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionsEmitter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos {

    private static final Set<String> loaded = Collections.synchronizedSet(new HashSet<String>());
    private static MoPubRewardedVideoListener listener;

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(final String adUnitId) {
        Log.i(MoPub.TAG, "rewarded load " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.MISSING_AD_UNIT_ID);
            } else {
                loaded.add(adUnitId);
                listener.onRewardedVideoLoadSuccess(adUnitId);
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId) {
        if (!loaded.remove(adUnitId)) {
            Log.i(MoPub.TAG, "rewarded show " + adUnitId + ": not loaded");
            listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
            listener.onRewardedVideoClosed(adUnitId);
            return;
        }
        Log.i(MoPub.TAG, "rewarded show " + adUnitId + ": played");
        listener.onRewardedVideoStarted(adUnitId);
        ImpressionsEmitter.send(adUnitId, new ImpressionData(adUnitId, "Rewarded Video"));
        listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward(true));
        listener.onRewardedVideoClosed(adUnitId);
    }
}
