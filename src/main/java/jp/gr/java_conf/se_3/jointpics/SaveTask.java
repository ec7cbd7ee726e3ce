/*
 * Saves the joined bitmap held in the shared Global object to the save folder and registers it
 * with the media store, while a non-cancelable progress dialog reports the state. The constructor
 * marks the shared status as running and registers this task in Global. onPreExecute shows the
 * dialog only when there is a bitmap to save. doInBackground writes a temporary file, renames it
 * to a timestamped name and publishes progress codes 0, 1 or 2, which onProgressUpdate forwards to
 * the dialog. onPostExecute or onCancelled then go through taskEnd, which closes the dialog,
 * stores the final status, clears the task reference and runs the callback, so the callback must
 * be set before the task finishes to be called.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/* *********************************************************************
 * 保存処理
 ******************************************************************** */
public class SaveTask extends AsyncTask<Void, Integer, Integer> {
	/* *********************************************************************
	 * 定数
	 ******************************************************************** */
	static final int STATUS_INIT						= 0;							// 初期状態
	/**
	 * Statuses run from 0 to 7; only taskEnd writes the result values (2 to 7) into
	 * Global.mSaveTaskStatus.
	 */
	static final int STATUS_RUN							= 1;							// 動作中
	static final int STATUS_RESULT_OK					= 2;							// 正常終了
	static final int STATUS_RESULT_NO_DATA				= 3;							// データがない
	static final int STATUS_RESULT_OUT_OF_MEMORY_ERROR	= 4;							// メモリ不足
	static final int STATUS_RESULT_MKDIR_ERROR			= 5;							// フォルダ作成失敗
	static final int STATUS_RESULT_SAVE_ERROR			= 6;							// ファイル保存失敗
	static final int STATUS_RESULT_CANCEL				= 7;							// キャンセル

	/* *********************************************************************
	 * インスタンス変数
	 ******************************************************************** */
	private FragmentActivity mActivity;													// アクテビティ
	private Context mContext;															// コンテキスト
	private Global mGlobal;																// グローバル変数
	private SaveTaskDialog mDialog;														// ダイアログ

	/**
	 * True only while this task owns a shown dialog; it gates progress updates and dismissal in
	 * taskEnd.
	 */
	boolean mIsShow = false;															// ダイアログ表示可否
	SaveTaskCallback mSaveTaskCallback;													// コールバック

	/* *********************************************************************
	 * コンストラクタ
	 * ======================================================================
	 * @param activity	アクテビティ
	 ******************************************************************** */
	public SaveTask(FragmentActivity activity) {
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
		mGlobal = (Global)activity.getApplication();

		// The running status is set when the task is constructed, not when execute is called, and
		// only taskEnd replaces it.
		mGlobal.mSaveTaskStatus = STATUS_RUN;
		mGlobal.mSaveTask = this;
	}

	/* *********************************************************************
	 * コールバックの定義
	 ******************************************************************** */
	interface SaveTaskCallback {
		void exec();
	}

	/* *********************************************************************
	 * コールバックの設定
	 ******************************************************************** */
	void setSaveTaskCallback(SaveTaskCallback saveTaskCallback) {
		// Optional; if it is never set, taskEnd only updates Global and closes the dialog.
		this.mSaveTaskCallback = saveTaskCallback;
	}

	/* *********************************************************************
	 * 事前処理
	 ******************************************************************** */
	@Override
	protected void onPreExecute() {
		Tool.printLog();
		super.onPreExecute();

		// With no bitmap, no dialog is shown; doInBackground then returns NO_DATA, and its
		// progress calls are ignored because mIsShow stays false.
		if(mGlobal.mJointBitmap != null) {
			mIsShow = true;
			showDialog(mActivity);
		}
	}

