/*
 * Builds one joined picture from the grid of edit cells on a background thread and stores it in
 * the shared Global object, while a progress dialog follows the drawing. The constructor counts
 * the non-null cells in mGlobal.mEditCells, sets the task status to running, recycles any earlier
 * joined bitmap and registers itself as mGlobal.mJointTask. doInBackground calls mJoint.calc() and
 * then picks a drawing routine by the layout setting. If that routine fails, it clears the edit
 * bitmaps and tries exactly once more. Whether the task finishes or is cancelled, taskEnd closes
 * the dialog, writes the final status to Global, clears the task reference and then runs the
 * optional callback.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * The Integer result is always one of the STATUS_ constants below. Each progress update carries
 * four integers: the maximum, the number of cells started, the number of cells finished, and a
 * stage (0 at start and per cell, 1 after a cell is drawn, 2 when done).
 */
public class JointTask extends AsyncTask<Void, Integer, Integer> {
	// mJointTaskStatus の状態
	final static int STATUS_INIT = 0; // 初期状態
	final static int STATUS_RUN = 1; // 実行中
	final static int STATUS_RESULT_OK = 2; // 結果正常
	final static int STATUS_RESULT_NO_DATA = 3; // 結果エラー(連結画像無し)
	final static int STATUS_RESULT_OUT_OF_MEMORY_ERROR = 4; // 結果エラー(メモリ不足)
	final static int STATUS_RESULT_CANCEL = 5; // キャンセルされた

	// ダイアログ関連
	private JointTaskDialog mDialog;
	/**
	 * mDialogProgressS counts cells whose decode has begun and mDialogProgressE counts cells
	 * already drawn. Each make routine resets both to 0, so a retry restarts the bar from zero.
	 */
	private int mDialogMax = 0;
	private int mDialogProgressS = 0;
	private int mDialogProgressE = 0;

	// タスク連携関連
	JointTaskCallback mJointTaskCallback;

	// サイズ決定クラス
	Joint mJoint;

	// 処理する画像数カウント
	private int mFileCount;

	// グローバルオブジェクトアクセス用
	private Global mGlobal;

	// ダイアログ表示フラグ(画像が無い時には表示しない)
	boolean mIsShow = false;

	// 親のアクティビティ保存用
	private FragmentActivity mActivity;

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 *            親のアクティビティ
	 */
	public JointTask(FragmentActivity activity) {
		// 親のアクティビティ保存
		mActivity = activity;

		// アプリケーション共通の変数
		mGlobal = (Global) activity.getApplication();

		// 処理する画像数カウント
		mFileCount = 0;

		// 実行状態
		mGlobal.mJointTaskStatus = STATUS_RUN;

		// 作成画像があるなら取り消す
		if (mGlobal.mJointBitmap != null) {
			// The old joined bitmap is recycled to free its pixels before a new full-size canvas
			// is allocated. The field is then nulled so it never points at a recycled bitmap.
			mGlobal.mJointBitmap.recycle();
			mGlobal.mJointBitmap = null;
		}

		// タスクの参照設定
		mGlobal.mJointTask = this;

		// 処理する画像数カウント
		for (int y = 0; y < Global.EDIT_MAX_Y; y++) {
			// Only non-null edit cells are counted. For example, 3 filled cells in the grid give
			// mFileCount 3, which later becomes the dialog maximum, while 0 makes doInBackground
			// return NO_DATA.
			for (int x = 0; x < Global.EDIT_MAX_X; x++) {
				if (mGlobal.mEditCells[y][x] != null) {
					mFileCount++;
				}
			}
		}

		// サイズ決定クラスのＩｎｓｔａｎｃｅを生成
		mJoint = new Joint(mGlobal);
	}

	// タスクの設定
	void setJointTaskCallback(JointTaskCallback callback) {
		// taskEnd calls this callback only after the final status is stored, so it must be set
		// before the task finishes to take effect.
		mJointTaskCallback = callback;
	}

	// プレ実行
	@Override
	protected void onPreExecute() {
		Tool.printLog();

		super.onPreExecute();

		// ダイアログ表示準備
		if (mFileCount > 0) {

			// ダイアログ表示フラグ
			mIsShow = true;

			// ダイアログ表示
			mDialogMax = mFileCount;// 最大値
			mDialogProgressS = 0; // 読込開始済の進捗
			mDialogProgressE = 0; // 連結済の進捗

			// The dialog is shown only when there is at least one cell. mIsShow then gates both
			// the progress updates and the dismissal in taskEnd.
			showDialog(mActivity);
		}

	}

