package com.brivirio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivirio.activity.OptionActivity;
import com.brivirio.activity.PaymentActivity;
import com.brivirio.activity.ViewerActivity;
import com.brivirio.single.yandere2.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: launches ViewerActivity under Robolectric with the extras given, reads on as a reader
 * would (taps, choices, dialog buttons, the screens that the viewer opens) and prints what the
 * screen shows; screenshots go to target/screens/.
 *
 *   --chapter N    open chapter N          --new      a new reading (the default)
 *   --resume       the saved reading       --adtype N the caller's ad type
 *   --lines N      close the viewer after N lines (its place is kept for --resume)
 *   --nickname S   set the nickname on the option screen first
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Map<String, String> args = new HashMap<>();
    private final Map<String, Integer> asked = new HashMap<>();
    private final File prefs = new File("target/device/prefs.properties");
    private int nShot = 0;
    private String strLast = "", strToast = null;

    public static void main(String[] argv) {
        System.setProperty("start.args", String.join("\u0001", argv));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] argv = System.getProperty("start.args", "").split("\u0001");
        for (int i = 0; i < argv.length; i++)
            if (argv[i].startsWith("--"))
                args.put(argv[i].substring(2), i + 1 < argv.length && !argv[i + 1].startsWith("--") ? argv[++i] : "");

        Application app = RuntimeEnvironment.getApplication();
        Device.serve(app);
        Device.restorePreferences(app, prefs);

        Intent intent = new Intent(app, ViewerActivity.class);
        if (args.containsKey("chapter"))
            intent.putExtra(app.getString(R.string.extra_chapterid), args.get("chapter"));
        intent.putExtra(app.getString(R.string.extra_load_play), args.containsKey("resume"));
        if (args.containsKey("adtype"))
            intent.putExtra(app.getString(R.string.extra_adtype), Integer.parseInt(args.get("adtype")));

        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        read(viewer);
        Device.savePreferences(app, prefs);
    }

    private void read(ActivityController<ViewerActivity> controller) throws Exception {
        ViewerActivity viewer = controller.get();
        View tv_title = viewer.findViewById(R.id.tv_title), lay_choice = viewer.findViewById(R.id.lay_choice);
        View iv_touch = viewer.findViewById(R.id.iv_touch), lay_msg = viewer.findViewById(R.id.lay_msg);
        TextView tv_name = viewer.findViewById(R.id.tv_name), tv_msg = viewer.findViewById(R.id.tv_msg);
        ViewGroup lay_adview = viewer.findViewById(R.id.lay_adview);
        int nLines = 0, nMaxLines = Integer.parseInt(args.getOrDefault("lines", "100000"));
        boolean isNicknameSet = !args.containsKey("nickname");

        for (int step = 0; step < 3000 && !viewer.isFinishing(); step++) {
            Device.pass(60);
            toast();
            ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
            Dialog dialog = Device.dialog();
            View ad_close = lay_adview.findViewById(R.id.bt_ad_close);
            if (started != null) {
                screen(controller, started);
            } else if (dialog != null) {
                List<Button> buttons = Device.buttons(dialog.getWindow().getDecorView());
                say("dialog: " + String.join(" | ", Device.texts(dialog.getWindow().getDecorView())), dialog.getWindow().getDecorView());
                if (!buttons.isEmpty())
                    buttons.get(buttons.size() - 1).performClick();
            } else if (Device.shown(tv_title)) {
                say("title: " + ((TextView) tv_title).getText(), viewer.getWindow().getDecorView());
            } else if (Device.shown(ad_close)) {
                say("ad: " + String.join(" | ", Device.texts(lay_adview)) + " (the reader closes it)", viewer.getWindow().getDecorView());
                ad_close.performClick();
            } else if (Device.shown(lay_choice)) {
                List<Button> buttons = Device.buttons(lay_choice);
                StringBuilder text = new StringBuilder("choices:");
                for (Button button : buttons)
                    text.append(" [").append(button.getText()).append("]");
                int n = asked.merge(text.toString(), 1, Integer::sum) - 1;
                Button chosen = buttons.get(n % buttons.size());
                strLast = "";
                say(text + " -> " + chosen.getText(), viewer.getWindow().getDecorView());
                chosen.performClick();
            } else if (Device.shown(iv_touch)) {
                String line = (Device.shown(tv_name) ? tv_name.getText() + ": " : "") + tv_msg.getText();
                say(line, nLines == 0 ? viewer.getWindow().getDecorView() : null);
                if (++nLines >= nMaxLines) {
                    System.out.println("(the reader closes the viewer)");
                    controller.pause().stop().destroy();
                    return;
                }
                if (!isNicknameSet) {
                    isNicknameSet = true;
                    viewer.findViewById(R.id.iv_option).performClick();
                    continue;
                }
                strLast = "";
                viewer.findViewById(R.id.lay_viewer).performClick();
            } else if (Device.shown(lay_msg)) {
                // a tap finishes the line that is being typed
                viewer.findViewById(R.id.lay_viewer).performClick();
            }
        }
        Device.screenshot(viewer.getWindow().getDecorView(), new File("target/screens/end.png"));
        System.out.println("(the viewer closed with result " + (shadowOf(viewer).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED") + ")");
    }

    /** Opens the screen that the viewer started, uses it as a reader would and hands back its result. */
    private void screen(ActivityController<ViewerActivity> controller, ShadowActivity.IntentForResult started) throws Exception {
        controller.pause();
        Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screenController = Robolectric.buildActivity(type, started.intent).setup();
        Activity screen = screenController.get();
        Device.pass(100);
        View root = screen.getWindow().getDecorView();
        say("screen " + type.getSimpleName() + ": " + String.join(" | ", Device.texts(root)), root);
        if (screen instanceof OptionActivity) {
            ((EditText) screen.findViewById(R.id.et_nickname)).setText(args.get("nickname"));
            screen.findViewById(R.id.bt_option_close).performClick();
        } else if (screen instanceof PaymentActivity) {
            screen.findViewById(R.id.bt_payment_buy).performClick();
        } else {
            List<Button> buttons = Device.buttons(root);
            buttons.get(buttons.size() - 1).performClick();
            Device.pass(200);
            buttons = Device.buttons(root);
            if (!screen.isFinishing() && !buttons.isEmpty()) {
                say("screen " + type.getSimpleName() + ": " + String.join(" | ", Device.texts(root)), root);
                buttons.get(buttons.size() - 1).performClick();
            }
        }
        Device.waitFor(screen::isFinishing, 10000);
        screenController.pause().stop().destroy();
        toast();
        int code = shadowOf(screen).getResultCode();
        System.out.println("  (" + type.getSimpleName() + " closed: " + (code == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED") + ")");
        controller.resume();
        if (started.requestCode >= 0)
            shadowOf(controller.get()).receiveResult(started.intent, code, shadowOf(screen).getResultIntent());
    }

    private void toast() {
        String text = ShadowToast.getTextOfLatestToast();
        if (text != null && !text.equals(strToast))
            System.out.println("  (toast: " + text + ")");
        strToast = text;
    }

    private void say(String line, View screen) {
        if (line.equals(strLast))
            return;
        strLast = line;
        System.out.println(line);
        if (screen != null)
            Device.screenshot(screen, new File(String.format("target/screens/%03d.png", ++nShot)));
    }
}
