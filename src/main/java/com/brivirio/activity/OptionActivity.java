/*
 * Keeps four on/off options and a nickname in UPreferences. Each stored value is read when the
 * screen is built, and each change is written back. bindSwitch wires one switch from three inputs:
 * its view id, the string resource that names its preference key, and the default used while
 * nothing is stored yet. The close button only finishes the activity, so the save in onPause is
 * what keeps the nickname.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.brivirio.single.yandere2.R;
import com.jijon.util.UPreferences;

/**
 * The viewer's options: BGM, sound, vibration and nickname switches, and the nickname. Each switch
 * is saved as it changes, the nickname when the screen closes.
 */
public class OptionActivity extends Activity {
    private EditText et_nickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);

        // BGM, sound and nickname default to on and vibration to off, until the user changes them.
        bindSwitch(R.id.sw_bgm, R.string.pref_option_bgm, true);
        bindSwitch(R.id.sw_sound, R.string.pref_option_sound, true);
        bindSwitch(R.id.sw_vib, R.string.pref_option_vib, false);
        bindSwitch(R.id.sw_nickname, R.string.pref_option_nickname, true);

        et_nickname = (EditText) findViewById(R.id.et_nickname);
        et_nickname.setText(UPreferences.getString(this, getString(R.string.pref_user_nickname)));

        findViewById(R.id.bt_option_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void bindSwitch(int id, final int key, boolean defValue) {
        // The stored value is applied before the listener is attached, so loading it does not
        // write it straight back.
        CompoundButton button = (CompoundButton) findViewById(id);
        button.setChecked(UPreferences.getBoolean(this, getString(key), defValue));
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UPreferences.setBoolean(OptionActivity.this, getString(key), isChecked);
            }
        });
    }

    @Override
    protected void onPause() {
        // Saving in onPause also covers leaving by back or by switching apps. Surrounding spaces
        // are trimmed, so "  abc " is stored as "abc".
        UPreferences.setString(this, getString(R.string.pref_user_nickname), et_nickname.getText().toString().trim());
        super.onPause();
    }
}
