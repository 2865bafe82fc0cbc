/*
 * Checks when the viewer sends a chapter to the payment screen. It does so locally from the charge
 * index and gacha episode in preferences, is held back by a video ad that frees one chapter, and
 * also follows the server's charge flag. The helpers set those preferences and open the viewer,
 * then either look at the first screen it started or run PaymentActivity and feed its result back.
 * reset puts the billing answer and the ad-freed chapter back to their defaults, because both are
 * static and would otherwise carry into the next test.
 */
package com.brivirio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brivirio.single.yandere2.R;
import com.brivirio.start.Device;
import com.brivirio.util.UDefine;
import com.brivirio.util.Util;
import com.jijon.util.UPreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import standin.billing.StoreBilling;

/** The chapter locks and the payment screen. */
public class LockTest extends ViewerBase {
    @After
    public void reset() {
        StoreBilling.answerPaidForTest(false);
        UDefine.AD_VIDEO_AD_FREE_NO = 0;
    }

    /**
     * The lock covers chapters from chargeIndex up to, but not including, gachaEpisode.
     */
    private void chargeRange(int chargeIndex, String gachaEpisode) {
        UPreferences.setInt(app, s(R.string.pref_charge_index), chargeIndex);
        UPreferences.setString(app, s(R.string.pref_gacha_episode), gachaEpisode);
    }

    /** Whether the chapter goes to payment before the server is asked. */
    private boolean lockedLocally(String chapter) {
        open(chapter);
        // Only the screen started during open is taken, with no waiting, so a payment screen
        // started later by the server's reply does not count.
        ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        // The viewer is torn down so the next call opens a fresh one.
        controller.pause().stop().destroy();
        return started != null && started.requestCode == UDefine.ACTIVITY_PAYMENT_POPUP;
    }

    @Test
    public void localLockCoversTheChargeIndexUpToTheGachaEpisode() {
        // With index 2 and gacha 7, chapters 2 to 6 are locked. Chapter 1 is below the index and
        // chapter 7 is the gacha episode itself.
        chargeRange(2, "7");
        assertFalse(lockedLocally("1"));
        assertTrue(lockedLocally("2"));
        assertTrue(lockedLocally("6"));
        assertFalse(lockedLocally("7"));
        // With gacha episode 0, the range from 2 up to 0 is empty, so chapter 3 opens.
        chargeRange(2, "0");
        assertFalse(lockedLocally("3"));
        chargeRange(2, "7");
        // The full-version purchase lifts the local lock.
        UPreferences.setBoolean(app, s(R.string.pref_full_version_payment), true);
        assertFalse(lockedLocally("3"));
    }

    @Test
    public void videoAdFreesItsChapter() {
        chargeRange(2, "7");
        // AD_VIDEO_AD_FREE_NO names the chapter an ad freed. With adtype 5 in the intent, chapter
        // 3 opens on its first line instead of at payment.
        UDefine.AD_VIDEO_AD_FREE_NO = 3;
        Intent intent = new Intent(app, ViewerActivity.class)
                .putExtra(s(R.string.extra_chapterid), "3").putExtra(s(R.string.extra_adtype), 5);
        open(intent);
        assertEquals("휴대폰이 울렸다. 서진이에게 답장을 할까?", line());

        // the server's charge flag too
        UDefine.AD_VIDEO_AD_FREE_NO = 6;
        open(intent.putExtra(s(R.string.extra_chapterid), "6"));
        assertEquals("눈을 떠 보니 낯선 방이었다.", line());
    }

    /** Opens the payment screen that the viewer started, presses buy and hands its result back. */
    private void buy(ShadowActivity.IntentForResult started) {
        // setup brings the payment screen to resumed so its buy button can be clicked.
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup().get();
        payment.findViewById(R.id.bt_payment_buy).performClick();
        // The screen may finish after the click returns, so the test waits before reading its
        // result code.
        assertTrue(Device.waitFor(payment::isFinishing, 20000));
        answer(started, shadowOf(payment).getResultCode());
    }

    @Test
    public void serverChargeFlagOpensPaymentAndUnpaidClosesTheViewer() {
        open("6");
        ShadowActivity.IntentForResult started = started();
        assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        buy(started);
        // Billing answers unpaid, so the charge stays off and the viewer closes.
        assertFalse(Util.isCharge(app));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void paidReloadsTheChapter() {
        // Billing answers paid, so after buying, chapter 6 reloads and no further screen is
        // started.
        StoreBilling.answerPaidForTest(true);
        open("6");
        buy(started());
        assertTrue(Util.isCharge(app));
        assertEquals("눈을 떠 보니 낯선 방이었다.", line());
        assertNull(shadowOf(viewer).getNextStartedActivityForResult());
    }
}
