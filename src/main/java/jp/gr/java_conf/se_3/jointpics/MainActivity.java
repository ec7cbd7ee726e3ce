/*
 * Hosts the tab bar in main_menu and one content screen at a time in main_content, and starts the
 * three background tasks. onCreate adds the menu and the setting screen only on the first
 * creation, but it registers the selection callback every time. That way a restored menu still
 * calls showContent, which swaps the content fragment. Each task's callback reads that task's
 * status from the Global application object and resets it to STATUS_INIT before acting. A failure
 * opens ErrorDialog. A success goes to whichever result fragment is found by tag and still has a
 * view.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * The start: FragmentMenu as the tab bar and the content fragment of its selection below it, each
 * under its TAG_STR_FRAGMENT tag; runs the tasks and hands their results to the fragment on screen.
 */
public class MainActivity extends FragmentActivity {
	/**
	 * Tag for the one ErrorDialog shown at a time; tests look the dialog up by this value to see
	 * that an error was reported.
	 */
	static final String TAG_STR_ERROR_DIALOG = "MainActivityErrorDialog";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Tool.printLog();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		FragmentManager fm = getSupportFragmentManager();
		// After a recreation the FragmentManager has already restored the menu and the content
		// screen, so the lookup finds them; only a null result leads to adding them, which keeps
		// them from being added twice.
		FragmentMenu menu = (FragmentMenu) fm.findFragmentByTag(FragmentMenu.TAG_STR_FRAGMENT);
		if (menu == null) {
			// 初回: タブと設定画面
			menu = new FragmentMenu();
			fm.beginTransaction()
				.add(R.id.main_menu, menu, FragmentMenu.TAG_STR_FRAGMENT)
				.add(R.id.main_content, new FragmentSetting(), FragmentSetting.TAG_STR_FRAGMENT)
				.commit();
		}
		// 再生成後も選択の切替を受け取る
		menu.setSelectCallback(new FragmentMenu.SelectCallback() {
			public void exec(int select) {
				showContent(select);
			}
		});
	}

	/**
	 * Pairs with onStop, so the tracker sees the activity only while it is started;
	 * MainActivityTest checks both ends.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		((Global) getApplication()).gaStartActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		((Global) getApplication()).gaStopActivity(this);
	}

	// 選択されたタブの画面を表示
	void showContent(int select) {
		Fragment fragment;
		String tag;
		// Any value other than the four constants, including the setting tab, shows
		// FragmentSetting.
		switch (select) {
		case FragmentMenu.EDIT:
			fragment = new FragmentEdit();
			tag = FragmentEdit.TAG_STR_FRAGMENT;
			break;
		case FragmentMenu.VIEW:
			fragment = new FragmentView();
			tag = FragmentView.TAG_STR_FRAGMENT;
			break;
		case FragmentMenu.SAVE:
			fragment = new FragmentSave();
			tag = FragmentSave.TAG_STR_FRAGMENT;
			break;
		case FragmentMenu.SHARE:
			fragment = new FragmentShare();
			tag = FragmentShare.TAG_STR_FRAGMENT;
			break;
		default:
			fragment = new FragmentSetting();
			tag = FragmentSetting.TAG_STR_FRAGMENT;
			break;
		}
		// replace removes the previous content fragment, so at most one screen sits in
		// main_content, and its tag is how the task callbacks find it; commit is posted, so the
		// switch happens on the next main-looper pass.
		getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment, tag).commit();
	}

	// 編集画面のサムネイル読込
	void EditLoadTaskExec(int size) {
		EditLoadTask task = new EditLoadTask(this, size);
		task.setEditLoadTaskCallback(new EditLoadTask.EditLoadTaskCallback() {
			public void exec() {
				Global global = (Global) getApplication();
				// The status is reset before anything else, so the next load starts from
				// STATUS_INIT even when this result ends in an error dialog.
				int status = global.mEditLoadTaskStatus;
				global.mEditLoadTaskStatus = EditLoadTask.STATUS_INIT;
				if (status != EditLoadTask.STATUS_RESULT_OK) {
					// Only OUT_OF_MEMORY_ERROR gets its own message; every other non-OK status is
					// shown as Cancelled.
					showErrorDialog(status == EditLoadTask.STATUS_RESULT_OUT_OF_MEMORY_ERROR ? R.string.Out_of_memory : R.string.Cancelled);
					return;
				}
				FragmentEdit fragment = (FragmentEdit) getSupportFragmentManager().findFragmentByTag(FragmentEdit.TAG_STR_FRAGMENT);
				// The edit screen may have been replaced, or may not have its view yet, while the
				// task ran; then nothing is refreshed here.
				if (fragment != null && fragment.getView() != null) {
					fragment.update();
				}
			}
		});
		task.execute();
	}

	// 画像合成
	void JointTaskExec() {
		JointTask task = new JointTask(this);
		task.setJointTaskCallback(new JointTask.JointTaskCallback() {
			public void exec() {
				Global global = (Global) getApplication();
				int status = global.mJointTaskStatus;
				global.mJointTaskStatus = JointTask.STATUS_INIT;
				// Same pattern as the load callback: read, reset to STATUS_INIT, then act. Only OK
				// hands over mJointBitmap, and NO_DATA shows no dialog.
				switch (status) {
				case JointTask.STATUS_RESULT_OK:
					FragmentManager fm = getSupportFragmentManager();
					FragmentView view = (FragmentView) fm.findFragmentByTag(FragmentView.TAG_STR_FRAGMENT);
					if (view != null && view.getView() != null) {
						// Both the view and save screens are checked because either can be the one
						// in main_content when the join finishes.
						view.setBitmap(global.mJointBitmap);
					}
					FragmentSave save = (FragmentSave) fm.findFragmentByTag(FragmentSave.TAG_STR_FRAGMENT);
					if (save != null && save.getView() != null) {
						save.setBitmap(global.mJointBitmap);
					}
					break;
				case JointTask.STATUS_RESULT_NO_DATA:
					// 画像が無い場合は各画面が"No data"を表示
					break;
				case JointTask.STATUS_RESULT_OUT_OF_MEMORY_ERROR:
					showErrorDialog(R.string.Out_of_memory);
					break;
				default:
					showErrorDialog(R.string.Cancelled);
					break;
				}
			}
		});
		task.execute();
	}

	// 画像保存
	void SaveTaskExec() {
		SaveTask task = new SaveTask(this);
		task.setSaveTaskCallback(new SaveTask.SaveTaskCallback() {
			public void exec() {
				Global global = (Global) getApplication();
				int status = global.mSaveTaskStatus;
				global.mSaveTaskStatus = SaveTask.STATUS_INIT;
				switch (status) {
				case SaveTask.STATUS_RESULT_OK:
					FragmentSave fragment = (FragmentSave) getSupportFragmentManager().findFragmentByTag(FragmentSave.TAG_STR_FRAGMENT);
					// Unlike the other callbacks, this one needs only the fragment, not its view,
					// before it shows the result dialog.
					if (fragment != null) {
						fragment.showSaveResultDialog();
					}
					break;
				case SaveTask.STATUS_RESULT_NO_DATA:
					showErrorDialog(R.string.No_data);
					break;
				case SaveTask.STATUS_RESULT_MKDIR_ERROR:
					showErrorDialog(R.string.save_Mkdir_Error);
					break;
				default:
					showErrorDialog(R.string.save_Error);
					break;
				}
			}
		});
		task.execute();
	}

	/**
	 * The message id is kept in the arguments Bundle rather than a field, so a dialog the
	 * FragmentManager recreates still shows the same text.
	 */
	void showErrorDialog(int msgId) {
		Bundle args = new Bundle();
		args.putInt(ErrorDialog.TAG_KEY_MSG, msgId);
		ErrorDialog dialog = new ErrorDialog();
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), TAG_STR_ERROR_DIALOG);
	}

	/**
	 * エラーダイアログ: メッセージとOK
	 */
	public static class ErrorDialog extends DialogFragment {
		static final String TAG_KEY_MSG = "msg";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.Error);
			// The stored int is a string resource id; setMessage(int) resolves it to text.
			builder.setMessage(getArguments().getInt(TAG_KEY_MSG));
			// A null listener means OK only closes the dialog.
			builder.setPositiveButton(R.string.OK, null);
			return builder.create();
		}
	}
}
