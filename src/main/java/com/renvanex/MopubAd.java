/*
 * Wraps the MoPub SDK for one activity. initMopub starts the SDK, registers one rewarded-video
 * listener, an impression listener and one interstitial, and routes ad events to a
 * rewardVideoCallback supplied by the caller. Rewarded-video outcome is tracked in static fields:
 * showRewardVideo resets them, the completion, click and playback-error events update them, and
 * the close event reads them to report either success or failure. Impression data captured by the
 * impression listener is held until a rewarded video or interstitial closes, then passed to the
 * JavaScript side. The activity must forward its lifecycle calls through the last four methods.
 */
package com.renvanex;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;

import java.util.Set;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;

/**
 * Mopub广告
 */
public class MopubAd {

    private static final String TAG = "Mopub";
    /**
     * Passed to SdkConfiguration.Builder as the ad unit used to initialize the SDK.
     */
    private static String REWARD_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";
    /**
     * Set only from reward.isSuccessful() on completion. A close with no successful completion
     * since the last showRewardVideo is reported as a failure.
     */
    private static boolean showSuccess;// 是否展示成功
    /**
     * Reported with both close outcomes. Cleared on each show and set by a click during it.
     */
    private static boolean clickAd;
    /**
     * -100 means no playback error was reported during the current show. Otherwise it holds the
     * SDK's integer error code, which is passed along when the close is reported as a failure.
     */
    private static int videoErrorCode = -100;
    /**
     * Pretty-printed JSON of the latest impression, and empty when nothing is pending. Each
     * impression overwrites it, so only the newest one is sent on the next close.
     */
    private static String strILRD = "";

    private AppActivity context;
    private rewardVideoCallback callback;
    private MoPubInterstitial mInterstitial;
    private MoPubInterstitial.InterstitialAdListener interstitialListener;
    private ImpressionListener mImpressionListener;

    public MopubAd(AppActivity context) {
        this.context = context;
    }

    /**
     * Receiver of ad events. Sdk's implementation forwards each one to JavaScript.
     * rewardVideoLoadFailed is called from a separate background thread, not from the SDK's
     * callback.
     */
    public interface rewardVideoCallback {
        void rewardVideoShowSuccess(String adUnitId, Boolean clickAd);

        void rewardVideoShowFailed(String adUnitId, Boolean clickAd, int errorCode);

        void rewardVideoGetReward(String adUnitId);

        void rewardVideoLoadSuccess(String adUnitId);

        void rewardVideoLoadFailed(String adUnitId);

        void mopubInitSuccess();
    }

