package com.brivirio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivirio.single.yandere2.R;
import com.brivirio.start.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** UDialog as a control. */
@RunWith(RobolectricTestRunner.class)
public class UDialogTest {
    private Activity activity;
    private UDialog dialog;
    private final List<Integer> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new UDialog(activity);
        dialog.setUDialogClickListener((d, which) -> clicks.add(which));
    }

    private View shown(int id) {
        Dialog latest = Device.dialog();
        return latest == null ? null : latest.findViewById(id);
    }

    private boolean visible(int id) {
        return Device.shown(shown(id));
    }

    @Test
    public void textWithOneTwoThreeOrNoButtons() {
        dialog.setText("본문");
        dialog.setButton("확인");
        dialog.showDialog();
        assertTrue(visible(R.id.udialog_tv_content_text));
        assertTrue(visible(R.id.udialog_bt_ok));
        assertFalse(visible(R.id.udialog_layout_button_two));
        dialog.dismiss();

        dialog.setButton("예", "아니오");
        dialog.showDialog();
        assertTrue(visible(R.id.udialog_bt_yes) && visible(R.id.udialog_bt_no));
        assertFalse(visible(R.id.udialog_bt_ok));
        dialog.dismiss();

        dialog.setButton("하나", "둘", "셋");
        dialog.showDialog();
        assertTrue(visible(R.id.udialog_bt_one) && visible(R.id.udialog_bt_three));
        assertFalse(visible(R.id.udialog_layout_button_two));
        dialog.dismiss();

        // a count out of range shows no buttons
        dialog.setButton((byte) 5);
        dialog.showDialog();
        assertFalse(visible(R.id.udialog_layout_button));
    }

    @Test
    public void eachButtonReportsItsCode() {
        int[][] buttons = {{R.id.udialog_bt_yes, UDialog.BUTTON_YES}, {R.id.udialog_bt_no, UDialog.BUTTON_NO},
                {R.id.udialog_bt_ok, UDialog.BUTTON_OK}, {R.id.udialog_bt_one, UDialog.BUTTON_ONE},
                {R.id.udialog_bt_two, UDialog.BUTTON_TWO}, {R.id.udialog_bt_three, UDialog.BUTTON_THREE}};
        for (int[] button : buttons) {
            dialog.showDialog();
            clicks.clear();
            shown(button[0]).performClick();
            Device.pass(40);
            // the pressed button's code alone, with no cancel
            assertEquals(List.of(button[1]), clicks);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void progressKeepsWithinItsMaximum() {
        dialog.setProgress("받는 중", "잠시만", 0, 10);
        dialog.showDialog();
        assertTrue(visible(R.id.udialog_content_load));
        assertFalse(visible(R.id.udialog_tv_content_text));
        dialog.setProgress(15);
        assertEquals(10, ((ProgressBar) shown(R.id.udialog_download)).getProgress());
    }

    @Test
    public void imageShownOnceLoaded() throws Exception {
        File file = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        dialog.setImage(file.getPath());
        dialog.showDialog();
        assertFalse(dialog.isShowing());
        assertTrue(Device.waitFor(dialog::isShowing, 10000));
        assertTrue(((ImageView) shown(R.id.udialog_iv_image)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        // loaded again, from memory at once, it still shows with the title given
        dialog.dismiss();
        dialog.setTitle("사진");
        dialog.setImage(file.getPath());
        dialog.showDialog();
        assertTrue(Device.waitFor(dialog::isShowing, 10000));
        assertEquals("사진", ((TextView) shown(R.id.udialog_tv_title)).getText().toString());
        assertTrue(((ImageView) shown(R.id.udialog_iv_image)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test
    public void checkBoxShownUntilDismissed() {
        dialog.setCheckBox(true, "다시 보지 않기");
        dialog.showDialog();
        assertTrue(visible(R.id.udialog_lay_checkbox));
        assertTrue(((CheckBox) shown(R.id.cb_autonoti)).isChecked());
        assertTrue(dialog.getChecked());
        dialog.dismiss();
        dialog.showDialog();
        assertFalse(visible(R.id.udialog_lay_checkbox));
    }
}
