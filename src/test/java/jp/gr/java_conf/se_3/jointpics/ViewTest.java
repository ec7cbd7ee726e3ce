/*
 * Robolectric tests for the view tab and for the joining behind it. Pictures are generated and
 * placed in edit cells, either through AppDriver or through the grid helper. They are then joined
 * by Joint or by the activity's joint task. The checks cover the joined size and where pixels
 * land, inside and outside frames, the pixel limit, and the scale and offset that BitmapView keeps
 * under the zoom buttons, double taps, drags and flings. The no-data and failed-join paths are
 * checked too. grid writes into the application's Global, which the tests then tune and hand to
 * Joint.
 */
package jp.gr.java_conf.se_3.jointpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewTest {

	/**
	 * Draws the view into a throwaway bitmap of its own size so that a draw pass runs. The checks
	 * that follow each call read what that pass left behind.
	 */
	static void draw(BitmapView view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Sends one event straight to onTouchEvent, with its down time equal to its event time. The
	 * event is recycled afterwards because obtain takes it from a shared pool.
	 */
	static void touch(BitmapView view, long time, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
		view.onTouchEvent(e);
		e.recycle();
	}

	@Test
	public void viewJoinsThePicturesAndZoomsAndMoves() throws Exception {
		AppDriver app = new AppDriver();
		File dir = app.activity.getCacheDir();
		app.tab(R.id.tab_button_edit);
		// Cells (0,0) and (1,0) hold a red 400x300 picture and a blue 300x300 picture. The joint
		// below lies side by side, 400 + 400 = 800 wide.
		app.pick(0, 0, Uri.fromFile(AppDriver.picture(dir, "red.png", 400, 300, Color.RED)));
		app.pick(1, 0, Uri.fromFile(AppDriver.picture(dir, "blue.png", 300, 300, Color.BLUE)));
		app.tab(R.id.tab_button_view);

		Global g = app.global();
		BitmapView view = (BitmapView) app.activity.findViewById(R.id.view_bitmap_view);
		assertNotNull(g.mJointBitmap);
		// The view shows the very bitmap object held in Global.
		assertEquals(g.mJointBitmap, view.mBitmap);
		// zoom control "long side" enlarges the 300x300 picture to 400x400
		assertEquals(800, g.mJointBitmap.getWidth());
		assertEquals(400, g.mJointBitmap.getHeight());

		draw(view);
		TextView text = (TextView) app.activity.findViewById(R.id.view_text);
		assertTrue(text.getText().toString().startsWith("800x400\n"));
		float first = view.mScale;
		app.activity.findViewById(R.id.view_button_fit_center).performClick();
		// Fit center takes the smaller of the two ratios so that the whole 800x400 bitmap fits.
		// The scale set by the first draw is below this value.
		float fit = Math.min((float) view.getWidth() / 800, (float) view.getHeight() / 400);
		assertEquals(fit, view.mScale, 0.0001f);
		assertTrue(first < fit);
		ViewGroup zoom = (ViewGroup) app.activity.findViewById(R.id.view_zoom_controls);
		// Child 1 of the zoom controls zooms in and child 0 zooms out. The second text line shows
		// the scale as a rounded percent; for example, 1.25 shows as 125%.
		zoom.getChildAt(1).performClick();
		assertTrue(view.mScale > fit);
		assertEquals(Math.round(view.mScale * 100) + "%", text.getText().toString().split("\n")[1]);
		zoom.getChildAt(0).performClick();
		zoom.getChildAt(0).performClick();
		assertTrue(view.mScale < fit);

		// double tap steps the zoom up
		float before = view.mScale;
		// Two down/up pairs at one point, 150 ms apart, make a double tap.
		long t = SystemClock.uptimeMillis();
		touch(view, t, MotionEvent.ACTION_DOWN, 10, 10);
		touch(view, t + 50, MotionEvent.ACTION_UP, 10, 10);
		touch(view, t + 150, MotionEvent.ACTION_DOWN, 10, 10);
		touch(view, t + 200, MotionEvent.ACTION_UP, 10, 10);
		assertTrue(view.mScale > before);

		// drag moves the view over the bitmap, a fling goes on moving it
		app.activity.findViewById(R.id.view_button_fit_center).performClick();
		// Zooming in twice past fit makes the bitmap larger than the fitted size, which leaves
		// room to move it.
		zoom.getChildAt(1).performClick();
		zoom.getChildAt(1).performClick();
		draw(view);
		t = SystemClock.uptimeMillis() + 1000;
		// Moving the finger left from x 200 to 150 must push the offset mBmpPX above 0.
		touch(view, t, MotionEvent.ACTION_DOWN, 200, 100);
		touch(view, t + 20, MotionEvent.ACTION_MOVE, 180, 100);
		touch(view, t + 40, MotionEvent.ACTION_MOVE, 150, 100);
		float dragged = view.mBmpPX;
		assertTrue(dragged > 0);
		// Lifting the finger after a quick move leaves mAsMode at 1, and later draws go on raising
		// mBmpPX.
		touch(view, t + 50, MotionEvent.ACTION_UP, 140, 100);
		assertEquals(1, view.mAsMode);
		draw(view);
		// time goes on for the animation, whichever clock it reads
		SystemClock.sleep(300);
		Thread.sleep(20);
		draw(view);
		assertTrue(view.mBmpPX > dragged);
	}

	@Test
	public void noPicturesShowNoDataAndAnEditJoinsAnew() throws Exception {
		AppDriver app = new AppDriver();
		app.tab(R.id.tab_button_view);
		// With no picture picked, the view tab shows No data and opens no dialog.
		assertEquals("No data", ((TextView) app.activity.findViewById(R.id.view_text)).getText().toString());
		assertNull(ShadowDialog.getLatestDialog());

		app.tab(R.id.tab_button_edit);
		app.pick(0, 0, Uri.fromFile(AppDriver.picture(app.activity.getCacheDir(), "red.png", 40, 30, Color.RED)));
		app.tab(R.id.tab_button_view);
		Bitmap joined = app.global().mJointBitmap;
		assertEquals(40, joined.getWidth());

		app.tab(R.id.tab_button_edit);
		// A long click opens the cell's dialog. Its neutral button, then the positive button of
		// the latest dialog, change the cell so that the 40x30 picture joins as one 30 wide.
		app.cell(0, 0).performLongClick();
		AppDriver.idle();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		app.tab(R.id.tab_button_view);
		// Entering the view tab again builds a new joint instead of reusing the earlier bitmap.
		assertNotSame(joined, app.global().mJointBitmap);
		assertEquals(30, app.global().mJointBitmap.getWidth());
	}

	@Test
	public void aFailedJoinShowsTheErrorDialog() throws Exception {
		AppDriver app = new AppDriver();
		File red = AppDriver.picture(app.activity.getCacheDir(), "red.png", 40, 30, Color.RED);
		app.tab(R.id.tab_button_edit);
		app.pick(0, 0, Uri.fromFile(red));
		// Deletes the file that the cell points to after the pick, so the join started by the view
		// tab cannot read it.
		assertTrue(new File(app.global().mEditCells[0][0].mPath).delete());
		app.tab(R.id.tab_button_view);
		// The failed join leaves no bitmap, shows the activity's error dialog and sets the task
		// status back to STATUS_INIT.
		assertNull(app.global().mJointBitmap);
		assertNotNull(app.activity.getSupportFragmentManager().findFragmentByTag("MainActivityErrorDialog"));
		assertEquals(JointTask.STATUS_INIT, app.global().mJointTaskStatus);
	}

	/**
	 * Each cells[y][x] is either null or {width, height, color}. For each non-null entry, a
	 * picture p<x><y>.png is written to the cache folder and its path is set in a new Cell. Null
	 * entries, and cells beyond the array, keep what the application's Global already held.
	 * Settings changed on that Global carry over from one call to the next.
	 */
	static Global grid(Object[][] cells) throws Exception {
		Global g = (Global) RuntimeEnvironment.getApplication();
		File dir = g.getCacheDir();
		for (int y = 0; y < cells.length; y++) {
			for (int x = 0; x < cells[y].length; x++) {
				int[] c = (int[]) cells[y][x];
				if (c != null) {
					g.mEditCells[y][x] = new Global.Cell();
					g.mEditCells[y][x].mPath = AppDriver.picture(dir, "p" + x + y + ".png", c[0], c[1], c[2]).getPath();
				}
			}
		}
		return g;
	}

	@Test
	public void jointSizesForGridRowAndColumnWithFramesAndMaxPixels() throws Exception {
		// grid, inside frame: 2% of the largest side between the cells
		Global g = grid(new Object[][] { { new int[] { 200, 100, Color.RED }, new int[] { 100, 50, Color.BLUE } } });
		g.mSettingZoomControl = 0;
		g.mSettingInsideFrame = 3;
		g.mSettingMaxPixels = 5;
		Joint joint = new Joint(g);
		// With zoom control 0, both pictures keep their sizes. The frame is 2% of 200, which is 4,
		// so the width is 200 + 4 + 100 = 304 and the height is that of the taller picture, 100.
		joint.calc();
		assertEquals(4, joint.mMakeInsideFrame);
		assertEquals(304, joint.mMakeTotalX);
		assertEquals(100, joint.mMakeTotalY);
		// the same Joint with the frame turned off keeps no frame from the run before
		g.mSettingInsideFrame = 0;
		// Recomputing with the frame at 0 gives 200 + 100 = 300.
		joint.calc();
		assertEquals(0, joint.mMakeInsideFrame);
		assertEquals(300, joint.mMakeTotalX);

		// rows, 1M pixels at most: both sides scaled by sqrt(1M / 2000x800)
		g = grid(new Object[][] { { new int[] { 1000, 800, Color.RED }, new int[] { 1000, 800, Color.BLUE } } });
		g.mSettingLayout = 1;
		g.mSettingInsideFrame = 0;
		g.mSettingMaxPixels = 0;
		joint = new Joint(g);
		// Layout 1 with max pixels 0 caps the joint at 1024 x 1024 = 1,048,576 pixels. Two
		// 1000x800 pictures in a row make 2000x800 = 1,600,000 pixels. The factor sqrt(0.65536) ≈
		// 0.8095 turns 1000 into 809 and 800 into 647. The result, 1618 x 647 = 1,046,846, stays
		// under the cap.
		joint.calc();
		assertEquals(809, joint.mMakeXs[0][0]);
		assertEquals(1618, joint.mMakeTotalX);
		assertEquals(647, joint.mMakeTotalY);

		// columns, outside frame: 4% of the largest side around
		g.editSetDefault();
		g = grid(new Object[][] { { new int[] { 100, 50, Color.RED } }, { new int[] { 50, 100, Color.BLUE } } });
		g.mSettingLayout = 4;
		g.mSettingOutsideFrame = 1;
		g.mSettingMaxPixels = 5;
		joint = new Joint(g);
		// The outside frame is 4% of 100, which is 4, and it lies on both sides. The width is 100
		// + 4 + 4 = 108 and the height is 50 + 100 + 4 + 4 = 158.
		joint.calc();
		assertEquals(4, joint.mMakeOutsideFrame);
		assertEquals(108, joint.mMakeTotalX);
		assertEquals(158, joint.mMakeTotalY);
	}

	@Test
	public void joinedPixelsSitWhereJointPutsThem() throws Exception {
		// The AppDriver is made first so that the activity whose joint task runs exists. grid then
		// fills that application's Global.
		AppDriver app = new AppDriver();
		Global g = grid(new Object[][] { { new int[] { 200, 100, Color.RED }, new int[] { 100, 50, Color.BLUE } } });
		g.mSettingZoomControl = 0;
		g.mSettingInsideFrame = 3;
		g.mSettingBackgroundColor = 1;
		g.mSettingPixelFormat = 2;
		app.activity.JointTaskExec();
		// Idling lets the joint task finish before the bitmap is read.
		AppDriver.idle();
		Bitmap b = g.mJointBitmap;
		assertEquals(304, b.getWidth());
		// In the same 304-wide layout, x 100 lies in the red picture, x 201 lies in the 4-pixel
		// gap from 200 to 203, and x 254 lies in the blue picture, which starts at 204. At y 10,
		// column 254 is gray, outside the 50-tall blue picture in the 100-tall row.
		assertEquals(Color.RED, b.getPixel(100, 50));
		assertEquals(Color.BLACK, b.getPixel(201, 50));
		assertEquals(Color.BLUE, b.getPixel(254, 50));
		assertEquals(Color.GRAY, b.getPixel(254, 10));
	}
}
