/*
 * Loads full-size bitmaps on a background thread for every edit cell that exists but has no bitmap
 * yet, and shows a horizontal progress dialog that the user cannot cancel. The constructor
 * registers the task in Global with STATUS_RUN and counts the cells to load. onPreExecute shows
 * the dialog only when that count is above zero. doInBackground walks the grid row by row and
 * publishes progress before and after each load; loadBitmap decodes, shrinks and rotates each
 * image, with one retry after an OutOfMemoryError. onPostExecute and onCancelled both end in
 * taskEnd, which closes the dialog, stores the result in Global, clears the task reference and
 * runs the optional callback.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * class EditLoadTask
 * 
 * Description: 編集画面　フル画像読込
 */
public class EditLoadTask extends AsyncTask<Void, Integer, Integer> {

    //--- definition of task status ---
    static final int STATUS_INIT                   = 0;
    /**
     * The constructor writes STATUS_RUN to Global. doInBackground returns STATUS_RESULT_OK or
     * STATUS_RESULT_OUT_OF_MEMORY_ERROR, onCancelled passes STATUS_RESULT_CANCEL, and taskEnd
     * stores whichever result arrives in Global.mEditLoadTaskStatus.
     */
    static final int STATUS_RUN                    = 1;
    static final int STATUS_RESULT_OK              = 2;
    static final int STATUS_RESULT_NO_DATA         = 3;
    static final int STATUS_RESULT_OUT_OF_MEMORY_ERROR = 4;
    static final int STATUS_RESULT_CANCEL          = 5;

    private FragmentActivity      mActivity;
    private Global                mGlobal;
    /**
     * True only from the moment onPreExecute shows the dialog until taskEnd runs. It guards
     * progress updates and dismissal, so a task with nothing to load never touches a dialog.
     */
    boolean                       mIsShow = false;
    EditLoadTaskCallback          mEditLoadTaskCallback;

    /**
     * Number of cells to load, fixed at construction; onPreExecute copies it into mDialogMax.
     */
    private int mLoadFileNum;
    private int mBitmapSize;
    private EditLoadTaskDialog mDialog;
    /**
     * S counts loads started and drives the secondary bar; E counts loads finished and drives the
     * primary bar. For example, with 3 cells to load, after the second load starts but before it
     * ends, S=2 and E=1.
     */
    private int mDialogMax;
    private int mDialogProgressS;
    private int mDialogProgressE;

    /**
     * constructor
     * 
     * @param activity アクティビティ
     * @param bitmapSize 読込む画像の最大辺
     */
    public EditLoadTask(FragmentActivity activity, int bitmapSize) {
        // Global reports STATUS_RUN and holds this task from construction on, before execute is
        // called.
        mActivity = activity;
        mGlobal = (Global) activity.getApplication();
        mGlobal.mEditLoadTaskStatus = STATUS_RUN;
        mGlobal.mEditLoadTask = this;

        mBitmapSize = bitmapSize;
        
        mLoadFileNum = 0;
        // The column count comes from row 0, so the grid must have at least one row and all rows
        // are read with that width.
        int xNum = mGlobal.mEditCells[0].length;
        int yNum = mGlobal.mEditCells.length;
        for (int y = 0; y < yNum; y++) {
            for (int x = 0; x < xNum; x++) {
                // Counts only cells that exist and still lack a bitmap. doInBackground uses the
                // same test, so the dialog maximum matches the number of loads it performs.
                if(mGlobal.mEditCells[y][x] != null) {
                    if (mGlobal.mEditCells[y][x].mBitmap == null) {
                        mLoadFileNum++;
                    }
                }
            }
        }
    }

    /**
     * call back set
     * 
     * @param callback EditLoadTaskCallback
     */
    void setEditLoadTaskCallback(EditLoadTaskCallback callback) {
        mEditLoadTaskCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        Tool.printLog();
        super.onPreExecute();
        // With nothing to load, no dialog is shown and mIsShow stays false, so later progress
        // updates have no visible effect.
        if (mLoadFileNum > 0) {
            mIsShow = true;
            mDialogMax = mLoadFileNum;
            mDialogProgressS = 0;
            mDialogProgressE = 0;
            showDialog(mActivity);
        }
    }

