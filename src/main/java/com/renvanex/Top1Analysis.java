/*
 * Collects events handed in by the app, stamps each with device and app details read once at
 * construction, and uploads them in signed JSON batches from one background thread. Two in-memory
 * queues swap roles through a shared flag: sendEvent adds to the queue the sender is not reading,
 * and after each send round the thread flips the flag. init must run first; until then getInstance
 * returns null and sendEvent does nothing. onStop moves both queues into SharedPreferences and
 * pauses sending, onResume lets sending go on, and each round first folds the stored queue for the
 * current letter back into memory.
 */
package com.renvanex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 数据统计
 */
public class Top1Analysis {
    /**
     * 数据统计的静态实例
     */
    private static Top1Analysis _instance;
    /**
     * Set in init and used by readCache, saveCache and removeCache, which keep each queue as a
     * JSON list under "_cache_seq_" plus the queue letter.
     */
    private static SharedPreferences _sharedPreferences;

    /**
     * 游戏id
     */
    private String _appId;

    /**
     * 私钥
     */
    private String _privateKey;

    /**
     * 平台 Android IOS
     */
    private String _platform;

    /**
     * androidId 用于标识设备
     */
    private String _androidId;

    /**
     * 谷歌广告标识符
     */
    private String _gaid;

    /**
     * 操作系统版本
     */
    private String _osVersion;

    /**
     * 设备品牌
     */
    private String _equipmentBrand;

    /**
     * 设备型号
     */
    private String _equipmentModel;

    /**
     * 渠道id
     */
    private String _channelId;

    /**
     * 语言
     */
    private String _lang;

    /**
     * 应用版本号
     */
    private String _appVersionCode;

    /**
     * 应用版本字符串
     */
    private String _appVersionName;

    /**
     * 时区
     */
    private String _timeZone;

    /**
     * Guards the flag that names the queue being drained; the sender thread flips it under this
     * lock, and _pushEventToSend reads it under this lock to pick the other queue.
     */
    private final SequenceLocker _sequenceLocker = new SequenceLocker();
    /**
     * Held by trySendEvents while it picks and slices a batch and while it removes a sent batch,
     * and by onStop and onResume, so the queues cannot be moved to the cache in the middle of a
     * slice.
     */
    private final BackgroundLocker _backgroundLocker = new BackgroundLocker();
    /**
     * Drained while the flag is 'A' and filled while it is 'B'; holds at most MAX_SEQUENCE_SIZE
     * events, and further ones are dropped.
     */
    private final ArrayList<EventParams> _msgSequenceA = new ArrayList<EventParams>();
    /**
     * Mirror of _msgSequenceA: drained under 'B', filled under 'A'.
     */
    private final ArrayList<EventParams> _msgSequenceB = new ArrayList<EventParams>();

    /**
     * Endpoint for the batch POSTs in trySendEvents.
     */
    private String serverPath = "https://analysis.example/log/push";

    /**
     * 消息队列最大长度
     */
    private int MAX_SEQUENCE_SIZE = 5000;

    /**
     * 是否处于后台状态
     */
    class BackgroundLocker {
        /**
         * While true, trySendEvents returns at once without sending; onStop sets it and onResume
         * clears it.
         */
        public boolean _backgroundFlag = false;
    }

    /**
     * 双序列发送标记
     */
    class SequenceLocker {
        /**
         * 'A' means the sender drains _msgSequenceA and new events go into _msgSequenceB; 'B'
         * means the reverse.
         */
        public char _sequenceSendFlag = 'A';
    }

    /**
     * 上报参数
     */
    class EventParams {
        /**
         * Milliseconds since the epoch, taken from Date when the event is queued.
         */
        public long cts = 0;            //事件记录时的设备时间戳
        /**
         * Stays null when the caller's string does not parse as a JSON object.
         */
        public JsonObject params;       //事件具体内容
        public String appid = "";
        public String pf = "";
        public String aid = "";         //android id
        public String gaid = "";        //google ad id
        public String aon = "";         //操作系统版本，如ios9.0
        public String b = "";           //设备品牌
        public String m = "";           //设备型号
        public String e_id = "";        //事件id
        public String lang = "";        //语言
        public String pvc = "";         //版本号数字
        public String pvn = "";         //版本信息,例如1.0.0
        public String tz = "";          //时区
        /**
         * uuid, idfa, idfv and cid are never assigned by _pushEventToSend, so they are uploaded as
         * empty strings.
         */
        public String uuid = "";        //设备uuid
        public String idfa = "";        //苹果 IDFA
        public String idfv = "";        //苹果 IDFV
        public String cid = "";         //渠道id
    }

