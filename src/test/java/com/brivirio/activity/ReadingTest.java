/*
 * Covers ordinary reading in the viewer: opening a chapter by id with its downloads and title,
 * starting over or resuming from saved preferences, typing and advancing lines, and drawing a
 * page's characters, effects and vibration. It also covers auto play, the music and voice players,
 * and the column and row layouts of choices. Tests set preferences before open, because the viewer
 * reads them as it starts. They then read with ViewerBase's helpers and check views, preferences,
 * files and private fields read by reflection.
 */
package com.brivirio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brivirio.data.PageData;
import com.brivirio.single.yandere2.R;
import com.brivirio.start.Device;
import com.brivirio.util.UDefine;
import com.brivirio.util.UMediaPlayer;
import com.brivirio.util.Util;
import com.jijon.util.UPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;

/** Opening, starting, resuming and reading chapters. */
public class ReadingTest extends ViewerBase {
    @Test
    public void opensChapterByIdWithDownloadsAndTitle() {
        open("1");
        // A progress dialog shows while the chapter's files download.
        assertTrue(Device.waitFor(() -> Device.dialog() != null, 20000));
        assertTrue(Device.texts(Device.dialog().getWindow().getDecorView()).contains(s(R.string.dialog_progress_title)));
        // The title shows first; by the time line() returns the first line, the title is hidden.
        assertTrue(Device.waitFor(() -> v(R.id.tv_title).isShown(), 20000));
        assertEquals("1화 · 다시 만난 그녀", text(R.id.tv_title));
        assertEquals("비 오는 오후, 오랜만에 그 애에게서 연락이 왔다.", line());
        assertFalse(v(R.id.tv_title).isShown());
        // Downloads are stored under hashed names: backgrounds in the resource path, shared sounds
        // in the shared path.
        assertTrue(new File(UDefine.RES_PATH(app), Util.getHashCode("bg_room.png")).exists());
        assertTrue(new File(UDefine.SHARED_PATH(app), Util.getHashCode("ee_ring.wav")).exists());
        // The background layout's tag holds the hashed name of the drawn background.
        assertEquals(Util.getHashCode("bg_room.png"), v(R.id.lay_bg).getTag());

        // opened again, the chapter downloads nothing
        controller.pause().stop().destroy();
        open("1");
        Device.waitFor(() -> v(R.id.tv_title).isShown(), 20000);
        // A dialog that exists but is not showing also passes.
        assertTrue(Device.dialog() == null || !Device.dialog().isShowing());
    }

    @Test
    public void newReadingResetsBranchAndVoice() {
        UPreferences.setString(app, s(R.string.pref_quarter), "5");
        UPreferences.setInt(app, s(R.string.pref_quarter_cter), 1);
        UPreferences.setString(app, s(R.string.pref_book_chapter), "3");
        // load_play false starts a new reading from chapter 1 even though chapter 3 is saved, and
        // it clears the branch chapter and voice counter.
        open(new Intent(app, ViewerActivity.class).putExtra(s(R.string.extra_load_play), false));
        assertEquals("비 오는 오후, 오랜만에 그 애에게서 연락이 왔다.", line());
        assertEquals("", UPreferences.getString(app, s(R.string.pref_quarter)));
        assertEquals(0, UPreferences.getInt(app, s(R.string.pref_quarter_cter)));
    }

    @Test
    public void resumesSavedChapterAndPage() {
        open("1");
        next();
        next();
        controller.pause().stop().destroy();
        // Two next calls leave page 2 shown, and tearing down the viewer saves that page number.
        assertEquals(2, UPreferences.getInt(app, s(R.string.pref_book_page)));

        // load_play true resumes the saved chapter and page.
        open(new Intent(app, ViewerActivity.class).putExtra(s(R.string.extra_load_play), true));
        assertEquals("민지: 하은이 왔구나! 서진이가 계속 기다렸어.", line());
    }

    @Test
    public void tapFinishesLineThenAdvancesWithNickname() {
        // a dollar sign and a backslash in the nickname are shown as typed
        UPreferences.setString(app, s(R.string.pref_user_nickname), "$지우\\");
        open("1");
        Device.waitFor(() -> v(R.id.lay_msg).isShown(), 20000);
        // A tap while the line is still typing shows the whole line and brings up the touch
        // indicator instead of moving on.
        tap();
        assertTrue(v(R.id.iv_touch).isShown());
        assertEquals("한서진: $지우\\, 오랜만이야. 보고 싶었어.", next());
        // The loading bar counts pages read: after one page it reads 1.
        assertEquals(1, ((ProgressBar) v(R.id.pb_play_loading)).getProgress());
        readTo("...응.");
        // The reader's own lines carry the nickname as their speaker name.
        assertEquals("$지우\\", text(R.id.tv_name));
    }