	// 本処理
	@Override
	protected Integer doInBackground(Void... params) {
		// Runs off the UI thread. The result starts as INIT, and every branch below replaces it.
		Tool.printLog();

		// 結果
		Integer result = STATUS_INIT;

		// 作成画像が無い
		if (mFileCount == 0) {
			// With no cells, no bitmap is allocated at all.
			result = STATUS_RESULT_NO_DATA;
		}
		// 作成画像が有る
		else {

			// 画像全体サイズの決定
			mJoint.calc();

			// 画像作成を試行
			Tool.printLog("1st");
			// makeBitmap returns false for an OutOfMemoryError and for any other Exception caught
			// in the drawing routines.
			if (makeBitmap()) {
				// 作成出来た
				result = STATUS_RESULT_OK;
			} else {
				// 作成失敗(メモリ不足)

				// 編集用画像を破棄
				mGlobal.clearEditBitmap();
				// Dropping the edit bitmaps and requesting a GC frees memory for the single retry.
				// A second false from makeBitmap, whatever its cause, is reported as
				// OUT_OF_MEMORY_ERROR.
				System.gc();

				// 画像作成を再試行
				Tool.printLog("2nd");
				if (makeBitmap()) {
					// 作成出来た
					result = STATUS_RESULT_OK;
				} else {
					// 作成失敗(メモリ不足)
					result = STATUS_RESULT_OUT_OF_MEMORY_ERROR;
				}
			}
		}
		return (result);
	}

	// レイアウトに応じた画像作成
	private boolean makeBitmap() {
		boolean ret;
		// Layouts 1 to 3 use the horizontal routine and 4 to 6 the vertical one. Any other value,
		// such as 0, draws the plain grid.
		switch (mGlobal.mSettingLayout) {
		case 1:
		case 2:
		case 3:
			ret = makeBitmapHorizontal();
			break;
		case 4:
		case 5:
		case 6:
			ret = makeBitmapVertical();
			break;
		default:
			ret = makeBitmapNormal();
			break;
		}
		return (ret);
	}

