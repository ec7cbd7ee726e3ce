/*
 * Tests the setting list through rows chosen by index. Row 0 picks the picker app, 1 the
 * background colour, 2 the outside frame, 4 the layout, 5 the zoom control and 6 the maximum
 * pixels. The tests check that a choice is stored, shown and read back, and that a layout change
 * drops the joined image and packs the grid. They also check that the New and Default buttons ask
 * before acting. value builds a fresh row view from the adapter to read its second text line.
 */
package jp.gr.java_conf.se_3.jointpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingTest {

	static String value(AppDriver app, int row) {
		ListView list = (ListView) app.activity.findViewById(R.id.setting_list_view);
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(R.id.setting_list_text2)).getText().toString();
	}

	static AlertDialog openRow(AppDriver app, int row) {
		ListView list = (ListView) app.activity.findViewById(R.id.setting_list_view);
		// Clicks the row as the list would, which opens that setting's choice dialog.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		AppDriver.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void choose(AppDriver app, int row, int item) {
		shadowOf(openRow(app, row)).clickOnItem(item);
		AppDriver.idle();
	}

	static void confirm(AppDriver app, int buttonId) {
		app.activity.findViewById(buttonId).performClick();
		AppDriver.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	@Test
	public void aChoiceIsStoredShownAndSurvivesARestart() {
		AppDriver app = new AppDriver();
		Global g = app.global();
		assertEquals("White", value(app, 1));

		// Item 2 of row 1 stores 2 and shows Black; settingRead then restores 2 and 5 even though
		// the fields were zeroed.
		choose(app, 1, 2);
		assertEquals(2, g.mSettingBackgroundColor);
		assertEquals("Black", value(app, 1));
		choose(app, 6, 5);
		assertEquals("No limit", value(app, 6));

		g.mSettingBackgroundColor = 0;
		g.mSettingMaxPixels = 0;
		g.settingRead();
		assertEquals(2, g.mSettingBackgroundColor);
		assertEquals(5, g.mSettingMaxPixels);
	}

	@Test
	public void theDialogChecksTheStoredValueAndLayoutSetsTheZoomControl() {
		AppDriver app = new AppDriver();
		Global g = app.global();
		// Choosing layout item 2 also sets the zoom control to 4, shown as Height, and reopening
		// the dialog has item 2 checked.
		choose(app, 4, 2);
		assertEquals(2, g.mSettingLayout);
		assertEquals(4, g.mSettingZoomControl);
		assertEquals("Rows, same width", value(app, 4));
		assertEquals("Height", value(app, 5));
		assertEquals(2, openRow(app, 4).getListView().getCheckedItemPosition());
	}

	@Test
	public void aChangeDropsTheJoinedImageAndPacksTheGrid() throws Exception {
		AppDriver app = new AppDriver();
		Global g = app.global();
		Uri red = Uri.fromFile(AppDriver.picture(app.activity.getCacheDir(), "red.png", 10, 10, Color.RED));
		app.tab(R.id.tab_button_edit);
		app.pick(0, 0, red);
		app.pick(0, 1, red);
		app.pick(1, 1, red);
		g.mEditCells[1][0].clear();
		g.mEditCells[1][0] = null;
		app.tab(R.id.tab_button_view);
		assertNotNull(g.mJointBitmap);
		app.tab(R.id.tab_button_setting);

		choose(app, 4, 1);
		assertNull(g.mJointBitmap);
		assertNotNull(g.mEditCells[1][0]);
		assertNull(g.mEditCells[1][1]);
	}

	@Test
	public void pickUpApplicationListsThePickersAndFallsBackWhenGone() throws Exception {
		AppDriver app = new AppDriver();
		Global g = app.global();
		ComponentName picker = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
		app.installApp(picker, Intent.ACTION_PICK);

		AlertDialog dialog = openRow(app, 0);
		// With one picker app installed, the dialog offers two entries; the app is the second.
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(1);
		AppDriver.idle();
		// The choice is stored as package and class separated by a comma, and the row shows the
		// class name.
		assertEquals("com.example.gallery,com.example.gallery.Pick", g.mSettingPickupAppName);
		assertEquals("com.example.gallery.Pick", value(app, 0));

		// Edit's add button goes straight to the chosen app
		app.tab(R.id.tab_button_edit);
		app.cell(0, 0).performClick();
		AppDriver.idle();
		Intent started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		// With an app chosen, the add button starts that component directly with ACTION_PICK
		// instead of a chooser.
		assertEquals(picker, started.getComponent());
		assertEquals(Intent.ACTION_PICK, started.getAction());

		// Once the app is gone, returning to the setting screen clears the stored name and shows
		// Not selected.
		shadowOf(app.activity.getPackageManager()).removeActivity(picker);
		app.tab(R.id.tab_button_setting);
		assertEquals("", g.mSettingPickupAppName);
		assertEquals("Not selected", value(app, 0));
	}

	@Test
	public void newEmptiesTheGridAndDefaultResetsTheSettings() throws Exception {
		AppDriver app = new AppDriver();
		Global g = app.global();
		Uri red = Uri.fromFile(AppDriver.picture(app.activity.getCacheDir(), "red.png", 10, 10, Color.RED));
		app.tab(R.id.tab_button_edit);
		app.pick(0, 0, red);
		app.tab(R.id.tab_button_setting);
		choose(app, 2, 3);

		app.activity.findViewById(R.id.setting_button_new).performClick();
		AppDriver.idle();
		// Cancel keeps the grid; only the confirmed New empties it, and New leaves the outside
		// frame setting at 3 until Default resets it to 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		assertNotNull(g.mEditCells[0][0]);

		confirm(app, R.id.setting_button_new);
		assertNull(g.mEditCells[0][0]);
		assertEquals(3, g.mSettingOutsideFrame);

		confirm(app, R.id.setting_button_default);
		assertEquals(0, g.mSettingOutsideFrame);
		assertEquals("None", value(app, 2));
	}
}
