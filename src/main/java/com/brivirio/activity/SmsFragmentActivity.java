/*
 * Fills the name, message and label from the launching intent, then ends with a result for the
 * caller. The activity-type extra picks the texts. Send gets the send label and send button.
 * Send-reply gets the sent label. Any other value gets the receive label, and all but send get an
 * OK button.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivirio.single.yandere2.R;
import com.brivirio.util.UDefine;

/**
 * The message screen: the character's name and the message to send (100), sent before (200) or
 * received (300). Its button ends with RESULT_OK, back with RESULT_CANCELED.
 */
public class SmsFragmentActivity extends Activity {
    public static final int SMS_EPISODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);
        // Set up front because back does not touch the result, so leaving that way reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // A missing extra gives 0, which matches neither constant and so falls to the receive
        // label.
        int nType = getIntent().getIntExtra(getString(R.string.extra_activity_type), 0);
        ((TextView) findViewById(R.id.tv_sms_name)).setText(getIntent().getStringExtra(getString(R.string.extra_cter_name)));
        ((TextView) findViewById(R.id.tv_sms_message)).setText(getIntent().getStringExtra(getString(R.string.extra_sms_reply)));
        ((TextView) findViewById(R.id.tv_sms_label)).setText(nType == UDefine.ACTIVITY_RESULT_SMS_SEND ? R.string.sms_label_send
                : nType == UDefine.ACTIVITY_RESULT_SMS_SEND_REPLY ? R.string.sms_label_sent : R.string.sms_label_receive);

        Button bt_sms = (Button) findViewById(R.id.bt_sms);
        bt_sms.setText(nType == UDefine.ACTIVITY_RESULT_SMS_SEND ? R.string.sms_btn_send : R.string.dialog_btn_ok);
        bt_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