    @Override
    protected Integer doInBackground(Void... unused) {
        Tool.printLog("max=" + mDialogMax);
        
        int xNum = mGlobal.mEditCells[0].length;
        int yNum = mGlobal.mEditCells.length;
        for (int y = 0; y < yNum; y++) {
            for (int x = 0; x < xNum; x++) {
                if(mGlobal.mEditCells[y][x] != null) {
                    if (mGlobal.mEditCells[y][x].mBitmap == null) {
                        // The fourth value picks the dialog message in
                        // EditLoadTaskDialog.setProgress: 0 means loading, 1 means loaded and 2
                        // means completed.
                        publishProgress(mDialogMax, ++mDialogProgressS, mDialogProgressE, 0);
                        backgroundWait(100);
                        try {
                            loadBitmap(mGlobal.mEditCells[y][x], mBitmapSize);
                        } catch (OutOfMemoryError e) {
                            // An OutOfMemoryError that escapes loadBitmap, which can only come
                            // from its retry, stops the walk at once. Cells loaded so far keep
                            // their bitmaps and the rest stay null.
                            return STATUS_RESULT_OUT_OF_MEMORY_ERROR;
                        }
                        publishProgress(mDialogMax, mDialogProgressS, ++mDialogProgressE, 1);
                        backgroundWait(200);
                    }
                }
            }
        }
        // A final update with state 2 shows the completed message with both counters at their end
        // values.
        publishProgress(mDialogMax, mDialogProgressS, mDialogProgressE, 2);
        backgroundWait(500);
        return STATUS_RESULT_OK;
    }

    /**
     * フル画像読込
     * 
     * @param outCell 読み込むセル
     * @param size 画像サイズ
     */
    private void loadBitmap (Global.Cell outCell, int size) {
        // imageInfo is passed to Tool.getBitmapByPath and then stored in the cell as mOrgInfo.
        Tool.ImageInfo imageInfo = new Tool.ImageInfo();
        String path = outCell.mPath;
        int rotate = outCell.mChgRotate;

        Bitmap bitmap = null;
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 and has no alpha, which halves
        // memory for each full image.
        Bitmap.Config config = Bitmap.Config.RGB_565;
        //画像読込
        try {
            // 画像読込
            bitmap = Tool.getBitmapByPath(path, size, size, config, imageInfo);
            // 画像縮小
            bitmap = Tool.getZoomDownBitmap(true, bitmap, size, size, config);
            // 画像回転
            bitmap = Tool.getRotateBitmap(true, bitmap, rotate);
        } catch (OutOfMemoryError e) {
            Tool.printLog("OutOfMemoryError");
            e.printStackTrace();

            Tool.printLog("RETRY");
            // Recycling any partial result and dropping the joint bitmap frees memory before the
            // single retry; a second OutOfMemoryError goes to doInBackground, which ends the load
            // with STATUS_RESULT_OUT_OF_MEMORY_ERROR.
            if (bitmap != null) {
                bitmap.recycle();
            }
            mGlobal.clearJointBitmap();
            System.gc();

            // 画像読込
            bitmap = Tool.getBitmapByPath(path, size, size, config, imageInfo);
            // 画像縮小
            bitmap = Tool.getZoomDownBitmap(true, bitmap, size, size, config);
            // 画像回転
            bitmap = Tool.getRotateBitmap(true, bitmap, rotate);
        }
        
        // These assignments run only after the first attempt or the retry succeeded. If the retry
        // throws, the cell is left untouched and its mBitmap stays null.
        outCell.mPath = path;
        outCell.mChgRotate = rotate;
        outCell.mOrgInfo = imageInfo;
        outCell.mBitmap = bitmap;
    }

