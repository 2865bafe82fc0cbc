/*
 * Drives the viewer through event pages: questions that loop back until they are answered right, a
 * branch that picks the next chapter and voice, messages and calls that open their own screens,
 * and the dialogs at a chapter's end. Each test opens a chapter by id and reads it with
 * ViewerBase's line, next, tap and choose, so the order of those calls follows the order of the
 * script's pages. The tests check each started screen by its request code and extras, then answer
 * it with OK or CANCELED to see where reading picks up again.
 */
package com.brivirio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import com.brivirio.data.EventData;
import com.brivirio.single.yandere2.R;
import com.brivirio.start.Device;
import com.jijon.util.UPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The choice types, message and call events, and the chapter's end. */
public class EventsTest extends ViewerBase {
    /** From the question shown, taps to the choices and picks one; returns its first reply. */
    private String ask(int option) {
        // The first line() waits for the question to finish. The tap then brings up the choices,
        // which choose needs to find visible.
        line();
        tap();
        choose(option);
        return line();
    }

    @Test
    public void type2ReturnsToTheQuestionUntilTheRightOption() {
        open("2");
        String question = line();
        // Option 0 is wrong for this question: its reply plays, and the next tap returns to the
        // same question.
        assertEquals("한서진: 거짓말. 다시 말해.", ask(0));
        assertEquals(question, next());
        // Option 1 is the right answer, so reading moves past the question.
        assertEquals("한서진: ...그래, 솔직해서 좋아.", ask(1));
        assertEquals("한서진: 그럼 나만 보겠다고 약속해.", next());
    }

    /**
     * Passes chapter 2's first question with its right option and stops on the line after the
     * reply, which is the next question.
     */
    private void toType3() {
        open("2");
        ask(1);
        next();
    }

    @Test
    public void type3NeedsTheRightOptionSeveralTimes() {
        toType3();
        String question = line();
        // Here option 0 is right and must be picked twice. Picking option 1 in between returns to
        // the question without undoing the first pick, so the third ask moves on.
        ask(0);
        assertEquals(question, next());
        ask(1);
        assertEquals(question, next());
        ask(0);
        assertEquals("한서진: 왜 그렇게 웃어?", next());
    }

    @Test
    public void type4PlaysRandomRepliesForItsTaps() {
        toType3();
        // Two picks of option 0 in a row pass the earlier question, which is the shortest way to
        // reach this page.
        ask(0);
        next();
        ask(0);
        assertEquals("한서진: 왜 그렇게 웃어?", next());
        assertEquals("한서진: 하하.", next());
        // This reply is drawn from three lines, so the test checks only the set, not which line
        // comes.
        assertTrue(next().matches("한서진: (하하|후후|흐흥)\\."));
        next();
        assertEquals("- 2화 끝 -", next());
    }

    @Test
    public void type10SendsTheReadingToTheOptionsChapterAndPicksTheVoice() {
        open("4");
        // In chapter 4, option 1 stores chapter 6 as the branch chapter and a voice counter of 1
        // in preferences.
        assertEquals("한서진: ...후회하게 될 거야.", ask(1));
        assertEquals("6", UPreferences.getString(app, s(R.string.pref_quarter)));
        assertEquals(1, UPreferences.getInt(app, s(R.string.pref_quarter_cter)));
        next();
        tap();
        // chapter 6 is unpaid: the branch reached it instead of chapter 5
        assertEquals(PaymentActivity.class.getName(), started().intent.getComponent().getClassName());
        // strChapterID is read by reflection because no view shows which chapter is loaded.
        assertEquals("6", field("strChapterID"));
    }

    @Test
    public void messageSentThenRepliesThenSentBefore() {
        open("3");
        line();
        tap();
        assertTrue(dialogText().contains("한서진에게 문자를 보내시겠습니까?"));
        // In this dialog, no sends the message and yes skips it, as skipMessage shows.
        press(R.id.udialog_bt_no);
        // The send screen gets request code 100, the reply text and the episode message type.
        ShadowActivity.IntentForResult sms = started();
        assertEquals(100, sms.requestCode);
        assertEquals("지금 뭐 해?", sms.intent.getStringExtra(s(R.string.extra_sms_reply)));
        assertEquals(SmsFragmentActivity.SMS_EPISODE, sms.intent.getIntExtra(s(R.string.extra_sms_type), 0));
        answer(sms, OK);
        assertTrue(line().startsWith("한서진: "));
        tap();
        line();
        tap();
        assertTrue(dialogText().contains("한서진에게서 문자가 왔습니다."));
        press(R.id.udialog_bt_ok);
        ShadowActivity.IntentForResult sent = started();
        // The received-message screen gets code 200 here but 300 when the first message was
        // skipped, so the code depends on that earlier choice.
        assertEquals(200, sent.requestCode);
        answer(sent, OK);
        assertEquals("잠시 후 또 문자가 왔다.", line());
    }