	// 画像作成の本処理
	private boolean makeBitmapNormal() {
		// Draws a fixed grid in which every column has width mMakeCellXs[x] and every row has
		// height mMakeCellYs[y]. Dividing lines are drawn between all cells, including empty ones,
		// and each image is centered in its cell.
		Tool.printLog();

		// 現在のタイルに表示する画像の先頭位置
		int px;
		int py;
		// px,pyのタイル座標移動値
		int mx;
		int my;
		// 最終出力する位置(px,pyの中央寄せ座標値)
		int wx;
		int wy;

		// 結果画像を従う変数
		boolean ret = true;

		// 作業変数(画像及び線と回転)
		Bitmap bitmap = null;
		Bitmap cellBitmap = null;
		Canvas canvas = null;
		Paint paint = null;
		Paint paint2 = null;
		Rect srcRect = null;
		Rect dstRect = null;

		// プログレスバーの表示用
		mDialogProgressS = 0;
		mDialogProgressE = 0;
		// Stage 0 with zero counts resets the dialog at the start of each attempt.
		publishProgress(mDialogMax, mDialogProgressS, mDialogProgressE, 0);
		backgroundWait(100);

		// 描画領域確保にトライ
		try {
			// ビットマップを作成
			Bitmap.Config config = Global.SETTING_DATA_PIXEL_FORMAT[mGlobal.mSettingPixelFormat];
			// The canvas is mMakeTotalX by mMakeTotalY and already includes the frames, which come
			// from mJoint after calc(). This full-size allocation is the most likely place for an
			// OutOfMemoryError.
			bitmap = Bitmap.createBitmap(mJoint.mMakeTotalX, mJoint.mMakeTotalY, config);
			canvas = new Canvas(bitmap);

			// 全てを背景色で塗りつぶす
			canvas.drawColor(Global.SETTING_DATA_BACKGROUND_COLOR[mGlobal.mSettingBackgroundColor]);

			// 外枠を書く
			paint = new Paint();
			paint.setColor(Global.SETTING_DATA_FRAME_COLOR[mGlobal.mSettingOutsideFrame]);
			// The four frame strips have thickness mMakeOutsideFrame and are painted over the
			// background. For example, with a 1000x800 canvas and a frame of 10, the top strip is
			// (0,0,1000,10) and the bottom strip is (0,790,1000,800).
			canvas.drawRect(new Rect(0, 0, mJoint.mMakeTotalX, mJoint.mMakeOutsideFrame), paint); // 上
			canvas.drawRect(new Rect(0, mJoint.mMakeTotalY - mJoint.mMakeOutsideFrame, mJoint.mMakeTotalX,
					mJoint.mMakeTotalY), paint); // 下
			canvas.drawRect(new Rect(0, 0, mJoint.mMakeOutsideFrame, mJoint.mMakeTotalY), paint); // 左
			canvas.drawRect(new Rect(mJoint.mMakeTotalX - mJoint.mMakeOutsideFrame, 0, mJoint.mMakeTotalX,
					mJoint.mMakeTotalY), paint); // 右

			// 内側の線を書く色設定
			paint.setColor(Global.SETTING_DATA_FRAME_COLOR[mGlobal.mSettingInsideFrame]);

			// リサイズ画像の抜け防止を指定
			paint2 = new Paint();
			// Filtering smooths the scaling when the decoded size differs from the destination
			// rectangle.
			paint2.setFilterBitmap(true);

			// 初期位置を設定
			px = mJoint.mMakeOutsideFrame;
			py = mJoint.mMakeOutsideFrame;

			Tool.printLog();

			// 縦のループ
			for (int y = 0; y < mJoint.mTableUseY; y++) {

				// 1行目以外
				if (y > 0) {
					// 横線
					canvas.drawRect(new Rect(px, py, mJoint.mMakeTotalX - mJoint.mMakeOutsideFrame,
							py + mJoint.mMakeInsideFrame), paint);
					// The horizontal line runs from the left inner edge to the right inner edge.
					// Advancing py past it makes the next row start below the line.
					py += mJoint.mMakeInsideFrame;
				}

				// 横のループ
				for (int x = 0; x < mJoint.mTableUseX; x++) {

					// 1列目以外
					if (x > 0) {
						// 縦線
						canvas.drawRect(new Rect(px, py, px + mJoint.mMakeInsideFrame, py + mJoint.mMakeCellYs[y]),
								paint);
						// The vertical line is the full row height and is drawn even before an
						// empty cell, which keeps the columns aligned across rows.
						px += mJoint.mMakeInsideFrame;
					}

					// ファイル有りなら画像表示
					if (mJoint.mPaths[y][x] != null) {

						Tool.printLog("path=" + mJoint.mPaths[y][x]);

						// プログレスバーの表示用
						publishProgress(mDialogMax, ++mDialogProgressS, mDialogProgressE, 0);
						backgroundWait(100);

						// リサイズ後の画像のデコード処理
						int resizeX;
						int resizeY;
						// A 90 or 270 degree rotation swaps the decode size, because the bitmap is
						// rotated afterwards. For example, a 300x200 target rotated 90 is decoded
						// at 200x300 and becomes 300x200 after the rotation.
						if (mJoint.mRotates[y][x] % 180 == 0) {
							resizeX = mJoint.mMakeXs[y][x];
							resizeY = mJoint.mMakeYs[y][x];
						} else {
							resizeX = mJoint.mMakeYs[y][x];
							resizeY = mJoint.mMakeXs[y][x];
						}

						Tool.ImageInfo imageInfo = new Tool.ImageInfo();
						cellBitmap = Tool.getBitmapByPath(mJoint.mPaths[y][x], resizeX, resizeY, config, imageInfo);

						// 回転
						cellBitmap = Tool.getRotateBitmap(true, cellBitmap, mJoint.mRotates[y][x]);

						// ビットマップに書き込み
						srcRect = new Rect(0, 0, cellBitmap.getWidth(), cellBitmap.getHeight());

						// 中央寄せ
						mx = (mJoint.mMakeCellXs[x] - mJoint.mMakeXs[y][x]) / 2;
						// For example, a cell 400 wide holding an image 300 wide gives mx = 50.
						// Integer division drops the odd pixel when the difference is odd.
						my = (mJoint.mMakeCellYs[y] - mJoint.mMakeYs[y][x]) / 2;
						wx = px + mx;
						wy = py + my;
						dstRect = new Rect(wx, wy, wx + mJoint.mMakeXs[y][x], wy + mJoint.mMakeYs[y][x]);
						canvas.drawBitmap(cellBitmap, srcRect, dstRect, paint2);

						Tool.printLog("px,py=" + px + "," + py);
						Tool.printLog("wx,wy=" + wx + "," + wy);

						if (cellBitmap != null) {
							// Each decoded cell is recycled right after drawing, so at most one
							// cell bitmap is held alongside the canvas.
							cellBitmap.recycle();
							cellBitmap = null;
						}

						// プログレスバーの表示用
						publishProgress(mDialogMax, mDialogProgressS, ++mDialogProgressE, 1);
						backgroundWait(200);

					}

					// 次のＸへ
					px += mJoint.mMakeCellXs[x];
				}

				// 次のYへ
				px = mJoint.mMakeOutsideFrame;
				// At the end of a row, px returns to the left frame and py moves down by the row
				// height.
				py += mJoint.mMakeCellYs[y];
			}

			// BitMap保存
			mGlobal.mJointBitmap = bitmap;

			// プログレスバーの表示用
			publishProgress(mDialogMax, mDialogProgressS, mDialogProgressE, 2);
			backgroundWait(500);

		}
		// メモリ不足の例外にトライ
		catch (OutOfMemoryError e) {
			Tool.printLog("OutOfMemoryError");
			e.printStackTrace();

			if (bitmap != null) {
				// Recycling the partial canvas and any decoded cell frees their memory before
				// doInBackground retries. Returning false is what triggers that retry.
				bitmap.recycle();
			}
			if (cellBitmap != null) {
				cellBitmap.recycle();
			}

			ret = false;
		}
		// その他の例外にトライ
		catch (Exception e) {
			Tool.printLog("Exception");
			e.printStackTrace();

			if (bitmap != null) {
				bitmap.recycle();
			}
			if (cellBitmap != null) {
				cellBitmap.recycle();
			}

			ret = false;
		}

		return (ret);

	}

