/*
 * Shows a call screen with answer and decline buttons and plays the call's voice through
 * UMediaPlayer. isTalking, set only by answering, decides the result when decline is pressed. The
 * player is made in onCreate and released in onDestroy, so the voice stops whenever the screen
 * goes.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivirio.single.yandere2.R;
import com.brivirio.util.UDefine;
import com.brivirio.util.UMediaPlayer;
import com.brivirio.util.Util;

/**
 * The call screen, for a call from a choice (400) or an incoming call (500). Answering plays the
 * call's voice; hanging up then ends with RESULT_OK. Declining ends with RESULT_CANCELED.
 */
public class TelFragmentActivity extends Activity {
    private UMediaPlayer mPlayer;
    private boolean isTalking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tel);
        setResult(RESULT_CANCELED);
        mPlayer = new UMediaPlayer(this);

        int nType = getIntent().getIntExtra(getString(R.string.extra_activity_type), 0);
        final String strSound = getIntent().getStringExtra(getString(R.string.extra_sound_url));
        ((TextView) findViewById(R.id.tv_tel_name)).setText(getIntent().getStringExtra(getString(R.string.extra_cter_name)));
        final TextView tv_state = (TextView) findViewById(R.id.tv_tel_state);
        // The call type shows the incoming text; any other type, a missing extra (0) included,
        // shows calling.
        tv_state.setText(nType == UDefine.ACTIVITY_RESULT_TEL_CALL ? R.string.tel_incoming : R.string.tel_calling);

        final Button bt_answer = (Button) findViewById(R.id.bt_tel_answer);
        final Button bt_decline = (Button) findViewById(R.id.bt_tel_decline);
        bt_answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTalking = true;
                tv_state.setText(R.string.tel_talking);
                // Answer is hidden so it can't be pressed twice, and decline now acts as hang-up.
                bt_answer.setVisibility(View.GONE);
                bt_decline.setText(R.string.tel_hang_up);
                // A call with no sound extra still connects, only without a voice.
                if (!TextUtils.isEmpty(strSound)) {
                    // The voice is read from the shared or the per-book folder, as
                    // UDefine.isSharedFile decides, under the MD5 name that FileDownLoad saves
                    // files as. It plays once, not looped.
                    String strPath = UDefine.isSharedFile(strSound) ? UDefine.SHARED_PATH(TelFragmentActivity.this) : UDefine.RES_PATH(TelFragmentActivity.this);
                    mPlayer.play(strPath + Util.getHashCode(strSound), false);
                }
            }
        });
        bt_decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(isTalking ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stop comes before destory, so a voice still playing stops before the MediaPlayer is
        // released.
        mPlayer.stop();
        mPlayer.destory();
        super.onDestroy();
    }
}
