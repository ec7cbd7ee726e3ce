/*
 * Tests the save screen. It covers writing the joined image as JPG or PNG with a timestamped name,
 * a number added on a name clash, a folder that cannot be made, the No data case, stored settings,
 * the folder browser and the folder path rules. Helpers read a TextView, press a button and return
 * the newest AlertDialog, or press a dialog's OK. joined() picks one 60x40 red picture and opens
 * the Save tab, so the joined image already exists.
 */
package jp.gr.java_conf.se_3.jointpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

	static String text(AppDriver app, int id) {
		return ((TextView) app.activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the newest AlertDialog, which is the one the button opened.
	 */
	static AlertDialog press(AppDriver app, int buttonId) {
		app.activity.findViewById(buttonId).performClick();
		AppDriver.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	/**
	 * Opening the Save tab after the pick makes the joined image available; the first test sees it
	 * through the save text reading 60x40.
	 */
	static AppDriver joined() throws Exception {
		AppDriver app = new AppDriver();
		app.tab(R.id.tab_button_edit);
		app.pick(0, 0, Uri.fromFile(AppDriver.picture(app.activity.getCacheDir(), "red.png", 60, 40, Color.RED)));
		app.tab(R.id.tab_button_save);
		return app;
	}

	@Test
	public void saveWritesTheJoinedImageAndShowsItsPath() throws Exception {
		AppDriver app = joined();
		assertEquals("60x40", text(app, R.id.save_text));
		Global g = app.global();
		assertTrue(text(app, R.id.save_text_view_folder).endsWith("/JointPics/"));

		ok(press(app, R.id.save_button_save));
		File saved = new File(g.mSaveTaskFilePath);
		// The name is JointPics_, eight date digits, underscore, six time digits and .JPG, in the
		// folder shown on screen.
		assertTrue(saved.getName().matches("JointPics_\\d{8}_\\d{6}\\.JPG"));
		assertEquals(g.mSaveFolderPath, saved.getParent() + File.separator);
		Bitmap decoded = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(60, decoded.getWidth());
		assertEquals(40, decoded.getHeight());
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The result dialog's message begins with the saved path and a blank line.
		assertTrue(message.startsWith(saved.getPath() + "\n\n"));
		ShadowContentResolver resolver = shadowOf(app.activity.getApplicationContext().getContentResolver());
		// The save is registered in MediaStore with the file's path as DATA.
		ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals(saved.getPath(), row.getAsString(MediaStore.Images.Media.DATA));
		// MediaStore keeps the added and modified dates in seconds
		assertEquals(saved.lastModified() / 1000, (long) row.getAsLong(MediaStore.Images.Media.DATE_ADDED));
		assertEquals(saved.lastModified() / 1000, (long) row.getAsLong(MediaStore.Images.Media.DATE_MODIFIED));
		assertEquals(SaveTask.STATUS_INIT, g.mSaveTaskStatus);
	}

	@Test
	public void aClashAddsANumberAndPngIsWrittenAsPng() throws Exception {
		AppDriver app = joined();
		Global g = app.global();
		app.activity.findViewById(R.id.save_radio_button_file_type_png).performClick();
		assertEquals(1, g.mSaveFileType);
		File folder = new File(g.mSaveFolderPath);
		folder.mkdirs();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
		long now = System.currentTimeMillis();
		// Twelve files cover every second from two seconds before to nine seconds after now, so
		// whichever second the save uses is already taken and the name gets (1).
		for (long t = now - 2000; t < now + 10000; t += 1000) {
			new File(folder, "JointPics_" + sdf.format(t) + ".PNG").createNewFile();
		}
		ok(press(app, R.id.save_button_save));
		assertTrue(g.mSaveTaskFilePath.endsWith("(1).PNG"));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(g.mSaveTaskFilePath, options);
		// Decoding only the bounds shows the content is really PNG, not just named .PNG.
		assertEquals("image/png", options.outMimeType);
	}

	@Test
	public void aFolderThatCannotBeMadeShowsTheErrorAndNothingJoinedSaysNoData() throws Exception {
		AppDriver app = joined();
		Global g = app.global();
		// A plain file used as the parent makes creating sub impossible; the save reports an error
		// and creates nothing.
		File file = new File(app.activity.getCacheDir(), "plain");
		file.createNewFile();
		g.mSaveFolderPath = file.getPath() + "/sub/";
		ok(press(app, R.id.save_button_save));
		assertNotNull(app.activity.getSupportFragmentManager().findFragmentByTag("MainActivityErrorDialog"));
		assertFalse(new File(file, "sub").exists());

		// With the joined image cleared, the save button shows No data with no visible Cancel
		// button.
		g.clearJointBitmap();
		AlertDialog dialog = press(app, R.id.save_button_save);
		assertEquals("No data", shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != android.view.View.VISIBLE);
	}

	@Test
	public void qualitySubFolderTypeAndDefaultAreStored() throws Exception {
		AppDriver app = new AppDriver();
		Global g = app.global();
		app.tab(R.id.tab_button_save);
		assertEquals("No data", text(app, R.id.save_text));
		// From the default of 70, the values seen here fit steps of 5 per seekbar unit: six
		// presses reach 100 and a seventh stays there. One minus then leaves progress 19, and
		// progress 3 shows 15.
		for (int i = 0; i < 7; i++) {
			app.activity.findViewById(R.id.save_button_quality_p).performClick();
		}
		assertEquals("100", text(app, R.id.save_text_view_quality));
		app.activity.findViewById(R.id.save_button_quality_m).performClick();
		assertEquals(19, ((SeekBar) app.activity.findViewById(R.id.save_seekbar_quality)).getProgress());
		((SeekBar) app.activity.findViewById(R.id.save_seekbar_quality)).setProgress(3);
		assertEquals("15", text(app, R.id.save_text_view_quality));

		String folder = g.mSaveFolderPath;
		((CheckBox) app.activity.findViewById(R.id.save_check_box_sub_folder)).performClick();
		// Turning the sub-folder off drops the trailing JointPics/ from the shown folder.
		assertEquals(folder.substring(0, folder.length() - "JointPics/".length()), text(app, R.id.save_text_view_folder));
		app.activity.findViewById(R.id.save_radio_button_file_type_png).performClick();

		g.mSaveQuality = 0;
		g.mSaveFileType = 0;
		// saveRead restores what the screen stored, not the zeroed fields: quality 15, sub-folder
		// off and type 1.
		g.saveRead();
		assertEquals(15, g.mSaveQuality);
		assertFalse(g.mSaveSubFolder);
		assertEquals(1, g.mSaveFileType);

		ok(press(app, R.id.save_button_default));
		assertEquals(70, g.mSaveQuality);
		assertEquals(folder, text(app, R.id.save_text_view_folder));
	}

	@Test
	public void changeFolderBrowsesUpAndDownAndSetsTheFolder() throws Exception {
		AppDriver app = new AppDriver();
		File top = new File(app.activity.getCacheDir(), "top");
		new File(top, "b").mkdirs();
		new File(top, "a").mkdirs();
		app.global().mSaveFolderPath = new File(top, "a") + "/";
		app.tab(R.id.tab_button_save);

		// The browser starts in folder a, with .. as its first item. Going up lists top's folders
		// a/ and b/ after ..; choosing b/ and OK sets top/b/JointPics/, since the sub-folder is
		// on.
		AlertDialog dialog = press(app, R.id.save_button_change_folder);
		assertEquals("..", shadowOf(dialog).getItems()[0].toString());
		shadowOf(dialog).clickOnItem(0);
		AppDriver.idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(top + "/", shadowOf(dialog).getTitle().toString());
		assertEquals("a/", shadowOf(dialog).getItems()[1].toString());
		assertEquals("b/", shadowOf(dialog).getItems()[2].toString());
		shadowOf(dialog).clickOnItem(2);
		AppDriver.idle();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(top + "/b/JointPics/", text(app, R.id.save_text_view_folder));
	}

	@Test
	public void folderPathRules() {
		Global g = (Global) RuntimeEnvironment.getApplication();
		String[][] cases = {
			// path, sub-folder, result, sub-folder after
			{ "/a/b", "true", "/a/b/JointPics/", "true" },
			{ "/a/b/", "false", "/a/b/", "false" },
			{ "/a/jointpics/", "false", "/a/jointpics/", "true" },
			{ "", "true", "/JointPics/", "true" },
			{ null, "false", "/", "false" },
		};
		for (String[] c : cases) {
			g.mSaveFolderPath = c[0];
			g.mSaveSubFolder = Boolean.parseBoolean(c[1]);
			g.saveCalcFolderPath();
			assertEquals(c[2], g.mSaveFolderPath);
			assertEquals(Boolean.parseBoolean(c[3]), g.mSaveSubFolder);
		}
		g.mSaveFolderPath = "/a/b/JointPics/";
		g.saveRemoveLastFolder();
		assertEquals("/a/b/", g.mSaveFolderPath);
		g.saveRemoveLastFolder();
		g.saveRemoveLastFolder();
		assertEquals("/", g.mSaveFolderPath);
	}
}
