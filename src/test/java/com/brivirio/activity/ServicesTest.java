/*
 * Checks what the viewer does beyond the reading itself: the reading log in preferences and on the
 * server, the options screen, the native ad, error dialogs, cheat mode, how server replies are
 * decoded and how cached files are reused. Effects on the server side are seen through a log file,
 * which serverSaid polls. Scripts and files are written straight into the app's paths before open,
 * so the viewer finds them instead of downloading.
 */
package com.brivirio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.brivirio.MyApplication;
import com.brivirio.signle.delicious.BuildConfig;
import com.brivirio.single.yandere2.R;
import com.brivirio.start.Device;
import com.brivirio.util.UDefine;
import com.brivirio.util.Util;
import com.jijon.util.UPreferences;
import com.jijon.util.UUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Reading log, options, native ad, errors and cheat mode; the server's replies and downloads. */
public class ServicesTest extends ViewerBase {
    /**
     * Polls the log file for up to 10000; a read error, such as the file not existing yet, counts
     * as not said yet.
     */
    private boolean serverSaid(String text) {
        return Device.waitFor(() -> {
            try {
                return new String(Files.readAllBytes(Paths.get("target/book-server.log")), StandardCharsets.UTF_8).contains(text);
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }

    @Test
    public void readingLogSavedAndSent() {
        UPreferences.setString(app, s(R.string.pref_max_read_cid), "5");
        open("2");
        line();
        // Reading chapter 2 sets the last-read chapter to 2 but keeps the higher maximum of 5.
        assertEquals("2", UPreferences.getString(app, s(R.string.pref_read_cid)));
        assertEquals("5", UPreferences.getString(app, s(R.string.pref_max_read_cid)));
        assertTrue(serverSaid("read log: chapter 2 by " + UUtil.getDevicesUUID(app)));
        UPreferences.setString(app, s(R.string.pref_max_read_cid), "1");
        open("3");
        line();
        // With a stored maximum of 1, reading chapter 3 raises it to 3.
        assertEquals("3", UPreferences.getString(app, s(R.string.pref_max_read_cid)));
    }

    @Test
    public void optionsScreenAppliesOnReturn() {
        open("1");
        line();
        v(R.id.iv_option).performClick();
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        // The options button starts OptionActivity, and the viewer is paused while that screen
        // runs, as it would be on a device.
        controller.pause();
        ActivityController<OptionActivity> option = Robolectric.buildActivity(OptionActivity.class, intent).setup();
        CompoundButton vib = option.get().findViewById(R.id.sw_vib);
        // The switches start from preferences: music on, vibration off.
        assertTrue(((CompoundButton) option.get().findViewById(R.id.sw_bgm)).isChecked());
        assertFalse(vib.isChecked());
        vib.performClick();
        ((EditText) option.get().findViewById(R.id.et_nickname)).setText("지우");
        // Closing the options screen saves the switch and the nickname, and the resumed viewer
        // uses the nickname in its next line.
        option.get().findViewById(R.id.bt_option_close).performClick();
        option.pause().stop().destroy();
        controller.resume();
        assertTrue(UPreferences.getBoolean(app, s(R.string.pref_option_vib)));
        assertEquals("한서진: 지우, 오랜만이야. 보고 싶었어.", next());
    }

    @Test
    public void nativeAdShownReportedWhenClosedAndReplacedNextChapter() {
        openOnPageBeforeLast();
        line();
        assertTrue(v(R.id.lay_ad).isShown());
        String headline = ((android.widget.TextView) v(R.id.tv_ad_headline)).getText().toString();
        Device.pass(1000);
        v(R.id.bt_ad_close).performClick();
        assertFalse(v(R.id.lay_adview).isShown());
        // Closing the ad reports its headline to the server.
        assertTrue(serverSaid("ad report: \"" + headline + "\""));

        next();
        tap();
        // The next chapter loads a new ad with a different headline.
        assertTrue(Device.waitFor(() -> v(R.id.lay_adview).isShown(), 20000));
        assertNotEquals(headline, ((android.widget.TextView) v(R.id.tv_ad_headline)).getText().toString());
    }

    @Test
    public void noAdForThePaidReader() {
        UPreferences.setBoolean(app, s(R.string.pref_full_version_payment), true);
        open("1");
        line();
        assertFalse(v(R.id.lay_ad).isShown());
    }

    @Test
    public void errorStateShowsDataErrorAndOkCloses() {
        // Chapter 99 does not load, so the data error dialog shows, and its OK closes the viewer.
        open("99");
        assertTrue(dialogText().contains(s(R.string.dialog_data_load_error)));
        press(R.id.udialog_bt_ok);
        assertTrue(viewer.isFinishing());
    }

    /** Puts chapter 1's script in the cache, where the viewer reads it instead of the server's. */
    private File cacheChapterOne(String json) throws Exception {
        // The same cache path is used by BookDataTest's cache helper.
        File script = new File(UDefine.BASE_PATH(app), UDefine.FILE_JSON("1"));
        script.getParentFile().mkdirs();
        Files.write(script.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return script;
    }

    @Test
    public void unreadableScriptIsDeletedAndViewerCloses() throws Exception {
        File script = cacheChapterOne("{\"title\": \"broken");
        open("1");
        // A script with truncated JSON fails to parse; the viewer deletes it and closes.
        assertTrue(Device.waitFor(viewer::isFinishing, 20000));
        assertFalse(script.exists());
    }

    @Test
    public void failedDownloadShowsDataErrorAndOkCloses() throws Exception {
        // The script parses, but its background cannot be downloaded, so the data error dialog
        // shows.
        cacheChapterOne("{\"pages\": [{\"bg\": \"missing.png\"}, {}]}");
        open("1");
        assertTrue(dialogText().contains(s(R.string.dialog_data_load_error)));
        press(R.id.udialog_bt_ok);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void cheatModeNextChapterButton() {
        open("1");
        line();
        assertEquals(View.GONE, v(R.id.iv_next).getVisibility());
        controller.pause().stop().destroy();
        // Cheat mode is a flag on the application instance and is read when the viewer opens, so
        // the viewer is opened again after setting it.
        MyApplication.getInstance().isCheatMode = true;
        open("1");
        line();
        v(R.id.iv_next).performClick();
        assertTrue(Device.waitFor(() -> text(R.id.tv_title).startsWith("2화"), 20000));
    }

    private byte[] encrypted(String json) throws Exception {
        // The key is the MD5 of the app code, which gives 16 bytes and so AES-128. The ciphertext
        // is Base64-encoded, as the viewer expects.
        byte[] key = MessageDigest.getInstance("MD5").digest(BuildConfig.APP_CODE.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.encode(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    /** A viewer held at the local lock, which has sent no request, to hand replies to. */
    private void held() {
        // Chapter 3 lies in the locked range from 2 up to 7, so the viewer waits at payment and
        // the reply handed in has nothing competing with it.
        UPreferences.setInt(app, s(R.string.pref_charge_index), 2);
        UPreferences.setString(app, s(R.string.pref_gacha_episode), "7");
        open("3");
    }

    @Test
    public void replyIsDecryptedOrReadAsPlainJsonOrFails() throws Exception {
        String reply = "{\"state\":\"success\",\"episode\":\"7\",\"nid\":\"414\",\"charge\":\"Y\"}";
        held();
        // Handed in with code 10, the Base64 AES reply is decoded and chapter 3 opens.
        viewer.onCallResult(10, encrypted(reply));
        assertEquals("한서진: 오늘도 하은이를 지켜봤다.", line());
        held();
        // The same reply as plain JSON bytes is read as it is.
        viewer.onCallResult(10, reply.getBytes(StandardCharsets.UTF_8));
        assertEquals("한서진: 오늘도 하은이를 지켜봤다.", line());
        held();
        // A null reply shows the data error dialog.
        viewer.onCallResult(10, null);
        assertTrue(dialogText().contains(s(R.string.dialog_data_load_error)));
    }

    @Test
    public void fileUnderItsPlainNameIsRenamedNotDownloaded() throws Exception {
        File plain = new File(UDefine.RES_PATH(app), "bg_gacha.png");
        plain.getParentFile().mkdirs();
        Files.write(plain.toPath(), new byte[]{1, 2, 3});
        open("7");
        line();
        assertFalse(plain.exists());
        // A file saved under its plain name is moved to its hashed name, keeping its 3 bytes,
        // instead of being downloaded again.
        assertEquals(3, new File(UDefine.RES_PATH(app), Util.getHashCode("bg_gacha.png")).length());
    }
}