	// 画像作成の本処理
	private boolean makeBitmapHorizontal() {
		// Lays out rows of images of varying widths placed edge to edge. Each row is centered
		// horizontally by half the gap between mMakeSplitInsideMax and that row's
		// mMakeSplitInsides[y], and a vertical line is drawn only before a filled cell after the
		// first column.
		Tool.printLog();

		// 現在のタイルに表示する画像の先頭位置
		int px;
		int py;
		// 最終出力する位置(px,pyの中央寄せ座標値)
		int wx;
		int wy;

		// 結果画像を従う変数
		boolean ret = true;

		// 作業変数(画像及び線と回転)
		Bitmap bitmap = null;
		Bitmap cellBitmap = null;
		Canvas canvas = null;
		Paint paint = null;
		Paint paint2 = null;
		Rect srcRect = null;
		Rect dstRect = null;

		// プログレスバーの表示用
		mDialogProgressS = 0;
		mDialogProgressE = 0;
		publishProgress(mDialogMax, mDialogProgressS, mDialogProgressE, 0);
		backgroundWait(100);

		// 描画領域確保にトライ
		try {
			// ビットマップを作成
			Bitmap.Config config = Global.SETTING_DATA_PIXEL_FORMAT[mGlobal.mSettingPixelFormat];
			bitmap = Bitmap.createBitmap(mJoint.mMakeTotalX, mJoint.mMakeTotalY, config);
			canvas = new Canvas(bitmap);

			// 全てを背景色で塗りつぶす
			canvas.drawColor(Global.SETTING_DATA_BACKGROUND_COLOR[mGlobal.mSettingBackgroundColor]);

			// 外枠を書く
			paint = new Paint();
			paint.setColor(Global.SETTING_DATA_FRAME_COLOR[mGlobal.mSettingOutsideFrame]);
			canvas.drawRect(new Rect(0, 0, mJoint.mMakeTotalX, mJoint.mMakeOutsideFrame), paint); // 上
			canvas.drawRect(new Rect(0, mJoint.mMakeTotalY - mJoint.mMakeOutsideFrame, mJoint.mMakeTotalX,
					mJoint.mMakeTotalY), paint); // 下
			canvas.drawRect(new Rect(0, 0, mJoint.mMakeOutsideFrame, mJoint.mMakeTotalY), paint); // 左
			canvas.drawRect(new Rect(mJoint.mMakeTotalX - mJoint.mMakeOutsideFrame, 0, mJoint.mMakeTotalX,
					mJoint.mMakeTotalY), paint); // 右

			// 内側の線を書く色設定
			paint.setColor(Global.SETTING_DATA_FRAME_COLOR[mGlobal.mSettingInsideFrame]);

			// リサイズ画像の抜け防止を指定
			paint2 = new Paint();
			paint2.setFilterBitmap(true);

			// 初期位置を設定
			px = mJoint.mMakeOutsideFrame;
			py = mJoint.mMakeOutsideFrame;

			Tool.printLog();

			// 縦のループ
			for (int y = 0; y < mJoint.mTableUseY; y++) {

				// 1行目以外
				if (y > 0) {
					// 横線
					canvas.drawRect(new Rect(px, py, mJoint.mMakeTotalX - mJoint.mMakeOutsideFrame,
							py + mJoint.mMakeInsideFrame), paint);
					py += mJoint.mMakeInsideFrame;
				}

				// 横のセンタリング
				if (mJoint.mMakeSplitInsideMax > mJoint.mMakeSplitInsides[y]) {
					// For example, a maximum of 900 and a row value of 700 shift that row right by
					// 100. px is reset at the end of each row, so the shift never accumulates.
					px += (mJoint.mMakeSplitInsideMax - mJoint.mMakeSplitInsides[y]) / 2;
				}

				// 横のループ
				for (int x = 0; x < mJoint.mTableUseX; x++) {

					// 1列目以外
					if (x > 0) {
						// Empty cells get no divider, so they add no gap between the images.
						if (mJoint.mPaths[y][x] != null) {
							// 縦線
							canvas.drawRect(new Rect(px, py, px + mJoint.mMakeInsideFrame, py + mJoint.mMakeCellYs[y]),
									paint);
							px += mJoint.mMakeInsideFrame;
						}
					}

					// ファイル有りなら画像表示
					if (mJoint.mPaths[y][x] != null) {

						Tool.printLog("path=" + mJoint.mPaths[y][x]);

						// プログレスバーの表示用
						publishProgress(mDialogMax, ++mDialogProgressS, mDialogProgressE, 0);
						backgroundWait(100);

						// リサイズ後の画像のデコード処理
						int resizeX;
						int resizeY;
						if (mJoint.mRotates[y][x] % 180 == 0) {
							resizeX = mJoint.mMakeXs[y][x];
							resizeY = mJoint.mMakeYs[y][x];
						} else {
							resizeX = mJoint.mMakeYs[y][x];
							resizeY = mJoint.mMakeXs[y][x];
						}

						Tool.ImageInfo imageInfo = new Tool.ImageInfo();
						cellBitmap = Tool.getBitmapByPath(mJoint.mPaths[y][x], resizeX, resizeY, config, imageInfo);

						// 回転
						cellBitmap = Tool.getRotateBitmap(true, cellBitmap, mJoint.mRotates[y][x]);

						// ビットマップに書き込み
						srcRect = new Rect(0, 0, cellBitmap.getWidth(), cellBitmap.getHeight());

						// 横は端寄せ、縦は中央寄せ
						wx = px;
						// The image's left edge sits at px, and it is centered vertically in the
						// row height.
						wy = py + (mJoint.mMakeCellYs[y] - mJoint.mMakeYs[y][x]) / 2;
						dstRect = new Rect(wx, wy, wx + mJoint.mMakeXs[y][x], wy + mJoint.mMakeYs[y][x]);
						canvas.drawBitmap(cellBitmap, srcRect, dstRect, paint2);

						Tool.printLog("px,py=" + px + "," + py);
						Tool.printLog("wx,wy=" + wx + "," + wy);

						if (cellBitmap != null) {
							cellBitmap.recycle();
							cellBitmap = null;
						}

						// プログレスバーの表示用
						publishProgress(mDialogMax, mDialogProgressS, ++mDialogProgressE, 1);
						backgroundWait(200);

					}

					// 次のＸへ
					px += mJoint.mMakeXs[y][x];

				}

				// 次のYへ
				px = mJoint.mMakeOutsideFrame;
				py += mJoint.mMakeCellYs[y];
			}

			// BitMap保存
			mGlobal.mJointBitmap = bitmap;

			// プログレスバーの表示用
			publishProgress(mDialogMax, mDialogProgressS, mDialogProgressE, 2);
			backgroundWait(500);

		}
		// メモリ不足の例外にトライ
		catch (OutOfMemoryError e) {
			Tool.printLog("OutOfMemoryError");
			e.printStackTrace();

			if (bitmap != null) {
				bitmap.recycle();
			}
			if (cellBitmap != null) {
				cellBitmap.recycle();
			}

			ret = false;
		}
		// その他の例外にトライ
		catch (Exception e) {
			Tool.printLog("Exception");
			e.printStackTrace();

			if (bitmap != null) {
				bitmap.recycle();
			}
			if (cellBitmap != null) {
				cellBitmap.recycle();
			}

			ret = false;
		}

		return (ret);

	}