    /**
     * Must run before the interstitial methods below, because it creates mInterstitial.
     * isInterstitialReady, showInterstitial and loadInterstitial dereference it.
     */
    public void initMopub(rewardVideoCallback callback) {
        this.callback = callback;
        final rewardVideoCallback cb = this.callback;
        SdkConfiguration.Builder configBuilder = new SdkConfiguration.Builder(REWARD_UNIT_ID);
        SdkConfiguration configBuild = configBuilder.build();
        MoPub.initializeSdk(this.context, configBuild, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                Log.d(TAG, "onInitializationFinished: ");
                cb.mopubInitSuccess();
                // mInterstitial is assigned near the end of this method. This first interstitial
                // load relies on that assignment having happened before initialization finishes.
                // Later loads come from dismissal and from failure retries.
                mInterstitial.load();
            }
        });
        // Runs after this.callback is set, because the listener captures the callback when it is
        // created.
        setRewardVideoListener();

        mImpressionListener = new ImpressionListener() {
            @Override
            public void onImpression(@NonNull String adUnitId,
                                     @Nullable ImpressionData impressionData) {
                Log.i("ILRD", "impression for adUnitId= " + adUnitId);
                // With no data, strILRD keeps whatever value it already had.
                if (impressionData == null) {
                    Log.w("ILRD", "impression data not available for adUnitId= " + adUnitId);
                    return;
                }
                try {
                    Log.i("ILRD", "impression data adUnitId= " + adUnitId + "data=\n" + impressionData.getJsonRepresentation().toString(2));
                    // The JSON text is later spliced into a JavaScript call, where it is read as
                    // an object literal.
                    strILRD = impressionData.getJsonRepresentation().toString(2);
                } catch (JSONException e) {
                    // On a formatting failure, strILRD is left unchanged.
                    Log.e("ILRD", "Can't format impression data. e=" + e.toString());
                }
            }
        };
        ImpressionsEmitter.addListener(mImpressionListener);

        mInterstitial = new MoPubInterstitial(this.context, "YOUR_MOPUB_INTERSTITIAL_UNIT_ID");
        setInterstitialListener();
    }

    /**
     * data is inserted unquoted as the call argument, so it must be a valid JavaScript expression,
     * such as the JSON held in strILRD. Evaluation is posted to the Cocos2d-x GL thread.
     */
    public void sendILRDData(final String data) {
        Log.d("ILRD", "sendILRDData..");
        this.context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.Analysis.sendILRDData(" + data + ")");
            }
        });
    }

    public static boolean hasRewardVideo(String adUnitId) {
        return MoPubRewardedVideos.hasRewardedVideo(adUnitId);
    }

    /**
     * Resets per-show state before showing, so the close event reports only this show. Unless
     * events arrive during the show, the close reports errorCode -100, no click and failure.
     */
    public static void showRewardVideo(String adUnitId) {
        Log.d(TAG, "showRewardVideo: " + adUnitId);
        showSuccess = false;
        clickAd = false;
        videoErrorCode = -100;
        MoPubRewardedVideos.showRewardedVideo(adUnitId);
    }

    public static void loadRewardVideo(String adUnitId) {
        Log.d(TAG, "loadRewardVideo: " + adUnitId);
        MoPubRewardedVideos.loadRewardedVideo(adUnitId);
    }

    private MoPubRewardedVideoListener rewardedVideoListener;
    /**
     * Replaces the SDK's single global rewarded-video listener. The listener captures callback as
     * it is at this moment, so callback must be set first, as initMopub does.
     */
    public void setRewardVideoListener() {
        final rewardVideoCallback cb = this.callback;
        rewardedVideoListener = new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess(String adUnitId) {
                Log.d(TAG, "onRewardedVideoLoadSuccess: " + adUnitId);
                cb.rewardVideoLoadSuccess(adUnitId);
            }

            @Override
            public void onRewardedVideoLoadFailure(final String adUnitId, MoPubErrorCode code) {
                Log.d(TAG, "onRewardedVideoLoadFailure: " + code);
                // report the failure after a delay
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000L);
                            cb.rewardVideoLoadFailed(adUnitId);
                        } catch (Exception e) {
                        }
                    }
                };
                thread.start();
            }

            @Override
            public void onRewardedVideoStarted(String adUnitId) {
                Log.d(TAG, "onRewardedVideoStarted: " + adUnitId);
            }

            @Override
            public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
                Log.d(TAG, "onRewardedVideoPlaybackError: ");
                // Kept for the close event, which reports it when no successful completion
                // arrived.
                videoErrorCode = errorCode.getIntCode();
            }

            @Override
            public void onRewardedVideoClicked(@NonNull String adUnitId) {
                Log.d(TAG, "onRewardedVideoClicked: ");
                clickAd = true;
            }

            @Override
            public void onRewardedVideoClosed(String adUnitId) {
                Log.d(TAG, "onRewardedVideoClosed: " + adUnitId);
                // Relies on onRewardedVideoCompleted having run before close to set showSuccess.
                // Example: a video closed early with no completion keeps false from
                // showRewardVideo and reports failure with errorCode -100, unless a playback error
                // changed it.
                if (showSuccess) {
                    cb.rewardVideoShowSuccess(adUnitId, clickAd);
                    // Impression data is sent only after a successful show, then cleared so it
                    // goes out once.
                    if (strILRD != "") {
                        sendILRDData(strILRD);
                        strILRD = "";
                    }
                } else {
                    cb.rewardVideoShowFailed(adUnitId, clickAd, videoErrorCode);
                }
            }

            @Override
            public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
                // Only the first id in the set is used, both in the log and for the reward, so
                // adUnitIds must be non-empty.
                Log.d(TAG, "onRewardedVideoCompleted: " + adUnitIds.toArray()[0] + "succ:" + reward.isSuccessful());
                showSuccess = reward.isSuccessful();
                if (showSuccess) {
                    cb.rewardVideoGetReward((String) adUnitIds.toArray()[0]);
                }
            }
        };
        MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);
    }

    /**
     * mInterstitial is null until initMopub has run.
     */
    public boolean isInterstitialReady() {
        return mInterstitial.isReady();
    }

    /**
     * Does nothing when no interstitial is loaded.
     */
    public void showInterstitial() {
        if (isInterstitialReady()) {
            mInterstitial.show();
        }
    }

    public void loadInterstitial() {
        mInterstitial.load();
    }

    public void setInterstitialListener() {
        interstitialListener = new MoPubInterstitial.InterstitialAdListener() {

            @Override
            public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
                Log.d(TAG, "onInterstitialLoaded: ");
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
                Log.d(TAG, "onInterstitialFailed: " + moPubErrorCode);
                // retry loading after a delay
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000L);
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mInterstitial.load();
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                };
                thread.start();
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
                Log.d(TAG, "onInterstitialShown: ");
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
                Log.d(TAG, "onInterstitialClicked: ");
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
                Log.d(TAG, "onInterstitialDismissed: ");
                // Unlike the rewarded path, impression data is sent on every dismissal, whatever
                // the outcome.
                if (strILRD != "") {
                    sendILRDData(strILRD);
                    strILRD = "";
                }
                // Reloads at once so the next showInterstitial has an ad ready.
                mInterstitial.load();
            }
        };

        mInterstitial.setInterstitialAdListener(interstitialListener);
    }

    /**
     * Lifecycle forwarding to the SDK. The host activity has to call these four methods itself.
     */
    public void onResume() {
        MoPub.onResume(this.context);
    }

    public void onPause() {
        MoPub.onPause(this.context);
    }

    public void onStop() {
        MoPub.onStop(this.context);
    }

    public void onBackPressed() {
        MoPub.onBackPressed(this.context);
    }
}
