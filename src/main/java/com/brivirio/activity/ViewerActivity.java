/*
 * Plays a chapter-based illustrated story, one page at a time. A chapter ID comes from the intent
 * extras, from saved preferences, or from a branch stored by an earlier choice. The server is
 * asked whether the chapter may be read, any missing media files are downloaded, and then pages
 * are shown with background, character, extra and effect layers, typed-out text, music, voice and
 * vibration. Taps or the auto-play timers go through viewerClick, which either finishes the typing
 * or calls nextScript to move to the next page, a choice menu, a reply sequence, or an SMS or
 * phone sub-activity that re-enters through onActivityResult. Fields such as nPageMode,
 * nCurPageIndex, nChoiceIndex, nReplyCount and nTouchCount carry this position between steps, and
 * saveData writes chapter and page to preferences.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivirio.MyApplication;
import com.brivirio.controller.AdNativeControl;
import com.brivirio.data.BookData;
import com.brivirio.data.BookMarkData;
import com.brivirio.data.ChoiceData;
import com.brivirio.data.EventData;
import com.brivirio.data.PageData;
import com.brivirio.retrofit.SingleClass;
import com.brivirio.retrofit.down.DownLoadData;
import com.brivirio.retrofit.down.FileDownLoad;
import com.brivirio.single.yandere2.R;
import com.brivirio.util.UDefine;
import com.brivirio.util.UMediaPlayer;
import com.brivirio.util.Util;
import com.brivirio.view.UDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jijon.util.UFile;
import com.jijon.util.UJson;
import com.jijon.util.UPreferences;
import com.jijon.util.UUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * The activity is its own view-click, dialog-button, animation and media-player listener, so every
 * callback that drives the story lands in a method of this class.
 */
public class ViewerActivity extends Activity implements View.OnClickListener, UDialog.UDialogClickListener, Animation.AnimationListener, UMediaPlayer.OnUMediaPlayerListener {
    private RequestManager mGlide;
    private SingleClass mClass;
    private Toast mToast;

    /**
     * Starts as an empty object rather than null, so strNextChapterID and mPageDataList can be
     * read before a chapter has loaded; startBookdown fills it through setData.
     */
    private BookData mBookData = new BookData();
    /**
     * Event of the page whose choice is in progress; setEventChoice sets it, and nextScript,
     * setDisplay, onChoiceClick and onActivityResult dereference it while nPageMode is
     * PAGE_CHOICE.
     */
    private EventData mEventData;
    /**
     * mCurrentPage is the story page shown in PAGE_TALK mode and mCurrentReply is the choice reply
     * shown in PAGE_CHOICE mode; the display and typing code read whichever one matches nPageMode.
     */
    private PageData mCurrentPage;
    private PageData mCurrentReply;

    /**
     * True when the intent asked to continue the saved chapter; startBookdown reads it once to
     * decide whether to keep the saved page, then clears it.
     */
    private boolean isloadPlay;
    private boolean isExisting;

    private String strNickName;
    private String strCterName = "";
    private String strChapterID = "";

    /**
     * True while a chapter opens at page 0; readChapter then plays the title animation instead of
     * a page, and viewerClick ignores taps until that animation chain has run.
     */
    private boolean isStoryStart;
    /**
     * Set from the server response; when true, saveData and sendLog skip writing progress, and
     * endChapter shows the gacha dialog instead of moving on.
     */
    private boolean isGachaEpisode;

    private boolean isEnding;

    /**
     * Both flags are re-read from preferences in onResume so option changes made in OptionActivity
     * take effect when the viewer comes back.
     */
    private boolean isBgm;
    private boolean isNickName;

    /**
     * Passed in the extras; value 5 together with chapter UDefine.AD_VIDEO_AD_FREE_NO makes that
     * one chapter free in both loadChapterData and onCallResult.
     */
    private int nAdType;
    /**
     * Either PAGE_TALK (stepping through mBookData pages) or PAGE_CHOICE (stepping through the
     * replies of the chosen ChoiceData).
     */
    private int nPageMode;
    private int nVoiceIndex;

    /**
     * nReplyCount indexes the reply list of choice nChoiceIndex, nReplyTotal is that list's size,
     * and nNPCMsgIndex counts how many characters of the current text are revealed, or holds
     * EPISODE_END_INDEX once readChapter has ended the chapter.
     */
    private int nReplyCount;
    private int nReplyTotal;
    private int nChoiceIndex;
    private int nNPCMsgIndex;

    /**
     * onClick on iv_auto cycles this -1 → 0 → 1 → -1 and stores it; values 0 and 1 also index
     * AUTO_TIME.
     */
    private int nAutoIndex;//-1:AUTO OFF, 0:빠름, 1:느림

    /**
     * Set by viewerClick when the character is fading out before the next page; taps are ignored
     * until nextScript clears it after the fade ends.
     */
    private boolean isFadeOut;
    private AnimationDrawable touchAnimation;

    /**
     * All four animations report to onAnimationEnd, which chains them: fade-in shows the page
     * text, fade-out advances the script, and left-in/left-out run the chapter title.
     */
    private Animation ani_fade_in;
    private Animation ani_fade_out;

    private Animation ani_left_in;
    private Animation ani_left_out;
    private ImageView iv_touch;

    private ImageView iv_bg;
    private ImageView iv_cter;
    private ImageView iv_cter_left;
    private ImageView iv_cter_right;
    private ImageView iv_extra;
    private ImageView iv_extra_left;
    private ImageView iv_extra_right;
    private ImageView iv_eff;
    private ImageView iv_option;
    private ImageView iv_auto;

    private TextView tv_title;
    private TextView tv_name;
    private TextView tv_msg;

    private ProgressBar pb_loading;
    private ProgressBar pb_play_loading;
    private RelativeLayout lay_viewer;

    private RelativeLayout lay_choice;
    private LinearLayout lay_choice_vertical;
    private LinearLayout lay_choice_horizontal;

    private RelativeLayout lay_name;

    private LinearLayout lay_bg;
    private LinearLayout lay_cter;
    private LinearLayout lay_eff;
    private LinearLayout lay_extra;

    private RelativeLayout lay_msg;

    private LinearLayout lay_ad;
    private FrameLayout lay_adview;

    private AdNativeControl mNativeAdControl;

    /**
     * Five vertical and two horizontal choice buttons; setEventChoice fills as many as there are
     * choices and hides the rest.
     */
    private Button[] bt_choice_vertical = new Button[5];
    private Button[] bt_choice_horizontal = new Button[2];

    /**
     * One dialog instance is reused for every notice; nDialogType records which notice is open so
     * the button callback knows what to do.
     */
    private UDialog mUDialog;
    private int nDialogType;

    private final int DIALOG_TIMEOUT = 1;
    private final int DIALOG_DISCONNECT = 3;
    private final int DIALOG_DATA_ERROR = 7;
    private final int DIALOG_ENDDING = 8;
    private final int DIALOG_GACHA_EPISODE = 9;
    private final int DIALOG_SMS_SEND = 10;//문자 보내기
    private final int DIALOG_SMS_SEND_REPLY = 11;//문자 답장 확인
    private final int DIALOG_SMS_RECEIVE = 12;//문자 받기 확인

    /**
     * Outcomes that nextScript chooses in PAGE_CHOICE mode before acting on them in its switch.
     */
    private final int NEXT_LOAD_PAGE = 0;//다음 페이지
    private final int NEXT_PAGE_TALK = 1;//일상대화
    private final int NEXT_PAGE_CHOICE = 2;//선택지
    private final int NEXT_SMS_RECEIVE = 3;//봇메시지

    private final int PAGE_TALK = 1;
    private final int PAGE_CHOICE = 2;

    private final int TEXT_COUNT = 1;//한글자씩 읽어주는 카운트
    /**
     * Delay in ms between revealed characters, so a 20-character line takes roughly 20 × 30 = 600
     * ms to type out.
     */
    private final int TEXT_TIME = 30;//한글자씩 읽어주는 시간

    /**
     * Per-tick auto-advance delay for scripts of 10 or more characters, indexed by nAutoIndex: 100
     * ms when fast (0) and 200 ms when slow (1).
     */
    private final int AUTO_TIME[] = new int[]{100, 200};

    /**
     * Image names that count as ending pictures; setImageData unlocks each one in preferences the
     * first time it is shown.
     */
    private List<String> mEnddingImageList;
    private List<BookMarkData> mBookMarkList;
    /**
     * Sentinel stored in nNPCMsgIndex once the chapter's last page is reached, so readChapter does
     * not call endChapter a second time.
     */
    private final int EPISODE_END_INDEX = 999999;

    private UMediaPlayer mBgmPlayer;
    private UMediaPlayer mSoundPlayer;

    /**
     * Background name of the previously displayed page; setDisplay compares against it to skip the
     * fade-in when the background has not changed.
     */
    private String strBufBg = "";
    private int nCurPageIndex = 0;
    /**
     * Incremented for every free chapter load and forced to at least 1 in readChapter.
     */
    private int nCurChapterCount = 0;

    /**
     * Text handed to the SMS activity as the reply; startSmsActivity sets it from the first choice
     * unless the request is ACTIVITY_RESULT_SMS_SEND_REPLY, which reuses the earlier value.
     */
    private String strSmsReply = "";

    /**
     * Sound for the phone sub-activity; set just before startTelActivity, which passes it on and
     * clears it.
     */
    private String strTelSoundUrl = "";

    /**
     * m_autoText drives the one-character-at-a-time reveal and m_autoPlay drives auto-advance;
     * both are created during activity construction on the main thread, so their runnables run on
     * the UI thread.
     */
    Handler m_autoText = new Handler();
    Handler m_autoPlay = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the story is open and turns the screen on when the activity
        // is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mClass = new SingleClass(this);
        mGlide = Glide.with(this);