	// 画像作成の本処理
	private boolean makeBitmapVertical() {
		// The transpose of the horizontal routine: it walks column by column and stacks images top
		// to bottom. Each column is centered vertically by half the gap between
		// mMakeSplitInsideMax and mMakeSplitInsides[x], and horizontal lines appear only before
		// filled cells.
		Tool.printLog();

		// 現在のタイルに表示する画像の先頭位置
		int px;
		int py;
		// 最終出力する位置(px,pyの中央寄せ座標値)
		int wx;
		int wy;

		// 結果画像を従う変数
		boolean ret = true;

		// 作業変数(画像及び線と回転)
		Bitmap bitmap = null;
		Bitmap cellBitmap = null;
		Canvas canvas = null;
		Paint paint = null;
		Paint paint2 = null;
		Rect srcRect = null;
		Rect dstRect = null;

		// プログレスバーの表示用
		mDialogProgressS = 0;
		mDialogProgressE = 0;
		publishProgress(mDialogMax, mDialogProgressS, mDialogProgressE, 0);
		backgroundWait(100);

		// 描画領域確保にトライ
		try {
			// ビットマップを作成
			Bitmap.Config config = Global.SETTING_DATA_PIXEL_FORMAT[mGlobal.mSettingPixelFormat];
			bitmap = Bitmap.createBitmap(mJoint.mMakeTotalX, mJoint.mMakeTotalY, config);
			canvas = new Canvas(bitmap);

			// 全てを背景色で塗りつぶす
			canvas.drawColor(Global.SETTING_DATA_BACKGROUND_COLOR[mGlobal.mSettingBackgroundColor]);

			// 外枠を書く
			paint = new Paint();
			paint.setColor(Global.SETTING_DATA_FRAME_COLOR[mGlobal.mSettingOutsideFrame]);
			canvas.drawRect(new Rect(0, 0, mJoint.mMakeTotalX, mJoint.mMakeOutsideFrame), paint); // 上
			canvas.drawRect(new Rect(0, mJoint.mMakeTotalY - mJoint.mMakeOutsideFrame, mJoint.mMakeTotalX,
					mJoint.mMakeTotalY), paint); // 下
			canvas.drawRect(new Rect(0, 0, mJoint.mMakeOutsideFrame, mJoint.mMakeTotalY), paint); // 左
			canvas.drawRect(new Rect(mJoint.mMakeTotalX - mJoint.mMakeOutsideFrame, 0, mJoint.mMakeTotalX,
					mJoint.mMakeTotalY), paint); // 右

			// 内側の線を書く色設定
			paint.setColor(Global.SETTING_DATA_FRAME_COLOR[mGlobal.mSettingInsideFrame]);

			paint2 = new Paint();
			paint2.setFilterBitmap(true);

			// 初期位置を設定
			px = mJoint.mMakeOutsideFrame;
			py = mJoint.mMakeOutsideFrame;

			Tool.printLog();

			// 横のループ
			for (int x = 0; x < mJoint.mTableUseX; x++) {

				// 1列目以外
				if (x > 0) {
					// 縦線
					canvas.drawRect(new Rect(px, py, px + mJoint.mMakeInsideFrame, mJoint.mMakeTotalY
							- mJoint.mMakeOutsideFrame), paint);
					// The column divider spans from the top inner edge, where py was reset, down
					// to the bottom inner edge.
					px += mJoint.mMakeInsideFrame;
				}

				// 縦のセンタリング
				if (mJoint.mMakeSplitInsideMax > mJoint.mMakeSplitInsides[x]) {
					// Same centering as the horizontal routine, but applied to py for each column.
					py += (mJoint.mMakeSplitInsideMax - mJoint.mMakeSplitInsides[x]) / 2;
				}

				// 縦のループ
				for (int y = 0; y < mJoint.mTableUseY; y++) {

					// 1行目以外
					if (y > 0) {
						if (mJoint.mPaths[y][x] != null) {
							// 横線
							canvas.drawRect(new Rect(px, py, px + mJoint.mMakeCellXs[x], py + mJoint.mMakeInsideFrame),
									paint);
							// The horizontal line is as wide as the column and is drawn only when
							// this cell has an image.
							py += mJoint.mMakeInsideFrame;
						}
					}

					// ファイル有りなら画像表示
					if (mJoint.mPaths[y][x] != null) {

						Tool.printLog("path=" + mJoint.mPaths[y][x]);

						// プログレスバーの表示用
						publishProgress(mDialogMax, ++mDialogProgressS, mDialogProgressE, 0);
						backgroundWait(100);

						// リサイズ後の画像のデコード処理
						int resizeX;
						int resizeY;
						if (mJoint.mRotates[y][x] % 180 == 0) {
							resizeX = mJoint.mMakeXs[y][x];
							resizeY = mJoint.mMakeYs[y][x];
						} else {
							resizeX = mJoint.mMakeYs[y][x];
							resizeY = mJoint.mMakeXs[y][x];
						}

						Tool.ImageInfo imageInfo = new Tool.ImageInfo();
						cellBitmap = Tool.getBitmapByPath(mJoint.mPaths[y][x], resizeX, resizeY, config, imageInfo);

						// 回転
						cellBitmap = Tool.getRotateBitmap(true, cellBitmap, mJoint.mRotates[y][x]);

						// ビットマップに書き込み
						srcRect = new Rect(0, 0, cellBitmap.getWidth(), cellBitmap.getHeight());

						// 横は中央寄せ、縦は端寄せ
						wx = px + (mJoint.mMakeCellXs[x] - mJoint.mMakeXs[y][x]) / 2;
						// The image is centered in the column width and top aligned at py, which
						// then advances by the image height.
						wy = py;
						dstRect = new Rect(wx, wy, wx + mJoint.mMakeXs[y][x], wy + mJoint.mMakeYs[y][x]);
						canvas.drawBitmap(cellBitmap, srcRect, dstRect, paint2);

						Tool.printLog("px,py=" + px + "," + py);
						Tool.printLog("wx,wy=" + wx + "," + wy);

						if (cellBitmap != null) {
							cellBitmap.recycle();
							cellBitmap = null;
						}

						// プログレスバーの表示用
						publishProgress(mDialogMax, mDialogProgressS, ++mDialogProgressE, 1);
						backgroundWait(200);

					}

					// 次のＹへ
					py += mJoint.mMakeYs[y][x];

				}

				// 次のXへ
				px += mJoint.mMakeCellXs[x];
				// py returns to the top frame after each column, so the next column's centering
				// offset starts fresh.
				py = mJoint.mMakeOutsideFrame;
			}

			// BitMap保存
			mGlobal.mJointBitmap = bitmap;

			// プログレスバーの表示用
			publishProgress(mDialogMax, mDialogProgressS, mDialogProgressE, 2);
			backgroundWait(500);

		}
		// メモリ不足の例外にトライ
		catch (OutOfMemoryError e) {
			Tool.printLog("OutOfMemoryError");
			e.printStackTrace();

			if (bitmap != null) {
				bitmap.recycle();
			}
			if (cellBitmap != null) {
				cellBitmap.recycle();
			}

			ret = false;
		}
		// その他の例外にトライ
		catch (Exception e) {
			Tool.printLog("Exception");
			e.printStackTrace();

			if (bitmap != null) {
				bitmap.recycle();
			}
			if (cellBitmap != null) {
				cellBitmap.recycle();
			}

			ret = false;
		}

		return (ret);

	}