    /**
     * 单例
     */
    public static Top1Analysis getInstance() {
        // Null until init has run.
        return _instance;
    }

    /**
     * 初始化
     */
    public static void init(String appId, String privateKey, Context context) {

        // The instance and the preferences are both set before the thread starts, because
        // trySendEvents uses both on its first round.
        _instance = new Top1Analysis(appId, privateKey, context);
        _sharedPreferences = context.getSharedPreferences("__top1_analysis", Context.MODE_PRIVATE);
        // The sender thread never ends; each round sends at most one batch of up to 20 events from
        // the current queue and then flips the flag, and any exception is printed before the loop
        // goes on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true){
                    try{
                        trySendEvents();
                        // Flipping under the lock makes the queue just drained start collecting
                        // new events, while the queue that collected them is drained next.
                        synchronized (_instance._sequenceLocker) {
                            switch (_instance._sequenceLocker._sequenceSendFlag) {
                                case 'A':
                                    _instance._sequenceLocker._sequenceSendFlag = 'B';
                                    break;
                                case 'B':
                                    _instance._sequenceLocker._sequenceSendFlag = 'A';
                                    break;
                            }
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * 发送消息
     */
    public static void sendEvent(String e_id, String jsonStr) {
        // Events sent before init are dropped without notice.
        if (_instance != null) {
            _instance._pushEventToSend(e_id, jsonStr);
        }
    }

    /**
     * 把消息插入双序列等待发送
     */
    private void _pushEventToSend(String e_id, String json) {
        // Every device field is copied from values fixed at construction; only cts, e_id and
        // params differ between events.
        Gson gson = new Gson();
        EventParams eventParams = new EventParams();
        eventParams.aid = _androidId;
        eventParams.aon = _osVersion;

        eventParams.pf = _platform;
        eventParams.appid = _appId;
        eventParams.b = _equipmentBrand;
        eventParams.m = _equipmentModel;
        eventParams.gaid = _gaid;
        eventParams.lang = _lang;
        eventParams.pvc = _appVersionCode;
        eventParams.pvn = _appVersionName;
        eventParams.tz = _timeZone;
        eventParams.cts = new Date().getTime();

        eventParams.e_id = e_id;
        try {
            eventParams.params = gson.fromJson(json, JsonObject.class);
        } catch (JsonParseException e) {
            // not a JSON object: the event is sent without params
        }

        // The event goes to the queue opposite the flag: with 'A' the sender reads _msgSequenceA,
        // so the event lands in _msgSequenceB. Once that queue holds 5000 entries the event is
        // discarded without notice.
        synchronized (_instance._sequenceLocker) {
            switch (_instance._sequenceLocker._sequenceSendFlag) {
                case 'A':
                    if (_msgSequenceB.size() < MAX_SEQUENCE_SIZE)
                        _msgSequenceB.add(eventParams);
                    break;
                case 'B':
                    if (_msgSequenceA.size() < MAX_SEQUENCE_SIZE)
                        _msgSequenceA.add(eventParams);
                    break;
            }
        }
    }

    /**
     * 尝试发送消息
     */
    private static void trySendEvents(){
        // The empty list is replaced by the chosen live queue, so the later removeAll edits that
        // queue itself.
        List<EventParams> msgSequence = new ArrayList<EventParams>();
        List<EventParams> sendList;
        Gson gson = new Gson();

        synchronized (_instance._backgroundLocker){
            if(_instance._backgroundLocker._backgroundFlag)
                return;

            switch (_instance._sequenceLocker._sequenceSendFlag){
                case 'A':
                    msgSequence = _instance._msgSequenceA;
                    break;
                case 'B':
                    msgSequence = _instance._msgSequenceB;
                    break;
            }
            // Stored events for the same letter are appended behind the in-memory ones and the
            // stored copy is deleted, so each event sits in one place only; with 3 in memory and
            // 30 stored, the queue holds 33 and the first 20 (3 from memory, 17 stored) go out
            // this round.
            List<EventParams> cacheList = _instance.readCache(_instance._sequenceLocker._sequenceSendFlag);
            if(cacheList.size() > 0){
                msgSequence.addAll(cacheList);
                _instance.removeCache(_instance._sequenceLocker._sequenceSendFlag);
                Log.d("TOP1LOG", "缓存数据已追加至内存队列");
            }

            // An empty queue ends the round here, and the loop then flips the flag.
            if(msgSequence.size() == 0)
                return;

            // 每次最多发送20条
            sendList = new ArrayList<EventParams>(msgSequence.subList(0, Math.min(msgSequence.size(), 20)));
        }
        // The batch was copied under the lock, so the network call below runs without holding it
        // while new events keep going to the other queue.
        long timeSpan = new Date().getTime();
        JsonObject resultObj = new JsonObject();
        resultObj.add("msg", gson.toJsonTree(sendList));
        resultObj.addProperty("timeSpan", timeSpan);

        try {
            // The signature is the MD5 hex of the millisecond timestamp, "&" and the private key;
            // a timestamp of 1000 hashes "1000&" followed by the key. If hashing throws, the batch
            // goes out without "sign".
            resultObj.addProperty("sign", _instance.getMD5Str(timeSpan + "&" + _instance._privateKey));
        }catch (Exception e){
            e.printStackTrace();
        }

        String uploadJson = gson.toJson(resultObj);
        Log.d("TOP1LOG", uploadJson);

        HttpURLConnection connection = null;
        PrintWriter out = null;
        BufferedReader in = null;
        StringBuilder result = new StringBuilder();
        try {
            URL url = new URL(_instance.serverPath);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-type", "application/json");
            // Connecting and reading each time out after 6 seconds; a timeout throws into the
            // catch below and leaves the batch queued.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            out = new PrintWriter(connection.getOutputStream());

            out.print(uploadJson);
            out.flush();

            in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String inputLine;

            while (  (inputLine  =  in.readLine())   !=   null ){
                result.append(inputLine);
            }

            inputLine = result.toString().trim();
            Log.d("TOP1LOG", "response:" + inputLine);
            Log.d("TOP1LOG", "response:" + connection.getResponseCode());
            // Removal needs both an HTTP 2xx status and a 2xx "code" field in the JSON body; any
            // other outcome, including a body without "code", leaves the batch in its queue to be
            // resent on a later round for the same letter.
            if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
                JsonObject responseObj = gson.fromJson(inputLine, JsonObject.class);
                Log.d("TOP1LOG", "ResponseCode:" + responseObj.get("code").getAsInt());
                if (responseObj.get("code").getAsInt() >= 200 && responseObj.get("code").getAsInt() < 300){
                    // 发送成功，从队列中移除已发送的消息
                    synchronized (_instance._backgroundLocker) {
                        // removeAll matches by object identity, since EventParams keeps Object
                        // equality, so it removes exactly the sent objects; it returns false when
                        // onStop has already emptied the queue.
                        if (!msgSequence.removeAll(sendList)) {
                            // onStop has meanwhile moved the queue, this batch first, to the cache
                            char flag = _instance._sequenceLocker._sequenceSendFlag;
                            List<EventParams> cache = _instance.readCache(flag);
                            _instance.removeCache(flag);
                            // The stored list is removed before saving because saveCache appends
                            // to what is stored; skipping the first sendList.size() entries drops
                            // the sent batch, so 25 stored with 20 sent keeps the last 5.
                            _instance.saveCache(cache.subList(sendList.size(), cache.size()), flag);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The streams and the connection are closed whatever the outcome.
            Log.d("TOP1LOG", "request finished");
            try {
                if (out!=null) {
                    out.close();
                }
                if (in!=null) {
                    in.close();
                }
                if (connection!=null){
                    connection.disconnect();
                }
            }
            catch (Exception e2){
                e2.printStackTrace();
            }
        }
    }

    /**
     * 进入后台，把内存队列保存到本地缓存
     */
    public static void onStop(){
        if (_instance != null){
            // Holding both locks keeps the sender from slicing a batch and producers from adding
            // while the queues are copied out and cleared; events queued later while in the
            // background stay in memory until sending resumes.
            synchronized (_instance._backgroundLocker){
                _instance._backgroundLocker._backgroundFlag = true;
                synchronized (_instance._sequenceLocker) {
                    Log.d("TOP1LOG", "进入后台");
                    // Each queue is stored under its own letter, so after onResume trySendEvents
                    // restores it when the flag next names that letter.
                    if (_instance._msgSequenceA.size() > 0) {
                        _instance.saveCache(_instance._msgSequenceA, 'A');
                        _instance._msgSequenceA.clear();
                    }
                    if (_instance._msgSequenceB.size() > 0) {
                        _instance.saveCache(_instance._msgSequenceB, 'B');
                        _instance._msgSequenceB.clear();
                    }
                }
            }
        }
    }

    /**
     * 返回前台
     */
    public static void onResume(){
        if (_instance != null){
            synchronized (_instance._backgroundLocker){
                Log.d("TOP1LOG", "返回前台");
                // Clearing the flag lets the next round send again, starting with any list stored
                // for the current letter.
                _instance._backgroundLocker._backgroundFlag = false;
            }
        }
    }

    /**
     * 从本地缓存读取数据
     */
    private List<EventParams> readCache(char sequenceFlag){
        List<EventParams> msgSequence = new ArrayList<EventParams>();
        Gson gson = new Gson();

        // A missing key yields the empty default and therefore an empty list.
        String cache = _sharedPreferences.getString("_cache_seq_" + sequenceFlag,"");
        if( cache != null && !cache.isEmpty()){
            msgSequence = gson.fromJson(cache, new TypeToken<List<EventParams>>() {}.getType());
        }
        return msgSequence;
    }

    /**
     * 保存数据本地
     */
    private void saveCache(List<EventParams> msgSequence, char sequenceFlag){
        Gson gson = new Gson();

        // The limit is checked against what is already stored, not the combined size: 4999 stored
        // plus 100 new writes 5099, while 5000 stored drops all 100. commit writes synchronously.
        List<EventParams> cache = this.readCache(sequenceFlag);
        if(cache.size() < MAX_SEQUENCE_SIZE){
            cache.addAll(msgSequence);
            _sharedPreferences.edit().putString("_cache_seq_" + sequenceFlag, gson.toJson(cache)).commit();
        }
        Log.d("TOP1LOG", "保存缓存队列:" + sequenceFlag);
    }

    /**
     * 删除本地缓存
     */
    private void removeCache(char sequenceFlag){
        Log.d("TOP1LOG", "移除缓存队列:" + sequenceFlag);
        _sharedPreferences.edit().remove("_cache_seq_" + sequenceFlag).commit();
    }

    private Top1Analysis(String appId, String privateKey, Context context) {
        _appId = appId;
        _privateKey = privateKey;

        _platform = "Android";
        _androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // If Play services are unavailable or the lookup fails, _gaid stays null and events
            // carry a null gaid.
            AdvertisingIdClient.Info info=AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            _gaid=info.getId();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        _osVersion = Build.VERSION.RELEASE;
        _equipmentBrand = Build.BRAND;
        _equipmentModel = Build.MODEL;
        _channelId = "";
        _lang = Locale.getDefault().getLanguage();
        try{
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is sent as its decimal string, so 12 becomes "12"; if the package lookup
            // fails, both version fields stay null.
            _appVersionCode = String.valueOf(packageInfo.versionCode);
            _appVersionName = packageInfo.versionName;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        _timeZone = TimeZone.getDefault().getID();

    }

    /**
     * Returns the lowercase hex MD5 of str, 32 characters long.
     */
    private String getMD5Str(String str) throws Exception {
        MessageDigest messageDigest;
        StringBuilder md5StrBuff = new StringBuilder();
        try {
            try {
                messageDigest = MessageDigest.getInstance("MD5");
            } catch (Exception e) {
                System.out.println(e.toString());
                e.printStackTrace();
                // If the MD5 algorithm is unavailable, an empty string is returned instead of an
                // exception.
                return "";
            }
            // Each char is cut to its low 8 bits rather than encoded, so ASCII input hashes as its
            // own bytes while wider characters lose their upper bits.
            char[] strCharArray = str.toCharArray();
            byte[] byteArray = new byte[strCharArray.length];
            for (int i = 0; i < strCharArray.length; i++) {
                byteArray[i] = (byte) strCharArray[i];
            }
            byte[] md5Bytes = messageDigest.digest(byteArray);
            for (int i = 0; i < md5Bytes.length; i++) {
                // Masking with 0xff turns the signed byte into 0..255; values under 16 get a
                // leading zero so every byte gives two hex digits, e.g. 0x0a gives "0a".
                int val = md5Bytes[i] & 0xff;
                if (val < 16) {
                    md5StrBuff.append("0");
                }
                md5StrBuff.append(Integer.toHexString(val));
            }

        } catch (Exception e) {
            // Any other failure is rethrown as a plain Exception carrying the cause's text.
            throw new Exception("MD5加密出现错误，" + e.toString());
        }
        return md5StrBuff.toString();
    }
}