    /** Opens chapter 3 and skips its message. */
    private void skipMessage() {
        open("3");
        line();
        tap();
        press(R.id.udialog_bt_yes);
    }

    @Test
    public void messageSkippedGoesOn() {
        skipMessage();
        assertEquals("잠시 후 또 문자가 왔다.", line());
    }

    @Test
    public void messageReceivedWithVibrationThenReplies() {
        skipMessage();
        line();
        tap();
        assertTrue(dialogText().contains("한서진에게서 문자가 왔습니다."));
        // When its dialog shows, the received message vibrates the device for 1000.
        assertEquals(1000, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        press(R.id.udialog_bt_ok);
        ShadowActivity.IntentForResult sms = started();
        assertEquals(300, sms.requestCode);
        answer(sms, OK);
        assertEquals("창밖에 서진이가 서 있었다.", line());
        assertEquals("한서진: 놀랐어?", next());
    }

    /**
     * Skips the message, cancels the received-message screen, reads to the call question and taps
     * so its choices show.
     */
    private void toCalls() {
        skipMessage();
        line();
        tap();
        press(R.id.udialog_bt_ok);
        // A CANCELED result still returns the viewer to reading.
        answer(started(), CANCELED);
        readTo("전화를 걸까?");
        tap();
    }

    @Test
    public void callFromAChoiceOpensTheCallScreenThenReplies() {
        toCalls();
        // Option 0 places a call: the call screen opens with code 400 and the voice file as its
        // sound extra.
        choose(0);
        ShadowActivity.IntentForResult tel = started();
        assertEquals(400, tel.requestCode);
        assertEquals("voice_call.wav", tel.intent.getStringExtra(s(R.string.extra_sound_url)));
        answer(tel, OK);
        assertEquals("한서진: 먼저 전화해 줘서 기뻐.", line());
    }

    /**
     * Option 1 leads to a ringing page instead; tapping it starts the incoming-call screen, which
     * is returned unanswered.
     */
    private ShadowActivity.IntentForResult incomingCall() {
        toCalls();
        choose(1);
        readTo("전화벨이 울린다.");
        tap();
        return started();
    }

    @Test
    public void incomingCallAnsweredOrDeclined() {
        ShadowActivity.IntentForResult tel = incomingCall();
        assertEquals(500, tel.requestCode);
        answer(tel, CANCELED);
        assertEquals("한서진: ...왜 안 받아?", line());
    }

    @Test
    public void incomingCallWithOneOptionDeclinedGoesOn() {
        ShadowActivity.IntentForResult tel = incomingCall();
        ((EventData) field("mEventData")).mChoiceDataList.remove(1);
        answer(tel, CANCELED);
        assertEquals("- 3화 끝 -", line());
    }

    @Test
    public void nextChapterFollowsByItself() {
        openOnPageBeforeLast();
        assertEquals("- 1화 끝 -", next());
        tap();
        // Tapping the end line loads chapter 2 without a dialog; the wait covers its loading, and
        // the saved chapter becomes 2.
        assertTrue(Device.waitFor(() -> text(R.id.tv_title).startsWith("2화"), 20000));
        assertEquals("2", UPreferences.getString(app, s(R.string.pref_book_chapter)));
    }

    @Test
    public void endingDialogUnlocksThePhotoAndClosesWithItsResult() {
        open("5");
        line();
        // Chapter 5's first page unlocks an event photo and announces it with a toast.
        assertEquals(s(R.string.toast_event_photo), ShadowToast.getTextOfLatestToast());
        readTo("- 노멀 엔딩 -");
        tap();
        assertTrue(dialogText().contains(s(R.string.dialog_ending_normal)));
        // Pressing no on the normal-ending dialog closes the viewer with RESULT_OK.
        press(R.id.udialog_bt_no);
        assertTrue(viewer.isFinishing());
        assertEquals(OK, shadowOf(viewer).getResultCode());
    }

    @Test
    public void endingNumberAndOutButton() {
        UPreferences.setBoolean(app, s(R.string.pref_event_img) + "ending_01.png", true);
        // chapters below the charge index open whatever the server's charge flag says
        UPreferences.setInt(app, s(R.string.pref_charge_index), 7);
        open("6");
        readTo("- 엔딩 2 -");
        tap();
        // The dialog takes the ending's number, here 2, from the script's end line.
        assertTrue(dialogText().contains("엔딩 2을 보셨습니다."));
        // Yes is the out button and closes the viewer with RESULT_CANCELED.
        press(R.id.udialog_bt_yes);
        assertEquals(CANCELED, shadowOf(viewer).getResultCode());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void gachaEpisodeHasItsOwnDialog() {
        open("7");
        readTo("- 특별편 끝 -");
        tap();
        // Chapter 7's end shows a dialog of its own, and its OK closes the viewer.
        assertTrue(dialogText().contains(s(R.string.dialog_gacha_episode)));
        press(R.id.udialog_bt_ok);
        assertTrue(viewer.isFinishing());
    }
}