	// 画像待ち用(待ち時間は常に0で、実際には待たない)
	private void backgroundWait(long ms) {
		// The ms argument is not read. Because workMs is fixed at 0, the sleep branch is never
		// entered.
		long workMs = 0;
		if (workMs > 0) {
			try {
				Thread.sleep(workMs);
			} catch (InterruptedException e) {
				Tool.printLog("InterruptedException");
				e.printStackTrace();
			}

		}

	}

	// 進行状態表示
	@Override
	protected void onProgressUpdate(Integer... values) {
		Tool.printLog();

		super.onProgressUpdate(values);

		// ダイアログ表示フラグ(画像が無い時には表示しない)
		if (mIsShow && mDialog != null) {
			// Progress is forwarded only while the dialog was shown and still exists.
			mDialog.setProgress(values[0], values[1], values[2], values[3]);
		}

	}

	// キャンセル時
	@Override
	protected void onCancelled() {
		Tool.printLog();

		super.onCancelled();

		// Cancellation goes through the same taskEnd path, so the dialog is closed and the
		// callback still runs, with status CANCEL.
		taskEnd(STATUS_RESULT_CANCEL);

	}

	// ポスト実行
	@Override
	protected void onPostExecute(Integer result) {
		Tool.printLog();

		super.onPostExecute(result);

		// result is the status returned by doInBackground.
		taskEnd(result);

	}

