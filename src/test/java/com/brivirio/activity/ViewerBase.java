/*
 * Gives the viewer tests one set of steps over a Robolectric-built ViewerActivity. The steps open
 * it with a chapter or an intent, wait for lines, tap, pick choices, read to a line, press dialog
 * buttons, and catch and answer the screens it starts. Each waiting helper polls with
 * Device.waitFor up to 20000 and fails the test when time runs out, so a script that stops early
 * shows as an assertion error rather than a hang. app, controller and viewer hold the most recent
 * open. Opening again replaces them without tearing the old viewer down, which tests do themselves
 * when they need to.
 */
package com.brivirio.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivirio.single.yandere2.R;
import com.brivirio.start.Device;
import com.jijon.util.UPreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Runs ViewerActivity against the stand-in book server, as the app is joined. */
@RunWith(RobolectricTestRunner.class)
public abstract class ViewerBase {
    protected Application app;
    protected ActivityController<ViewerActivity> controller;
    protected ViewerActivity viewer;

    @Before
    public void serve() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so each test starts from whatever Device.serve sets up.
        Device.serve(app);
        // auto play off unless a test turns it on
        UPreferences.setInt(app, app.getString(R.string.pref_auto), -1);
    }

    protected String s(int id) {
        return app.getString(id);
    }

    protected ViewerActivity open(String chapter) {
        Intent intent = new Intent(app, ViewerActivity.class);
        // A null chapter leaves the chapter id out of the intent.
        if (chapter != null)
            intent.putExtra(s(R.string.extra_chapterid), chapter);
        return open(intent);
    }

    /** Opens chapter 1 on the page before its last, where the saved reading left it. */
    protected void openOnPageBeforeLast() {
        UPreferences.setString(app, s(R.string.pref_book_chapter), "1");
        UPreferences.setInt(app, s(R.string.pref_book_page), 7);
        open("1");
    }

    protected ViewerActivity open(Intent intent) {
        // setup runs create, start and resume, so the viewer is showing when this returns;
        // controller is kept for later pause, resume and destroy.
        controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        viewer = controller.get();
        return viewer;
    }

    /** The viewer's own state, where no view shows it. */
    protected Object field(String name) {
        try {
            // getDeclaredField finds only fields declared on ViewerActivity itself, not inherited
            // ones. A failed lookup becomes an AssertionError.
            java.lang.reflect.Field field = ViewerActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(viewer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected View v(int id) {
        return viewer.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /** Waits until a line is fully shown and returns it, with its speaker. */
    protected String line() {
        // A line counts as shown once no dialog is up and the touch indicator is visible.
        assertTrue("no line shown", Device.waitFor(() -> Device.dialog() == null && v(R.id.iv_touch).isShown(), 20000));
        // The speaker and a colon come first only when the name view shows, for example "name:
        // text"; narration is returned alone.
        return (v(R.id.tv_name).isShown() ? text(R.id.tv_name) + ": " : "") + text(R.id.tv_msg);
    }

    protected void tap() {
        v(R.id.lay_viewer).performClick();
        // past a character's fade-out
        Device.pass(300);
    }

    /** Taps the shown line away and returns the next one. */
    protected String next() {
        line();
        tap();
        return line();
    }

    protected void choose(int index) {
        assertTrue("no choices", Device.waitFor(() -> v(R.id.lay_choice).isShown(), 20000));
        // The column layout is used when it shows; otherwise the row layout is used.
        View layout = v(v(R.id.lay_choice_vertical).isShown() ? R.id.lay_choice_vertical : R.id.lay_choice_horizontal);
        // Options are found by tags holding their index as a string, so index 0 is the view tagged
        // "0".
        layout.findViewWithTag(index + "").performClick();
    }

    /** Reads on from the shown line until the line given. */
    protected void readTo(String wanted) {
        // After at most 40 taps the assertion below fails instead of reading on; endsWith lets the
        // caller leave out the speaker.
        for (int i = 0; i < 40 && !line().endsWith(wanted); i++)
            tap();
        assertTrue(line().endsWith(wanted));
    }

    protected Dialog dialog() {
        // A dialog counts only once its window has at least one button, so the helper waits past
        // dialogs without buttons.
        assertTrue("no dialog", Device.waitFor(() -> Device.dialog() != null && Device.buttons(Device.dialog().getWindow().getDecorView()).size() > 0, 20000));
        return Device.dialog();
    }

    protected String dialogText() {
        // Joins every text in the dialog with " | ", so tests check it with contains.
        return String.join(" | ", Device.texts(dialog().getWindow().getDecorView()));
    }

    protected void press(int buttonId) {
        ((Button) dialog().findViewById(buttonId)).performClick();
        // The 40 pass lets work posted by the click run before the test checks.
        Device.pass(40);
    }

    protected ShadowActivity.IntentForResult started() {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The array carries the started screen out of the lambda, which can capture only
        // effectively final variables.
        assertTrue("no screen started", Device.waitFor(() -> (started[0] = shadowOf(viewer).getNextStartedActivityForResult()) != null, 20000));
        return started[0];
    }

    protected void answer(ShadowActivity.IntentForResult started, int resultCode) {
        // The result goes back to the viewer as if the started screen had finished, with no data
        // intent.
        shadowOf(viewer).receiveResult(started.intent, resultCode, null);
        Device.pass(40);
    }

    protected static final int OK = Activity.RESULT_OK, CANCELED = Activity.RESULT_CANCELED;
}