    /**
     * 時間待ち
     * 
     * @param wait 時間
     */
    private void backgroundWait(long wait) {
        // waiting is disabled
        wait = 0;
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Tool.printLog( "InterruptedException");
                e.printStackTrace();
            }
        }
    }

    /**
     * Progress Update
     * 
     * @param values n配列の情報
     */
    @Override
    protected void onProgressUpdate(Integer... values){
        Tool.printLog();
        super.onProgressUpdate(values);
        // Both checks are needed. mIsShow is false when no dialog was requested, and mDialog is
        // null once dismissDialog has run.
        if (mIsShow) {
            if(mDialog != null){
                // The values arrive in publishProgress order: maximum, loads started, loads
                // finished, message state.
                mDialog.setProgress(values[0], values[1], values[2], values[3]);
            }
        }
    }

    @Override
    protected void onCancelled() {
        Tool.printLog();
        super.onCancelled();
        // Cancellation reports STATUS_RESULT_CANCEL however many cells were already loaded.
        // AsyncTask calls onCancelled instead of onPostExecute, so taskEnd runs once.
        taskEnd(STATUS_RESULT_CANCEL);
    }

    @Override
    protected void onPostExecute(Integer result) {
        Tool.printLog();
        super.onPostExecute(result);
        taskEnd(result);
    }

    /**
     * task end proceeding
     * 
     * @param result result of edit load task
     */
    void taskEnd(int result) {
        // The dialog is closed first. Global is updated before the callback runs, so the callback
        // sees the final status and a null mEditLoadTask.
        if (mIsShow) {
            dismissDialog();
            mIsShow = false;
        }
        mGlobal.mEditLoadTaskStatus = result;
        mGlobal.mEditLoadTask = null;
        if (mEditLoadTaskCallback != null) {
            mEditLoadTaskCallback.exec();
        }
    }

    /**
     * show dialog process
     * 
     */
    void showDialog(FragmentActivity activity) {
        // A dialog already registered under the same tag is dismissed and replaced, so only one
        // progress dialog stays on screen.
        mDialog = ( EditLoadTaskDialog)activity.getSupportFragmentManager().findFragmentByTag( EditLoadTaskDialog.TAG_STR_DIALOG);
        if(mDialog != null){
            mDialog.dismiss();
        }
        mDialog = new EditLoadTaskDialog();
        // The starting counts go into the fragment arguments, so onCreateDialog can build the
        // dialog from them, including when the fragment is recreated.
        Bundle args = new Bundle();
        args.putInt( EditLoadTaskDialog.TAG_KEY_MAX,        mDialogMax);
        args.putInt( EditLoadTaskDialog.TAG_KEY_PROGRESS_S, mDialogProgressS);
        args.putInt( EditLoadTaskDialog.TAG_KEY_PROGRESS_E, mDialogProgressE);
        mDialog.setArguments(args);
        // Not cancelable: the dialog closes only through dismissDialog in taskEnd.
        mDialog.setCancelable(false);
        mDialog.show(activity.getSupportFragmentManager(), EditLoadTaskDialog.TAG_STR_DIALOG);
    }

    /**
     * dismiss dialog process
     * 
     */
    void dismissDialog(){
        // The null check and the reset make repeated calls harmless.
        if(mDialog != null){
            Tool.printLog("dismiss:" + EditLoadTaskDialog.TAG_STR_DIALOG);
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Wraps a ProgressDialog in a DialogFragment. The secondary bar shows loads started and the
     * primary bar shows loads finished.
     */
    public static class EditLoadTaskDialog extends DialogFragment {
        static final String TAG_STR_DIALOG  = "EditLoadDialog";
        static final String TAG_KEY_MAX        = "max";
        static final String TAG_KEY_PROGRESS_S = "progressS";
        static final String TAG_KEY_PROGRESS_E = "progressE";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int max = getArguments().getInt(TAG_KEY_MAX);
            int progressS = getArguments().getInt(TAG_KEY_PROGRESS_S);
            int progressE = getArguments().getInt(TAG_KEY_PROGRESS_E);

            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle(getString(R.string.edit_load_Load_image));
            dialog.setMessage(getString(R.string.edit_load_Loading));
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(max);
            dialog.setSecondaryProgress(progressS);
            dialog.setProgress(progressE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            return dialog;
        }

        /**
         * A state outside 0 to 2 sets an empty message. If no dialog exists yet, nothing is
         * updated.
         */
        void setProgress(int max, int progressS, int progressE, int state){
            String msg = "";
            switch(state){
            case 0: msg = getString(R.string.edit_load_Loading);    break;
            case 1: msg = getString(R.string.edit_load_Loading_OK); break;
            case 2: msg = getString(R.string.edit_load_Completed);  break;
            default:
                break;
            }
            ProgressDialog dialog = (ProgressDialog)getDialog();
            if(dialog != null){
                dialog.setMessage(msg);
                dialog.setMax(max);
                dialog.setSecondaryProgress(progressS);
                dialog.setProgress(progressE);
            }
        }
    }

    //--- call back ---
    interface EditLoadTaskCallback {
        /**
         * Called once from taskEnd with no arguments; the result has to be read from
         * Global.mEditLoadTaskStatus.
         */
        void exec();
    }
}
