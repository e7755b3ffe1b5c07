/*
 * Robolectric tests for the app's small activities: the colour picker, the trial and expiry
 * notices, the update error, the screen metrics recorder, the typing test screen, the layout
 * choosers, the toolbar key chooser and the text substitutions list. Each test launches an
 * activity, clicks its buttons or feeds it input, and checks texts, stored preferences, results or
 * started intents. `text` reads a TextView by id, and `answer` presses a dialog button and idles
 * the looper. `rowItem` fakes a context menu item so list-row actions can be invoked without a
 * real menu, and `row` renders one list row as "text=substitution".
 */
package com.calrotor.keyboardplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calrotor.colorpickerlib.SuperdryColorPicker;
import com.calrotor.keyboardplus.preferences.TextSubstitutionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void colourPickerStartsAtItsExtraAndReturnsThePickedColour() {
        // The picker starts with pure blue passed in its extra, which shows as "#0000ff".
        Intent start = new Intent(app, SuperdryColorPicker.class).putExtra("SelectedColor", 0xff0000ff);
        SuperdryColorPicker picker = Robolectric.buildActivity(SuperdryColorPicker.class, start).setup().get();
        assertEquals("#0000ff", text(picker, R.id.colorCode));
        // Hue 120 at full saturation and value gives green, "#00ff00", in both the code text and
        // the preview swatch.
        picker.onChangeColor(new float[] {120f, 1f, 1f});
        assertEquals("#00ff00", text(picker, R.id.colorCode));
        assertEquals(Color.GREEN, ((ColorDrawable) picker.findViewById(R.id.nColor).getBackground()).getColor());
        View field = picker.findViewById(R.id.colorView);
        // The view is given a size by hand because no window lays it out in the test, so touch
        // coordinates have a frame.
        field.layout(0, 0, 360, 100);
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0));
        assertEquals("touching the field's left top picks red", "#ff0000", text(picker, R.id.colorCode));
        picker.findViewById(R.id.ok).performClick();
        // OK returns RESULT_OK with the last touched colour, red, in the "SelectedColor" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Color.RED, shadowOf(picker).getResultIntent().getIntExtra("SelectedColor", 0));

        SuperdryColorPicker cancelled = Robolectric.buildActivity(SuperdryColorPicker.class, start).setup().get();
        cancelled.findViewById(R.id.ng).performClick();
        assertTrue(cancelled.isFinishing());
        // Cancelling finishes without setting a result intent.
        assertNull(shadowOf(cancelled).getResultIntent());
    }

    @Test
    public void trialNoticeShowsTimeLeftFromSpeed() {
        long day = 24L * 60 * 60 * 1000;
        // Worked example: "speed" is set to 6.5 days ago, so 3.5 days remain, shown as "3 days and
        // 12 hours". This implies a 10-day trial.
        prefs.edit().putLong("speed", System.currentTimeMillis() - 6 * day - day / 2).commit();
        CNT notice = Robolectric.buildActivity(CNT.class).setup().get();
        assertEquals("This demo will expire in 3 days and 12 hours", text(notice, R.id.cnt1));
        notice.findViewById(R.id.btnBuy).performClick();
        assertEquals("market://details?id=com.calrotor.keyboardplus",
                shadowOf(notice).getNextStartedActivity().getData().toString());
        assertTrue(notice.isFinishing());

        // Set to one minute short of 10 days ago, the remaining time is under an hour and gets its
        // own wording.
        prefs.edit().putLong("speed", System.currentTimeMillis() - 10 * day + 60 * 1000).commit();
        assertEquals("This demo will expire in less than a hour",
                text(Robolectric.buildActivity(CNT.class).setup().get(), R.id.cnt1));
    }

    @Test
    public void expiredNoticeAndUpdateErrorOfferTheirWaysOut() {
        CED expired = Robolectric.buildActivity(CED.class).setup().get();
        assertEquals("The demo version has expired!", text(expired, R.id.cnt1));
        expired.findViewById(R.id.btnInputMethod).performClick();
        // The input method button finishes the expired notice.
        assertTrue(expired.isFinishing());

        UpdateError error = Robolectric.buildActivity(UpdateError.class).setup().get();
        error.findViewById(R.id.btnUninstall).performClick();
        Intent uninstall = shadowOf(error).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // Uninstall asks the system to delete the app's own package.
        assertEquals("package:com.calrotor.keyboardplus", uninstall.getData().toString());
    }

    @Test
    public void screenMetricsAndTryScreen() {
        ScreenMetrics metrics = Robolectric.buildActivity(ScreenMetrics.class).setup().get();
        // Opening the metrics screen stores the display width and density and finishes on its own.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, prefs.getInt("resolution_width", 0));
        assertEquals(app.getResources().getDisplayMetrics().densityDpi, prefs.getInt("density", 0));
        assertTrue(metrics.isFinishing());

        PreferenceTest tryScreen = Robolectric.buildActivity(PreferenceTest.class).setup().get();
        // An EditText built under the honeycomb_holo theme gives the expected text colour for
        // comparison.
        assertEquals("the field has the holo style",
                new EditText(new ContextThemeWrapper(app, R.style.honeycomb_holo)).getCurrentTextColor(),
                ((EditText) tryScreen.findViewById(R.id.textInput)).getCurrentTextColor());
        ((EditText) tryScreen.findViewById(R.id.textInput)).setText("abc");
        tryScreen.findViewById(R.id.closeBtn).performClick();
        assertTrue(tryScreen.isFinishing());
    }

    @Test
    public void layoutChoosersStoreOrShowTheLayout() {
        prefs.edit().putBoolean("custom_layout_combination", true).commit();
        SelectLayout select = Robolectric.buildActivity(SelectLayout.class).setup().get();
        // The fourth option stores layout "12", clears the custom combination flag and closes the
        // chooser.
        select.findViewById(R.id.option4).performClick();
        assertEquals("12", prefs.getString("layout", null));
        assertFalse(prefs.getBoolean("custom_layout_combination", true));
        assertTrue(select.isFinishing());

        prefs.edit().putString("layout", "4").commit();
        LayoutSelection beta = Robolectric.buildActivity(LayoutSelection.class).setup().get();
        // With layout "4" stored, this chooser pre-checks option7.
        assertTrue(((RadioButton) beta.findViewById(R.id.option7)).isChecked());
        ((RadioButton) beta.findViewById(R.id.option2)).setChecked(true);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        // Checking another option shows a notice, and the activity stays open until the notice's
        // button is pressed.
        assertFalse("the notice stays until it is closed", beta.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(beta.isFinishing());
        // After the notice closes, the stored layout is still "4".
        assertEquals("4", prefs.getString("layout", null));
    }

    @Test
    public void toolbarKeyChooserListsItsKeysByGroup() {
        SelectToolbarKey chooser = Robolectric.buildActivity(SelectToolbarKey.class).setup().get();
        ExpandableListView list = chooser.findViewById(R.id.listViewToolbarKeys);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Symbols", adapter.getGroup(0));
        assertEquals("Stabiel", adapter.getGroup(1));
        // The second group, "Stabiel", holds two keys.
        assertEquals(2, adapter.getChildrenCount(1));
        // A null convertView makes the adapter inflate a fresh row, so no list layout is needed.
        View row = adapter.getChildView(0, 1, false, null, list);
        assertEquals("x", ((TextView) row.findViewById(R.id.description_field)).getText().toString());
    }

    /** A context menu item of the list row at the given position. */
    private static MenuItem rowItem(int itemId, ListView list, int position) {
        // The menu info carries the row's view, position and id, as the context menu handler would
        // receive them.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Only getItemId and getMenuInfo answer; every other method returns null, so the handler
        // must call nothing else, and any method returning a primitive would fail on unboxing.
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(),
                new Class<?>[] {MenuItem.class}, (proxy, method, args) ->
                        method.getName().equals("getItemId") ? (Object) itemId
                                : method.getName().equals("getMenuInfo") ? info : null);
    }

    private static String row(ListView list, int position) {
        // Asks the adapter for a new view each time, so rows can be read whether or not the list
        // has drawn them.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.text)).getText() + "=" + ((TextView) row.findViewById(R.id.substitution)).getText();
    }

    @Test
    public void substitutionsAreListedByTextAndAddedEditedDeleted() {
        ActivityController<TextSubstitutionsActivity> controller =
                Robolectric.buildActivity(TextSubstitutionsActivity.class).setup();
        TextSubstitutionsActivity screen = controller.get();
        ListView list = screen.getListView();
        // The list starts with four entries sorted by text, "kr" first and "tkb" last.
        assertEquals(4, list.getCount());
        assertEquals("kr=Kind regards,\nMy Name", row(list, 0));
        assertEquals("tkb=Thumb Keyboard", row(list, 3));

        // Menu.FIRST + 1 opens the add dialog, + 2 edits and + 3 deletes a row.
        shadowOf(screen).clickMenuItem(android.view.Menu.FIRST + 1);
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.text)).setText("brb");
        ((EditText) add.findViewById(R.id.substitution)).setText("be right back");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, list.getCount());
        // The new "brb" entry sorts ahead of "kr" and lands at row 0.
        assertEquals("brb=be right back", row(list, 0));

        screen.onContextItemSelected(rowItem(android.view.Menu.FIRST + 2, list, 0));
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The edit dialog is filled from the chosen row.
        assertEquals("brb", ((EditText) edit.findViewById(R.id.text)).getText().toString());
        ((EditText) edit.findViewById(R.id.substitution)).setText("back soon");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("brb=back soon", row(list, 0));
        // A fresh dictionary looking up "BRB" in capitals still finds the lowercase entry with its
        // changed text.
        assertEquals(java.util.Collections.singletonList("back soon"),
                new TextSubstitutionsDictionary(app).getSubstitutions("BRB", false));

        screen.onContextItemSelected(rowItem(android.view.Menu.FIRST + 3, list, 0));
        // Deleting needs the confirmation OK; afterwards "kr" is first again.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, list.getCount());
        assertEquals("kr=Kind regards,\nMy Name", row(list, 0));
    }
}