	// 実行終了
	void taskEnd(int result) {

		// ダイアログ表示破棄
		if (mIsShow) {
			// The dialog is dismissed only if onPreExecute showed it. Clearing mIsShow stops any
			// later progress updates from touching it.
			dismissDialog();
			mIsShow = false;
		}

		// ステータス保存
		mGlobal.mJointTaskStatus = result;

		// タスクの参照破棄
		mGlobal.mJointTask = null;

		// 引き渡し先が有るなら実行を引き継ぐ
		if (mJointTaskCallback != null) {
			// The status is written and mGlobal.mJointTask cleared before this call, so the
			// callback sees the final status and no running task.
			mJointTaskCallback.exec();
		}

	}

	// ダイアログ表示
	void showDialog(FragmentActivity activity) {

		// 既にダイアログが表示されている場合は除去する
		mDialog = (JointTaskDialog) activity.getSupportFragmentManager().findFragmentByTag(JointTaskDialog.TAG_STR_DIALOG);
		// A dialog left under the same tag, for example one held by the fragment manager across
		// activity recreation, is dismissed first so only one is added.
		if (mDialog != null) {
			mDialog.dismiss();
		}

		// ダイアログ表示準備
		mDialog = new JointTaskDialog();

		// ダイアログ表示用データの準備
		Bundle args = new Bundle();
		// The current counters go into the arguments so onCreateDialog can rebuild the bar at the
		// same position when the fragment is recreated.
		args.putInt(JointTaskDialog.TAG_KEY_MAX, mDialogMax);
		args.putInt(JointTaskDialog.TAG_KEY_PROGRESS_S, mDialogProgressS);
		args.putInt(JointTaskDialog.TAG_KEY_PROGRESS_E, mDialogProgressE);
		mDialog.setArguments(args);
		// The dialog cannot be cancelled, so the user cannot dismiss it while drawing continues.
		mDialog.setCancelable(false);

		// ダイアログ表示
		mDialog.show(activity.getSupportFragmentManager(), JointTaskDialog.TAG_STR_DIALOG);

	}

