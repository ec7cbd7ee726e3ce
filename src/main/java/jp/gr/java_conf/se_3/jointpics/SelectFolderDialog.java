/*
 * A folder browser that opens a new instance of itself for every folder picked. Each instance
 * lists the visible subfolders of its path, plus ".." except at the root. A tap builds the next
 * path and shows a new dialog, copying the caller id along. OK hands the current path to the save
 * or share fragment chosen by that id.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/* *********************************************************************
 * フォルダ選択ダイアログ クラス
 ******************************************************************** */
public class SelectFolderDialog extends DialogFragment {
	/* *********************************************************************
	 * 定数
	 ******************************************************************** */
	static final String TAG_STR_DIALOG = "SelectFolderDialog";					// ダイアログのタグ

	/**
	 * The TAG_KEY_ID value is passed from dialog to dialog and decides which fragment receives the
	 * chosen folder.
	 */
	static final String TAG_KEY_ID	= "tag";									// TAG
	/**
	 * Argument and saved-state key for the path being browsed; paths stored under it by this
	 * dialog end with a separator.
	 */
	static final String TAG_KEY_PATH	= "path";								// パス
	static final int TAG_ID_SAVE		= 0;									// 保存から
	static final int TAG_ID_SHARE		= 1;									// 共有から

	/* *********************************************************************
	 * インスタンス変数
	 ******************************************************************** */
	String mPath;															// パス名
	/**
	 * Item labels in list order; the click handler maps the tapped index back to a folder through
	 * this array.
	 */
	String[] mFolderItems;													// フォルダリスト

	/* *********************************************************************
	 * ダイアログ 生成
	 * ======================================================================
	 * @param savedInstanceState	保存情報
	 ******************************************************************** */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Saved state takes priority, so the folder already browsed to comes back when the dialog
		// is recreated.
		if (savedInstanceState != null) {
			mPath = savedInstanceState.getString(TAG_KEY_PATH);
		} else {
			Bundle extras = getArguments();
			// The caller must set arguments; the path inside may be missing.
			mPath = extras.getString(TAG_KEY_PATH);
		}
		Tool.printLog("path : " + mPath);
		if(mPath == null) {
			mPath = File.separator;
		}

		// 一覧を取得できるフォルダまで親をたどる
		File folder = new File(mPath);
		File[] files = folder.listFiles();
		// The loop climbs to parents until listFiles succeeds. A null parent restarts at the root;
		// a root that can't be listed either is shown with no folders.
		while(files == null) {
			Tool.printLog("Folder is not found : " + folder);
			mPath = folder.getParent();
			if(mPath == null) {
				mPath = File.separator;
			}
			folder = new File(mPath);
			files = folder.listFiles();
			if(files == null && mPath.equals(File.separator)) {
				files = new File[0];
			}
		}
		// A trailing separator is added so folder names, which end in one, can be appended; for
		// example "/sdcard" becomes "/sdcard/", and tapping "DCIM/" gives "/sdcard/DCIM/".
		mPath = folder.toString();
		if(!mPath.substring(mPath.length() - 1).equalsIgnoreCase(File.separator)) {
			mPath += File.separator;
		}
		Tool.printLog("Folder is found : " + mPath);

		ArrayList<String> folderList = new ArrayList<String>();
		for(int n=0; n<files.length; n++) {
			// Only visible folders are listed; files and hidden entries are left out.
			if(files[n].isDirectory() && !files[n].isHidden()) {
				folderList.add(files[n].getName() + File.separator);
			}
		}
		// Natural String order, which is case-sensitive, so upper-case names sort before
		// lower-case ones.
		Collections.sort(folderList);

		int num = folderList.size();
		// Outside the root one extra slot is reserved for ".."; for example three subfolders give
		// four items.
		if(!mPath.equalsIgnoreCase(File.separator)) {
			num++;
		}

		mFolderItems = new String[num];
		if(!mPath.equalsIgnoreCase(File.separator)) {
			mFolderItems[0] = "..";
			for (int n = 0; n < folderList.size(); n++) {
				mFolderItems[n + 1] = folderList.get(n);
			}
		} else {
			for (int n = 0; n < folderList.size(); n++) {
				mFolderItems[n] = folderList.get(n);
			}
		}

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(mPath);

	    builder.setItems(mFolderItems, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int item) {
    			Tool.printLog(mFolderItems[item]);
        		// Both the index and the text are checked because at the root item 0 is a real
        		// folder.
        		if(item == 0 && mFolderItems[item].equals("..")) {
        			File folder = new File(mPath);
    				// File drops the trailing separator, so "/sdcard/DCIM/" gives "/sdcard"; the
    				// new dialog adds the separator again.
    				mPath = folder.getParent();
        		} else {
    				mPath += mFolderItems[item];
        		}

        		Bundle bundle = new Bundle();
        		// The caller id is copied forward so the final OK still knows which fragment
        		// should receive the path.
        		bundle.putInt(TAG_KEY_ID, getArguments().getInt(TAG_KEY_ID));
    			bundle.putString(TAG_KEY_PATH, mPath);

    			SelectFolderDialog dialogCls = new SelectFolderDialog();
    			dialogCls.setArguments(bundle);
    			// The new instance takes over from this one, which the list click closes.
    			dialogCls.show(getActivity().getSupportFragmentManager(), SelectFolderDialog.TAG_STR_DIALOG);
    		}
	    });

	    // A null listener makes Cancel just close the dialog without passing a path anywhere.
	    builder.setNegativeButton(android.R.string.cancel, null);

	    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The delivered path keeps its trailing separator; an unknown id or a missing
				// target fragment gets nothing.
				int tagId = getArguments().getInt(TAG_KEY_ID);
				switch(tagId) {
				case TAG_ID_SAVE:
					FragmentSave fragmentSave = (FragmentSave)getActivity().getSupportFragmentManager().findFragmentByTag(FragmentSave.TAG_STR_FRAGMENT);
					if(fragmentSave != null) {
						fragmentSave.setFolder(mPath);
					}
					break;
				case TAG_ID_SHARE:
					FragmentShare fragmentShare = (FragmentShare)getActivity().getSupportFragmentManager().findFragmentByTag(FragmentShare.TAG_STR_FRAGMENT);
					if(fragmentShare != null) {
						fragmentShare.setFolder(mPath);
					}
					break;
				}
			}
	    });
	    AlertDialog dialog = builder.create();
	    dialog.setCanceledOnTouchOutside(true);
	    return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current path under the same key that onCreateDialog reads first.
		outState.putString(TAG_KEY_PATH, mPath);
	}
}
