/*
 * Singleton bridge between the Cocos2d-x JavaScript side and native services. Static methods
 * called from script post work to the UI thread to drive billing through InappUtil and ads through
 * MopubAd, and results return as JavaScript strings evaluated on the GL thread. init must run
 * before any static method, because every one of them dereferences _instance and its helpers.
 * Purchase and consume results share one pair of forwarding methods, whether they come from a new
 * purchase or from repairPurchase. logEvent fans one key/value pair out to several analytics
 * senders on a background thread, and the activity lifecycle is forwarded to the ad and analytics
 * helpers.
 */
package com.renvanex;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class Sdk {

    private AppActivity context;
    private MopubAd mopubAd;
    private GoogleSdk googleSdk;
    private AppsFlyer appsFlyer;

    // ================= 单例 ==================
    private static Sdk _instance = null;

    /**
     * Creates the instance on the first call, and later calls return the same object. The static
     * methods read _instance directly, so getInstance().init must have run before any of them.
     */
    public static Sdk getInstance() {
        if (_instance == null) {
            _instance = new Sdk();
        }
        return _instance;
    }

    /**
     * The helpers are created before setMopubCallback, which posts initMopub to the UI thread
     * through _instance.mopubAd. _instance.context here is this context only when init is called
     * on the object returned by getInstance.
     */
    public void init(AppActivity context) {
        this.context = context;
        mopubAd = new MopubAd(context);
        appsFlyer = new AppsFlyer(context);
        googleSdk = new GoogleSdk(context);

        setMopubCallback();
        InappUtil.getInstance().init(_instance.context, "YOUR_GOOGLE_PLAY_LICENSE_KEY");
    }

    public static void initPurchase(String cfg) {

    }

    /**
     * Produces a quoted, escaped JavaScript string literal. String.valueOf turns null into the
     * text null, so a null argument arrives in script as the string "null", not as JavaScript
     * null.
     */
    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Starts the billing flow on the UI thread. Its purchase and consume results are forwarded
     * through purchaseCallback and consumeCallback.
     */
    public static void purchase(final String sku, final String payload, final int type) {
        _instance.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InappUtil.getInstance().purchase(sku, payload, type, new InappUtil.ResultCallBack() {

                    @Override
                    public void purchaseResult(boolean isSuccess, String itemType, String sku, String token, String orderId, String packageName, String payload) {
                        Sdk._instance.purchaseCallback(isSuccess, itemType, sku, token, orderId, packageName, payload);
                    }

                    @Override
                    public void consumeResult(boolean isSuccess, String itemType, String sku, String token, String orderId, String packageName, String payload) {
                        Sdk._instance.consumeCallback(isSuccess , itemType , sku , token , orderId , packageName , payload);
                    }
                });
            }
        });
    }

    public static void consumePurchase(final String sku) {
        _instance.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InappUtil.getInstance().consumePurchase(sku);
            }
        });
    }

    public static void getProductDetails(final String cfg) {
        _instance.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InappUtil.getInstance().getProductDetails(cfg , new InappUtil.ProductDetailsCallBack(){

                    @Override
                    public void productDetailsResult(String json) {
                        Sdk._instance.productDetailsCallback(json);
                    }
                });
            }
        });
    }


    /**
     * Uses the same result forwarding as purchase, so script receives repaired results through the
     * same purchaseCallBack and consumePurchaseCallBack calls as new ones.
     */
    public static void repairPurchase(final String cfg) {
        _instance.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InappUtil.getInstance().repairPurchase(cfg , new InappUtil.ResultCallBack(){

                    @Override
                    public void purchaseResult(boolean isSuccess, String itemType, String sku, String token, String orderId, String packageName, String payload) {
                        Sdk._instance.purchaseCallback(isSuccess, itemType, sku, token, orderId, packageName, payload);
                    }

                    @Override
                    public void consumeResult(boolean isSuccess, String itemType, String sku, String token, String orderId, String packageName, String payload) {
                        Sdk._instance.consumeCallback(isSuccess , itemType , sku , token , orderId , packageName , payload);
                    }
                });
            }
        });
    }

    /**
     * success is sent as a quoted string, so script sees "true" or "false" rather than a boolean.
     * The other fields go through jsString. Example: a successful purchase with sku gem_1 yields
     * {success: "true", ..., sku : "gem_1", ...}.
     */
    private void purchaseCallback(final boolean isSuccess, final String itemType, final String sku, final String token, final String orderId, final String packageName, final String payload) {
        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.Pay.purchaseCallBack({success: \"" + isSuccess + "\",itemType: " + jsString(itemType) + ", sku : " + jsString(sku) + ", token : " + jsString(token) + ", orderId : " + jsString(orderId) + ", packageName : " + jsString(packageName) + ",payload : " + jsString(payload) + "})");
            }
        });
    }


    /**
     * Same object shape as purchaseCallback, delivered to consumePurchaseCallBack instead.
     */
    private void consumeCallback(final boolean isSuccess, final String itemType, final String sku, final String token, final String orderId, final String packageName, final String payload) {
        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.Pay.consumePurchaseCallBack({success: \"" + isSuccess + "\",itemType:" + jsString(itemType) + ", sku : " + jsString(sku) + ", token : " + jsString(token) + ", orderId : " + jsString(orderId) + ", packageName : " + jsString(packageName) + ",payload : " + jsString(payload) + "})");
            }
        });
    }


    /**
     * json is inserted unquoted, so it must already be valid JavaScript, unlike the
     * jsString-quoted fields above.
     */
    private void productDetailsCallback(final String json) {
        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.Pay.productDetailsCallBack(" + json + ")");
            }
        });
    }


    /**
     * Posted to the UI thread so initMopub, including SDK initialization, runs there. Each
     * callback method below switches to the GL thread before calling into window.Ad.
     */
    public void setMopubCallback() {
        _instance.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _instance.mopubAd.initMopub(new MopubAd.rewardVideoCallback() {
                    @Override
                    public void rewardVideoShowSuccess(final String adUnitId, final Boolean clickAd) {
                        _instance.context.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // click is sent as the string "true" or "false", not as a boolean.
                                Cocos2dxJavascriptJavaBridge.evalString("window.Ad.RewardVideoShowSuccess({adUnitId: " + jsString(adUnitId) + ",click:\"" + String.valueOf(clickAd) + "\"})");
                            }
                        });
                    }

                    @Override
                    public void rewardVideoShowFailed(final String adUnitId, final Boolean clickAd, final int errorCode) {
                        _instance.context.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // errorCode is quoted as well. "-100" means no playback error was
                                // recorded during the show.
                                Cocos2dxJavascriptJavaBridge.evalString("window.Ad.RewardVideoShowFailed({adUnitId: " + jsString(adUnitId) + ",click:\"" + String.valueOf(clickAd) + "\", errorCode : \"" + errorCode + "\"})");
                            }
                        });
                    }

                    @Override
                    public void rewardVideoGetReward(final String adUnitId) {
                        _instance.context.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("window.Ad.RewardVideoGetReward({adUnitId: " + jsString(adUnitId) + "})");
                            }
                        });
                    }

                    @Override
                    public void rewardVideoLoadSuccess(final String adUnitId) {
                        _instance.context.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("window.Ad.RewardVideoLoadSuccess({adUnitId: " + jsString(adUnitId) + "})");
                            }
                        });
                    }

                    @Override
                    public void rewardVideoLoadFailed(final String adUnitId) {
                        _instance.context.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("window.Ad.RewardVideoLoadFailed({adUnitId: " + jsString(adUnitId) + "})");
                            }
                        });
                    }

                    @Override
                    public void mopubInitSuccess() {
                        _instance.context.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("window.Ad.MopubInitSuccess()");
                            }
                        });
                    }
                });
            }
        });

    }

    public static void loadRewardVideo(final String adUnitId) {
        _instance.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _instance.mopubAd.loadRewardVideo(adUnitId);
            }
        });
    }

    public static void showRewardVideo(final String adUnitId) {
        Log.d("debug", "showRewardVideo: ");
        _instance.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _instance.mopubAd.showRewardVideo(adUnitId);
            }
        });
    }

    /**
     * Runs on the calling thread, unlike load and show, which post to the UI thread.
     */
    public static boolean isRewardVideoReady(final String adUnitId) {
        Log.d("debug", "isRewardVideoReady: ");
        return _instance.mopubAd.hasRewardVideo(adUnitId);
    }


    /**
     * adUnitId is ignored, because MopubAd holds a single interstitial.
     */
    public static boolean isInterstitialReady(final String adUnitId) {
            Log.d("debug", "isInterstitialReady: ");
            return _instance.mopubAd.isInterstitialReady();
    }


    public static void showInterstitial() {
        _instance.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _instance.mopubAd.showInterstitial();
            }
        });

    }

    /**
     * The three Google calls run on the caller's thread with no UI-thread hop.
     */
    public static void googleGameSignIn() {
        _instance.googleSdk.login();
    }

    public static void saveCloud(String dataName , String data) {
        _instance.googleSdk.saveCloud(dataName ,data);
    }

    public static void readCloud(String dataName) {
        _instance.googleSdk.readCloud(dataName);
    }


    /**
     * A new thread is started for each call, so the script caller does not wait for the senders.
     * value is expected to be a JSON object string.
     */
    public static void logEvent(final String key, final String value) {
        new Thread(new Runnable() {
            public void run() {
                Top1Analysis.sendEvent(key, value);
                Gson gson = new Gson();
                // The raw HashMap class is the target type, so Gson picks its default types for
                // the values. A null, empty or non-object value yields null, and appsFlyer then
                // receives null.
                Type type = HashMap.class;
                HashMap<String, Object> eventValues = null;
                try {
                    eventValues = gson.fromJson(value, type);
                } catch (JsonParseException e) {
                    // eventValues stays null
                }
                _instance.appsFlyer.sendEvent(key, eventValues);
                // The raw value string is passed on unchanged, with "1" as the second argument.
                AppActivity.facebooklogEvent(key, "1", value);
            }
        }).start();
    }


    /**
     * Lifecycle hooks forward to mopubAd, which init creates, so they must not be called before
     * init.
     */
    public void onResume() {
        mopubAd.onResume();
        Top1Analysis.onResume();
    }

    public void onPause() {
        mopubAd.onPause();
    }

    public void onStop() {
        mopubAd.onStop();
        Top1Analysis.onStop();
    }

    public void onBackPressed() {
        mopubAd.onBackPressed();
    }

    /**
     * Every activity result goes to both the Google helper and the billing helper, in that order.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        _instance.googleSdk.onActivityResult(requestCode, resultCode, data);
        InappUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
