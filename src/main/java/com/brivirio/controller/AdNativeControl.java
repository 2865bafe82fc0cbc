/*
 * Loads one native ad from NativeAdNetwork as soon as it is built, inflates it into the frame, and
 * tells the listener of loads and closes. After each showing, the close button stays hidden for
 * nViewTime milliseconds, timed by the showClose runnable on a main-looper Handler. onPause
 * cancels that timer, and onResume starts it again while the button is still hidden. closeAd,
 * ad_destroy and nextAdShow each cancel the pending runnable first. isDestroyed and the activity's
 * finishing state turn away ads that arrive late.
 */
package com.brivirio.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivirio.single.yandere2.R;

import standin.ads.NativeAdNetwork;

/**
 * Shows a native ad of the ad network in the given layout inside the frame. The close button
 * shows once the ad has been on screen for the view time.
 */
public class AdNativeControl {
    private final Activity mActivity;
    private final FrameLayout mFrame;
    private final int nLayout;
    private final OnAdNativeListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private NativeAdNetwork.NativeAd mAd;
    private View mAdView;
    private boolean isAdFirstLoad;
    private boolean isDestroyed;
    /**
     * Milliseconds before close appears; it is read when scheduleClose posts, so setViewTime
     * affects only showings scheduled after it is called. Until then it is 0, which reveals the
     * button on the next loop pass.
     */
    private int nViewTime;
    private long nShowTime;

    public AdNativeControl(Activity activity, Context context, FrameLayout frame, int layout, OnAdNativeListener listener) {
        mActivity = activity;
        mFrame = frame;
        nLayout = layout;
        mListener = listener;
        loadAd();
    }

    public void setViewTime(int nViewTime) {
        this.nViewTime = nViewTime;
    }

    private void loadAd() {
        NativeAdNetwork.load(new NativeAdNetwork.AdListener() {
            @Override
            public void onAdLoaded(NativeAdNetwork.NativeAd ad) {
                // An ad arriving after ad_destroy or while the activity finishes is dropped, and
                // the listener is not told.
                if (isDestroyed || mActivity.isFinishing())
                    return;
                mAd = ad;
                // Stays true from the first loaded ad on; nothing resets it.
                isAdFirstLoad = true;
                showAd();
                mListener.onLoadCompleted();
            }
        });
    }

    private void showAd() {
        mAdView = LayoutInflater.from(mActivity).inflate(nLayout, mFrame, false);
        ((TextView) mAdView.findViewById(R.id.tv_ad_headline)).setText(mAd.headline);
        ((TextView) mAdView.findViewById(R.id.tv_ad_body)).setText(mAd.body);
        Button cta = (Button) mAdView.findViewById(R.id.bt_ad_cta);
        cta.setText(mAd.callToAction);
        cta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call-to-action only reports a click, with the start time; the ad stays on
                // screen.
                mListener.onAdClose(true, nShowTime);
            }
        });
        mAdView.findViewById(R.id.bt_ad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
        mFrame.removeAllViews();
        mFrame.addView(mAdView);
        mFrame.setVisibility(View.VISIBLE);
        // Marks when this ad appeared; onAdClose receives it as its start time.
        nShowTime = System.currentTimeMillis();
        scheduleClose();
    }

    private final Runnable showClose = new Runnable() {
        @Override
        public void run() {
            // mAdView is null after closeAd or ad_destroy, so a late run does nothing.
            if (mAdView != null)
                mAdView.findViewById(R.id.bt_ad_close).setVisibility(View.VISIBLE);
        }
    };

    private void scheduleClose() {
        // Hidden here, then shown by showClose; with a view time of 5000 it stays hidden five
        // seconds.
        mAdView.findViewById(R.id.bt_ad_close).setVisibility(View.GONE);
        mHandler.postDelayed(showClose, nViewTime);
    }

    private void closeAd() {
        mHandler.removeCallbacks(showClose);
        mFrame.removeAllViews();
        mFrame.setVisibility(View.GONE);
        mAdView = null;
        mListener.onAdClose(false, nShowTime);
    }

    public void onPause() {
        mHandler.removeCallbacks(showClose);
    }

    public void onResume() {
        // Resume restarts the full wait, not the remainder: a 5000 ms wait paused at 3000 ms keeps
        // the button hidden 5000 ms more.
        if (mAdView != null && mAdView.findViewById(R.id.bt_ad_close).getVisibility() != View.VISIBLE)
            mHandler.postDelayed(showClose, nViewTime);
    }

    public void ad_destroy() {
        isDestroyed = true;
        mHandler.removeCallbacks(showClose);
        // Unlike closeAd, this leaves the frame's visibility as it is and does not notify the
        // listener.
        mFrame.removeAllViews();
        mAdView = null;
        mAd = null;
    }

    public boolean isAdFirstLoad() {
        return isAdFirstLoad;
    }

    public String getHeadLine() {
        return mAd == null ? "" : mAd.headline;
    }

    public String getCalltoAction() {
        return mAd == null ? "" : mAd.callToAction;
    }

    /** Replaces the ad on screen, or the closed one, with the network's next ad. */
    public void nextAdShow() {
        // The current view stays until the new ad arrives and showAd replaces the frame's
        // children.
        mHandler.removeCallbacks(showClose);
        loadAd();
    }

    public interface OnAdNativeListener {
        void onAdClose(boolean isClick, long nStartTime);

        void onLoadCompleted();
    }
}
