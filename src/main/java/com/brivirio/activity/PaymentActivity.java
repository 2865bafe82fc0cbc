/*
 * Sells one product and marks the app as fully paid. BuildConfig.MARKET picks both the product id
 * and the report API: GOOGLE uses the Google ones, and any other market the T store ones. The buy
 * button starts StoreBilling.purchase. A paid result goes to onPaid, which stores the flag,
 * reports to the server through SingleClass, and finishes only when that call completes. An unpaid
 * result shows a toast and finishes.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.brivirio.retrofit.SingleClass;
import com.brivirio.signle.delicious.BuildConfig;
import com.brivirio.single.yandere2.R;
import com.brivirio.util.UDefine;
import com.brivirio.util.Util;
import com.jijon.util.UPreferences;

import standin.billing.StoreBilling;

/**
 * Offers the full version through the store's billing. A purchase is reported to the server
 * (API_PAYMENT), then ends with RESULT_OK; anything else ends with RESULT_CANCELED.
 */
public class PaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // Set first so that cancel, back or a failed purchase all report RESULT_CANCELED; only
        // onPaid's completion replaces it.
        setResult(RESULT_CANCELED);

        final String strProduct = BuildConfig.MARKET == UDefine.GOOGLE ? UDefine.GOOGLE_SECRETLOVE : UDefine.TSTORE_SECRETLOVE;
        findViewById(R.id.bt_payment_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreBilling.purchase(strProduct, new StoreBilling.PurchaseListener() {
                    @Override
                    public void onPurchaseResult(String productId, boolean isPaid) {
                        if (isPaid)
                            onPaid(productId);
                        else {
                            Util.showToast(PaymentActivity.this, getString(R.string.toast_payment_fail));
                            finish();
                        }
                    }
                });
            }
        });
        findViewById(R.id.bt_payment_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void onPaid(String productId) {
        // The flag is stored before the server report, so Util.isCharge sees the purchase however
        // the report ends.
        UPreferences.setBoolean(this, getString(R.string.pref_full_version_payment), true);
        int api = BuildConfig.MARKET == UDefine.GOOGLE ? UDefine.API_PAYMENT : UDefine.API_PAYMENT_TSTORE;
        new SingleClass(this).sendBasic(api, productId, new SingleClass.onComlpetedListener() {
            @Override
            public void onComplete(byte[] sJson) {
                // sJson is not read; any completion, a null one from a failed request included,
                // ends with RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
