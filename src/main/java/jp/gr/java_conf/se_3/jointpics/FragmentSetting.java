/*
 * Shows the app's settings as a list of titles, each row with the current value read from the
 * shared Global application object. Tapping a row opens ListClickDialog with the row position as
 * its argument. A choice there is stored in Global, saved with settingWrite, and then update() is
 * called on this fragment, which it finds by TAG_STR_FRAGMENT. Two buttons open ButtonClickDialog
 * to confirm a reset. update() turns the stored picker app name ("package,class") into a cached
 * ResolveInfo, clears the name if no matching app is found, and redraws the list.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/*-----------------------------------------------------------------------------------------
	アプリ設定フラグメント
-----------------------------------------------------------------------------------------*/
public class FragmentSetting extends Fragment {
	/**
	 * The dialogs look this fragment up with findFragmentByTag under this tag. If the fragment is
	 * added under another tag, choices are still saved but the list is not refreshed.
	 */
	static final String TAG_STR_FRAGMENT="FragmentSetting";	// このクラスのフラグメントタグ
	/**
	 * Cached ResolveInfo matching global.mSettingPickupAppName, read by setViewItem for row 0. It
	 * is null when no app is chosen or when the name has not been resolved yet, and update() keeps
	 * it in step with the stored name.
	 */
	ResolveInfo mAppResolveInfo;			// 選んだアプリ情報
	/**
	 * Holds the setting titles and stays null until onCreateView runs, which is why update()
	 * checks it before notifying.
	 */
	ArrayAdapter<String> mArrayAdapter;

	/*-----------------------------------------------------------------------------------------
	 アプリ設定ダイアログフラグメント
	 -----------------------------------------------------------------------------------------*/
	public static class ListClickDialog extends DialogFragment {
		static final String TAG_STR_DIALOG="FragmentSettingListClickDialog";	// このダイアログのフラグメントタグ
		/**
		 * Key for the int row position passed in the arguments. The same value indexes
		 * setting_title_list for the title and picks the case below.
		 */
		static final String TAG_KEY_ID="tag";					// フラグメントの引数キー

		/*-----------------------------------------------------------------------------------------
			ダイアログのUIを生成して返す
		-----------------------------------------------------------------------------------------*/
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Tool.printLog();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			Global global = (Global) getActivity().getApplication();
			// Arguments must be set before show(). Callers pass the tapped list position, so the
			// value runs 0 to 7 in step with the cases.
			int tag = getArguments().getInt(TAG_KEY_ID);

			// ダイアログのアイコン
			int iconId = 0;

			// ダイアログのタイトル文字列
			String title = getResources().getStringArray(R.array.setting_title_list)[tag];

			// ダイアログのメッセージ文字列
			String msg = null;
			// ダイアログのリスト項目文字列
			String[] itemStr = null;
			// ダイアログのリスト項目アプリ情報
			ResolveInfo[] resolveInfo = null;

			// すでに選択済みの項目インデックス
			int checkedItem = 0;