        strCterName = getString(R.string.cter_name);
        // Voice or character index chosen by an earlier branch, restored here and overwritten when
        // a new story starts or a choice of type 10/11 with nIndex 1 is picked.
        nVoiceIndex = UPreferences.getInt(this, getString(R.string.pref_quarter_cter));
        mEnddingImageList = Util.getEndingImage(this);
        mBookMarkList = Util.getBookMarkData(this);
        mBgmPlayer = new UMediaPlayer(this);
        mBgmPlayer.setOnUMediaPlayerListener(this);
        mSoundPlayer = new UMediaPlayer(this);
        mSoundPlayer.setOnUMediaPlayerListener(this);

        setContentView(R.layout.activity_viewer);
        nAutoIndex = UPreferences.getInt(this, getString(R.string.pref_auto));

        mUDialog = new UDialog(this, true);
        mUDialog.setUDialogClickListener(this);

        initAnimation();
        initLayout();

        // Controls and story layers stay hidden until a chapter is ready; readChapter shows them
        // again.
        iv_auto.setVisibility(View.GONE);
        iv_option.setVisibility(View.GONE);

        lay_choice.setVisibility(View.GONE);
        lay_msg.setVisibility(View.GONE);
        iv_bg.setVisibility(View.INVISIBLE);

        setAutoDisplay();

        // Without extras there is nothing to play, so the activity finishes at once.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String strID = bundle.getString(getString(R.string.extra_chapterid));
            nAdType = bundle.getInt(getString(R.string.extra_adtype));

            // A positive chapter ID in the extras wins. Otherwise load-play continues the saved
            // chapter, and a new game clears the stored branch, the saved chapter and the voice
            // index, then starts at chapter "1".
            if (UUtil.getInteger(strID) > 0) {
                strChapterID = strID;
            } else {
                isloadPlay = bundle.getBoolean(getString(R.string.extra_load_play), false);
                if (isloadPlay) {
                    strChapterID = UPreferences.getString(this, getString(R.string.pref_book_chapter));
                } else {
                    UPreferences.setString(this, getString(R.string.pref_quarter), "");
                    UPreferences.setString(this, getString(R.string.pref_book_chapter), "0");
                    nVoiceIndex = 0;
                    UPreferences.setInt(this, getString(R.string.pref_quarter_cter), nVoiceIndex);
                    strChapterID = "1";
                }
            }

