/*
 * Stand-in for the ad network's native ads, which can't be had here. It hands out a few plain
 * house ads in turn, delivered on the main thread as a network's answer would be.
 */
package standin.ads;

import android.os.Handler;
import android.os.Looper;

public class NativeAdNetwork {
    private static final String[][] ADS = {
            {"새로운 이야기가 기다려요", "지금 다른 작품도 만나보세요.", "보러 가기"},
            {"매일 무료 충전", "광고를 보고 포인트를 받으세요.", "받기"},
            {"작가의 다음 작품", "곧 공개되는 신작을 먼저 확인하세요.", "알림 받기"}};
    private static int nNext = 0;

    public static class NativeAd {
        public final String headline, body, callToAction;

        NativeAd(String[] ad) {
            headline = ad[0];
            body = ad[1];
            callToAction = ad[2];
        }
    }

    public interface AdListener {
        void onAdLoaded(NativeAd ad);
    }

    public static void load(final AdListener listener) {
        final NativeAd ad = new NativeAd(ADS[nNext++ % ADS.length]);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded(ad);
            }
        });
    }
}
