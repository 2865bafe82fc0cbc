/*
 * Posts form bodies to paths under the server_url string, using the client that UDefine.getHeader
 * builds. sendBasic and sendAdNative only assemble fields, sending null text as an empty string.
 * Both hand off to send, which enqueues the call. complete then hands the result back to the main
 * thread through a main-looper Handler.
 */
package com.brivirio.retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brivirio.single.yandere2.R;
import com.brivirio.util.UDefine;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's requests to its server. Each runs off the main thread, and its listener gets the
 * reply's bytes, or null when the request failed, on the main thread.
 */
public class SingleClass {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public SingleClass(Context context) {
        mContext = context;
    }

    /**
     * Posts to "api"; for example api 5 with a null cid sends api=5 and an empty cid.
     */
    public void sendBasic(int api, String cid, onComlpetedListener listener) {
        send("api", new FormBody.Builder()
                .add("api", api + "")
                .add("cid", cid == null ? "" : cid)
                .build(), listener);
    }

    /** Reports how long a native ad was shown, and on which page. */
    public void sendAdNative(String headline, String callToAction, int elapsedTime, int page, onComlpetedListener listener) {
        send("ad", new FormBody.Builder()
                .add("headline", headline == null ? "" : headline)
                .add("cta", callToAction == null ? "" : callToAction)
                .add("time", elapsedTime + "")
                .add("page", page + "")
                .build(), listener);
    }

    private void send(String path, FormBody body, final onComlpetedListener listener) {
        Request request = new Request.Builder()
                .url(mContext.getString(R.string.server_url) + path)
                .post(body)
                .build();
        // enqueue runs the call on OkHttp's own threads and returns at once.
        UDefine.getHeader(mContext).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                complete(listener, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                byte[] bytes = null;
                try {
                    // A non-2xx reply counts as failure and gives null, the same as no connection.
                    if (response.isSuccessful())
                        bytes = response.body().bytes();
                } catch (IOException e) {
                    bytes = null;
                } finally {
                    // Closed in every case, so the connection goes back to the pool.
                    response.close();
                }
                complete(listener, bytes);
            }
        });
    }

    private void complete(final onComlpetedListener listener, final byte[] bytes) {
        // With a null listener the reply is dropped.
        if (listener == null)
            return;
        // OkHttp callbacks run off the main thread; posting lets listeners update the UI or finish
        // an activity.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(bytes);
            }
        });
    }

    public interface onComlpetedListener {
        void onComplete(byte[] sJson);
    }
}