	/* *********************************************************************
	 * バックグランド処理
	 * ======================================================================
	 * @param params	パラメータ
	 * @return			ステータス
	 ******************************************************************** */
	@Override
	protected Integer doInBackground(Void... params) {
		Tool.printLog();

		// Declared outside the try so the catch block can close a stream that was opened before an
		// error.
		FileOutputStream fout = null;
		Integer status;

		// 進捗表示: 0=処理中, 1=完了, 2=エラー
		if(mGlobal.mJointBitmap == null) {
			status = STATUS_RESULT_NO_DATA;
			publishProgress(2);
			backgroundWait(500);

		} else {
			publishProgress(0);
			backgroundWait(500);

			File folder = new File(mGlobal.mSaveFolderPath);
			// An existing folder is used as is; mkdirs also creates missing parent folders, and
			// its failure ends the task with MKDIR_ERROR.
			if(!folder.exists() && !folder.mkdirs()) {
				status = STATUS_RESULT_MKDIR_ERROR;
				publishProgress(2);
				backgroundWait(500);

			} else {
				// The image is first written under a fixed temporary name; the final name is built
				// afterwards from this file's modification time.
				File outFile = new File(mGlobal.mSaveFolderPath, "JointPics_SAVE.TMP");
				try {
					fout = new FileOutputStream(outFile);
					boolean compressed;
					// Save type 0 writes JPEG at the configured quality; any other value writes
					// PNG, for which the quality argument is ignored.
					if(mGlobal.mSaveFileType == 0) {
						compressed = mGlobal.mJointBitmap.compress(Bitmap.CompressFormat.JPEG, mGlobal.mSaveQuality, fout);
					} else {
						compressed = mGlobal.mJointBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
					}
					// The stream is flushed and closed before the compressed flag is checked, so
					// the thrown exception reaches the catch with an already closed stream, and
					// closing it again there has no further effect.
					fout.flush();
					fout.close();
					// A failed compression is a save error like a failed write.
					if(!compressed) {
						throw new IOException("compress failed");
					}

				} catch (IOException e) {
					if(fout != null) {
						try {
							fout.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					e.printStackTrace();

					status = STATUS_RESULT_SAVE_ERROR;
					publishProgress(2);
					backgroundWait(500);
					// Returns early so no rename, media registration or success progress happens
					// after a failed write.
					return status;
				}

				// The pattern gives an eight-digit date, an underscore and a six-digit time,
				// formatted with the English locale so the digits do not vary with the device
				// language.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
				String fileName = Global.SAVE_FILE_NAME_HEAD + sdf.format(outFile.lastModified());
				String addStr;
				File destFile;
				// Tries the plain name first, then "(1)", "(2)" and so on; for example, if both
				// the plain name and the "(1)" name already exist as files, n=2 gives the "(2)"
				// name. The loop ends only when a rename succeeds.
				for(int n=0; ; n++) {
					if(n == 0) {
						addStr = "";
					} else {
						addStr = "(" + n + ")";
					}
					// The extension and, further down, the MIME type are both picked by
					// mSaveFileType from parallel arrays in Global, so the two must stay in the
					// same order.
					destFile = new File(mGlobal.mSaveFolderPath, fileName + addStr + Global.SAVE_DATA_FILE_TYPE[mGlobal.mSaveFileType]);
					if(!destFile.isFile()) {
						if(outFile.renameTo(destFile)) {
							// From here on outFile is the renamed file, so the metadata and the
							// path stored in Global describe the final name.
							outFile = destFile;
							break;
						}
					}
				}

				String mimeType = Global.SAVE_DATA_MIME_TYPE[mGlobal.mSaveFileType];
				ContentValues cv = new ContentValues();
				cv.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
				// The DATA column holds the absolute path of the saved file.
				cv.put(MediaStore.Images.Media.DATA, outFile.getPath());
				cv.put(MediaStore.Images.Media.SIZE, outFile.length());
				cv.put(MediaStore.Images.Media.TITLE, outFile.getName());
				// lastModified is in milliseconds; the added and modified dates are in seconds and
				// the taken date in milliseconds.
				cv.put(MediaStore.Images.Media.DATE_ADDED, outFile.lastModified() / 1000);
				cv.put(MediaStore.Images.Media.DATE_MODIFIED, outFile.lastModified() / 1000);
				cv.put(MediaStore.Images.Media.DATE_TAKEN, outFile.lastModified());

				ContentResolver cr = mContext.getContentResolver();
				// Registers the file with the platform's image collection so gallery apps can list
				// it.
				cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

				// The path and size are left in Global for code that reads them after the task has
				// ended.
				mGlobal.mSaveTaskFilePath = outFile.getPath();
				mGlobal.mSaveTaskFileSize = outFile.length();
				publishProgress(1);
				backgroundWait(500);
				status = STATUS_RESULT_OK;
			}
		}
		return status;
	}

	/* *********************************************************************
	 * バックグラウンド ウエイト
	 * ======================================================================
	 * @param wait	時間
	 ******************************************************************** */
	private void backgroundWait(long wait) {
		// 待ち時間は無効化されている
		wait = 0;
		// Because the parameter is reset to zero just above, this branch is not entered, so each
		// backgroundWait(500) call returns at once.
		if(wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Tool.printLog("InterruptedException");
				e.printStackTrace();
			}
		}
	}

	/* *********************************************************************
	 * ダイアログ表示処理
	 * ======================================================================
	 * @param values	進捗状態
	 ******************************************************************** */
	@Override
	protected void onProgressUpdate(Integer... values) {
		Tool.printLog();
		super.onProgressUpdate(values);
		if(mIsShow) {
			if(mDialog != null) {
				// values[0] is the single progress code (0, 1 or 2) passed to publishProgress.
				mDialog.setProgress(values[0]);
			}
		}
	}

	/* *********************************************************************
	 * キャンセル処理
	 ******************************************************************** */
	@Override
	protected void onCancelled() {
		Tool.printLog();
		super.onCancelled();
		// A cancelled task ends through the same path as a finished one, with the CANCEL status
		// instead of the background result.
		taskEnd(STATUS_RESULT_CANCEL);
	}

	/* *********************************************************************
	 * 事後処理
	 * ======================================================================
	 * @param status	ステータス
	 ******************************************************************** */
	@Override
	protected void onPostExecute(Integer status) {
		Tool.printLog();
		super.onPostExecute(status);
		taskEnd(status);
	}

	/* *********************************************************************
	 * 処理終了
	 * ======================================================================
	 * @param status	ステータス
	 ******************************************************************** */
	void taskEnd(int status) {
		// The dialog is closed and Global updated before the callback runs, so the callback sees
		// the final status and a null task reference.
		if(mIsShow) {
			dismissDialog();
			mIsShow = false;
		}
		mGlobal.mSaveTaskStatus = status;
		mGlobal.mSaveTask = null;
		if(mSaveTaskCallback != null) {
			// Runs on the main thread, because taskEnd is reached only from onPostExecute and
			// onCancelled.
			mSaveTaskCallback.exec();
		}
	}

	/* *********************************************************************
	 * 保存中ダイアログ クラス
	 ******************************************************************** */
	public static class SaveTaskDialog extends DialogFragment {
		/* *********************************************************************
		 * 定数
		 ******************************************************************** */
		static final String TAG_STR_DIALOG = "SaveTaskDialog";						// ダイアログのタグ

		/* *********************************************************************
		 * ダイアログ 生成
		 * ======================================================================
		 * @param savedInstanceState	保存情報
		 ******************************************************************** */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setTitle(R.string.save_Save_a_image);
			dialog.setMessage(getString(R.string.Please_wait_a_moment));
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			// Taps outside the dialog are ignored.
			dialog.setCanceledOnTouchOutside(false);
			// The dialog cannot be dismissed by the user; only dismissDialog closes it.
			dialog.setCancelable(false);

			return dialog;
		}

		/* *********************************************************************
		 * プログレス表示
		 * ======================================================================
		 * @param state	進捗状態 (0=処理中, 1=完了, 2=エラー)
		 ******************************************************************** */
		void setProgress(int state) {
			// Any code other than 0, 1 or 2 sets an empty message.
			String message = "";
			switch (state) {
			case 0:
				message = getString(R.string.Please_wait_a_moment);
				break;
			case 1:
				message = getString(R.string.save_Completed);
				break;
			case 2:
				message = getString(R.string.save_Error);
				break;
			}
			// getDialog is null before the fragment has created its dialog or after it is gone;
			// the update is then skipped.
			ProgressDialog dialog = (ProgressDialog)getDialog();
			if(dialog != null) {
				dialog.setMessage(message);
			}
		}
	}

	/**
	 * ダイアログ表示
	 * @param activity	アクテビティ
	 */
	void showDialog(FragmentActivity activity) {
	    // An earlier dialog under the same tag is closed first so two saving dialogs do not stack.
	    mDialog = (SaveTaskDialog) activity.getSupportFragmentManager().findFragmentByTag(SaveTaskDialog.TAG_STR_DIALOG);
	    if (mDialog != null) {
	        mDialog.dismiss();
	    }

		mDialog = new SaveTaskDialog();
		// Cancelable is also turned off on the fragment, so the back key does not close the dialog
		// while the save is running.
		mDialog.setCancelable(false);

		// show commits the fragment asynchronously, so early progress updates can arrive before
		// the dialog exists; setProgress handles that case.
		mDialog.show(activity.getSupportFragmentManager(), SaveTaskDialog.TAG_STR_DIALOG);
	}

	/**
	 * ダイアログ クローズ
	 */
	void dismissDialog() {
		if(mDialog != null) {
			Tool.printLog("dismiss:" + SaveTaskDialog.TAG_STR_DIALOG);
			mDialog.dismiss();
			// Cleared so a second dismissDialog call does nothing.
			mDialog = null;
		}
	}
}