			// Case 0 builds a list of installed apps. Cases 1 to 7 use a string array whose index
			// is the stored setting value.
			switch (tag) {
			case 0:
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_PICK);
				PackageManager pm = getActivity().getPackageManager();
				List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));

				// リスト項目を構成
				resolveInfo = new ResolveInfo[list.size()+1];
				// 未選択項目
				resolveInfo[0] = null;
				// 検出できたアプリをリスト項目に追加
				for (int i=0; i<list.size(); ++i) {
					ResolveInfo info = list.get(i);
					resolveInfo[i+1] = info;
					// "package,class" is the key format kept in mSettingPickupAppName, and the
					// same format is built in onClick and in update().
					String packageClass = info.activityInfo.packageName + "," + info.activityInfo.name;
					if (packageClass.equals(global.mSettingPickupAppName)) {
						// With no match, including an empty stored name, checkedItem stays 0,
						// which pre-selects the "no app" row.
						checkedItem = i+1;
					}
				}
				break;
			case 1:
				itemStr = getResources().getStringArray(R.array.setting_item_background_color);
				// Stored settings are indexes into the same arrays shown here, so each one also
				// serves as the pre-checked position.
				checkedItem = global.mSettingBackgroundColor;
				break;
			case 2:
				itemStr = getResources().getStringArray(R.array.setting_item_outside_frame);
				checkedItem = global.mSettingOutsideFrame;
				break;
			case 3:
				itemStr = getResources().getStringArray(R.array.setting_item_inside_frame);
				checkedItem = global.mSettingInsideFrame;
				break;
			case 4:
				itemStr = getResources().getStringArray(R.array.setting_item_layout);
				checkedItem = global.mSettingLayout;
				break;
			case 5:
				itemStr = getResources().getStringArray(R.array.setting_item_zoom_control);
				checkedItem = global.mSettingZoomControl;
				break;
			case 6:
				itemStr = getResources().getStringArray(R.array.setting_item_max_pixels);
				checkedItem = global.mSettingMaxPixels;
				break;
			case 7:
				itemStr = getResources().getStringArray(R.array.setting_item_pixel_format);
				checkedItem = global.mSettingPixelFormat;
				break;
			}

			Tool.printLog("tag="+tag+"/"+"check="+checkedItem);

			// ダイアログの基本項目を設定
			builder.setIcon(iconId);
			builder.setTitle(title);
			builder.setMessage(msg);

			// ダイアログボタンを設定し、クリックした時の動作を設定する
			if (tag==0) {
				// Resource id 0 is passed because getView inflates its own row. getView must also
				// handle the null item at position 0.
				final ArrayAdapter<ResolveInfo> arrayAdapter = new ArrayAdapter<ResolveInfo>(getActivity(),0,resolveInfo) {
					@Override
			        public View getView(int position, View convertView, ViewGroup parent) {

						// getActivity() is null once the dialog is detached, so the recycled view
						// is handed back untouched.
						if (getActivity()==null) {
				    		return convertView;
			    		}

						View view=convertView;
						if (view==null) {
							// In this built-in single-choice row, text1 is a CheckedTextView, so
							// the cast below holds and the list shows the radio check.
							int layout = android.R.layout.simple_list_item_single_choice;
						    LayoutInflater inflater = getActivity().getLayoutInflater();
			        		view = inflater.inflate(layout, parent, false);
			        	}

						view.setTag(position);

						ResolveInfo item= getItem(position);

						String labelStr;
						Drawable iconDraw;
						if (item==null) {
							// The null item is the "no app" entry. It uses element 0 of
							// setting_item_pickup_application, the same label setViewItem shows
							// when nothing is cached.
							labelStr = getResources().getStringArray(R.array.setting_item_pickup_application)[0];
							iconDraw = null;
						} else {
							PackageManager pm = getActivity().getPackageManager();
							labelStr = item.loadLabel(pm).toString();
							iconDraw = item.loadIcon(pm);
						}

						CheckedTextView tv = (CheckedTextView) view.findViewById(android.R.id.text1);
						tv.setText(labelStr);

						// 項目の最小の高さをアイコンサイズに合わせる
						int h = getResources().getDimensionPixelSize(R.dimen.icon_min_size);
						tv.setMinHeight(h);

						if (iconDraw!=null) {
							int size = getResources().getDimensionPixelSize(R.dimen.icon_min_size);
							// setCompoundDrawables draws a drawable only within the bounds it
							// already has, so the size is set here explicitly.
							iconDraw.setBounds(0, 0, size, size);
					    }

						int padding = getResources().getDimensionPixelSize(R.dimen.icon_text_padding);
					    tv.setCompoundDrawablePadding(padding);
					    // Passing a null icon also clears any icon left on a recycled row.
					    tv.setCompoundDrawables(iconDraw, null, null, null);

				        return view;
				    }
				};

				// which is the adapter position, so picking row 0 yields null and clears the
				// stored app.
				builder.setSingleChoiceItems(arrayAdapter, checkedItem, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which){
						Global global = (Global) getActivity().getApplication();

						ResolveInfo info = arrayAdapter.getItem(which);

						if (info==null) {
							// An empty string means no app is chosen; update() then skips the
							// lookup.
							global.mSettingPickupAppName = "";
						} else {

							global.mSettingPickupAppName = info.activityInfo.packageName + "," + info.activityInfo.name;
						}

						// The value is saved first, then the fragment is refreshed, and update()
						// re-resolves mAppResolveInfo from the new name.
						global.settingWrite();

				    	FragmentManager fm = getActivity().getSupportFragmentManager();
				    	FragmentSetting fragment = (FragmentSetting) fm.findFragmentByTag(FragmentSetting.TAG_STR_FRAGMENT);
						if (fragment!=null) {
							fragment.update();
						}

						// Clicking a single-choice item does not close an AlertDialog on its own,
						// so the dialog is dismissed here.
						dismiss();
					}
				});
			} else {
				builder.setSingleChoiceItems(itemStr, checkedItem, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which){
						Global global = (Global) getActivity().getApplication();
						// The tag is read again from the arguments inside the listener to pick
						// which Global field receives which.
						int tag = getArguments().getInt(TAG_KEY_ID);

						switch (tag) {
						case 1:
							global.mSettingBackgroundColor = which;
							break;
						case 2:
							global.mSettingOutsideFrame = which;
							break;
						case 3:
							global.mSettingInsideFrame = which;
							break;
						case 4:
							global.mSettingLayout = which;
							// Choosing a layout also sets zoom control to the recommended value
							// from SETTING_RECOMMEND_ZOOM_CONTROLS at the same index, so that
							// table needs an entry for every layout item. Row 5 can change it
							// afterwards.
							global.mSettingZoomControl = Global.SETTING_RECOMMEND_ZOOM_CONTROLS[which];
							break;
						case 5:
							global.mSettingZoomControl = which;
							break;
						case 6:
							global.mSettingMaxPixels = which;
							break;
						case 7:
							global.mSettingPixelFormat = which;
							break;
						}

						// For every tag from 1 to 7, the joined bitmap is cleared and
						// CellTool.defrag runs before the settings are saved.
						global.clearJointBitmap();
						CellTool cellTool = new CellTool(global);
						cellTool.defrag();

						global.settingWrite();

				    	FragmentManager fm = getActivity().getSupportFragmentManager();
				    	FragmentSetting fragment = (FragmentSetting) fm.findFragmentByTag(FragmentSetting.TAG_STR_FRAGMENT);
						if (fragment!=null) {
							fragment.update();
						}

						dismiss();
					}
				});
			}
			// Cancel has no listener, so it just closes with nothing changed.
			builder.setNegativeButton(R.string.Cancel, null);

			// ダイアログを生成して返す
			AlertDialog dialog = builder.create();
			// Tapping outside the dialog cancels it the same way as Cancel.
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
	}

	/*-----------------------------------------------------------------------------------------
	 ボタンクリックダイアログフラグメント
	 -----------------------------------------------------------------------------------------*/
	public static class ButtonClickDialog extends DialogFragment {
		static final String TAG_STR_DIALOG="FragmentSettingButtonClickDialog";	// このダイアログのフラグメントタグ
		static final String TAG_KEY_ID="tag";					// フラグメントの引数キー
		/**
		 * Argument values chosen by the two buttons in onCreateView.
		 */
		static final int TAG_ID_NEW = 0;			// 保存情報の新規作成処理
		static final int TAG_ID_DEFAULT = 1;		// 設定デフォルト処理

		/*-----------------------------------------------------------------------------------------
			ダイアログのUIを生成して返す
		-----------------------------------------------------------------------------------------*/
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Tool.printLog();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			int tag = getArguments().getInt(TAG_KEY_ID);

			// ダイアログのアイコン
			int iconId = 0;

			// ダイアログのタイトル文字列
			String title = null;

			// ダイアログのメッセージ文字列
			String msg = null;

			// The tag only picks the title; both cases ask the same confirmation message.
			switch (tag) {
			case TAG_ID_NEW:
				title = getString(R.string.setting_New_Delete_All);
				msg = getString(R.string.A_you_sure);
				break;
			case TAG_ID_DEFAULT:
				title = getString(R.string.setting_Default);
				msg = getString(R.string.A_you_sure);
				break;
			}

			// ダイアログの基本項目を設定
			builder.setIcon(iconId);
			builder.setTitle(title);
			builder.setMessage(msg);

			// ダイアログボタンを設定し、クリックした時の動作を設定する
			builder.setNegativeButton(R.string.Cancel, null);

			// Work happens only on OK. TAG_ID_NEW calls editSetDefault. TAG_ID_DEFAULT calls
			// settingSetDefault, runs defrag and refreshes this list.
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which){
					Global global = (Global) getActivity().getApplication();
					int tag = getArguments().getInt(TAG_KEY_ID);

					switch (tag) {
					case TAG_ID_NEW:
						global.editSetDefault();
						break;
					case TAG_ID_DEFAULT:
						global.settingSetDefault();
						CellTool cellTool = new CellTool(global);
						cellTool.defrag();
						FragmentManager fm = getActivity().getSupportFragmentManager();
						FragmentSetting fragment = (FragmentSetting) fm.findFragmentByTag(FragmentSetting.TAG_STR_FRAGMENT);
						if (fragment!=null) {
							fragment.update();
						}
						break;
					}

					// Runs after the switch for both tags.
					global.clearJointBitmap();

				}
			});

			// ダイアログを生成して返す
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
	}

	/*-----------------------------------------------------------------------------------------
		フラグメント生成時呼び出し処理
	-----------------------------------------------------------------------------------------*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// アナリティックスに画面名を送信
		((Global) getActivity().getApplication()).gaSendScreenName(TAG_STR_FRAGMENT);

		// Starts with nothing cached; onResume calls update(), which resolves the app from the
		// stored name.
		mAppResolveInfo = null;
	}

	/*-----------------------------------------------------------------------------------------
		フラグメント状態保存処理
	-----------------------------------------------------------------------------------------*/
	@Override
	public void onSaveInstanceState(Bundle outState) {
		 // Nothing extra is saved, because mAppResolveInfo is rebuilt by update() from Global.
		 super.onSaveInstanceState(outState);
	}

	/*-----------------------------------------------------------------------------------------
		フラグメントのUIを生成して返す
	-----------------------------------------------------------------------------------------*/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fg_setting, container, false);

		// オールリセットボタンの処理
		Button buttonNew = (Button) view.findViewById(R.id.setting_button_new);
		// The button only asks for confirmation; ButtonClickDialog does the reset on OK.
		buttonNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 新規作成の確認ダイアログを表示する
		    	Bundle bundle = new Bundle();
		    	bundle.putInt(ButtonClickDialog.TAG_KEY_ID, ButtonClickDialog.TAG_ID_NEW);
				DialogFragment dialog = new FragmentSetting.ButtonClickDialog();
				dialog.setArguments(bundle);
				dialog.show(getActivity().getSupportFragmentManager(), FragmentSetting.ButtonClickDialog.TAG_STR_DIALOG);
			}
		});

		// アプリデフォルトボタンの処理
		Button buttonDefault = (Button) view.findViewById(R.id.setting_button_default);
		// Same flow as the button above, but with TAG_ID_DEFAULT.
		buttonDefault.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// デフォルト化の確認ダイアログを表示する
		    	Bundle bundle = new Bundle();
		    	bundle.putInt(ButtonClickDialog.TAG_KEY_ID, ButtonClickDialog.TAG_ID_DEFAULT);
				DialogFragment dialog = new FragmentSetting.ButtonClickDialog();
				dialog.setArguments(bundle);
				dialog.show(getActivity().getSupportFragmentManager(), FragmentSetting.ButtonClickDialog.TAG_STR_DIALOG);
			}
		});

		// 設定項目リストの処理
		ListView listView = (ListView) view.findViewById(R.id.setting_list_view);

		// Resource id 0 is fine because getView inflates R.layout.setting_list itself. The items
		// are the same titles that ListClickDialog indexes by its tag.
		mArrayAdapter = new ArrayAdapter<String>(getActivity(),0,getResources().getStringArray(R.array.setting_title_list)) {

			@Override
	        public View getView(int position, View convertView, ViewGroup parent) {

				View view=convertView;
				if (view==null) {
					int layout = R.layout.setting_list;
				    LayoutInflater inflater = getActivity().getLayoutInflater();
	        		view = inflater.inflate(layout, parent, false);
	        	}

				view.setTag(position);

				TextView text1 = (TextView)view.findViewById(R.id.setting_list_text1);
				text1.setText(getItem(position));

				// The value line is read from Global on every getView, so notifyDataSetChanged is
				// enough to show changed settings.
				setViewItem(position,view);

		        return view;
			}
		};

		listView.setAdapter(mArrayAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// ダイアログを生成して表示する
		    	Bundle bundle = new Bundle();
		    	// The row position becomes the dialog's tag, so the order of setting_title_list
		    	// must match the case numbers in ListClickDialog and in setViewItem.
		    	bundle.putInt(ListClickDialog.TAG_KEY_ID,position);
				DialogFragment dialog = new FragmentSetting.ListClickDialog();
				dialog.setArguments(bundle);
				dialog.show(getActivity().getSupportFragmentManager(), FragmentSetting.ListClickDialog.TAG_STR_DIALOG);
			}

		});

		return view;
	}

	/*-----------------------------------------------------------------------------------------
		フラグメント再開時の処理
	-----------------------------------------------------------------------------------------*/
	@Override
	public void onResume() {
		Tool.printLog();
		super.onResume();
	
		// Runs on every resume, so a stored picker app that is no longer found is caught when the
		// screen returns.
		update();
	}

	/*-----------------------------------------------------------------------------------------
		フラグメント一時停止時の処理
	-----------------------------------------------------------------------------------------*/
	@Override
	public void onPause() {
		Tool.printLog();
		super.onPause();
	}

	/*-----------------------------------------------------------------------------------------
		設定項目の値のViewへの反映
	-----------------------------------------------------------------------------------------*/
	void setViewItem(int position,View view){
		// Positions 0 to 7 follow the same cases as ListClickDialog.
		Global global = (Global) getActivity().getApplication();

		TextView text2 = (TextView)view.findViewById(R.id.setting_list_text2);
		String text2Str = null;
		Drawable iconDraw=null;
		switch (position) {
		case 0:
			if (mAppResolveInfo!=null) {
				PackageManager pm = getActivity().getPackageManager();
				text2Str = mAppResolveInfo.loadLabel(pm).toString();
				iconDraw = mAppResolveInfo.loadIcon(pm);
			} else {
				text2Str = getResources().getStringArray(R.array.setting_item_pickup_application)[0];
			}
			break;
		case 1:
			// Each stored value is used directly as the index into the array shown in its dialog.
			text2Str = getResources().getStringArray(R.array.setting_item_background_color)[global.mSettingBackgroundColor];
			break;
		case 2:
			text2Str = getResources().getStringArray(R.array.setting_item_outside_frame)[global.mSettingOutsideFrame];
			break;
		case 3:
			text2Str = getResources().getStringArray(R.array.setting_item_inside_frame)[global.mSettingInsideFrame];
			break;
		case 4:
			text2Str = getResources().getStringArray(R.array.setting_item_layout)[global.mSettingLayout];
			break;
		case 5:
			text2Str = getResources().getStringArray(R.array.setting_item_zoom_control)[global.mSettingZoomControl];
			break;
		case 6:
			text2Str = getResources().getStringArray(R.array.setting_item_max_pixels)[global.mSettingMaxPixels];
			break;
		case 7:
			text2Str = getResources().getStringArray(R.array.setting_item_pixel_format)[global.mSettingPixelFormat];
			break;
		}

		text2.setText(text2Str);

		if (iconDraw!=null) {
			int size = getResources().getDimensionPixelSize(R.dimen.icon_min_size);
			iconDraw.setBounds(0, 0, size, size);
	    }

		int padding = getResources().getDimensionPixelSize(R.dimen.icon_text_padding);
	    text2.setCompoundDrawablePadding(padding);
	    // For rows 1 to 7 iconDraw stays null, which clears any icon left on a recycled view.
	    text2.setCompoundDrawables(iconDraw, null, null, null);

	}

	/*-----------------------------------------------------------------------------------------
		状態の更新
	-----------------------------------------------------------------------------------------*/
	void update() {
		Tool.printLog();
		Global global = (Global)getActivity().getApplication();

		// Drops the cache when the stored name no longer matches it, for example after another app
		// is picked in the dialog.
		if (mAppResolveInfo!=null) {
			String packageClass = mAppResolveInfo.activityInfo.packageName + "," + mAppResolveInfo.activityInfo.name;
			if (!packageClass.equals(global.mSettingPickupAppName)) {
				mAppResolveInfo = null;
			}
		}

		// Looks the app up only when nothing is cached and a name is stored.
		if (mAppResolveInfo==null && !global.mSettingPickupAppName.equals("")) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);

			PackageManager pm = getActivity().getPackageManager();
			List<ResolveInfo> resolveList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			// Takes the first activity whose "package,class" equals the stored name.
			for (int i=0; i<resolveList.size(); ++i) {
				ResolveInfo info = resolveList.get(i);
				String packageClass = info.activityInfo.packageName + "," + info.activityInfo.name;
				if (packageClass.equals(global.mSettingPickupAppName)) {
					mAppResolveInfo = info;
					break;
				}
			}
			// If no activity matches, the stored name is reset to "" and saved, so row 0 shows the
			// "no app" label.
			if (mAppResolveInfo==null) {
				global.mSettingPickupAppName = "";
				global.settingWrite();
			}
		}

		// Null before onCreateView; otherwise the list is redrawn so setViewItem picks up the new
		// values.
		if (mArrayAdapter!=null) {
			mArrayAdapter.notifyDataSetChanged();
		}
	}

}
