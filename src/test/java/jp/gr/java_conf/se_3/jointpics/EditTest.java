/*
 * Robolectric tests drive the edit screen through AppDriver: picking pictures into the grid,
 * copying them from each URI scheme, failed loads, inserting before the first row or column under
 * each layout, change/delete/rotate/zoom, and keeping the grid across a restart. Each test starts
 * a fresh activity and makes solid-colour PNGs in the cache directory. The pictures have distinct
 * sizes, so a bitmap's width tells which file a cell holds. The assertions show that mEditCells is
 * indexed [y][x], so a pick at (1, 0) lands in mEditCells[0][1].
 */
package jp.gr.java_conf.se_3.jointpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics makes decode and compress work on real pixels, so the width and height checks
 * see the true sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest {

	@Test
	public void pickTwoPicturesAndSeeBothInTheGrid() throws Exception {
		AppDriver app = new AppDriver();
		File dir = app.activity.getCacheDir();
		File red = AppDriver.picture(dir, "red.png", 40, 30, Color.RED);
		File blue = AppDriver.picture(dir, "blue.png", 20, 20, Color.BLUE);
		app.tab(R.id.tab_button_edit);

		// With no pickup app chosen, the add button starts a chooser that wraps an ACTION_PICK
		// intent.
		Intent chooser = app.pick(0, 0, Uri.fromFile(red));
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		app.pick(1, 0, Uri.fromFile(blue));

		Global g = app.global();
		// Each pick is copied to its own numbered file; the first copy ends in _0 and the second
		// in _1.
		assertTrue(g.mEditCells[0][0].mPath.endsWith("JointPicsEdit_0"));
		assertTrue(g.mEditCells[0][1].mPath.endsWith("JointPicsEdit_1"));
		assertEquals(40, g.mEditCells[0][0].mBitmap.getWidth());
		assertEquals(20, g.mEditCells[0][1].mBitmap.getWidth());
		assertNotNull(app.cell(0, 0).getDrawable());
		// add buttons around the pictures, none in the corners
		assertNotNull(app.cell(-1, 0));
		assertNotNull(app.cell(2, 0));
		assertNotNull(app.cell(0, 1));
		assertNull(app.cell(-1, -1));
	}

	@Test
	public void eachSchemeIsCopiedAndAFailedCopyChangesNothing() throws Exception {
		AppDriver app = new AppDriver();
		app.tab(R.id.tab_button_edit);
		File red = AppDriver.picture(app.activity.getCacheDir(), "red.png", 10, 10, Color.RED);
		byte[] png = Files.readAllBytes(red.toPath());

		Uri content = Uri.parse("content://pictures/red");
		// The shadow content resolver returns these PNG bytes for the content URI, standing in for
		// a real provider.
		shadowOf(app.activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(png));
		app.pick(0, 0, content);

		AtomicInteger downloads = new AtomicInteger();
		// Port 0 lets the system choose a free port; the URL is built from the port the server
		// reports.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/red.png", exchange -> {
			downloads.incrementAndGet();
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(png);
			}
		});
		server.createContext("/gone.png", exchange -> {
			// A 404 with length -1 sends no body, which gives the copy a failed HTTP fetch.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// the download runs off the main thread: nothing is fetched until the queued copy runs
			List<Runnable> queued = new ArrayList<>();
			// Queuing the task's runnable instead of running it shows that the fetch happens
			// inside the task: the download count stays 0 until the queued copy is run on a
			// separate thread.
			ShadowPausedAsyncTask.overrideExecutor(queued::add);
			app.pick(1, 0, Uri.parse(base + "/red.png"));
			assertEquals(0, downloads.get());
			Thread worker = new Thread(queued.remove(0));
			worker.start();
			worker.join();
			assertEquals(1, downloads.get());
			// The direct executor is restored and the looper idled, so the task's result reaches
			// the main thread and the cell is filled.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			AppDriver.idle();

			Global g = app.global();
			assertEquals(10, g.mEditCells[0][0].mBitmap.getWidth());
			assertEquals(10, g.mEditCells[0][1].mBitmap.getWidth());
			assertTrue(Files.readAllBytes(new File(g.mEditCells[0][1].mPath).toPath()).length == png.length);

			// Three failures: an HTTP 404, a file that does not exist, and an ftp URI; each must
			// show the toast and leave column 2 empty.
			Uri[] bad = { Uri.parse(base + "/gone.png"), Uri.fromFile(new File(red.getParent(), "none.png")), Uri.parse("ftp://127.0.0.1/red.png") };
			for (Uri uri : bad) {
				app.pick(2, 0, uri);
				assertEquals("Cannot copy " + uri, ShadowToast.getTextOfLatestToast());
				assertNull(g.mEditCells[0][2]);
				assertEquals(-1, new CellTool(g).getUseMaxPosY(2));
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aPickThatIsNoPictureEndsTheLoadWithAnError() throws Exception {
		AppDriver app = new AppDriver();
		app.tab(R.id.tab_button_edit);
		File text = new File(app.activity.getCacheDir(), "note.png");
		Files.write(text.toPath(), "not a picture".getBytes());
		app.pick(0, 0, Uri.fromFile(text));
		assertNotNull(app.activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_STR_ERROR_DIALOG));
		assertEquals("Out of memory", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(EditLoadTask.STATUS_INIT, app.global().mEditLoadTaskStatus);
	}

	/**
	 * Starting from a at [0][0] and b at [1][0]: under the default grid, pick(-1, 0) shifts both
	 * rows right. Under layout 1, pick(-1, 1) puts the new picture at [1][0] and leaves b at
	 * [1][1]. Under layout 4, pick(1, -1) puts the new picture at [0][1] and pushes a and b down
	 * to rows 1 and 2.
	 */
	@Test
	public void addingBeforeTheFirstRowOrColumnShiftsByLayout() throws Exception {
		AppDriver app = new AppDriver();
		File red = AppDriver.picture(app.activity.getCacheDir(), "red.png", 10, 10, Color.RED);
		Uri uri = Uri.fromFile(red);
		Global g = app.global();
		app.tab(R.id.tab_button_edit);
		app.pick(0, 0, uri);
		app.pick(0, 1, uri);
		String a = g.mEditCells[0][0].mPath;
		String b = g.mEditCells[1][0].mPath;

		// grid: a new column before the first moves every row right
		app.pick(-1, 0, uri);
		assertEquals(a, g.mEditCells[0][1].mPath);
		assertEquals(b, g.mEditCells[1][1].mPath);
		assertNotNull(g.mEditCells[0][0]);
		assertNull(g.mEditCells[1][0]);

		// rows: a picture before the first column moves only its own row, packed to the left
		g.mSettingLayout = 1;
		app.pick(-1, 1, uri);
		assertEquals(b, g.mEditCells[1][1].mPath);
		assertEquals(a, g.mEditCells[0][1].mPath);
		assertNotNull(g.mEditCells[1][0]);

		// columns: a picture above the first row moves only its own column, packed to the top
		g.mSettingLayout = 4;
		app.pick(1, -1, uri);
		assertEquals(a, g.mEditCells[1][1].mPath);
		assertEquals(b, g.mEditCells[2][1].mPath);
		assertNull(g.mEditCells[2][0]);
	}

	@Test
	public void changeDeleteRotateDeleteAllAndZoom() throws Exception {
		AppDriver app = new AppDriver();
		File dir = app.activity.getCacheDir();
		Uri red = Uri.fromFile(AppDriver.picture(dir, "red.png", 40, 20, Color.RED));
		Uri blue = Uri.fromFile(AppDriver.picture(dir, "blue.png", 30, 30, Color.BLUE));
		Global g = app.global();
		app.tab(R.id.tab_button_edit);
		app.pick(0, 0, red);
		app.pick(1, 0, red);

		// long press: Rotate turns the preview, OK applies 90 degrees a press
		app.cell(0, 0).performLongClick();
		AppDriver.idle();
		AlertDialog rotate = ShadowAlertDialog.getLatestAlertDialog();
		rotate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		rotate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals(90, g.mEditCells[0][0].mChgRotate);
		assertEquals(20, g.mEditCells[0][0].mBitmap.getWidth());
		assertEquals(40, g.mEditCells[0][0].mBitmap.getHeight());

		// tap: Change picks a new picture for the cell
		app.cell(0, 0).performClick();
		AppDriver.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		app.answer(shadowOf(app.activity).getNextStartedActivityForResult().intent, blue);
		assertEquals(30, g.mEditCells[0][0].mBitmap.getWidth());
		assertEquals(0, g.mEditCells[0][0].mChgRotate);

		// tap: Delete empties the cell, deletes its copy and packs the grid
		File copy = new File(g.mEditCells[0][0].mPath);
		String second = g.mEditCells[0][1].mPath;
		app.cell(0, 0).performClick();
		AppDriver.idle();
		// On the tap dialog the neutral button is Delete; the second picture moves from [0][1] to
		// [0][0].
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppDriver.idle();
		assertFalse(copy.exists());
		assertEquals(second, g.mEditCells[0][0].mPath);
		assertNull(g.mEditCells[0][1]);

		// zoom out and in between edit_image_min_size and the loaded size
		FragmentEdit edit = (FragmentEdit) app.activity.getSupportFragmentManager().findFragmentByTag(FragmentEdit.TAG_STR_FRAGMENT);
		ViewGroup zoom = (ZoomControls) app.activity.findViewById(R.id.edit_zoom_controls);
		int min = app.activity.getResources().getDimensionPixelSize(R.dimen.edit_image_min_size);
		// Ten presses are more than either end needs, so the size stops at edit_image_min_size on
		// the way down and at mLoadThumbnailSize on the way up.
		for (int i = 0; i < 10; i++) {
			zoom.getChildAt(0).performClick();
		}
		assertEquals(min, edit.mNowThumbnailSize);
		for (int i = 0; i < 10; i++) {
			zoom.getChildAt(1).performClick();
		}
		assertEquals(edit.mLoadThumbnailSize, edit.mNowThumbnailSize);

		// Delete all asks, then empties the grid
		app.activity.findViewById(R.id.edit_button_delete_all).performClick();
		AppDriver.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		// After Delete all no column is in use, yet the add button at (0, 0) is still offered.
		assertEquals(-1, new CellTool(g).getUseMaxPosX());
		assertNotNull(app.cell(0, 0));
	}

	@Test
	public void theGridSurvivesARestartAndUnusedCopiesAreDeleted() throws Exception {
		AppDriver app = new AppDriver();
		Uri red = Uri.fromFile(AppDriver.picture(app.activity.getCacheDir(), "red.png", 40, 20, Color.RED));
		Global g = app.global();
		app.tab(R.id.tab_button_edit);
		app.pick(0, 0, red);
		g.mEditCells[0][0].mChgRotate = 180;
		g.editWrite();
		File stray = new File(app.activity.getExternalFilesDir(null), "JointPicsEdit_9");
		assertTrue(stray.createNewFile());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Global restarted = new Global();
		// attachBaseContext is protected, so it is called by reflection to give the new Global the
		// first one's context and storage.
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, restarted, "attachBaseContext",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Context.class, g.getBaseContext()));
		restarted.onCreate();
		assertEquals(g.mEditCells[0][0].mPath, restarted.mEditCells[0][0].mPath);
		assertEquals(180, restarted.mEditCells[0][0].mChgRotate);
		assertNull(restarted.mEditCells[0][0].mBitmap);
		assertFalse(stray.exists());
		assertTrue(new File(g.mEditCells[0][0].mPath).exists());

		// thumbnails load again when the Edit screen comes back
		g.clearEditBitmap();
		app.tab(R.id.tab_button_setting);
		app.tab(R.id.tab_button_edit);
		assertEquals(40, g.mEditCells[0][0].mBitmap.getWidth());
	}
}
