/*
 * Stand-in for the app store's billing service (Google Play or T store), which can't be had here.
 * It answers every purchase unpaid. Only a test's own call to answerPaidForTest may make it answer
 * paid; nothing in the app or the start calls it.
 */
package standin.billing;

import android.os.Handler;
import android.os.Looper;

public class StoreBilling {
    private static boolean isPaidAnswer = false;

    public static void answerPaidForTest(boolean isPaid) {
        isPaidAnswer = isPaid;
    }

    /** Asks the store for the product; the listener hears the answer on the main thread. */
    public static void purchase(final String productId, final PurchaseListener listener) {
        final boolean isPaid = isPaidAnswer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(productId, isPaid);
            }
        });
    }

    public interface PurchaseListener {
        void onPurchaseResult(String productId, boolean isPaid);
    }
}