    @Test
    public void pageDrawsPositionsEffectFadesAndVibration() {
        // The page's vibration runs only when vibration is turned on in the options.
        UPreferences.setBoolean(app, s(R.string.pref_option_vib), true);
        open("1");
        readTo("계속 기다렸어.");
        // character left, extra right
        assertEquals(View.INVISIBLE, v(R.id.iv_cter_right).getVisibility());
        assertEquals(View.GONE, v(R.id.iv_cter_left).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.iv_extra_left).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.lay_extra).getVisibility());

        tap();
        line();
        // This page has an effect image and a 500 vibration.
        assertEquals(View.VISIBLE, v(R.id.iv_eff).getVisibility());
        assertEquals(500, ((ShadowVibrator) shadowOf(app.getSystemService(android.os.Vibrator.class))).getMilliseconds());

        // the next page has no character: it fades out, and the new background fades in
        v(R.id.lay_viewer).performClick();
        // A bare performClick, without tap's pause, catches the character mid fade-out while the
        // new page's fade-in flag is still false.
        assertNotNull(v(R.id.iv_cter).getAnimation());
        assertFalse(((PageData) field("mCurrentPage")).isBgFadeIn);
        // After 300 the fade has ended and the new page has set its fade-in flag.
        Device.pass(300);
        assertEquals("나: ...응.", line());
        assertTrue(((PageData) field("mCurrentPage")).isBgFadeIn);
        assertEquals(View.INVISIBLE, v(R.id.lay_cter).getVisibility());
    }

    @Test
    public void autoButtonCyclesAndPagesAdvanceByThemselves() {
        open("1");
        line();
        ImageView iv_auto = (ImageView) v(R.id.iv_auto);
        // Starting from -1, set in ViewerBase, each click steps auto play to 0, then 1, then back
        // to -1, each with its own icon.
        int[] expected = {R.drawable.auto_2, R.drawable.auto_1, R.drawable.auto_off};
        for (int i = 0; i < 3; i++) {
            iv_auto.performClick();
            assertEquals(i < 2 ? i : -1, UPreferences.getInt(app, s(R.string.pref_auto)));
            assertEquals(expected[i], shadowOf(iv_auto.getDrawable()).getCreatedFromResId());
        }
        // A fourth click turns auto play on again, and pages advance without taps until a later
        // line appears.
        iv_auto.performClick();
        assertTrue(Device.waitFor(() -> text(R.id.tv_msg).startsWith("하은은 내 거야"), 20000));
    }

    /**
     * The players are private fields, so they are read by reflection.
     */
    private UMediaPlayer player(String name) throws Exception {
        return (UMediaPlayer) field(name);
    }

    @Test
    public void musicAndVoicesPlayPauseAndResume() throws Exception {
        open("1");
        line();
        // The music starts on the first page; the voice starts on the next page, which has one.
        assertEquals(UMediaPlayer.STATE_PLAY, player("mBgmPlayer").getPlayState());
        next();
        assertEquals(UMediaPlayer.STATE_PLAY, player("mSoundPlayer").getPlayState());
        // Pausing the activity pauses both players, and resuming plays them again.
        controller.pause();
        assertEquals(UMediaPlayer.STATE_PAUSE, player("mBgmPlayer").getPlayState());
        assertEquals(UMediaPlayer.STATE_PAUSE, player("mSoundPlayer").getPlayState());
        controller.resume();
        assertEquals(UMediaPlayer.STATE_PLAY, player("mBgmPlayer").getPlayState());
        assertEquals(UMediaPlayer.STATE_PLAY, player("mSoundPlayer").getPlayState());
    }

    @Test
    public void musicAndVoicesStayOffWhenTheirOptionsAre() throws Exception {
        // With both options off, neither player is playing after pages that carry music and voice.
        UPreferences.setBoolean(app, s(R.string.pref_option_bgm), false);
        UPreferences.setBoolean(app, s(R.string.pref_option_sound), false);
        open("1");
        next();
        assertFalse(player("mBgmPlayer").getPlayState() == UMediaPlayer.STATE_PLAY);
        assertFalse(player("mSoundPlayer").getPlayState() == UMediaPlayer.STATE_PLAY);
    }

    @Test
    public void choicesInARowOrAColumnPlayTheChosenReplies() {
        open("1");
        readTo("오늘 같이 집에 갈래?");
        tap();
        choose(1);
        // Choosing hides the choice layout before the reply plays.
        assertFalse(v(R.id.lay_choice_vertical).isShown());
        assertEquals("한서진: ...왜? 누구랑 가는데?", line());
        assertEquals("한서진: 주말에는 어디 갈까?", next());
        tap();
        choose(2);
        assertEquals("한서진: 둘이서만 가자.", line());
        // The second question uses fewer buttons than the column holds, so the spare one stays
        // hidden.
        assertFalse(v(R.id.bt_choice_vertical_3).getVisibility() == View.VISIBLE);
    }
}