	// ダイアログの破棄
	void dismissDialog() {
		if (mDialog != null) {
			// mDialog is nulled so a second taskEnd or dismissDialog call does nothing.
			Tool.printLog("dismiss:" + JointTaskDialog.TAG_STR_DIALOG);
			mDialog.dismiss();
			mDialog = null;
		}

	}

	/**
	 * 実行終了時のコールバック用
	 * 
	 */
	interface JointTaskCallback {
		// 実行時処理
		void exec();
	}

	/**
	 * 進捗表示ダイアログ
	 * 
	 */
	public static class JointTaskDialog extends DialogFragment {
		// ダイアログのタグ
		static final String TAG_STR_DIALOG = "JointDialog";
		// ダイアログ用の引数のKey
		static final String TAG_KEY_MAX = "max";
		/**
		 * These keys are shared by showDialog, which writes the arguments, and onCreateDialog,
		 * which reads them.
		 */
		static final String TAG_KEY_PROGRESS_S = "progressS";
		static final String TAG_KEY_PROGRESS_E = "progressE";

		// 初期化処理
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// args
			int max = getArguments().getInt(TAG_KEY_MAX);
			// These values are read from the arguments set in showDialog.
			int progressS = getArguments().getInt(TAG_KEY_PROGRESS_S);
			int progressE = getArguments().getInt(TAG_KEY_PROGRESS_E);

			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setTitle(getString(R.string.Make_a_image));
			dialog.setMessage(getString(R.string.Please_wait_a_moment));
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(max);
			// The secondary bar shows cells started and the primary bar shows cells finished, so
			// the secondary runs one cell ahead while a cell is being decoded.
			dialog.setSecondaryProgress(progressS);
			dialog.setProgress(progressE);
			dialog.setCanceledOnTouchOutside(false); // タッチで消えなくする
			dialog.setCancelable(false); // 途中で操作は出来ないようにする
			return dialog;

		}

		// プログレスバーの更新
		void setProgress(int max, int progressS, int progressE, int state) {
			// getDialog is null before the dialog is created and after it is dismissed. Updates
			// arriving in those windows are skipped.
			ProgressDialog dialog = (ProgressDialog) getDialog();
			if (dialog != null) {
				dialog.setMax(max);
				dialog.setSecondaryProgress(progressS);
				dialog.setProgress(progressE);
			}
		}
	}

}