            // Native ads are created only for users for whom Util.isCharge is false; all later ad
            // calls check mNativeAdControl for null.
            if (!Util.isCharge(this)) {
                mNativeAdControl = new AdNativeControl(this, this, lay_adview, R.layout.ad_viewer_unified,
                        new AdNativeControl.OnAdNativeListener() {
                            @Override
                            public void onAdClose(boolean isClick, long nStartTime) {
                                // When the ad closes through a click, the toast is shown only if
                                // isExisting is true; when it closes without a click, the view
                                // time in ms since nStartTime is reported through sendAdNative.
                                if (isClick) {
                                    if (isExisting)
                                        Util.showToast(ViewerActivity.this, "광고화면을 바로 종료하면 광고포인트가 적립되지 않습니다.");
                                } else {
                                    sendAdNative((int) (System.currentTimeMillis() - nStartTime));
                                }
                            }

                            @Override
                            public void onLoadCompleted() {
                                setAdDisplay();
                            }
                        });
                mNativeAdControl.setViewTime(1000);
            }
            appStart();
        } else
            finish();
    }

    @Override
    protected void onPause() {
        // Sound and music pause with the activity and progress is saved. The pending auto-advance
        // is removed so it cannot fire in the background; onResume reschedules it.
        if (mNativeAdControl != null) {
            mNativeAdControl.onPause();
        }
        if (mSoundPlayer != null) {
            mSoundPlayer.pause();
        }
        if (mBgmPlayer != null) {
            mBgmPlayer.pause();
        }

        saveData();
        m_autoPlay.removeCallbacks(callNextPlay);

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Restarts auto-advance only if it had already ticked at least once (nAutoCount > 0), so a
        // page that never started auto-play is not advanced on resume.
        autoPlay(0);

        if (mNativeAdControl != null)
            mNativeAdControl.onResume();

        isBgm = UPreferences.getBoolean(this, getString(R.string.pref_option_bgm), true);
        isNickName = UPreferences.getBoolean(this, getString(R.string.pref_option_nickname), true);
        // quoteReplacement makes any '$' or '\' in the nickname literal when it is later used as a
        // replaceAll replacement string.
        strNickName = Matcher.quoteReplacement(UPreferences.getString(this, getString(R.string.pref_user_nickname)));

        if (mSoundPlayer != null)
            mSoundPlayer.restart();

        if (isBgm && mBgmPlayer != null) {
            // Music that was paused or never started is played; in any other state it is
            // restarted.
            if (mBgmPlayer.getPlayState() == UMediaPlayer.STATE_PAUSE || mBgmPlayer.getPlayState() == UMediaPlayer.STATE_READY) {
                mBgmPlayer.play();
            } else {
                mBgmPlayer.restart();
            }
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mNativeAdControl != null)
            mNativeAdControl.ad_destroy();

        // Both timers are removed before the players are released, so no pending typing or
        // auto-advance tick runs against a destroyed activity; the players are nulled because
        // every other use checks for null.
        m_autoText.removeCallbacks(callNextText);
        m_autoPlay.removeCallbacks(callNextPlay);

        if (mSoundPlayer != null) {
            mSoundPlayer.stop();
            mSoundPlayer.destory();
            mSoundPlayer = null;
        }

        if (mBgmPlayer != null) {
            mBgmPlayer.stop();
            mBgmPlayer.destory();
            mBgmPlayer = null;
        }

        if (touchAnimation != null && touchAnimation.isRunning())
            touchAnimation.stop();
        touchAnimation = null;
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The shared dialog is dismissed before finishing so its window does not outlive the
        // activity.
        if (mUDialog != null)
            mUDialog.dismiss();

        super.finish();
    }

    private void setAutoDisplay() {
        // Icon reflects the auto mode: 0 (fast) shows auto_2, 1 (slow) shows auto_1, and anything
        // else shows the off icon.
        if (nAutoIndex == 0)
            iv_auto.setImageResource(R.drawable.auto_2);
        else if (nAutoIndex == 1)
            iv_auto.setImageResource(R.drawable.auto_1);
        else
            iv_auto.setImageResource(R.drawable.auto_off);
    }

    /**
     * Each run reveals one more character through nextNPCText, which reposts this runnable until
     * the text is complete.
     */
    private Runnable callNextText = new Runnable() {
        @Override
        public void run() {
            nextNPCText();
        }
    };

    private int nAutoCount;
    private String strScript = "";

    /**
     * Schedules one auto tick when auto mode is on and nAutoCount exceeds nCountLimit. Scripts
     * under 4 characters wait 600/800 ms per tick (fast/slow), 4–9 characters wait 200/300 ms, and
     * longer ones use AUTO_TIME. setDisplay passes -1 right after resetting nAutoCount to 0, while
     * onResume passes 0 so it only continues an auto run already in progress.
     */
    private void autoPlay(int nCountLimit) {
        if (nAutoIndex > -1 && nAutoCount > nCountLimit) {
            if (strScript.length() < 4) {
                if (nAutoIndex == 0)
                    m_autoPlay.postDelayed(callNextPlay, 600);
                else if (nAutoIndex == 1)
                    m_autoPlay.postDelayed(callNextPlay, 800);
            } else if (strScript.length() < 10) {
                if (nAutoIndex == 0)
                    m_autoPlay.postDelayed(callNextPlay, 200);
                else if (nAutoIndex == 1)
                    m_autoPlay.postDelayed(callNextPlay, 300);
            } else if (nAutoIndex > -1) {
                m_autoPlay.postDelayed(callNextPlay, AUTO_TIME[nAutoIndex]);
            }
        }
    }

    /**
     * Counts one tick per call and advances once the count passes the script length. Example: a
     * 12-character line in fast mode needs 13 ticks of 100 ms, about 1.3 s, before viewerClick is
     * posted.
     */
    private Runnable callNextPlay = new Runnable() {
        @Override
        public void run() {
            nAutoCount++;
            if (nAutoCount > strScript.length()) {
                m_autoPlay.removeCallbacks(callNextPlay);
                // The advance waits 50 ms, or 500 ms when the current story page has a sound,
                // giving the voice a moment before the next tap is simulated.
                int nAutoDelay = 50;

                if (!TextUtils.isEmpty(mCurrentPage.strSound)) {
                    nAutoDelay = 500;
                }

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        viewerClick();
                    }
                }, nAutoDelay);
            } else
                autoPlay(-1);
        }
    };

    private void saveData() {
        // Gacha episodes never write progress, so the stored chapter and page stay those of the
        // last regular chapter.
        if (!isGachaEpisode) {
            UPreferences.setInt(this, getString(R.string.pref_book_page), nCurPageIndex);
            UPreferences.setString(this, getString(R.string.pref_book_chapter), strChapterID);
        }
    }

    private void setAdDisplay() {
        // Reveals the ad container; called when the native ad reports that it has loaded.
        if (mNativeAdControl != null && mNativeAdControl.isAdFirstLoad()) {
            lay_ad.setVisibility(View.VISIBLE);
        } else {
            lay_ad.setVisibility(View.VISIBLE);
        }
    }

    private void appStart() {
        loadChapterData(strChapterID);
    }

    public void onNextClicked(View view) {
        // Loads the next chapter named by the current book, and does nothing when there is none.
        if (!TextUtils.isEmpty(mBookData.strNextChapterID)) {
            loadChapterData(mBookData.strNextChapterID);
        }
    }

    private void endChapter() {
        // A chapter with no next ID, or one the server marked as an ending or a gacha episode,
        // ends with a dialog; any other chapter continues directly with the next one.
        if (TextUtils.isEmpty(mBookData.strNextChapterID) || isEnding || isGachaEpisode) {
            if (isGachaEpisode) {
                showUDialog(DIALOG_GACHA_EPISODE);
            } else {
                showUDialog(DIALOG_ENDDING);
            }
        } else {
            nextChapter();
        }
    }

    private void initAnimation() {
        ani_fade_in = AnimationUtils.loadAnimation(this, R.anim.ani_fade_in);
        ani_fade_out = AnimationUtils.loadAnimation(this, R.anim.ani_fade_out);

        ani_left_in = AnimationUtils.loadAnimation(this, R.anim.ani_left_in);
        ani_left_out = AnimationUtils.loadAnimation(this, R.anim.ani_left_out);

        // The title slides in and out with an anticipate-overshoot curve, and fade-out is
        // shortened to 150 ms so a departing character does not hold up the next page for long.
        ani_left_in.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.anticipate_overshoot_interpolator));
        ani_left_out.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.anticipate_overshoot_interpolator));
        ani_fade_out.setDuration(150);

        ani_fade_in.setAnimationListener(this);
        ani_fade_out.setAnimationListener(this);
        ani_left_in.setAnimationListener(this);
        ani_left_out.setAnimationListener(this);
    }

    private void initLayout() {
        // The iv_next view is removed unless the application is in cheat mode.
        if (!MyApplication.getInstance().isCheatMode) {
            findViewById(R.id.iv_next).setVisibility(View.GONE);
        }

        lay_viewer = (RelativeLayout) findViewById(R.id.lay_viewer);
        lay_viewer.setOnClickListener(this);

        iv_touch = (ImageView) findViewById(R.id.iv_touch);
        // The tap indicator's background is an AnimationDrawable; it is started here, restarted in
        // nextNPCText when text completes, and stopped when a tap skips the typing or the activity
        // is destroyed.
        touchAnimation = (AnimationDrawable) iv_touch.getBackground();
        if (touchAnimation != null) {
            touchAnimation.start();
        }

        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        lay_bg = (LinearLayout) findViewById(R.id.lay_bg);
        lay_cter = (LinearLayout) findViewById(R.id.lay_cter);
        lay_eff = (LinearLayout) findViewById(R.id.lay_eff);
        lay_extra = (LinearLayout) findViewById(R.id.lay_extra);
        iv_cter = (ImageView) findViewById(R.id.iv_cter);
        iv_cter_left = (ImageView) findViewById(R.id.iv_cter_left);
        iv_cter_right = (ImageView) findViewById(R.id.iv_cter_right);
        iv_extra = (ImageView) findViewById(R.id.iv_extra);
        iv_extra_left = (ImageView) findViewById(R.id.iv_extra_left);
        iv_extra_right = (ImageView) findViewById(R.id.iv_extra_right);
        iv_eff = (ImageView) findViewById(R.id.iv_eff);

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        tv_name.setTextColor(getResources().getColor(R.color.name_color));
        tv_msg.setTextColor(getResources().getColor(R.color.msg_color));

        iv_option = (ImageView) findViewById(R.id.iv_option);
        iv_auto = (ImageView) findViewById(R.id.iv_auto);

        iv_option.setOnClickListener(this);
        iv_auto.setOnClickListener(this);

        tv_title = (TextView) findViewById(R.id.tv_title);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        pb_play_loading = (ProgressBar) findViewById(R.id.pb_play_loading);
        pb_play_loading.setProgress(0);

        lay_name = (RelativeLayout) findViewById(R.id.lay_name);

        lay_choice = (RelativeLayout) findViewById(R.id.lay_choice);
        lay_choice_vertical = (LinearLayout) findViewById(R.id.lay_choice_vertical);
        lay_choice_horizontal = (LinearLayout) findViewById(R.id.lay_choice_horizontal);

        bt_choice_vertical[0] = (Button) findViewById(R.id.bt_choice_vertical_0);
        bt_choice_vertical[1] = (Button) findViewById(R.id.bt_choice_vertical_1);
        bt_choice_vertical[2] = (Button) findViewById(R.id.bt_choice_vertical_2);
        bt_choice_vertical[3] = (Button) findViewById(R.id.bt_choice_vertical_3);
        bt_choice_vertical[4] = (Button) findViewById(R.id.bt_choice_vertical_4);

        bt_choice_horizontal[0] = (Button) findViewById(R.id.bt_choice_horizontal_0);
        bt_choice_horizontal[1] = (Button) findViewById(R.id.bt_choice_horizontal_1);

        lay_msg = (RelativeLayout) findViewById(R.id.lay_msg);

        lay_ad = (LinearLayout) findViewById(R.id.lay_ad);
        lay_adview = (FrameLayout) findViewById(R.id.lay_adview);
    }

    private void setEventChoice() {
        iv_touch.setVisibility(View.GONE);

        // Dispatches on the event type. Type 4 plays replies of choice 0 directly, type 5 asks
        // whether to send an SMS, type 6 announces a received SMS with a 1 s vibration, type 8
        // starts a phone call with choice 0's sound, and any other type shows a button menu.
        mEventData = mCurrentPage.mEventData;
        if (mEventData == null)
            return;

        List<ChoiceData> mChoiceDataList = mEventData.mChoiceDataList;
        // For type 4 the reply total comes from choice 0, and nextScript later picks replies at
        // random until nSelectCount taps are reached.
        if (mEventData.nType == 4) {
            nReplyCount = 0;
            nChoiceIndex = 0;
            nReplyTotal = mEventData.mChoiceDataList.get(nChoiceIndex).mReplyDataList.size();
            nPageMode = PAGE_CHOICE;
            setDisplay();
        } else if (mEventData.nType == 5) { //문자보내기
            nChoiceIndex = 0;
            showUDialog(DIALOG_SMS_SEND);
        } else if (mEventData.nType == 6) {
            nChoiceIndex = 0;
            showUDialog(DIALOG_SMS_RECEIVE);
            playVibrator(1000);
        } else if (mEventData.nType == 8) {
            nChoiceIndex = 0;
            nPageMode = PAGE_CHOICE;
            strTelSoundUrl = mEventData.mChoiceDataList.get(nChoiceIndex).strSound;
            startTelActivity(UDefine.ACTIVITY_RESULT_TEL_CALL);
        } else {
            lay_msg.setVisibility(View.GONE);
            lay_choice.setVisibility(View.VISIBLE);

            lay_choice_vertical.setVisibility(View.GONE);
            lay_choice_horizontal.setVisibility(View.GONE);

            // More than two choices use the vertical list, which holds up to five; otherwise the
            // two horizontal buttons are used. Example: 3 choices show vertical buttons 0–2 and
            // hide 3–4. onChoiceClicked reads the pressed button's tag as the choice index.
            if (mChoiceDataList.size() > 2) {
                lay_choice_vertical.setVisibility(View.VISIBLE);

                for (int i = 0; i < bt_choice_vertical.length; i++) {
                    if (i < mChoiceDataList.size()) {
                        bt_choice_vertical[i].setVisibility(View.VISIBLE);
                        bt_choice_vertical[i].setText(mChoiceDataList.get(i).strScript);
                    } else
                        bt_choice_vertical[i].setVisibility(View.GONE);
                }
            } else {
                lay_choice_horizontal.setVisibility(View.VISIBLE);

                for (int i = 0; i < bt_choice_horizontal.length; i++) {
                    if (i < mChoiceDataList.size()) {
                        bt_choice_horizontal[i].setVisibility(View.VISIBLE);
                        bt_choice_horizontal[i].setText(mChoiceDataList.get(i).strScript);
                    } else
                        bt_choice_horizontal[i].setVisibility(View.GONE);
                }
            }
        }
    }

    private void showUDialog(int nDialogType) {
        // The type is stored before the dialog is built so onClick(UDialog, int) can act on the
        // button later.
        this.nDialogType = nDialogType;
        switch (this.nDialogType) {
            case DIALOG_TIMEOUT: {
                mUDialog.setText(getString(R.string.dialog_timeout));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                mUDialog.setCancel(false);
                break;
            }
            case DIALOG_DISCONNECT: {
                mUDialog.setText(getString(R.string.dialog_disconnect));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                mUDialog.setCancel(false);
                break;
            }
            case DIALOG_DATA_ERROR: {
                mUDialog.setText(getString(R.string.dialog_data_load_error));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                mUDialog.setCancel(false);
                break;
            }
            case DIALOG_ENDDING: {
                // A stored ending count of 1 shows the plain ending text; any other count is
                // formatted into the message.
                if (UPreferences.getInt(ViewerActivity.this, getString(R.string.pref_ending_count)) == 1) {
                    mUDialog.setText(getString(R.string.dialog_ending_normal));
                } else {
                    mUDialog.setText(getString(R.string.dialog_ending, UPreferences.getInt(ViewerActivity.this, getString(R.string.pref_ending_count))));
                }

                // A second button appears only when bookmarks exist; onClick finishes with
                // RESULT_OK for BUTTON_NO and RESULT_CANCELED for BUTTON_YES.
                if (mBookMarkList.size() > 0) {
                    mUDialog.setButton(getString(R.string.dialog_btn_out), getString(R.string.dialog_btn_bookmark));
                } else {
                    mUDialog.setButton(getString(R.string.dialog_btn_out));
                }
                break;
            }
            case DIALOG_GACHA_EPISODE: {
                mUDialog.setText(getString(R.string.dialog_gacha_episode));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                break;
            }
            case DIALOG_SMS_SEND: {
                mUDialog.setText(getString(R.string.dialog_sms_send, strCterName));
                mUDialog.setButton(getString(R.string.dialog_btn_sms_tiresome), getString(R.string.dialog_btn_sms_send));
                break;
            }
            case DIALOG_SMS_RECEIVE:
            case DIALOG_SMS_SEND_REPLY: {
                mUDialog.setText(getString(R.string.dialog_sms_receive, strCterName));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                break;
            }
        }
        // Every dialog is made non-cancelable here whatever its case set, so the user must press a
        // button.
        mUDialog.setCancel(false);
        mUDialog.setTitle(getString(R.string.dialog_noti));
        mUDialog.showDialog();
    }

    private void showToast(String text) {
        // The previous toast is cancelled first so repeated notices replace each other instead of
        // queuing.
        if (mToast != null)
            mToast.cancel();
        mToast = Util.showCustomToast(ViewerActivity.this, text, Toast.LENGTH_SHORT, false);
        if (mToast != null)
            mToast.show();
    }

    private void loadChapterData(String strCh) {
        // A branch stored by a type 10/11 choice (pref_quarter) replaces the requested chapter ID
        // and is cleared, so it is used only once.
        String strQuarter = UPreferences.getString(this, getString(R.string.pref_quarter));
        if (TextUtils.isEmpty(strQuarter)) {
            strChapterID = strCh;
        } else {
            strChapterID = strQuarter;
            UPreferences.setString(this, getString(R.string.pref_quarter), "");
        }

        boolean isFree = true;
        // Paid users read everything. Otherwise chapters from the charge index up to, but not
        // including, the gacha episode number are paid, and only when that number is positive.
        // Example: charge index 5 and gacha episode 20 make chapter 7 paid, while chapters 3 and
        // 20 stay free.
        if (Util.isCharge(this)) {
            isFree = true;
        } else if (UUtil.getInteger(strChapterID) >= UPreferences.getInt(ViewerActivity.this, getString(R.string.pref_charge_index)) &&
                UUtil.getInteger(strChapterID) < UUtil.getInteger(Util.getGachaEpisodeNo(ViewerActivity.this)) &&
                UUtil.getInteger(Util.getGachaEpisodeNo(ViewerActivity.this)) > 0) {
            isFree = false;
        } else
            isFree = true;

        if (!isFree && nAdType == 5 && UDefine.AD_VIDEO_AD_FREE_NO == UUtil.getInteger(strChapterID))
            isFree = true;

        // Free chapters clear the saved character, background, music and effect state and ask the
        // server for the chapter. Paid ones open PaymentActivity with request 10002, whose result
        // retries the load or finishes.
        if (isFree) {
            UDefine.SAVE_BGM = "";
            UDefine.SAVE_BG = "";
            UDefine.SAVE_CTER = "";
            UDefine.SAVE_REPLY_CTER = "";
            UDefine.SAVE_EFFECT = "";
            UDefine.SAVE_REPLY_EFFECT = "";

            nCurChapterCount++;
            sendChapter();
        } else
            startActivityForResult(new Intent(ViewerActivity.this, PaymentActivity.class), 10002);
    }

    public void startBookdown(String strNid, String strEpisode) {
        // Clears every saved layer name and position before the new chapter's data is applied.
        UDefine.SAVE_REPLY_CTER = "";
        UDefine.SAVE_REPLY_EXTRA = "";
        UDefine.SAVE_REPLY_EFFECT = "";
        UDefine.SAVE_REPLY_CTER_POS = 0;
        UDefine.SAVE_REPLY_EXTRA_POS = 0;

        UDefine.SAVE_CTER = "";
        UDefine.SAVE_EXTRA = "";
        UDefine.SAVE_EFFECT = "";
        UDefine.SAVE_CTER_POS = 0;
        UDefine.SAVE_EXTRA_POS = 0;

        // When the chapter data cannot be set, its cached JSON file is deleted and the viewer
        // closes.
        if (!mBookData.setData(this, strNid, strEpisode)) {
            UFile.deleteFile(new File(UDefine.BASE_PATH(this), UDefine.FILE_JSON(strChapterID)));
            finish();
            return;

        }

        String strLastChapterID = UPreferences.getString(this, getString(R.string.pref_book_chapter));
        // The saved page is reused only when this is the same chapter that was saved; any other
        // chapter starts at page 0.
        if (UUtil.getInteger(strChapterID) == UUtil.getInteger(strLastChapterID))
            nCurPageIndex = UPreferences.getInt(this, getString(R.string.pref_book_page));
        else
            nCurPageIndex = 0;

        // Opening a chapter whose saved page is its last page, without load-play and outside cheat
        // mode, restarts it. Example: 30 pages with saved page 29 gives page 0.
        if (!TextUtils.isEmpty(strLastChapterID) && !isloadPlay &&
                UUtil.getInteger(mBookData.strChapterID) == UUtil.getInteger(strLastChapterID) && mBookData.mPageDataList.size() - 1 == UPreferences.getInt(this, getString(R.string.pref_book_page)) &&
                !MyApplication.getInstance().isCheatMode) {
            nCurPageIndex = 0;
        }

        // Starting at page 0 triggers the title animation in readChapter; load-play is consumed
        // here so later chapters do not reuse it.
        isStoryStart = (nCurPageIndex == 0);
        isloadPlay = false;

        // mDownload collects every referenced file name once as a key, so names repeated across
        // pages are only checked once. mResult then holds the full URLs of files that are still
        // missing.
        Hashtable<String, String> mDownload = new Hashtable<String, String>();
        Hashtable<String, String> mResult = new Hashtable<String, String>();
        String strResURL = mBookData.strDownUrl;
        String strSharedURL = mBookData.strSharedUrl;
        for (String strSound : mBookData.arrSoundList) {
            setDownList(mDownload, strSound);
        }

        for (PageData pageData : mBookData.mPageDataList) {
            setDownList(mDownload, pageData.strBg);
            setDownList(mDownload, pageData.strBgm);
            setDownList(mDownload, pageData.strCter);
            setDownList(mDownload, pageData.strExtra);
            setDownList(mDownload, pageData.strEff);
            setDownList(mDownload, pageData.strSound);

            if (pageData.mEventData != null) {
                for (ChoiceData choiceData : pageData.mEventData.mChoiceDataList) {
                    setDownList(mDownload, choiceData.strSound);
                    for (PageData replyData : choiceData.mReplyDataList) {
                        setDownList(mDownload, replyData.strBg);
                        setDownList(mDownload, replyData.strBgm);
                        setDownList(mDownload, replyData.strCter);
                        setDownList(mDownload, replyData.strExtra);
                        setDownList(mDownload, replyData.strEff);
                        setDownList(mDownload, replyData.strSound);
                    }
                }
            }
        }

        Enumeration<String> list = mDownload.keys();
        String strURL, strFile;
        // The key enumeration is walked by count; empty names are skipped, and the four-argument
        // setDownList adds only names that are not yet on disk.
        for (int i = 0; i < mDownload.size(); i++) {
            strFile = list.nextElement();
            if (!TextUtils.isEmpty(strFile))
                setDownList(mResult, strResURL, strSharedURL, strFile);
        }

        list = mResult.keys();
        ArrayList<DownLoadData> mDown = new ArrayList<DownLoadData>();
        DownLoadData down;
        try {
            for (int i = 0; i < mResult.size(); i++) {
                down = new DownLoadData();
                strURL = list.nextElement();

                // The saved file name is the URL's last path segment, and shared files go to the
                // shared directory while others go to the resource directory; files already
                // present are not queued.
                down.strSaveFileName = strURL.substring(strURL.lastIndexOf("/") + 1, strURL.length());
                if (UDefine.isSharedFile(down.strSaveFileName))
                    down.strSavePath = UDefine.SHARED_PATH(this);
                else
                    down.strSavePath = UDefine.RES_PATH(this);

                down.strUrl = strURL;
                if (!new File(down.strSavePath, down.strSaveFileName).exists())
                    mDown.add(down);
            }
        } catch (Exception e) {
        }

        int nAllSize = mResult.size();
        // The progress dialog's maximum is the number of missing URLs. When the download
        // completes, the dialog closes and readChapter is posted to the main looper, since the
        // listener may not run on the UI thread.
        if (nAllSize > 0) {
            mUDialog.setTitle(getString(R.string.dialog_progress_title));
            mUDialog.setProgress(getString(R.string.dialog_progress_text), getString(R.string.dialog_progress_help), 0, nAllSize);
            mUDialog.setButton(UDialog.BUTTON_COUNT_ZERO);
            mUDialog.setCancelable(false);
            mUDialog.showDialog();

            new FileDownLoad(this, 0, mDown, new FileDownLoad.OnDownloadTaskListener() {
                @Override
                public void onDownloadcompleted() {
                    if (!isFinishing()) {
                        mUDialog.cancel();
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            readChapter();
                        }
                    });
                }

                @Override
                public void onDownloadCount(int nSaveSize, int nErrorSize) {
                    // Progress shows one past the count of files saved so far.
                    mUDialog.setProgress(nSaveSize + 1);
                }

                @Override
                public void onDownloadSize(int nNow, int nMax) {

                }

                @Override
                public void onDownloadError(int nSaveSize, int nErrorSize) {
                    // A failed download replaces the progress dialog with the data-error dialog,
                    // whose OK button closes the viewer.
                    if (!isFinishing()) {
                        mUDialog.cancel();
                        showUDialog(DIALOG_DATA_ERROR);
                    }
                }

                @Override
                public void onDownloadCancel(int nSaveSize) {
                    if (!isFinishing()) {
                        mUDialog.cancel();
                    }
                }
            });
        } else
            readChapter();
    }

    private void sendLog() {
        // Records the chapter being read and raises the highest-read chapter only when this one is
        // numerically greater. Example: stored maximum "12" and chapter "9" leave it unchanged.
        // The server's reply reaches onCallResult, which acts only on action 10.
        UPreferences.setString(ViewerActivity.this, UUtil.getString(this, R.string.pref_read_cid), strChapterID);

        if (UUtil.getInteger(UPreferences.getString(this, UUtil.getString(this, R.string.pref_max_read_cid))) < UUtil.getInteger(strChapterID))
            UPreferences.setString(this, UUtil.getString(this, R.string.pref_max_read_cid), strChapterID);

        mClass.sendBasic(UDefine.API_READ_LOG, strChapterID, new SingleClass.onComlpetedListener() {
            @Override
            public void onComplete(byte[] sJson) {
                onCallResult(UDefine.API_READ_LOG, sJson);
            }
        });
    }

    private void sendChapter() {
        // Music stops and all layers and controls are hidden behind the loading spinner;
        // onCallResult hides the spinner when the server answers.
        if (mBgmPlayer != null)
            mBgmPlayer.stop();
        iv_auto.setVisibility(View.GONE);
        iv_option.setVisibility(View.GONE);

        lay_choice.setVisibility(View.GONE);
        lay_msg.setVisibility(View.GONE);
        iv_bg.setVisibility(View.INVISIBLE);

        lay_cter.setVisibility(View.INVISIBLE);
        lay_extra.setVisibility(View.INVISIBLE);

        pb_loading.setVisibility(View.VISIBLE);
        mClass.sendBasic(10, strChapterID, new SingleClass.onComlpetedListener() {
            @Override
            public void onComplete(byte[] sJson) {
                onCallResult(10, sJson);
            }
        });
    }

    private void sendAdNative(int nElapsedTime) {
        if (mNativeAdControl != null) {
            // Reports the ad's headline, call to action, display time in ms and the current page.
            mClass.sendAdNative(mNativeAdControl.getHeadLine(), mNativeAdControl.getCalltoAction(), nElapsedTime, nCurPageIndex, null);
        }
    }

    private void readChapter() {
        // On a page-0 start only the title is shown. Its slide-in ends, waits 1 s, slides out, and
        // onAnimationEnd then calls readChapter again with isStoryStart false to show the first
        // page.
        if (isStoryStart) {
            lay_msg.setVisibility(View.GONE);
            iv_touch.setVisibility(View.GONE);
            tv_title.setVisibility(View.VISIBLE);

            iv_option.setVisibility(View.GONE);
            iv_bg.setVisibility(View.GONE);
            iv_auto.setVisibility(View.GONE);

            iv_cter.setVisibility(View.GONE);
            tv_title.setText(mBookData.strTitle);

            tv_title.startAnimation(ani_left_in);
            isStoryStart = false;
        } else {
            tv_title.setVisibility(View.GONE);

            iv_option.setVisibility(View.VISIBLE);
            iv_auto.setVisibility(View.VISIBLE);

            if (nCurChapterCount == 0) {
                nCurChapterCount = 1;
            }

            // Cheat mode always starts chapters from their first page.
            if (MyApplication.getInstance().isCheatMode)
                nCurPageIndex = 0;

            // A page index past the end is clamped to the last page; an empty page list leaves
            // mCurrentPage unchanged.
            if (mBookData.mPageDataList.size() > 0) {
                if (mBookData.mPageDataList.size() <= nCurPageIndex) {
                    nCurPageIndex = mBookData.mPageDataList.size() - 1;
                }
                mCurrentPage = mBookData.mPageDataList.get(nCurPageIndex);
            } else {
                nCurPageIndex = mBookData.mPageDataList.size();
            }

            nPageMode = PAGE_TALK;
            boolean isLast = false;
            // Landing on the last page (index + 1 ≥ size) ends the chapter at once instead of
            // showing it. Example: 10 pages and page index 9 go straight to endChapter. An empty
            // page list also ends here.
            if (nNPCMsgIndex < EPISODE_END_INDEX && nCurPageIndex + 1 >= mBookData.mPageDataList.size()) {
                isLast = true;
            }

            if (isLast) {
                nNPCMsgIndex = EPISODE_END_INDEX;
                endChapter();//다음재생할 챕터가 없으면 또는 유료화면으로..
            } else {
                setDisplay();
            }

            if (!isGachaEpisode) {
                sendLog();
            }
        }
    }

    /**
     * Builds the screen for one page or reply. The data is chosen by nPageMode, the image layers
     * are loaded, and the text is set invisible and then revealed character by character. Counters
     * for typing and auto-play start again from zero.
     */
    private void setDisplay() {
        nAutoCount = 0;

        nNPCMsgIndex = 0;
        iv_touch.setVisibility(View.GONE);
        PageData data;
        if (nPageMode == PAGE_TALK) {
            data = mBookData.mPageDataList.get(nCurPageIndex);
            mCurrentPage = data;
        } else {
            // A choice with no replies, or one that does not exist, goes straight to the following
            // story page.
            if (mEventData.mChoiceDataList.size() <= nChoiceIndex || mEventData.mChoiceDataList.get(nChoiceIndex).mReplyDataList.size() == 0) {
                nPageMode = PAGE_TALK;
                nCurPageIndex += 1;

                data = mBookData.mPageDataList.get(nCurPageIndex);
                mCurrentPage = data;
            } else {
                data = mEventData.mChoiceDataList.get(nChoiceIndex).mReplyDataList.get(nReplyCount);
                mCurrentReply = data;
            }
        }

        // Progress shows the page position, counting pages from 0 to size − 1.
        pb_play_loading.setMax(mBookData.mPageDataList.size() - 1);
        pb_play_loading.setProgress(nCurPageIndex);

        // Auto-play measures the raw script length before nickname substitution.
        if (nAutoIndex > -1) {
            strScript = data.strScript;
            autoPlay(-1);
        }

        // Music changes only on pages that name a track, and only when the music option is on;
        // files are stored under their hashed names.
        if (!TextUtils.isEmpty(data.strBgm) && mBgmPlayer != null) {
            if (UPreferences.getBoolean(this, getString(R.string.pref_option_bgm), true)) {
                if (UDefine.isSharedFile(data.strBgm))
                    mBgmPlayer.play(UDefine.SHARED_PATH(this) + Util.getHashCode(data.strBgm), true);
                else
                    mBgmPlayer.play(UDefine.RES_PATH(this) + Util.getHashCode(data.strBgm), true);
            }
        }

        // Only names containing a dot are treated as image files; anything else hides the layer
        // and clears the layout's tag so the next real image is loaded again.
        if (data.strBg.indexOf(".") > -1) {
            if (UDefine.isSharedFile(data.strBg))
                setImageData(lay_bg, iv_bg, UDefine.SHARED_PATH(this), data.strBg);
            else
                setImageData(lay_bg, iv_bg, UDefine.RES_PATH(this), data.strBg);

            // The background fades in only when it differs from the previous page's and is not
            // empty. Example: two consecutive pages with the same background file show no fade on
            // the second.
            if (strBufBg.equals(data.strBg))
                data.isBgFadeIn = false;
            else
                data.isBgFadeIn = !TextUtils.isEmpty(data.strBg);
        } else {
            iv_bg.setVisibility(View.INVISIBLE);
            lay_bg.setTag("");
        }
        strBufBg = data.strBg;

        if (data.isBgFadeIn)
            iv_bg.startAnimation(ani_fade_in);

        if (data.strCter.indexOf(".") > -1) {
            if (UDefine.isSharedFile(data.strCter))
                setImageData(lay_cter, iv_cter, UDefine.SHARED_PATH(this), data.strCter);
            else
                setImageData(lay_cter, iv_cter, UDefine.RES_PATH(this), data.strCter);
        } else {
            iv_cter.setVisibility(View.INVISIBLE);
            lay_cter.setTag("");
        }

        if (data.strExtra.indexOf(".") > -1) {
            if (UDefine.isSharedFile(data.strExtra))
                setImageData(lay_extra, iv_extra, UDefine.SHARED_PATH(this), data.strExtra);
            else
                setImageData(lay_extra, iv_extra, UDefine.RES_PATH(this), data.strExtra);
        } else {
            iv_extra.setVisibility(View.INVISIBLE);
            lay_extra.setTag("");
        }

        if (data.strEff.indexOf(".") > -1) {
            if (UDefine.isSharedFile(data.strEff))
                setImageData(lay_eff, iv_eff, UDefine.SHARED_PATH(this), data.strEff);
            else
                setImageData(lay_eff, iv_eff, UDefine.RES_PATH(this), data.strEff);
        } else {
            iv_eff.setVisibility(View.INVISIBLE);
            lay_eff.setTag("");
        }

        // Layer names and positions are taken from mCurrentPage in talk mode or mCurrentReply in
        // choice mode.
        String strCter = "", strExtra = "", strEff = "";

        int nCterPos = UDefine.CTER_EMPTY, nExtraPos = UDefine.CTER_EMPTY;
        if (nPageMode == PAGE_TALK) {
            strCter = mCurrentPage.strCter;
            strExtra = mCurrentPage.strExtra;
            strEff = mCurrentPage.strEff;

            nCterPos = mCurrentPage.nCterPos;
            nExtraPos = mCurrentPage.nExtraPos;
        } else if (nPageMode == PAGE_CHOICE) {
            strCter = mCurrentReply.strCter;
            strExtra = mCurrentReply.strExtra;
            strEff = mCurrentReply.strEff;

            nCterPos = mCurrentReply.nCterPos;
            nExtraPos = mCurrentReply.nExtraPos;
        }

        // While the background fades in, every foreground layer stays hidden; onAnimationEnd calls
        // displayNPC after the fade to reveal them with the text.
        if (data.isBgFadeIn) {
            lay_cter.setVisibility(View.INVISIBLE);
            lay_extra.setVisibility(View.INVISIBLE);
            iv_eff.setVisibility(View.INVISIBLE);
        } else {
            if (strCter.indexOf(".") < 0) {
                lay_cter.setVisibility(View.INVISIBLE);
            }
            if (strExtra.indexOf(".") < 0) {
                lay_extra.setVisibility(View.INVISIBLE);
            }
            if (strEff.indexOf(".") < 0) {
                iv_eff.setVisibility(View.INVISIBLE);
            }
        }

        // For a left or right position the opposite side view becomes INVISIBLE, which keeps its
        // space in the layout, while GONE views take none; a centred character leaves both gone.
        iv_cter_left.setVisibility(View.GONE);
        iv_cter_right.setVisibility(View.GONE);

        if (nCterPos == UDefine.CTER_LEFT) {
            iv_cter_right.setVisibility(View.INVISIBLE);
        } else if (nCterPos == UDefine.CTER_RIGHT) {
            iv_cter_left.setVisibility(View.INVISIBLE);
        }

        iv_extra_left.setVisibility(View.GONE);
        iv_extra_right.setVisibility(View.GONE);

        if (nExtraPos == UDefine.CTER_LEFT) {
            iv_extra_right.setVisibility(View.INVISIBLE);
        } else if (nExtraPos == UDefine.CTER_RIGHT) {
            iv_extra_left.setVisibility(View.INVISIBLE);
        }

        if (TextUtils.isEmpty(data.strName)) {
            tv_name.setVisibility(View.GONE);
        } else {
            tv_name.setVisibility(View.VISIBLE);

            String strOrigin = data.strName;
            String strBuf = strOrigin;
            // These locals shadow the fields and re-read the option and nickname each time, then
            // replace the three name placeholders with the nickname. A name that is exactly "나" is
            // also replaced.
            if (!TextUtils.isEmpty(getString(R.string.girl_name))) {
                boolean isNickName = UPreferences.getBoolean(this, getString(R.string.pref_option_nickname), true);
                String strNickName = Matcher.quoteReplacement(UPreferences.getString(this, getString(R.string.pref_user_nickname)));

                if (isNickName && !TextUtils.isEmpty(strNickName)) {
                    strBuf = strOrigin.replaceAll(getString(R.string.girl_name), strNickName);
                    strBuf = strBuf.replaceAll(getString(R.string.girl_name1), strNickName);
                    strBuf = strBuf.replaceAll(getString(R.string.girl_name2), strNickName);

                    if (strBuf.equals("나"))
                        strBuf = strBuf.replaceAll("나", strNickName);
                }
            }
            tv_name.setText(strBuf);
        }


        // The whole text is set fully transparent, so the message box already has the final text's
        // layout while nextNPCText uncovers it one character at a time.
        if (!TextUtils.isEmpty(data.strScript)) {
            String strOrigin = data.strScript;
            String strBuf = strOrigin;
            if (isNickName && !TextUtils.isEmpty(strNickName)) {
                strBuf = strOrigin.replaceAll(getString(R.string.girl_name), strNickName);
                strBuf = strBuf.replaceAll(getString(R.string.girl_name1), strNickName);
                strBuf = strBuf.replaceAll(getString(R.string.girl_name2), strNickName);
            }

            SpannableStringBuilder mute = new SpannableStringBuilder(strBuf);
            mute.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, strBuf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            tv_msg.setText(mute);
        }

        lay_msg.setVisibility(View.GONE);
        // Without a background fade the page appears immediately; otherwise onAnimationEnd for
        // ani_fade_in calls displayNPC.
        if (!data.isBgFadeIn)
            displayNPC();

        // Vibration length comes from the page and runs only when the vibration option is on.
        if (data.nVib > 0 && UPreferences.getBoolean(this, getString(R.string.pref_option_vib)))
            playVibrator(data.nVib);
    }

    private void displayNPC() {
        // Makes visible only the layers whose names contain a dot, then starts the message.
        String strCter = "", strExtra = "", strEff = "";
        if (nPageMode == PAGE_TALK) {
            if (mCurrentPage != null) {
                strCter = mCurrentPage.strCter;
                strExtra = mCurrentPage.strExtra;
                strEff = mCurrentPage.strEff;
            }
        } else if (nPageMode == PAGE_CHOICE) {
            if (mCurrentReply != null) {
                strCter = mCurrentReply.strCter;
                strExtra = mCurrentReply.strExtra;
                strEff = mCurrentReply.strEff;
            }
        }

        if (strEff.indexOf(".") > -1) {
            iv_eff.setVisibility(View.VISIBLE);
        }
        if (strExtra.indexOf(".") > -1) {
            lay_extra.setVisibility(View.VISIBLE);
        }

        if (strCter.indexOf(".") > -1) {
            lay_cter.setVisibility(View.VISIBLE);
        }

        displayNPCMsg();
    }

    private void displayNPCMsg() {
        lay_msg.setVisibility(View.VISIBLE);
        iv_touch.setVisibility(View.GONE);
        // Starts the typing chain; each callNextText tick reveals one more character after
        // TEXT_TIME ms.
        m_autoText.postDelayed(callNextText, TEXT_TIME);

        String strSound = "";
        String strName = "";
        if (nPageMode == PAGE_TALK) {
            strSound = mCurrentPage.strSound;
            strName = mCurrentPage.strName;
        } else if (nPageMode == PAGE_CHOICE) {
            strSound = mCurrentReply.strSound;
            strName = mCurrentReply.strName;
        }

        if (TextUtils.isEmpty(strName)) {
            lay_name.setVisibility(View.GONE);
        } else {
            lay_name.setVisibility(View.VISIBLE);
        }

        // Any sound that is still playing is stopped before the page's own sound starts, so voices
        // do not overlap; playback also needs the sound option, which defaults to on.
        if (!TextUtils.isEmpty(strSound) && mSoundPlayer != null) {
            mSoundPlayer.stop();
            if (UPreferences.getBoolean(this, getString(R.string.pref_option_sound), true)) {
                if (UDefine.isSharedFile(strSound))
                    mSoundPlayer.play(UDefine.SHARED_PATH(this) + Util.getHashCode(strSound), false);
                else
                    mSoundPlayer.play(UDefine.RES_PATH(this) + Util.getHashCode(strSound), false);
            }
        }
    }

    /**
     * Advances the reveal by one character. The nickname substitution is redone on every tick, so
     * the length compared here matches the text that viewerClick computes. Example: for "Hello",
     * ticks 1–4 uncover "H" through "Hell", and at index 5 the full text is set, the timer stops,
     * and the tap indicator appears.
     */
    private void nextNPCText() {
        if (mBookData.mPageDataList.size() - 1 < nCurPageIndex)
            nCurPageIndex = mBookData.mPageDataList.size() - 1;

        nNPCMsgIndex++;
        if (nPageMode == PAGE_TALK) {
            strScript = mCurrentPage.strScript;
        } else if (nPageMode == PAGE_CHOICE) {
            strScript = mCurrentReply.strScript;
        }

        if (isNickName && !TextUtils.isEmpty(strNickName)) {
            strScript = strScript.replaceAll(getString(R.string.girl_name), strNickName);
            strScript = strScript.replaceAll(getString(R.string.girl_name1), strNickName);
            strScript = strScript.replaceAll(getString(R.string.girl_name2), strNickName);
        }

        if (strScript.length() > nNPCMsgIndex) {
            SpannableStringBuilder mute = new SpannableStringBuilder(strScript);
            // Characters from nNPCMsgIndex to the end stay transparent, so exactly the first
            // nNPCMsgIndex characters are visible.
            mute.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), nNPCMsgIndex, strScript.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tv_msg.setText(mute);
            m_autoText.postDelayed(callNextText, TEXT_TIME);
        } else {
            tv_msg.setText(strScript);
            m_autoText.removeCallbacks(callNextText);

            iv_touch.setVisibility(View.VISIBLE);
            if (touchAnimation != null)
                touchAnimation.start();
        }
    }

    private void playVibrator(int nVibTime) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for the given number of ms.
        vibrator.vibrate(nVibTime);
    }

    public void setImageData(final LinearLayout layout, final ImageView view, final String strPath,
                             final String strFileURL) {
        // The first time an ending picture is displayed, a preference flag is set for it and a
        // toast is shown; later displays find the flag and stay silent.
        for (String strEnding : mEnddingImageList) {
            if (strEnding.equals(strFileURL) &&
                    !UPreferences.getBoolean(this, getString(R.string.pref_event_img) + strEnding)) {
                UPreferences.setBoolean(this, getString(R.string.pref_event_img) + strEnding, true);
                showToast(getString(R.string.toast_event_photo));
            }
        }

        final String imgName = Util.getHashCode(strFileURL);
        view.setVisibility(View.VISIBLE);

        if(TextUtils.isEmpty(imgName)){
            view.setImageResource(R.drawable.empty);
        }else {
            // The layout's tag holds the hashed name of the image it shows, so the same image is
            // not reloaded. An empty tag shows the placeholder while the new image loads.
            String strCurImg = (String) layout.getTag();
            if (strCurImg != null && strCurImg.equals(imgName))
                return;

            if (this.isFinishing()) {
                return;
            }

            if (TextUtils.isEmpty(strCurImg))
                view.setImageResource(R.drawable.empty);

            // Images load from the local file with both Glide caches bypassed. The tag is set only
            // on success, so a failed image is tried again the next time it is requested.
            mGlide.load(strPath + imgName).asBitmap().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            layout.setTag(imgName);
                            view.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onLoadFailed(Exception exception, Drawable errorDrawable) {
                            view.setImageResource(R.drawable.empty);
                        }
                    });
        }
    }

    private void loadNextPage() {
        // Moves one story page forward. Past the end the index is held on the last page and
        // nothing is redrawn; otherwise talk mode is restored and the page is shown.
        nCurPageIndex++;
        if (nCurPageIndex >= mBookData.mPageDataList.size()) {
            nCurPageIndex = mBookData.mPageDataList.size() - 1;
            return;
        }

        nPageMode = PAGE_TALK;
        setDisplay();
    }

    private void setDownList(Hashtable<String, String> mDown, String strFile) {
        // Only the keys matter; the table removes duplicate file names.
        mDown.put(strFile, "ok");
    }

    /**
     * Queues a download only for names with a dot whose file is missing. A file still stored under
     * its plain name is renamed to the hashed name instead. Example: "a.png" with neither file
     * present queues strResURL + "a.png", or the shared URL for a shared file.
     */
    private void setDownList(Hashtable<String, String> mDown, String strResURL, String strSharedURL, String strFile) {
        if (TextUtils.isEmpty(strFile))
            return;
        if (strFile.indexOf(".") > -1) {
            File preFile;
            String strImg = Util.getHashCode(strFile);
            if (UDefine.isSharedFile(strFile)) {
                preFile = new File(UDefine.SHARED_PATH(this), strImg);
                if (!preFile.exists()) {
                    preFile = new File(UDefine.SHARED_PATH(this), strFile);
                    if (!preFile.exists()) {
                        mDown.put(strSharedURL + strFile, "down");
                    } else {
                        preFile.renameTo(new File(UDefine.SHARED_PATH(this), strImg));
                    }
                }
            } else {
                preFile = new File(UDefine.RES_PATH(this), strImg);
                if (!preFile.exists()) {
                    preFile = new File(UDefine.RES_PATH(this), strFile);
                    if (!preFile.exists()) {
                        mDown.put(strResURL + strFile, "down");
                    } else {
                        preFile.renameTo(new File(UDefine.RES_PATH(this), strImg));
                    }
                }
            }
        }
    }

    private void nextChapter() {
        if (!TextUtils.isEmpty(mBookData.strNextChapterID)) {
            // Clears the screen and shows the next ad. Page 0 is saved with the new chapter ID so
            // a resume starts the new chapter at its beginning, even before the server has
            // answered.
            pb_play_loading.setProgress(0);
            iv_bg.setVisibility(View.INVISIBLE);
            lay_cter.setVisibility(View.INVISIBLE);
            lay_extra.setVisibility(View.INVISIBLE);
            iv_eff.setVisibility(View.INVISIBLE);

            if (mNativeAdControl != null)
                mNativeAdControl.nextAdShow();

            loadChapterData(mBookData.strNextChapterID);
            nCurPageIndex = 0;
            saveData();
        }
    }

    private void nextScript() {
        // In talk mode the last page ends the chapter, a page whose event has choices switches to
        // choice mode and opens the event, and any other page moves forward one page.
        if (nPageMode == PAGE_TALK) {//일상 대화
            if (nCurPageIndex + 1 == mBookData.mPageDataList.size()) {//데이터가 마지막
                endChapter();//다음재생할 챕터가 없으면 또는 유료화면으로..
            } else {
                if (mBookData.mPageDataList.size() <= nCurPageIndex) //데이터가 조회할 수 있어야 한다.
                    return;


                if (mBookData.mPageDataList.get(nCurPageIndex).mEventData != null) {
                    List<ChoiceData> choiceList = mBookData.mPageDataList.get(nCurPageIndex).mEventData.mChoiceDataList;
                    if (choiceList.size() > 0) {
                        nPageMode = PAGE_CHOICE;
                        nReplyCount = 0;
                    }
                }

                if (nPageMode == PAGE_CHOICE) {
                    setEventChoice();
                } else {
                    loadNextPage();
                }
            }
        } else if (nPageMode == PAGE_CHOICE) {//선택지 대화 중
            int nNextType = NEXT_LOAD_PAGE;
            // In choice mode every tap first moves to the next reply, then the event type decides
            // what follows.
            nReplyCount++;

            // Types 4 and 5 count taps until nSelectCount, showing a random reply each time.
            // Example: nSelectCount 3 shows random replies on taps 1 and 2; on tap 3 type 4 moves
            // to the next page and type 5 opens the SMS-reply dialog.
            if (mEventData.nType == 4) {
                nTouchCount++;

                if (nTouchCount == mEventData.nSelectCount) {
                    nTouchCount = 0;
                    nNextType = NEXT_LOAD_PAGE;
                } else {
                    nReplyCount = UUtil.getRand(nReplyTotal);
                    nNextType = NEXT_PAGE_CHOICE;
                }
            } else if (mEventData.nType == 5) {
                nTouchCount++;

                if (nTouchCount == mEventData.nSelectCount) {
                    nTouchCount = 0;
                    nNextType = NEXT_SMS_RECEIVE;
                } else {
                    nReplyCount = UUtil.getRand(nReplyTotal);
                    nNextType = NEXT_PAGE_CHOICE;
                }
            } else {
                // Once all replies have been shown: type 2 continues only if the chosen index
                // equals the event's nIndex, otherwise talk mode redraws the current page and its
                // choice is asked again. Type 3 also needs that choice nSelectCount times before
                // continuing. Every other type moves to the next page.
                if (nReplyTotal <= nReplyCount) {
                    if (mEventData.nType == 2) {
                        if (nChoiceIndex == mEventData.nIndex)

                            nNextType = NEXT_LOAD_PAGE;
                        else
                            nNextType = NEXT_PAGE_TALK;
                    } else if (mEventData.nType == 3) {
                        if (nChoiceIndex == mEventData.nIndex) {
                            nTouchCount++;
                            if (nTouchCount == mEventData.nSelectCount) {
                                nTouchCount = 0;
                                nNextType = NEXT_LOAD_PAGE;
                            } else {
                                nNextType = NEXT_PAGE_TALK;
                            }
                        } else {
                            nNextType = NEXT_PAGE_TALK;
                        }
                    } else {
                        nNextType = NEXT_LOAD_PAGE;
                    }
                } else {
                    nNextType = NEXT_PAGE_CHOICE;
                }
            }

            switch (nNextType) {
                case NEXT_LOAD_PAGE: {
                    loadNextPage();
                    break;
                }
                case NEXT_PAGE_TALK: {
                    nPageMode = PAGE_TALK;
                    setDisplay();
                    break;
                }
                case NEXT_PAGE_CHOICE: {
                    nPageMode = PAGE_CHOICE;
                    setDisplay();
                    break;
                }
                case NEXT_SMS_RECEIVE: {
                    showUDialog(DIALOG_SMS_SEND_REPLY);
                    playVibrator(1000);
                    break;
                }
            }
        }

        //페이드 아웃 끝났는지 체크용
        isFadeOut = false;
    }

    /**
     * One tap counter shared by event types 3, 4 and 5; it is reset to 0 whenever it reaches the
     * event's nSelectCount.
     */
    private int nTouchCount;

    private void startOptionActivity() {
        startActivity(new Intent(this, OptionActivity.class));
    }

    private void startSmsActivity(int nType) {
        // The request code is the activity type, so the result returns to the matching branch of
        // onActivityResult.
        if (nType != UDefine.ACTIVITY_RESULT_SMS_SEND_REPLY) {//이전 질문시 전송메세지
            strSmsReply = mEventData.mChoiceDataList.get(0).strScript;
        }

        Intent intent = new Intent(this, SmsFragmentActivity.class);
        intent.putExtra(getString(R.string.extra_activity_type), nType);
        intent.putExtra(getString(R.string.extra_chapterid), strChapterID);
        intent.putExtra(getString(R.string.extra_cur_page), nCurPageIndex + "");
        intent.putExtra(getString(R.string.extra_cter_name), strCterName);
        intent.putExtra(getString(R.string.extra_sms_reply), strSmsReply);
        intent.putExtra(getString(R.string.extra_sms_type), SmsFragmentActivity.SMS_EPISODE);
        startActivityForResult(intent, nType);
    }

    private void startTelActivity(int nType) {
        Intent intent = new Intent(this, TelFragmentActivity.class);
        intent.putExtra(getString(R.string.extra_activity_type), nType);
        intent.putExtra(getString(R.string.extra_chapterid), strChapterID);
        intent.putExtra(getString(R.string.extra_cur_page), nCurPageIndex + "");
        intent.putExtra(getString(R.string.extra_cter_name), strCterName);
        intent.putExtra(getString(R.string.extra_sound_url), strTelSoundUrl);

        // The sound URL is cleared once it has been handed over, so a later call does not carry
        // it.
        strTelSoundUrl = "";
        startActivityForResult(intent, nType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_option:
                startOptionActivity();
                break;
            case R.id.iv_auto:
                // Cycles off → fast → slow → off and saves the mode. Switching to fast advances at
                // once if the text is already complete, otherwise it starts auto ticks with
                // nAutoCount 1 so autoPlay(0) passes its limit.
                nAutoIndex++;
                if (nAutoIndex > 1)
                    nAutoIndex = -1;
                UPreferences.setInt(this, getString(R.string.pref_auto), nAutoIndex);
                setAutoDisplay();
                if (nAutoIndex == 0) {
                    if (iv_touch.getVisibility() == View.VISIBLE)
                        viewerClick();
                    else {
                        nAutoCount = 1;
                        autoPlay(0);
                    }
                }
                break;
            case R.id.lay_viewer:
                viewerClick();
                break;
        }
    }

    public void viewerClick() {
        // Taps do nothing during a character fade-out or the title animation.
        if (isFadeOut || isStoryStart) {
            return;
        }

        // With the text complete and nothing loading, the next page or reply is checked. If the
        // current one shows a character and the next has none, the character and extra fade out
        // first, and onAnimationEnd for ani_fade_out then calls nextScript. Otherwise the pending
        // auto tick is removed and the script advances immediately.
        if (iv_touch.getVisibility() == View.VISIBLE && pb_loading.getVisibility() == View.GONE) {
            if (nPageMode == PAGE_TALK) {
                if (mCurrentPage != null && !TextUtils.isEmpty(mCurrentPage.strCter) &&
                        mBookData.mPageDataList.size() > nCurPageIndex + 1 && mCurrentPage.mEventData == null) {
                    isFadeOut = TextUtils.isEmpty(mBookData.mPageDataList.get(nCurPageIndex + 1).strCter);
                }
            } else {
                if (mCurrentReply != null && !TextUtils.isEmpty(mCurrentReply.strCter)) {
                    if (mEventData.mChoiceDataList.get(nChoiceIndex).mReplyDataList.size() > nReplyCount + 1) {
                        isFadeOut = TextUtils.isEmpty(mEventData.mChoiceDataList.get(nChoiceIndex).mReplyDataList.get(nReplyCount + 1).strCter);
                    } else if (mBookData.mPageDataList.size() > nCurPageIndex + 1) {
                        isFadeOut = TextUtils.isEmpty(mBookData.mPageDataList.get(nCurPageIndex + 1).strCter);
                    }
                }
            }

            if (isFadeOut) {
                if (lay_cter.getVisibility() == View.VISIBLE)
                    iv_cter.startAnimation(ani_fade_out);
                if (lay_extra.getVisibility() == View.VISIBLE)
                    iv_extra.startAnimation(ani_fade_out);
            } else {
                m_autoPlay.removeCallbacks(callNextPlay);
                nextScript();
            }
        } else {
            String strScript = "";
            if (nPageMode == PAGE_TALK) {
                if (mCurrentPage == null)
                    return;
                strScript = mCurrentPage.strScript;
            } else if (nPageMode == PAGE_CHOICE) {
                if (mCurrentReply == null)
                    return;
                strScript = mCurrentReply.strScript;
            }

            if (isNickName && !TextUtils.isEmpty(strNickName)) {
                strScript = strScript.replaceAll(getString(R.string.girl_name), strNickName);
                strScript = strScript.replaceAll(getString(R.string.girl_name1), strNickName);
                strScript = strScript.replaceAll(getString(R.string.girl_name2), strNickName);
            }

            nNPCMsgIndex = strScript.length();
            iv_touch.setVisibility(View.GONE);

            if (touchAnimation != null && touchAnimation.isRunning())
                touchAnimation.stop();
        }
    }


    public void onCallResult(int action, byte[] sJson2) {
        if (sJson2 == null) {
            showUDialog(DIALOG_DATA_ERROR);
            return;
        }

        // The reply is Base64-decoded and decrypted when possible; if that throws, the raw bytes
        // as text are used. The loading spinner is hidden for every action.
        String sJson = new String(sJson2);

        try {
            byte[] realEncrypt = Base64.decode(sJson2, Base64.DEFAULT);
            if(realEncrypt != null)
                sJson = new String(Util.getByteDecrypt(realEncrypt));
        } catch (Exception e) {}

        pb_loading.setVisibility(View.GONE);
        if (action == 10) {
            try {
                JSONObject object = new JSONObject(sJson);
                String resultCode = UJson.getString(object, "state", "error");
                String episodeNo = UJson.getString(object, "episode", "error");

                boolean isCharget = UJson.getString(object, "charge", "N").equals("Y");
                isEnding = UJson.getString(object, "isendding", "N").equals("Y");
                isGachaEpisode = UJson.getString(object, "isgachaepisode", "N").equals("Y");

                // On success the chapter opens when the server marks it charged, when the ad-video
                // exception applies, or when its number is below the stored charge index.
                // Otherwise payment is requested and the full-version flag is cleared.
                if (resultCode.equals("success")) {
                    boolean isFree = isCharget;
                    if (!isCharget && nAdType == 5 && UDefine.AD_VIDEO_AD_FREE_NO == UUtil.getInteger(strChapterID))
                        isFree = true;

                    if (isFree || UUtil.getInteger(strChapterID) < UPreferences.getInt(ViewerActivity.this, getString(R.string.pref_charge_index))) {
                        String nid = UJson.getString(object, "nid", "");
                        startBookdown(nid, episodeNo);
                    } else {
                        startActivityForResult(new Intent(ViewerActivity.this, PaymentActivity.class), 10002);
                        UPreferences.setBoolean(ViewerActivity.this, getString(R.string.pref_full_version_payment), false);
                    }
                } else {
                    showUDialog(DIALOG_DATA_ERROR);
                }
            } catch (Exception e1) {
                showUDialog(DIALOG_DATA_ERROR);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        if (requestCode == UDefine.ACTIVITY_RESULT_SMS_SEND) {
            if (resultCode == RESULT_OK) {
                // After sending an SMS, nSelectCount is filled with UUtil.getRand(10) + 3 when the
                // event left it at 0, and a random reply of choice 0 is shown. No replies, or a
                // cancelled send, moves to the next page.
                iv_touch.setVisibility(View.VISIBLE);
                if (mEventData.nSelectCount == 0) {
                    mEventData.nSelectCount = UUtil.getRand(10) + 3;
                }
                nReplyTotal = mEventData.mChoiceDataList.get(0).mReplyDataList.size();
                if (nReplyTotal > 0) {
                    nReplyCount = UUtil.getRand(nReplyTotal);
                    setDisplay();
                } else
                    loadNextPage();

            } else {
                loadNextPage();
            }
        } else if (requestCode == UDefine.ACTIVITY_RESULT_SMS_SEND_REPLY) {
            loadNextPage();
        } else if (requestCode == UDefine.ACTIVITY_RESULT_SMS_RECEIVE) {
            // Accepting a received SMS plays choice 0's replies from the first one; cancelling
            // skips to the next page.
            if (resultCode == RESULT_OK) {
                iv_touch.setVisibility(View.VISIBLE);
                nReplyTotal = mEventData.mChoiceDataList.get(0).mReplyDataList.size();
                nReplyCount = 0;
                setDisplay();
            } else
                loadNextPage();
        } else if (requestCode == UDefine.ACTIVITY_RESULT_TEL_SEND) {
            setDisplay();
        } else if (requestCode == UDefine.ACTIVITY_RESULT_TEL_CALL) {
            // An OK result selects choice 0 and a cancel selects choice 1. A missing choice gives
            // a reply total of 0, and setDisplay then goes straight to the next page.
            if (resultCode == RESULT_OK) {
                nChoiceIndex = 0;
            } else if (resultCode == RESULT_CANCELED) {
                nChoiceIndex = 1;
            }

            iv_touch.setVisibility(View.VISIBLE);

            try {
                nReplyTotal = mEventData.mChoiceDataList.get(nChoiceIndex).mReplyDataList.size();
            } catch (Exception e) {
                nReplyTotal = 0;
            }

            nReplyCount = 0;
            setDisplay();
        } else if (requestCode == 10002) {
            // Payment success retries loading the same chapter; cancelling payment closes the
            // viewer.
            if (resultCode == RESULT_OK) {
                loadChapterData(strChapterID);
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onPlayerState(UMediaPlayer player, int state) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Chains the page and title steps: fade-in reveals the page text, fade-out advances the
        // script, left-in waits 1 s before left-out, and left-out shows the first page.
        if (animation.equals(ani_fade_in)) {
            displayNPC();
        } else if (animation.equals(ani_fade_out)) {
            nextScript();
        } else if (animation.equals(ani_left_in)) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    tv_title.startAnimation(ani_left_out);
                }
            }, 1000);
        } else if (animation.equals(ani_left_out)) {
            readChapter();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public void onChoiceClicked(View view) {
        lay_choice.setVisibility(View.GONE);
        // Each choice button's tag is its index as a string.
        nChoiceIndex = Integer.parseInt((String) view.getTag());
        onChoiceClick();
    }

    private void onChoiceClick() {
        int nHeartPoint = mEventData.mChoiceDataList.get(nChoiceIndex).nHeartPoint;
        nReplyTotal = mEventData.mChoiceDataList.get(nChoiceIndex).mReplyDataList.size();

        lay_choice.setVisibility(View.GONE);
        nPageMode = PAGE_CHOICE;

        // Choice types 10 and 11 store the heart point as the branch that loadChapterData uses
        // instead of the next requested chapter; when nIndex is 1, the chosen index also becomes
        // the saved voice index.
        if (mEventData.nType == 10 || mEventData.nType == 11) {
            UPreferences.setString(this, getString(R.string.pref_quarter), nHeartPoint + "");

            if (mEventData.nIndex == 1) {
                nVoiceIndex = nChoiceIndex;
                UPreferences.setInt(this, getString(R.string.pref_quarter_cter), nVoiceIndex);
            }
        }

        // Type 7 starts a phone call only for the choice at nIndex; the replies then follow from
        // the TEL_SEND result. Other choices show their replies directly.
        if (mEventData.nType == 7) {
            if (mEventData.nIndex == nChoiceIndex) {
                strTelSoundUrl = mEventData.mChoiceDataList.get(nChoiceIndex).strSound;
                startTelActivity(UDefine.ACTIVITY_RESULT_TEL_SEND);
            } else {
                setDisplay();
            }
        } else {
            setDisplay();
        }
    }

    @Override
    public void onClick(UDialog dialog, int nTag) {
        // OK on an SMS notice opens the SMS activity, and OK on an error, timeout, disconnect,
        // gacha or ending notice closes the viewer.
        if (nTag == UDialog.BUTTON_OK) {
            switch (nDialogType) {
                case DIALOG_SMS_SEND_REPLY: {
                    startSmsActivity(UDefine.ACTIVITY_RESULT_SMS_SEND_REPLY);//이전 질문시 전송메세지
                    break;
                }
                case DIALOG_SMS_RECEIVE: {
                    startSmsActivity(UDefine.ACTIVITY_RESULT_SMS_RECEIVE);
                    break;
                }
                case DIALOG_DATA_ERROR:
                case DIALOG_TIMEOUT:
                case DIALOG_DISCONNECT:
                case DIALOG_GACHA_EPISODE:
                case DIALOG_ENDDING: {
                    finish();
                    break;
                }
            }
        } else if (nTag == UDialog.BUTTON_YES) {
            // On the ending dialog the two buttons finish with different results; on the SMS-send
            // question, BUTTON_YES skips to the next page and BUTTON_NO opens the SMS activity.
            if (nDialogType == DIALOG_ENDDING) {
                setResult(RESULT_CANCELED);
                finish();
            } else if (nDialogType == DIALOG_SMS_SEND) {
                loadNextPage();
            }
        } else if (nTag == UDialog.BUTTON_NO) {
            if (nDialogType == DIALOG_ENDDING) {
                setResult(RESULT_OK);
                finish();
            } else if (nDialogType == DIALOG_SMS_SEND) {
                startSmsActivity(UDefine.ACTIVITY_RESULT_SMS_SEND);
            }
        }
    }
}
