/*
 * Shows the picture cells held in Global.mEditCells as a table of image buttons and edits them. A
 * ring of add buttons surrounds the used area, so a picture can also be placed outside the current
 * bounds. Tapping an empty or outside cell stores the target in Global and opens an image picker.
 * The result is copied off the main thread to a numbered file, and changeEditCells then puts that
 * path into the target cell and starts thumbnail loading. Zoom state lives in four ints kept
 * across recreation. Two nested dialogs find this fragment by its tag and call back its delete,
 * change, rotate and delete-all methods, each of which clears the joined bitmap, writes with
 * editWrite and redraws.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FragmentEdit extends Fragment {
	/**
	 * Used both as the screen name sent at creation and as the tag both dialogs pass to
	 * findFragmentByTag, so this fragment must be added under this tag for their buttons to reach
	 * it.
	 */
	static final String TAG_STR_FRAGMENT = "FragmentEdit";
	/**
	 * onActivityResult only handles results whose request code matches this value.
	 */
	static final int REQUEST_GALLERY = 1;

	boolean mIsCreate;

	/**
	 * Pixel size passed to the thumbnail load task and the upper bound for zooming in.
	 */
	int mLoadThumbnailSize;
	/**
	 * Zoom as a percentage of mLoadThumbnailSize, moved by mZoomStep per click; it can fall
	 * further than the size shown, because the shown size is clamped.
	 */
	int mZoomRatio;
	int mZoomStep;
	/**
	 * Longer side, in pixels, that getImageButton gives each picture button; it always lies
	 * between the minimum image dimen and mLoadThumbnailSize.
	 */
	int mNowThumbnailSize;

	/**
	 * Set by the copy task and consumed, then reset, by changeEditCells; when it is non-null at
	 * onResume, the picked file is placed instead of thumbnails being loaded.
	 */
	String mSelectAppResultPath; // Undefined=null

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Tool.printLog();
		super.onCreate(savedInstanceState);
		((Global) getActivity().getApplication()).gaSendScreenName(TAG_STR_FRAGMENT);

		mIsCreate = true;
		mSelectAppResultPath = null;
		// Restores the zoom values so a recreated screen keeps its thumbnail size instead of
		// recomputing it from the display.
		if (savedInstanceState != null) {
			mLoadThumbnailSize = savedInstanceState.getInt("mLoadThumbnailSize");
			mZoomRatio = savedInstanceState.getInt("mZoomRatio");
			mZoomStep = savedInstanceState.getInt("mZoomStep");
			mNowThumbnailSize = savedInstanceState.getInt("mNowThumbnailSize");

		} else {

			DisplayMetrics disp = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(disp);
			int dispX = disp.widthPixels;
			int dispY = disp.heightPixels;

			int size0 = Math.min(dispX, dispY) / 2;
			// Half the shorter screen side, rounded down to a multiple of 4; e.g. 1080x1920 gives
			// 540, and 1090x1920 gives 545, then 544.
			int size = (size0 / 4) * 4; // x4
			mLoadThumbnailSize = size;

			// Starts at full load size; each zoom click moves the ratio by 25 percentage points.
			mZoomRatio = 100;
			mZoomStep = 25;

			mNowThumbnailSize = mLoadThumbnailSize;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Tool.printLog();
		super.onSaveInstanceState(outState);
		outState.putInt("mLoadThumbnailSize", mLoadThumbnailSize);
		outState.putInt("mZoomRatio", mZoomRatio);
		outState.putInt("mZoomStep", mZoomStep);
		outState.putInt("mNowThumbnailSize", mNowThumbnailSize);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Tool.printLog();
		View v = inflater.inflate(R.layout.fg_edit, container, false);

		final ZoomControls zoomC = (ZoomControls) v.findViewById(R.id.edit_zoom_controls);
		zoomC.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v1) {
				// E.g. a load size of 540 at ratio 100 goes to 75 and 405, then 50 and 270. If the
				// minimum dimen were 300, the 50 step would clamp to 300, and later clicks do
				// nothing because the size is no longer above the minimum.
				int imageMinSize = getResources().getDimensionPixelSize(R.dimen.edit_image_min_size);
				if (mNowThumbnailSize > imageMinSize) { // image min
					mZoomRatio -= mZoomStep;
					int size = mLoadThumbnailSize * mZoomRatio / 100;
					if (size < imageMinSize) // image min
						size = imageMinSize;
					mNowThumbnailSize = size;
					update();
				}
			}
		});
		zoomC.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v1) {
				// Enabled only below load size; the cap keeps thumbnails from being drawn larger
				// than they were loaded. From a clamped state (ratio 25, minimum size) the next
				// click gives ratio 50, i.e. 270 for a load size of 540.
				if (mNowThumbnailSize < mLoadThumbnailSize) {
					mZoomRatio += mZoomStep;
					int size = mLoadThumbnailSize * mZoomRatio / 100;
					if (size > mLoadThumbnailSize)
						size = mLoadThumbnailSize;
					mNowThumbnailSize = size;
					update();
				}
			}
		});

		// Delete-all first asks for confirmation; only the dialog's OK button calls
		// deleteAllCells.
		Button buttonDeleteAll = (Button) v.findViewById(R.id.edit_button_delete_all);
		buttonDeleteAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v1) {
				Bundle arguments = new Bundle();
				arguments.putInt(ButtonClickDialog.TAG_KEY_ID, ButtonClickDialog.TAG_ID_DELETE_ALL);

				DialogFragment dialog = new ButtonClickDialog();
				dialog.setArguments(arguments);
				dialog.show(getActivity().getSupportFragmentManager(), ButtonClickDialog.TAG_STR_DIALOG);
			}
		});

		ScrollViewY scrollY = (ScrollViewY) v.findViewById(R.id.edit_scroll_y);
		ScrollViewX scrollX = (ScrollViewX) v.findViewById(R.id.edit_scroll_x);
		scrollY.setViewX(scrollX);

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Tool.printLog();
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful pick for this fragment's request is handled. The copy, which may
		// download, runs off the main thread; its path changes the cell when the copy ends, or in
		// the next onResume when this screen is not resumed then.
		if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
			// The copy runs with the application object as its Context, which stays valid if the
			// activity is recreated while the task runs.
			final Uri resultUri = data.getData();
			final Context ctx = getActivity().getApplication();
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... unused) {
					return makeFileByUri(ctx, resultUri);
				}

				@Override
				protected void onPostExecute(String path) {
					// The path is kept even when the fragment is not resumed, so onResume sees it
					// as non-null and places it then.
					mSelectAppResultPath = path;
					if (mSelectAppResultPath == null) {
						Toast toast = Toast.makeText(ctx, "Cannot copy " + resultUri, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else if (isResumed()) {
						changeEditCells();
					}
				}
			}.execute();
		}
	}

	/**
	 * Downloads the URI with a GET into file. Returns true only for status 200 with the body
	 * written, flushed and closed without error. A request failure or any other status returns
	 * false without creating the file, and a write failure deletes the partial file.
	 */
	boolean makeFileByHttpUri(Uri uri, File file) {
		boolean ret = false;

		HttpGet httpget = new HttpGet(uri.toString());
		HttpClient httpClient = new DefaultHttpClient();

		HttpResponse res = null;
		try {
			res = httpClient.execute(httpget);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
			return ret;
		}
		if (res.getStatusLine().getStatusCode() == 200) {
			HttpEntity entity = res.getEntity();

			FileOutputStream fo = null;
			try {
				fo = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return ret;
			}

			// Failures of write, flush and close are gathered instead of returning early, so the
			// stream is still closed after a failed write and any failure removes the file.
			boolean err = false;
			try {
				entity.writeTo(fo);
			} catch (IOException e) {
				e.printStackTrace();
				err = true;
			}

			try {
				fo.flush();
			} catch (IOException e) {
				e.printStackTrace();
				err = true;
			}

			try {
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
				err = true;
			}

			if (err) {
				file.delete();
			} else {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Takes ownership of is: it is closed on every path, even when the output file cannot be
	 * opened. Returns true only when copying, flushing and both closes succeed; otherwise the
	 * partial file is deleted.
	 */
	boolean makeFileByInputStream(InputStream is, File file) {
		boolean ret = false;

		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ret;
		}

		boolean err = false;
		try {
			byte[] buff = new byte[1024];
			int size = 0;
			// Copies in 1024-byte chunks until read returns -1; a read of 0 bytes writes nothing
			// and the loop continues.
			while ((size = is.read(buff)) >= 0) {
				fo.write(buff, 0, size);
			}
		} catch (IOException e) {
			e.printStackTrace();
			err = true;
		}

		try {
			fo.flush();
		} catch (IOException e) {
			e.printStackTrace();
			err = true;
		}

		try {
			fo.close();
		} catch (IOException e) {
			e.printStackTrace();
			err = true;
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			err = true;
		}

		if (err) {
			file.delete();
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * Copies the picked URI into a new file under the app's external files directory and returns
	 * its path, or null on any failure. Content and file schemes are compared exactly; http and
	 * https are matched in any case. Each copy first goes to one fixed temp name and is then
	 * renamed to EDIT_FILE_NAME_HEAD plus the lowest free index.
	 */
	String makeFileByUri(Context ctx, Uri uri) {

		Tool.printLog("uri=" + uri);

		String path = null;

		File tmpFile = new File(ctx.getExternalFilesDir(null), "JointPicsEdit_tmp");
		String scheme = uri.getScheme();
		// A URI without a scheme cannot be read by any branch, so it yields null at once.
		if (scheme == null)
			return path;
		if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
			InputStream is = null;
			try {
				is = ctx.getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return path;
			}
			if (!makeFileByInputStream(is, tmpFile)) {
				return path;
			}
		} else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
			InputStream is = null;
			try {
				is = new FileInputStream(uri.getPath());
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return path;
			}
			if (!makeFileByInputStream(is, tmpFile)) {
				return path;
			}
		} else {
			// Lowercased with a fixed locale so the match does not depend on the device language.
			String lowerScheme = scheme.toLowerCase(Locale.ENGLISH);
			if (lowerScheme.equals("http") || lowerScheme.equals("https")) {
				if (!makeFileByHttpUri(uri, tmpFile)) {
					return path;
				}
			} else {
				return path;
			}
		}

		// rename the temp file to the first unused name
		for (int i = 0;; i++) {
			File file = new File(ctx.getExternalFilesDir(null), Global.EDIT_FILE_NAME_HEAD + i);
			if (!file.isFile()) {
				if (tmpFile.renameTo(file)) {
					path = file.toString();
					Tool.printLog("copy&rename=" + file);
				} else {
					tmpFile.delete();
				}
				break;
			}
		}

		return path;
	}

	/**
	 * Places mSelectAppResultPath into the target cell stored by selectPicture. A target of -1
	 * comes from the top or left add ring. It is moved to 0 and a CellTool rotate call is made
	 * before the cell is used. Layouts 1 to 3 handle the row first and 4 to 6 the column first,
	 * passing the other index as a second argument; other layouts use the one-argument calls. E.g.
	 * target (-1, 2) on layout 4 becomes (0, 2) after rotateRight(0).
	 */
	void changeEditCells() {
		Global g = (Global) getActivity().getApplication();
		CellTool ct = new CellTool(g);
		g.clearJointBitmap();

		Tool.printLog("1:x,y,uri=" + g.mEditTargetX + "," + g.mEditTargetY + "," + mSelectAppResultPath);
		// The old buttons are removed before the cells change, so the table never shows buttons
		// for a grid that no longer matches.
		clearTable();
		switch (g.mSettingLayout) {
		case 1:
		case 2:
		case 3:
			if (g.mEditTargetY < 0) {
				g.mEditTargetY++;
				ct.rotateDown(0);
			}
			if (g.mEditTargetX < 0) {
				g.mEditTargetX++;
				ct.rotateRight(0, g.mEditTargetY);
			}
			break;
		case 4:
		case 5:
		case 6:
			if (g.mEditTargetX < 0) {
				g.mEditTargetX++;
				ct.rotateRight(0);
			}
			if (g.mEditTargetY < 0) {
				g.mEditTargetY++;
				ct.rotateDown(g.mEditTargetX, 0);
			}
			break;
		default:			
			if (g.mEditTargetX < 0) {
				g.mEditTargetX++;
				ct.rotateRight(0);
			}
			if (g.mEditTargetY < 0) {
				g.mEditTargetY++;
				ct.rotateDown(0);
			}
			break;
		}
		// An add target may have no cell yet, so one is created; a change reuses the existing
		// cell.
		if (g.mEditCells[g.mEditTargetY][g.mEditTargetX] == null) {
			g.mEditCells[g.mEditTargetY][g.mEditTargetX] = new Global.Cell();
		}
		g.mEditCells[g.mEditTargetY][g.mEditTargetX].clear();// clear bitmap
		g.mEditCells[g.mEditTargetY][g.mEditTargetX].mPath = mSelectAppResultPath;
		// Reset so the next onResume loads thumbnails instead of placing the same file again.
		mSelectAppResultPath = null;
		g.editWrite();

		Tool.printLog("2:x,y,uri=" + g.mEditTargetX + "," + g.mEditTargetY + "," + mSelectAppResultPath);
		ct.defrag();

		MainActivity ma = (MainActivity) getActivity();
		// Thumbnails are loaded at the full load size; zooming only resizes buttons and never goes
		// above it.
		ma.EditLoadTaskExec(mLoadThumbnailSize);
	}

	/**
	 * Does nothing while the activity's error dialog is shown. Otherwise a pending picked path is
	 * placed. If not, a load task is started when any cell has no bitmap and the task status
	 * equals STATUS_INIT; when every cell already has its bitmap, the table is drawn at once.
	 */
	@Override
	public void onResume() {
		Tool.printLog("mSelectAppResultPath=" + mSelectAppResultPath);
		super.onResume();

		if (mIsCreate) {
			mIsCreate = false;
		}

		MainActivity.ErrorDialog errorDialog = (MainActivity.ErrorDialog) getActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_STR_ERROR_DIALOG);
		if (errorDialog == null) {
			Global g = (Global) getActivity().getApplication();
			if (mSelectAppResultPath == null) { // load thumbnail


				boolean loadFlag = false;
				// The grid is read as rectangular, with its width taken from row 0, so it must
				// have at least one row.
				int areaMaxX = g.mEditCells[0].length;
				int areaMaxY = g.mEditCells.length;

				loop: for (int y = 0; y < areaMaxY; y++) {
					for (int x = 0; x < areaMaxX; x++) {
						if (g.mEditCells[y][x] != null) {
							if (g.mEditCells[y][x].mBitmap == null) {
								loadFlag = true;
								break loop;
							}
						}
					}
				}
				if (loadFlag) { // load thumbnails
					if (g.mEditLoadTaskStatus == EditLoadTask.STATUS_INIT) {
						MainActivity ma = (MainActivity) getActivity();
						ma.EditLoadTaskExec(mLoadThumbnailSize);
					}
				} else { // finish load
					update();
				}

			} else { // change
				changeEditCells();

			}

		}
	}

	@Override
	public void onPause() {
		Tool.printLog();
		super.onPause();
	}

	void update() {
		printTable();
	}

	/**
	 * The target is kept in Global and written before the picker starts, so changeEditCells reads
	 * it from there when the result arrives. A non-empty mSettingPickupAppName is split at its
	 * last comma into package and class, e.g. "p.q,p.q.R" gives "p.q" and "p.q.R". A non-empty
	 * value without a comma makes substring throw. An empty value shows a chooser instead.
	 */
	void selectPicture(int tx, int ty) {
		Global g = (Global) getActivity().getApplication();
		g.mEditTargetX = tx;
		g.mEditTargetY = ty;
		g.editWrite();

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		if (!g.mSettingPickupAppName.equals("")) {
			int split = g.mSettingPickupAppName.lastIndexOf(",");
			String pkg = g.mSettingPickupAppName.substring(0, split);
			String cls = g.mSettingPickupAppName.substring(split + 1);
			Tool.printLog(pkg + "\n" + cls);
			ComponentName component = new ComponentName(pkg, cls);
			intent.setComponent(component);
		} else {
			intent = Intent.createChooser(intent, getString(R.string.edit_Select_Pickup_App));
		}
		startActivityForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * Works on an empty cell too: nothing is written then, but defrag and the redraw still run.
	 */
	void deleteCell(int tx, int ty) {
		Global g = (Global) getActivity().getApplication();
		g.clearJointBitmap();

		clearTable();
		if (g.mEditCells[ty][tx] != null) {
			g.mEditCells[ty][tx].clear();
			g.mEditCells[ty][tx] = null;
			g.editWrite();
		}
		CellTool cl = new CellTool(g);
		cl.defrag();
		update();
	}

	/**
	 * A rotate of 0 (OK without turning) leaves the bitmap as it is but still writes and redraws.
	 * mChgRotate accumulates modulo 360, e.g. 270 plus 180 gives 90. The cell at (tx, ty) must
	 * exist.
	 */
	void rotateCell(int tx, int ty, int rotate) {
		Global g = (Global) getActivity().getApplication();
		g.clearJointBitmap();

		clearTable();
		if (rotate != 0) {
			g.mEditCells[ty][tx].mBitmap = Tool.getRotateBitmap(true, g.mEditCells[ty][tx].mBitmap, rotate);
			g.mEditCells[ty][tx].mChgRotate += rotate;
			g.mEditCells[ty][tx].mChgRotate %= 360;
		}
		g.editWrite();
		update();
	}

	/**
	 * Each cell is cleared before it is dropped, and the result is written once after the loop.
	 */
	void deleteAllCells() {
		Global g = (Global) getActivity().getApplication();
		g.clearJointBitmap();

		int areaMaxX = g.mEditCells[0].length;
		int areaMaxY = g.mEditCells.length;
		clearTable();
		for (int y = 0; y < areaMaxY; y++) {
			for (int x = 0; x < areaMaxX; x++) {
				if (g.mEditCells[y][x] != null) {
					g.mEditCells[y][x].clear();
					g.mEditCells[y][x] = null;
				}
			}
		}
		g.editWrite();
		update();
	}

	/**
	 * Finds the table through the activity, so the fragment's view must be attached to it.
	 */
	void clearTable() {
		TableLayout tl = (TableLayout) getActivity().findViewById(R.id.edit_table);
		tl.removeAllViews();
	}

	/**
	 * The tag Bundle holds grid coordinates. Coordinates outside the array (the -1 ring or one
	 * past the grid) and empty cells open the picker; a filled cell opens the change dialog. A
	 * ring cell inside the array at used maximum plus one is null, so it also opens the picker.
	 */
	View.OnClickListener mCellClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle b = (Bundle) v.getTag();
			int tx = b.getInt("x");
			int ty = b.getInt("y");

			Global g = (Global) getActivity().getApplication();
			int areaMaxX = g.mEditCells[0].length;
			int areaMaxY = g.mEditCells.length;
			if (tx < 0 || tx >= areaMaxX || ty < 0 || ty >= areaMaxY) {
				selectPicture(tx, ty);
			} else {
				if (g.mEditCells[ty][tx] == null) {
					selectPicture(tx, ty);
				} else {
					Bundle arguments = new Bundle();
					arguments.putInt(ImageClickDialog.TAG_KEY_ID, ImageClickDialog.TAG_ID_CHANGE);
					arguments.putInt(ImageClickDialog.TAG_KEY_TX, tx);
					arguments.putInt(ImageClickDialog.TAG_KEY_TY, ty);

					DialogFragment dialog = new ImageClickDialog();
					dialog.setArguments(arguments);
					dialog.show(getActivity().getSupportFragmentManager(), ImageClickDialog.TAG_STR_DIALOG);
				}
			}
		}
	};

	/**
	 * Only a filled cell inside the grid opens the rotate dialog.
	 */
	View.OnLongClickListener mCellLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Bundle b = (Bundle) v.getTag();
			int tx = b.getInt("x");
			int ty = b.getInt("y");

			Global g = (Global) getActivity().getApplication();
			int areaMaxX = g.mEditCells[0].length;
			int areaMaxY = g.mEditCells.length;
			if (tx < 0 || tx >= areaMaxX || ty < 0 || ty >= areaMaxY) {
				// nop ;
			} else {
				if (g.mEditCells[ty][tx] == null) {
					// nop ;
				} else {
					Bundle arguments = new Bundle();
					arguments.putInt(ImageClickDialog.TAG_KEY_ID, ImageClickDialog.TAG_ID_ROTATE);
					arguments.putInt(ImageClickDialog.TAG_KEY_TX, tx);
					arguments.putInt(ImageClickDialog.TAG_KEY_TY, ty);

					DialogFragment dialog = new ImageClickDialog();
					dialog.setArguments(arguments);
					dialog.show(getActivity().getSupportFragmentManager(), ImageClickDialog.TAG_STR_DIALOG);
					// Consumed, so the click does not also open the change dialog on release.
					return true;
				}
			}
			// Returns false, so the normal click may also fire after a long click on an add cell.
			return false;
		}
	};

	/**
	 * An add button is a square of the minimum size plus padding on both sides. For a picture, the
	 * longer side gets mNowThumbnailSize and the other side is scaled with integer division, e.g.
	 * 400x300 at 540 gives 540x405. Each side is raised to at least the minimum; e.g. 1000x100
	 * gives 540x54, and 54 is raised. Padding is then added to both sides.
	 */
	ImageButton getImageButton(int x, int y, Bitmap bitmap) {
		ImageButton btn = new ImageButton(getActivity());

		Bundle b = new Bundle();
		b.putInt("x", x);
		b.putInt("y", y);
		btn.setTag(b);

		int imageMinSize = getResources().getDimensionPixelSize(R.dimen.edit_image_min_size);
		int mgn = getResources().getDimensionPixelSize(R.dimen.edit_image_padding);
		int sizeX;
		int sizeY;
		if (bitmap == null) {
			btn.setImageResource(android.R.drawable.ic_menu_add);
			sizeX = imageMinSize + mgn * 2;
			sizeY = sizeX;
		} else {
			btn.setImageBitmap(bitmap);
			int orgX = bitmap.getWidth();
			int orgY = bitmap.getHeight();
			if (orgX > orgY) {
				sizeX = mNowThumbnailSize;
				sizeY = mNowThumbnailSize * orgY / orgX;
			} else {
				sizeX = mNowThumbnailSize * orgX / orgY;
				sizeY = mNowThumbnailSize;
			}

			if (sizeX < imageMinSize) // image min
				sizeX = imageMinSize;
			if (sizeY < imageMinSize)
				sizeY = imageMinSize;

			sizeX += mgn * 2;
			sizeY += mgn * 2;
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(sizeX, sizeY);

		btn.setLayoutParams(params);

		btn.setPadding(mgn, mgn, mgn, mgn); // margin size
		btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		btn.setBackgroundResource(R.drawable.tab_color);

		btn.setOnClickListener(mCellClickListener); // click event
		btn.setOnLongClickListener(mCellLongClickListener);

		return btn;
	}

	/**
	 * With no used cell, a single add button at (0, 0) is shown. Otherwise rows and columns run
	 * from -1 to the used maximum plus one, giving an add ring. When the used area already reaches
	 * the array edge on an axis, that axis is drawn from 0 to its last index with no ring on
	 * either side. E.g. width 5 with used maximum 2 draws columns -1 to 3, and used maximum 4
	 * draws 0 to 4.
	 */
	void printTable() {
		clearTable();

		TableLayout tl = (TableLayout) getActivity().findViewById(R.id.edit_table);
		Global g = (Global) getActivity().getApplication();
		CellTool cl = new CellTool(g);

		int areaUseMaxX = cl.getUseMaxPosX();
		int areaUseMaxY = cl.getUseMaxPosY();
		int mgn = getResources().getDimensionPixelSize(R.dimen.edit_cell_padding);
		if (areaUseMaxX < 0) // 1st
		{
			TableRow tr = new TableRow(getActivity());
			LinearLayout ll = new LinearLayout(getActivity());
			ll.setGravity(Gravity.CENTER);
			ll.setPadding(mgn, mgn, mgn, mgn); // margin size

			ImageButton btn = getImageButton(0, 0, null);
			ll.addView(btn);
			tr.addView(ll);
			tl.addView(tr);
		} else {
			int areaMaxX = g.mEditCells[0].length;
			int areaMaxY = g.mEditCells.length;
			int startX = -1;
			int startY = -1;
			int endX = areaUseMaxX + 1;
			int endY = areaUseMaxY + 1;
			if (areaUseMaxX == areaMaxX - 1) // no room to expand x
			{
				startX = 0;
				endX = areaMaxX - 1;
			}
			if (areaUseMaxY == areaMaxY - 1) // no room to expand y
			{
				startY = 0;
				endY = areaMaxY - 1;
			}
			for (int y = startY; y <= endY; y++) {
				TableRow tr = new TableRow(getActivity());
				tr.setGravity(Gravity.CENTER);
				for (int x = startX; x <= endX; x++) {
					LinearLayout ll = new LinearLayout(getActivity());
					ll.setGravity(Gravity.CENTER);
					ll.setPadding(mgn, mgn, mgn, mgn); // margin size
					// Corners are left empty only where both axes have a ring; with no ring on an
					// axis, the index never reaches -1 or the used maximum plus one.
					if ((x == -1 && y == -1) ||
							(x == areaUseMaxX + 1 && y == -1) ||
							(x == -1 && y == areaUseMaxY + 1) ||
							(x == areaUseMaxX + 1 && y == areaUseMaxY + 1)) {
							// empty corner
							tr.addView(ll);
					} else {
						ImageButton btn;
						// The bounds are tested before indexing, so ring coordinates never index
						// the array. Empty cells inside the used area also get an add button.
						if (x < 0 || x > areaUseMaxX || y < 0 || y > areaUseMaxY || g.mEditCells[y][x] == null) {

							btn = getImageButton(x, y, null);
						} else {
							btn = getImageButton(x, y, g.mEditCells[y][x].mBitmap);
						}

						ll.addView(btn);
						tr.addView(ll);
					}

				}
				tl.addView(tr);
			}
		}
	}

	/**
	 * Either a change dialog (Delete or Change) or a rotate dialog with a live preview, chosen by
	 * the id argument. Button actions are posted to a Handler, so they run on the main thread
	 * after the click callback has returned.
	 */
	public static class ImageClickDialog extends DialogFragment {

		static final String TAG_STR_DIALOG = "FragmentEditImageClickDialog";
		static final String TAG_KEY_ID = "tag";

		static final int TAG_ID_CHANGE = 0;
		static final int TAG_ID_ROTATE = 1;

		static final String TAG_KEY_TX = "tx";
		static final String TAG_KEY_TY = "ty";
		FragmentEdit mFragmentEdit;

		boolean mCreateDialog;
		int mTx;
		int mTy;
		/**
		 * Preview angle: 0, 90, 180 or 270. It is kept in saved state so a recreated dialog shows
		 * the same turn.
		 */
		int mRotate;

		ImageView mView;
		/**
		 * mOrgBitmap is the cell's own bitmap; mViewBitmap is the preview shown, which may be a
		 * separate bitmap.
		 */
		Bitmap mViewBitmap;
		Bitmap mOrgBitmap;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Tool.printLog();
			FragmentManager fm = getActivity().getSupportFragmentManager();
			mFragmentEdit = (FragmentEdit) fm.findFragmentByTag(TAG_STR_FRAGMENT);
			Tool.printLog("mFragmentEdit:" + mFragmentEdit);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			int tagId = getArguments().getInt(TAG_KEY_ID);

			mCreateDialog = true;
			mTx = getArguments().getInt(TAG_KEY_TX);
			mTy = getArguments().getInt(TAG_KEY_TY);
			if (savedInstanceState != null) {
				mRotate = savedInstanceState.getInt("rotate");
			} else {
				mRotate = 0;
			}

			Global g = (Global) getActivity().getApplication();
			// The cell must exist: both listeners open this dialog only for filled cells.
			mOrgBitmap = g.mEditCells[mTy][mTx].mBitmap;
			mViewBitmap = Tool.getRotateBitmap(false, mOrgBitmap, mRotate);

			mView = new ImageView(getActivity());

			int size = getResources().getDimensionPixelSize(R.dimen.edit_image_min_size);
			int mgn = getResources().getDimensionPixelSize(R.dimen.edit_image_padding);
			size += mgn * 2;
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, size);
			mView.setLayoutParams(params);
			mView.setPadding(mgn, mgn, mgn, mgn); // margin size
			mView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mView.setImageBitmap(mViewBitmap);

			switch (tagId) {
			case TAG_ID_CHANGE:
				builder.setIcon(android.R.drawable.ic_menu_gallery);
				builder.setTitle(R.string.edit_Change);
				builder.setView(mView);
				builder.setNegativeButton(R.string.Cancel, null);
				builder.setNeutralButton(R.string.edit_Delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								mFragmentEdit.deleteCell(mTx, mTy);
							}
						});
					}
				});
				builder.setPositiveButton(R.string.edit_Change, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								mFragmentEdit.selectPicture(mTx, mTy);
							}
						});
					}
				});
				break;
			case TAG_ID_ROTATE:
				builder.setIcon(android.R.drawable.ic_menu_rotate);
				builder.setTitle(getString(R.string.edit_Rotate));
				builder.setView(mView);
				builder.setNegativeButton(R.string.Cancel, null);
				builder.setNeutralButton(R.string.edit_Rotate, null); // for override and don't close dialog
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								Tool.printLog();
								mFragmentEdit.rotateCell(mTx, mTy, mRotate);
							}
						});
					}
				});
				break;
			default:
				break;
			}

			AlertDialog ad = builder.create();
			ad.setCanceledOnTouchOutside(true);
			return ad;
		}

		@Override
		public void onStart() {
			Tool.printLog("mCreateDialog:" + mCreateDialog);
			super.onStart();

			// The rotate listener is attached here because the dialog's buttons exist only once it
			// is started. The flag makes this happen once per onCreateDialog, not on every later
			// onStart. Replacing the button's listener is what keeps the dialog open on Rotate.
			if (mCreateDialog) {
				mCreateDialog = false;
				int tagId = getArguments().getInt(TAG_KEY_ID);

				switch (tagId) {
				case TAG_ID_ROTATE:
					AlertDialog ad = (AlertDialog) getDialog();
					Button b = ad.getButton(AlertDialog.BUTTON_NEUTRAL);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Tool.printLog();
							// Each press adds 90 degrees and wraps, e.g. 270 becomes 0; the old
							// preview is released before the new one is made.
							mRotate += 90;
							mRotate %= 360;

							removeViewBitmap();
							mViewBitmap = Tool.getRotateBitmap(false, mOrgBitmap, mRotate);
							mView.setImageBitmap(mViewBitmap);
						}
					});
					break;
				case TAG_ID_CHANGE:
				default:
					break;
				}

			}
		}

		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);
			savedInstanceState.putInt("rotate", mRotate);
		}

		@Override
		public void onDestroy() {
			Tool.printLog();
			super.onDestroy();
			removeViewBitmap();
		}

		/**
		 * The view is detached first, and the preview is recycled only when it is a separate
		 * bitmap, so the cell's own bitmap is never recycled here.
		 */
		void removeViewBitmap() {
			mView.setImageBitmap(null);
			if (mViewBitmap != mOrgBitmap && mViewBitmap != null) {
				mViewBitmap.recycle();
				mViewBitmap = null;
			}
		}
	}

	/**
	 * Confirmation dialog for actions chosen by id; only delete-all exists. Unlike
	 * ImageClickDialog, OK calls the fragment directly inside the click callback.
	 */
	public static class ButtonClickDialog extends DialogFragment {

		static final String TAG_STR_DIALOG = "FragmentEditButtonClickDialog";
		static final String TAG_KEY_ID = "tag";

		static final int TAG_ID_DELETE_ALL = 0;

		FragmentEdit mFragmentEdit;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Tool.printLog();
			FragmentManager fm = getActivity().getSupportFragmentManager();
			mFragmentEdit = (FragmentEdit) fm.findFragmentByTag(TAG_STR_FRAGMENT);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			int tagId = getArguments().getInt(TAG_KEY_ID);

			int icon = 0;
			String title = null;
			String message = null;

			switch (tagId) {
			case TAG_ID_DELETE_ALL:
				icon = 0;
				title = getString(R.string.edit_Delete_All);
				message = getString(R.string.A_you_sure);
				break;
			}

			builder.setIcon(icon);
			builder.setTitle(title);
			builder.setMessage(message);

			builder.setNegativeButton(R.string.Cancel, null);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The id is read again from the arguments, so the action matches the one the
					// dialog was built for.
					int tagId = getArguments().getInt(TAG_KEY_ID);

					switch (tagId) {
					case TAG_ID_DELETE_ALL:
						mFragmentEdit.deleteAllCells();
						break;
					}

				}
			});
			AlertDialog ad = builder.create();
			ad.setCanceledOnTouchOutside(true);
			return ad;
		}

	}

}
