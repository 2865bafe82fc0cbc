/*
 * Gathers app-wide constants and mutable static state, builds storage paths under the app's
 * external files directory, and creates configured OkHttp clients. Every path helper except
 * SD_PATH returns null when Android reports no external files directory, and RES_PATH builds on
 * BASE_PATH, so callers must handle null. The non-final static fields, such as the ad counters and
 * the SAVE_ values, are plain fields shared by the whole process and can be changed by any caller.
 * Each getHeader call builds a new client that logs, caches and adds identifying headers to every
 * network request.
 */
package com.brivirio.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.brivirio.signle.delicious.BuildConfig;
import com.jijon.util.UUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class UDefine {
    public static final Boolean FILE_ENCRYPTION = true;
    public static boolean isPhone;

    public static final int DEVICE_VEGA = 0, DEVICE_SAMSUNG = 1, DEVICE_LG = 2;


    /**
     * CTER_EMPTY is -1, outside the 0 to 2 range of the position codes, so it cannot be mistaken
     * for a real position.
     */
    public static final int CTER_CENTER = 0, CTER_LEFT = 1, CTER_RIGHT = 2;
    public static final int CTER_EMPTY = -1;
    public static final String TSTORE_SECRETLOVE = "OA00695714";
    public static final String TSTORE_APPID = "OA00700351";


    public static final String BOOK_INFO = "book_info";

    public static int AD_VIDEO_AD_FREE_NO = 0;
    public static int AD_VIDEO_AD_REGEN = 43200;
    public static int AD_VIDEO_AD_REGEN_TIME = 0;


    public static final int
            ADAPTER_TYPE_HEADER = 0,
            ADAPTER_TYPE_VIEWS = 1;

    /**
     * BuildConfig.MARKET is 1, which matches GOOGLE here.
     */
    public static final int
            GOOGLE = 1, TSTORE = 2;

    public static final String GOOGLE_SECRETLOVE = "com.brivirio.secretlove";
    public static final String FREE_GACHA = "first_gacha";
    public static final String POINT_GACHA = "point_gacha";

    /**
     * getExternalFilesDir is called twice: once for the null check and once to build the path.
     */
    public static String VOICE_PATH(Context mContext) {
        return mContext.getExternalFilesDir(null) != null ? mContext.getExternalFilesDir(null).getPath() + "/voice/" : null;
    }
    public static String BASE_PATH(Context mContext) {
        // With BOOK_ID_EPISODE "7317", this gives the external files directory followed by
        // "/7317/", so each episode build gets its own folder.
        return mContext.getExternalFilesDir(null) != null ? mContext.getExternalFilesDir(null).getPath() + "/" + BuildConfig.BOOK_ID_EPISODE + "/" : null;
    }

    public static String RES_PATH(Context mContext) {
        // TextUtils.isEmpty treats null as empty, so a missing external directory yields null here
        // too, otherwise the base path plus "res/".
        return !TextUtils.isEmpty(BASE_PATH(mContext)) ? BASE_PATH(mContext) + "res/" : null;
    }

    public static String SHARED_PATH(Context mContext) {
        return mContext.getExternalFilesDir(null) != null ? mContext.getExternalFilesDir(null).getPath() + "/shared/" : null;
    }

    public static String SD_PATH(Context mContext) {
        // The context is not used, and the result has no null check, unlike the other path
        // helpers.
        return Environment.getExternalStorageDirectory().toString() + "/download/";
    }

    public static String GACHA_PATH(Context mContext) {
        return mContext.getExternalFilesDir(null) != null ? mContext.getExternalFilesDir(null).getPath() + "/gacha/" : null;
    }

    public static String FILE_JSON(String chapter) {
        // For example, chapter "3" gives "jsonData_3.json"; the name carries no directory.
        return "jsonData_" + chapter + ".json";
    }

    // Shared resources are the ones whose name starts with "ee" or "gg"
    public static boolean isSharedFile(String dir) {
        // indexOf(...) == 0 means the name starts with the prefix, so "ee01" matches but "bee"
        // does not (index 1); a null name throws.
        return (dir.indexOf("ee") == 0 || dir.indexOf("gg") == 0);
    }

    public static final int ADMOB_EMPTY = 0, ADMOB_READAY = 1, ADMOB_LOADDING = 2, ADMOB_WAIT = 3, ADMOB_FREEKEY = 4, ADMOB_END = 5;
    /**
     * Usage starts at 0 against a limit of 5; these are not final, so the limit can be changed at
     * run time while the ORG value keeps the starting one.
     */
    public static int AD_VIDEO_ORG_MAX_COUNT = 5;
    public static int AD_VIDEO_MAX_COUNT = 5;
    public static int AD_VIDEO_USE_COUNT = 0;
    public static int AD_VIDEO_DELAY_TIME = 60;
    public static String AD_VIDEO_LAST_DATE = "0000-00-00 00:00:00";

    public static boolean AGREEMENT_ACTIVITY = false;
    public static final String TEMP_CS_IMAGE = "cs_thumb.jpg";

    // 가챠 포인트
    public static int USER_GACHA_POINT = 0;

    // 이벤트, 공지사항, 알람 설정
    public static final int NOTI_EVENT = 100, NOTI_NOTICE = 200, NOTI_ALARM = 999, NOTI_OVERLAP = 888;

    public static final int
            ACTIVITY_RESULT_SMS_SEND = 100,
            ACTIVITY_RESULT_SMS_SEND_REPLY = 200,
            ACTIVITY_RESULT_SMS_RECEIVE = 300,
            ACTIVITY_RESULT_TEL_SEND = 400,
            ACTIVITY_RESULT_TEL_CALL = 500,
            ACTIVITY_RESULT_CAMERA = 900,
            ACTIVITY_RESULT_GALLERY = 901,
            ACTIVITY_RESULT_CROP = 902,
            ACTIVITY_RESULT_APP_AUTH = 1200,
            ACTIVITY_RESULT_AGREEMENT = 1300,
            ACTIVITY_RESULT_MYINFO = 1400,
            ACTIVITY_PAYMENT_POPUP = 10002;


    // API CHECK
    public static final int
            API_SECRET_MEMBER = 1,
            API_PAYMENT = 2,
            API_PAYMENT_TSTORE = 3,
            API_READ_LOG = 4,
            API_PUSH = 5,
            API_AGREEMENT_CHILD = 6,
            API_AGREEMENT = 7,
            API_MEMBER_LEAVE = 8,
            API_LIST_CID = 9,
            API_CHAPTER = 10,
            API_GACHA_LIST = 11,
            API_GACHA_PAYMENT = 12,
            API_GACHA_INFO = 13,
            API_GACHA_LOG = 14,
            API_GACHA_PAYMENT_TSTORE = 15,
            API_GACHA_POINT_LOG = 16,
            API_USERINFO = 17,
            API_AD_VIDEO = 18,
            API_AD_ERROR = 19;



    public static final int
            ACTIVITY_RESULT_ONESTORE_LOGIN = 10001,
            ACTIVITY_RESULT_ONESTORE_PURCHASE = 10002,
            ACTIVITY_RESULT_CS_SEND = 9000;


    /**
     * These start empty or at 0 and, being static, keep their values only for the life of the
     * process; each main value has a REPLY counterpart.
     */
    public static String SAVE_BGM = "";
    public static String SAVE_BG = "";
    public static String SAVE_CTER = "";
    public static String SAVE_REPLY_CTER = "";
    public static int SAVE_CTER_POS = 0;
    public static int SAVE_REPLY_CTER_POS = 0;

    public static String SAVE_EXTRA = "";
    public static String SAVE_REPLY_EXTRA = "";
    public static int SAVE_EXTRA_POS = 0;
    public static int SAVE_REPLY_EXTRA_POS = 0;

    public static String SAVE_EFFECT = "";
    public static String SAVE_REPLY_EFFECT = "";


    public static OkHttpClient getHeader(Context mContext) {
        // Uses a 20 second read timeout by default.
        return getHeader(mContext, 20);
    }

    public static OkHttpClient getHeader(final Context mContext, int timeOut) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();


        // Full request and response bodies are logged only when the device ID equals one of two
        // fixed values; every other device logs nothing.
        if (UUtil.getDevicesUUID(mContext).equals("356315091955411") ||
                UUtil.getDevicesUUID(mContext).equals("352452071836537")
                ) {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        }else{
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        }


        // The connect and write timeouts stay at 10 seconds and only the read timeout varies; the
        // cache holds up to 10 * 1024 * 1024 = 10485760 bytes in the app cache directory.
        return new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .cache(new Cache(mContext.getCacheDir(), 10 * 1024 * 1024)) // 10 MB
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(timeOut, TimeUnit.SECONDS)

                .addNetworkInterceptor(new Interceptor() {
                    // This runs as a network interceptor, so its headers go only on requests that
                    // actually reach the network.
                    @Override
                    public Response intercept(Chain chain) throws IOException {


                        // The device ID and version name are read again for each request;
                        // max-stale is 60 * 60 * 24 * 7 = 604800 seconds, which is seven days.
                        Request request = chain.request().newBuilder()
                                .addHeader("Z-BOOKPAL-COMICS-" + "APPCODE", BuildConfig.APP_CODE)
                                .addHeader("Z-BOOKPAL-COMICS-" + "APPVER", UUtil.getVersionName(mContext))
                                .addHeader("Z-BOOKPAL-COMICS-" + "MODEL", Build.MODEL + "_" + Build.VERSION.RELEASE)
                                .addHeader("Z-BOOKPAL-COMICS-" + "MARKET", BuildConfig.MARKET + "") //1:google/2:tstore
                                .addHeader("Z-BOOKPAL-COMICS-" + "DEVICEID", UUtil.getDevicesUUID(mContext))
                                .addHeader("Z-BOOKPAL-COMICS-" + "BID", BuildConfig.BOOK_ID_EPISODE)
                                .addHeader("Cache-Control", "public, only-if-cached, max-stale=" + 60 * 60 * 24 * 7) // 7일
                                .build();
                        // The rebuilt request must be passed on; proceeding with chain.request()
                        // would drop every added header.
                        return chain.proceed(request);
                    }
                })

                .build();
    }

}
