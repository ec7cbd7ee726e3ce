/*
 * Robolectric tests for the share tab. Each test builds an AppDriver, writes generated pictures
 * and other files into a folder, and opens the share tab. It then checks the list adapter's items,
 * the row texts, the dialogs and the intent that is sent. The tests cover the listing order, the
 * message rows shown when a folder cannot be listed, changing the folder with the change and
 * default buttons, and a row load that finishes after the tab has been left. The list and row
 * helpers read the adapter and the row texts back from the activity's views.
 */
package jp.gr.java_conf.se_3.jointpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

	/**
	 * Looks up the list view again on each call, so every check reads the adapter that the view
	 * holds at that moment, even after setFolder or a tab change.
	 */
	static ListAdapter list(AppDriver app) {
		return ((ListView) app.activity.findViewById(R.id.share_list_view)).getAdapter();
	}

	/**
	 * Reads one text view of a row as a String, so the view must be a row returned by the
	 * adapter's getView.
	 */
	static String row(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheFolderPicturesAndSendsOneToAnApp() throws Exception {
		AppDriver app = new AppDriver();
		File folder = new File(app.global().mSaveFolderPath);
		File photo = AppDriver.picture(folder, "photo.PNG", 30, 20, Color.GREEN);
		File own = AppDriver.picture(folder, "JointPics_20260101_000000.JPG", 40, 10, Color.RED);
		File newer = AppDriver.picture(folder, "newer.jpeg", 10, 10, Color.BLUE);
		// The text file is left out of the listing, so three rows are expected, not four.
		new File(folder, "notes.txt").createNewFile();
		// The modification times are set far apart so the order is fixed: own is the oldest, photo
		// is in the middle and newer is the latest. The test expects own first, then the other two
		// newest first.
		own.setLastModified(1000000000000L);
		photo.setLastModified(1100000000000L);
		newer.setLastModified(1200000000000L);
		ComponentName sender = new ComponentName("com.example.mail", "com.example.mail.Send");
		// Registers one app that handles ACTION_SEND, so the app dialog later lists exactly one
		// entry.
		app.installApp(sender, Intent.ACTION_SEND);

		app.tab(R.id.tab_button_share);
		assertEquals(folder + "/", ((TextView) app.activity.findViewById(R.id.share_text)).getText().toString());
		ListAdapter adapter = list(app);
		assertEquals(3, adapter.getCount());
		assertEquals(own.getName(), adapter.getItem(0));
		assertEquals(newer.getName(), adapter.getItem(1));
		assertEquals(photo.getName(), adapter.getItem(2));
		ListView listView = (ListView) app.activity.findViewById(R.id.share_list_view);
		// Row 2 is photo.PNG, 30x20. Its size text and its image come only after the main looper
		// runs queued work, which is why the looper is idled before the row is read.
		View view = adapter.getView(2, null, listView);
		AppDriver.idle();
		assertEquals("30x20 ( 0\u00B0)", row(view, R.id.share_list_text2));
		// The byte count uses the default locale's digit grouping, so the expected text is built
		// with the same NumberFormat instead of being written out.
		assertEquals(java.text.NumberFormat.getNumberInstance().format(photo.length()) + " Byte", row(view, R.id.share_list_text3));
		assertEquals(View.VISIBLE, view.findViewById(R.id.share_list_image).getVisibility());

		// Clicking the row opens a dialog of the apps that accept the share. Picking its only
		// entry starts that app with the file's Uri as EXTRA_STREAM.
		listView.performItemClick(view, 2, 2);
		AppDriver.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(0);
		AppDriver.idle();
		Intent sent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(sender, sent.getComponent());
		assertEquals(Uri.fromFile(photo), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aFolderWithoutPicturesSaysWhy() throws Exception {
		AppDriver app = new AppDriver();
		File top = new File(app.activity.getCacheDir(), "top");
		File texts = new File(top, "texts");
		texts.mkdirs();
		new File(texts, "a.png.txt").createNewFile();
		new File(texts, "png").createNewFile();
		File plain = new File(top, "plain.jpg");
		plain.createNewFile();
		// No picture is written to the save folder here, so the first listing reports the folder
		// as missing.
		app.tab(R.id.tab_button_share);
		assertEquals("The folder does not exist", list(app).getItem(0));
		FragmentShare share = (FragmentShare) app.activity.getSupportFragmentManager().findFragmentByTag(FragmentShare.TAG_STR_FRAGMENT);

		// Each case sets the folder directly and expects one message row. A file path is not a
		// folder, and a folder whose names only contain png, such as a.png.txt and png, has no
		// image files.
		String[][] cases = {
			{ plain.getPath(), "This is not a folder" },
			{ texts + "/", "No image files" },
		};
		for (String[] c : cases) {
			share.setFolder(c[0]);
			assertEquals(c[1], list(app).getItem(0));
		}

		// Change folder lists the chosen folder; Default goes back to the save folder
		File pics = new File(top, "pics");
		AppDriver.picture(pics, "a.png", 10, 10, Color.RED);
		// Opens the folder dialog at top, where entry 1 is pics/. Choosing that entry and
		// confirming with the positive button lists the one picture inside it.
		share.setFolder(top + "/");
		app.activity.findViewById(R.id.share_button_change_folder).performClick();
		AppDriver.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("pics/", shadowOf(dialog).getItems()[1].toString());
		shadowOf(dialog).clickOnItem(1);
		AppDriver.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals("a.png", list(app).getItem(0));

		// after a listed folder, the message row of a missing one opens nothing
		share.setFolder(new File(top, "gone") + "/");
		ListView messages = (ListView) app.activity.findViewById(R.id.share_list_view);
		// The previous listing had a real picture at row 0, yet clicking the message row of a
		// missing folder must not open the share dialog.
		messages.performItemClick(list(app).getView(0, null, messages), 0, 0);
		AppDriver.idle();
		assertNull(app.activity.getSupportFragmentManager().findFragmentByTag(FragmentShare.ShareDialog.TAG_STR_DIALOG));

		// a picture that cannot be read says so
		share.setFolder(top + "/");
		ListView listView = (ListView) app.activity.findViewById(R.id.share_list_view);
		// plain.jpg is an empty file, so its row keeps the name but reports that the file cannot
		// be loaded.
		View view = list(app).getView(0, null, listView);
		AppDriver.idle();
		assertEquals("plain.jpg", row(view, R.id.share_list_text1));
		assertEquals("Cannot load the file", row(view, R.id.share_list_text2));

		// The default button asks for confirmation. After the positive button, the heading shows
		// the save folder path again.
		app.activity.findViewById(R.id.share_button_default).performClick();
		AppDriver.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals(app.global().mSaveFolderPath, ((TextView) app.activity.findViewById(R.id.share_text)).getText().toString());
	}

	@Test
	public void picturesOfTheSameTimeKeepTheFolderOrder() throws Exception {
		AppDriver app = new AppDriver();
		File folder = new File(app.global().mSaveFolderPath);
		// All three pictures get the same modification time, and the list must match File.list
		// order. Equal times therefore keep the order that the folder gives.
		for (String name : new String[] { "a.png", "b.png", "c.png" }) {
			AppDriver.picture(folder, name, 10, 10, Color.RED).setLastModified(1000000000000L);
		}
		app.tab(R.id.tab_button_share);
		String[] names = folder.list();
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], list(app).getItem(i));
		}
	}

	@Test
	public void aRowThatLoadsAfterTheScreenIsLeftEndsQuietly() throws Exception {
		AppDriver app = new AppDriver();
		new File(app.global().mSaveFolderPath).mkdirs();
		new File(app.global().mSaveFolderPath, "plain.jpg").createNewFile();
		List<Runnable> queued = new ArrayList<>();
		// Holding the AsyncTask work instead of running it lets the tab switch away from share
		// before any row load finishes.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		app.tab(R.id.tab_button_share);
		app.tab(R.id.tab_button_setting);
		assertFalse(queued.isEmpty());
		// Running the held tasks while the setting tab is shown must not throw. The setting
		// fragment can still be found afterwards.
		queued.forEach(Runnable::run);
		AppDriver.idle();
		assertNotNull(app.activity.getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG_STR_FRAGMENT));
	}
}
