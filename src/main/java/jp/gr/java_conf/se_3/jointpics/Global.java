/*
 * Holds the app-wide state for the lifetime of the process: persisted preferences, the 10×10 edit
 * grid, save options, handles to the background tasks, and the analytics tracker. onCreate passes
 * the log flag to Tool, starts analytics, then runs init. init first checks a global version key
 * and wipes every preference file if it differs. Then each of the SYSTEM, SETTING, EDIT and SAVE
 * groups checks its own version key: on a mismatch it clears its file, writes defaults from its
 * fields, and then reads the file back into the fields. The EDIT group must be read before
 * editFilesInit, which deletes any external-storage file that no cell path refers to.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class Global extends Application {
	// 各種定数
	static final String APP_NAME = "JointPics";				// アプリケーション名

	/**
	 * Name of the SharedPreferences file that holds only the global version key; a different
	 * stored value makes init clear all five files.
	 */
	static final String FILE_NAME_VERSION = "VERSION";		// バージョン管理
	static final String BACKUP_VER_KEY_STR = "Version";
	static final String BACKUP_VER_NUM_STR = "1.0";
	static final String FILE_NAME_SYSTEM = "SYSTEM";		// システム設定
	static final String SYSTEM_VER_NUM_STR = "1.0";
	/**
	 * Keys are the stored names in the preference files, so renaming any key here or in the arrays
	 * below leaves the old value unread and the field falls back to the read default (0, "" or
	 * false).
	 */
	static final String[] SYSTEM_KEY = new String[] { "Language"};
	static final int SYSTEM_DEFAULT_LANGUAGE = 0;
	/**
	 * Indexed by mSystemLanguage; the default index 0 selects the null entry.
	 */
	static final Locale[] SYSTEM_DATA_LANGUAGE = new Locale[] { null, Locale.ENGLISH, Locale.JAPANESE };
	static final String FILE_NAME_SETTING = "SETTING";		// 各種設定
	static final String SETTING_VER_NUM_STR = "1.2";
	/**
	 * Array positions are fixed: settingRead and settingWrite address each field by index 0 to 7,
	 * so reordering this array moves stored values to the wrong fields.
	 */
	static final String[] SETTING_KEY = new String[] { "PicupAppName", "BackgroundColor", "OutsideFrame", "InsideFlame", "Layout", "ZoomControl", "MaxPixels", "PixeFormat"};
	static final String SETTING_DEFAULT_PICKUP_APPLICATION = "";
	static final int SETTING_DEFAULT_BACKGROUND_COLOR = 0;
	static final int SETTING_DEFAULT_OUTSIDE_FRAME = 0;
	static final int SETTING_DEFAULT_INSIDE_FRAME = 0;
	static final int SETTING_DEFAULT_LAYOUT = 0;
	static final int SETTING_DEFAULT_MAX_PIXELS = 0;
	static final int SETTING_DEFAULT_PIXEL_FORMAT = 0;
	static final int[] SETTING_DATA_BACKGROUND_COLOR = new int[] { Color.WHITE, Color.GRAY, Color.BLACK };
	static final int[] SETTING_DATA_FRAME_COLOR = new int[] { Color.TRANSPARENT, Color.WHITE, Color.GRAY, Color.BLACK };
	/**
	 * settingSetDefault takes only element 0 (value 1) as the initial mSettingZoomControl.
	 */
	static final int[] SETTING_RECOMMEND_ZOOM_CONTROLS = new int[] { 1, 1, 4, 4, 1, 3, 3 };
	/**
	 * Indexed by mSettingMaxPixels; index 0 is 1024*1024 = 1048576 pixels and each next index
	 * doubles it up to index 4 = 16777216, with index 5 holding 0.
	 */
	static final int[] SETTING_DATA_MAX_PIXELS = new int[] { 1024*1024, 2*1024*1024, 4*1024*1024, 8*1024*1024, 16*1024*1024, 0 };
	static final Bitmap.Config[] SETTING_DATA_PIXEL_FORMAT = new Bitmap.Config[] { Bitmap.Config.RGB_565, Bitmap.Config.ARGB_4444, Bitmap.Config.ARGB_8888 };
	static final String FILE_NAME_EDIT = "EDIT";			// 編集中のデータ
	static final String EDIT_VER_NUM_STR = "1.4";
	static final String[] EDIT_KEY = new String[] { "TargetX", "TargetY"};
	/**
	 * The grid is EDIT_MAX_Y rows by EDIT_MAX_X columns, so editRead and editWrite each touch 100
	 * cells and two keys per cell.
	 */
	static final int EDIT_MAX_X = 10;
	static final int EDIT_MAX_Y = 10;
	/**
	 * Cell.clear deletes a cell's file only when the file name starts with this prefix, ignoring
	 * case.
	 */
	static final String EDIT_FILE_NAME_HEAD = "JointPicsEdit_";
	static final String FILE_NAME_SAVE = "SAVE";			// 保存設定
	static final String SAVE_VER_NUM_STR = "1.0";
	static final String[] SAVE_KEY = new String[] { "SaveFolder", "SubFolder", "Quality" , "FileType"};
	static final boolean SAVE_DEFAULT_SUB_FOLDER = true;
	/**
	 * Default JPEG quality, with a step of 5 and a ceiling of 100 defined next to it.
	 */
	static final int SAVE_DEFAULT_QUALITY = 70;
	static final int SAVE_QUALITY_DELTA = 5;
	static final int SAVE_QUALITY_MAX = 100;
	static final int SAVE_DEFAULT_FILE_TYPE = 0;
	/**
	 * SAVE_DATA_FILE_TYPE and SAVE_DATA_MIME_TYPE are parallel arrays indexed by mSaveFileType, so
	 * index 0 pairs ".JPG" with "image/jpeg".
	 */
	static final String[] SAVE_DATA_FILE_TYPE = new String [] { ".JPG", ".PNG" };
	static final String[] SAVE_DATA_MIME_TYPE = new String [] { "image/jpeg", "image/png" };
	/**
	 * saveCalcFolderPath appends this name when mSaveSubFolder is set, and it forces
	 * mSaveSubFolder to true when the folder path already ends in it.
	 */
	static final String SAVE_SUB_FOLDER = "JointPics";		// 保存先サブフォルダ名
	static final String SAVE_FILE_NAME_HEAD = "JointPics_";	// 保存名の先頭部

	// 設定
	boolean mPrintLog = false;			// ログを出力するか(正式版はfalseの事)
	boolean mAdTest = true;				// 広告のテスト
	/**
	 * Set by editFilesInit when external storage is not mounted or the app's external files
	 * directory is unavailable; nothing in this class resets it.
	 */
	boolean mExternalStorageErr = false;	// 外部ストレージエラー発生
	
	// システム設定
	int mSystemLanguage;		// 言語(Global.SYSTEM_DATA_LANGUAGEの[]で示される)

	// 各種設定
	String mSettingPickupAppName;			// Pick-Up
	int mSettingBackgroundColor;			// 背景色
	int mSettingOutsideFrame;				// 外枠フレーム
	int mSettingInsideFrame;				// 内枠フレーム
	int mSettingLayout;						// レイアウト
	int mSettingZoomControl;				// ZoomControl使用
	int mSettingMaxPixels;					// 最大画素数
	int mSettingPixelFormat;				// 画素フォーマット

	// 編集用セル
	static class Cell {
		// データ
		String mPath;			// ファイル名
		/**
		 * Stored per cell under the "rotate" key next to the path.
		 */
		int mChgRotate;			// 回転角
		Tool.ImageInfo mOrgInfo;	// 元の画像情報
		// 表示イメージ
		Bitmap mBitmap;

		/**
		 * clear() is safe on a new Cell because mPath and mBitmap start null, so it only zeroes
		 * the fields.
		 */
		public Cell() {
			clear();
		}

		/**
		 * Resets the cell and releases what it owns. It deletes the backing file only if its name
		 * starts with EDIT_FILE_NAME_HEAD, so "JointPicsEdit_3.jpg" is removed but "IMG_1.jpg" is
		 * kept. It also recycles the bitmap, so any other holder of that Bitmap must not draw it
		 * afterwards.
		 */
		void clear() {
			if (mPath != null) {
				// ファイル名の先頭が編集用の場合のみ、ファイルを削除する
				File file = new File(mPath);
				String file_name = file.getName();
				if (file_name.length() >= Global.EDIT_FILE_NAME_HEAD.length()) {
					String head_str = file_name.substring(0, Global.EDIT_FILE_NAME_HEAD.length());
					if (Global.EDIT_FILE_NAME_HEAD.equalsIgnoreCase(head_str)) {
						file.delete();
					}
				}
			}
			mPath = null;
			mChgRotate = 0;
			mOrgInfo = null;
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}
	}
	int mEditTargetX;		// 編集時の選択位置x
	int mEditTargetY;		// 編集時の選択位置y
	/**
	 * The outer index is y and the inner index is x. A null entry means an empty cell, and
	 * editWrite removes that cell's keys so editRead sees "" and keeps it null.
	 */
	Cell[][] mEditCells = new Cell[Global.EDIT_MAX_Y][Global.EDIT_MAX_X];
	int mSaveFileType;		// 保存ファイル形式
	int mSaveQuality;		// JPEG画質
	String mSaveTaskFilePath;	// 保存中の画像のファイルパス
	long mSaveTaskFileSize;		// 保存中(済み)の画像のファイルサイズ
	boolean mSaveSubFolder;	// サブフォルダ使用
	String mSaveFolderPath;	// 保存フォルダパス

	EditLoadTask mEditLoadTask;		// 画面表示用データ読み込み
	int mEditLoadTaskStatus;

	JointTask mJointTask;			// 画像合成用
	int mJointTaskStatus;
	Bitmap mJointBitmap;

	SaveTask mSaveTask;			// 画像保存用
	int mSaveTaskStatus;

	Tracker mGATracker = null;	// google analytics用


	// アプリ生成時に処理される
	@Override
	public void onCreate() {
		// 設定
		Tool.setPrintLog(mPrintLog);
		// setPrintLog runs first so this first logging call already uses mPrintLog.
		Tool.printLog();
		// 親クラス処理
		super.onCreate();
		// google analytics用
		gaInit(false);
		// 初期設定
		init();
	}

	// 初期設定
	void init() {
		// バージョン管理を最初に確認
		if (!checkStr(Global.FILE_NAME_VERSION, Global.BACKUP_VER_KEY_STR, Global.BACKUP_VER_NUM_STR)) {
			// 前回と異なるバージョンだった場合、全データクリア
			clear(Global.FILE_NAME_VERSION);
			clear(Global.FILE_NAME_SYSTEM);
			clear(Global.FILE_NAME_SETTING);
			clear(Global.FILE_NAME_EDIT);
			clear(Global.FILE_NAME_SAVE);
			// 現バージョンに変更
			writeStr(Global.FILE_NAME_VERSION, Global.BACKUP_VER_KEY_STR, Global.BACKUP_VER_NUM_STR);
		}

		// 各種filesをinit
		systemInit();
		settingInit();
		editInit();
		saveInit();

		// These three only reset task status and references; they read nothing from preferences.
		editLoadInit();
		jointTaskInit();
		saveTaskInit();
	}

	// SharedPreferencesデータ書き込み
	void writeForceStr(String file_name, String key, String data) {
		SharedPreferences sp = getSharedPreferences(file_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, data);
		// commit writes synchronously on the calling thread, and its boolean result is ignored.
		editor.commit();
	}
	void writeForceInt(String file_name, String key, int data) {
		SharedPreferences sp = getSharedPreferences(file_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, data);
		editor.commit();
	}
	void writeForceBoolean(String file_name, String key, boolean data) {
		SharedPreferences sp = getSharedPreferences(file_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, data);
		editor.commit();
	}
	/**
	 * Writes only when the stored value differs. Because checkStr compares against the read
	 * default, writing "" to an absent key stores nothing, yet readStr still returns "". data must
	 * not be null, because checkStr calls equals on it.
	 */
	void writeStr(String file_name, String key, String data) {
		if (!checkStr(file_name, key, data)) {
			writeForceStr(file_name, key, data);
		}
	}
	/**
	 * Writing 0 to an absent key is skipped because checkInt sees the default 0 as equal; readInt
	 * still yields 0, so the outcome is the same.
	 */
	void writeInt(String file_name, String key, int data) {
		if (!checkInt(file_name, key, data)) {
			writeForceInt(file_name, key, data);
		}
	}
	void writeBoolean(String file_name, String key, boolean data) {
		if (!checkBoolean(file_name, key, data)) {
			writeForceBoolean(file_name, key, data);
		}
	}
	void remove(String file_name, String key) {
		SharedPreferences sp = getSharedPreferences(file_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.commit();
	}
	void clear(String file_name) {
		SharedPreferences sp = getSharedPreferences(file_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}

	// SharedPreferencesデータ読み込み
	String readStr(String file_name, String key) {
		SharedPreferences sp = getSharedPreferences(file_name, Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}
	int readInt(String file_name, String key) {
		SharedPreferences sp = getSharedPreferences(file_name, Context.MODE_PRIVATE);
		return sp.getInt(key, 0);
	}
	boolean readBoolean(String file_name, String key) {
		SharedPreferences sp = getSharedPreferences(file_name, Context.MODE_PRIVATE);
		return sp.getBoolean(key, false);
	}

	// SharedPreferencesデータチェック
	boolean checkStr(String file_name, String key, String str_data) {
		// An absent key reads as "", so checking "" against a missing entry returns true.
		SharedPreferences sp = getSharedPreferences(file_name, Context.MODE_PRIVATE);
		String data = sp.getString(key, "");
		return str_data.equals(data);
	}
	boolean checkInt(String file_name, String key, int int_data) {
		SharedPreferences sp = getSharedPreferences(file_name, Context.MODE_PRIVATE);
		int data = sp.getInt(key, 0);
		return int_data == data;
	}
	boolean checkBoolean(String file_name, String key, boolean boolean_data) {
		SharedPreferences sp = getSharedPreferences(file_name, Context.MODE_PRIVATE);
		boolean data = sp.getBoolean(key, false);
		return boolean_data == data;
	}

	// SYSTEM初期化
	void systemInit() {
		// On a fresh install the version key is absent and reads as "", which never equals "1.0",
		// so defaults are always written the first time.
		if (!checkStr(Global.FILE_NAME_SYSTEM, Global.BACKUP_VER_KEY_STR, Global.SYSTEM_VER_NUM_STR)) {
			// 前回と異なるバージョンだった場合、全データをクリア後初期化
			clear(Global.FILE_NAME_SYSTEM);
			// 現バージョンに変更
			writeStr(Global.FILE_NAME_SYSTEM, Global.BACKUP_VER_KEY_STR, Global.SYSTEM_VER_NUM_STR);
			// 初期化
			systemSetDefault();
		}
		// データ読み込み
		systemRead();
	}
	// システム初期化
	void systemSetDefault() {
		// Writing index 0 hits the skip-if-equal rule, so the language key itself may stay absent
		// and still reads back as 0.
		mSystemLanguage = Global.SYSTEM_DEFAULT_LANGUAGE;
		// 全データの保存
		systemWrite();
	}
	// システム読み込み
	void systemRead() {
		// 各項目を読み出し
		mSystemLanguage = readInt(Global.FILE_NAME_SYSTEM, Global.SYSTEM_KEY[0]);
	}
	// システム書き込み
	void systemWrite() {
		writeInt(Global.FILE_NAME_SYSTEM, Global.SYSTEM_KEY[0], mSystemLanguage);
	}

	// SETTING初期化
	void settingInit() {
		// The same mismatch handling as systemInit; changing SETTING_VER_NUM_STR resets every
		// setting in this file to its default on the next start.
		if (!checkStr(Global.FILE_NAME_SETTING, Global.BACKUP_VER_KEY_STR, Global.SETTING_VER_NUM_STR)) {
			// 前回と異なるバージョンだった場合、全データをクリア後初期化
			clear(Global.FILE_NAME_SETTING);
			// 現バージョンに変更
			writeStr(Global.FILE_NAME_SETTING, Global.BACKUP_VER_KEY_STR, Global.SETTING_VER_NUM_STR);
			// 初期化
			settingSetDefault();
		}
		// データ読み出し
		settingRead();
	}
	// 設定初期化
	void settingSetDefault() {
		// 初期値設定
		mSettingPickupAppName = Global.SETTING_DEFAULT_PICKUP_APPLICATION;
		mSettingBackgroundColor = Global.SETTING_DEFAULT_BACKGROUND_COLOR;
		mSettingOutsideFrame = Global.SETTING_DEFAULT_OUTSIDE_FRAME;
		mSettingInsideFrame = Global.SETTING_DEFAULT_INSIDE_FRAME;
		mSettingLayout = Global.SETTING_DEFAULT_LAYOUT;
		// Takes the first recommended value (1) rather than a SETTING_DEFAULT constant.
		mSettingZoomControl = Global.SETTING_RECOMMEND_ZOOM_CONTROLS[0];
		mSettingMaxPixels = Global.SETTING_DEFAULT_MAX_PIXELS;
		mSettingPixelFormat = Global.SETTING_DEFAULT_PIXEL_FORMAT;
		// 全データの保存
		settingWrite();
	}
	// 設定読み込み
	void settingRead() {
		// 各項目を読み出し
		mSettingPickupAppName = readStr(Global.FILE_NAME_SETTING, Global.SETTING_KEY[0]);
		mSettingBackgroundColor = readInt(Global.FILE_NAME_SETTING, Global.SETTING_KEY[1]);
		mSettingOutsideFrame = readInt(Global.FILE_NAME_SETTING, Global.SETTING_KEY[2]);
		mSettingInsideFrame = readInt(Global.FILE_NAME_SETTING, Global.SETTING_KEY[3]);
		mSettingLayout = readInt(Global.FILE_NAME_SETTING, Global.SETTING_KEY[4]);
		// Each readInt falls back to 0 for a missing key, which matches every SETTING_DEFAULT
		// value except the zoom control default of 1.
		mSettingZoomControl = readInt(Global.FILE_NAME_SETTING, Global.SETTING_KEY[5]);
		mSettingMaxPixels = readInt(Global.FILE_NAME_SETTING, Global.SETTING_KEY[6]);
		mSettingPixelFormat = readInt(Global.FILE_NAME_SETTING, Global.SETTING_KEY[7]);
	}
	// 設定書き込み
	void settingWrite() {
		writeStr(Global.FILE_NAME_SETTING, Global.SETTING_KEY[0], mSettingPickupAppName);
		writeInt(Global.FILE_NAME_SETTING, Global.SETTING_KEY[1], mSettingBackgroundColor);
		writeInt(Global.FILE_NAME_SETTING, Global.SETTING_KEY[2], mSettingOutsideFrame);
		writeInt(Global.FILE_NAME_SETTING, Global.SETTING_KEY[3], mSettingInsideFrame);
		writeInt(Global.FILE_NAME_SETTING, Global.SETTING_KEY[4], mSettingLayout);
		writeInt(Global.FILE_NAME_SETTING, Global.SETTING_KEY[5], mSettingZoomControl);
		writeInt(Global.FILE_NAME_SETTING, Global.SETTING_KEY[6], mSettingMaxPixels);
		writeInt(Global.FILE_NAME_SETTING, Global.SETTING_KEY[7], mSettingPixelFormat);
	}

	// EDIT初期化
	void editInit() {
		// editRead must come before editFilesInit, because the file cleanup keeps only files whose
		// paths the loaded cells reference.
		if (!checkStr(Global.FILE_NAME_EDIT, Global.BACKUP_VER_KEY_STR, Global.EDIT_VER_NUM_STR)) {
			// 前回と異なるバージョンだった場合、全データをクリア後初期化
			clear(Global.FILE_NAME_EDIT);
			// 現バージョンに変更
			writeStr(Global.FILE_NAME_EDIT, Global.BACKUP_VER_KEY_STR, Global.EDIT_VER_NUM_STR);
			// 初期化
			editSetDefault();
		}
		// データ読み出し
		editRead();
		// EDITデータで使用していないファイルを削除
		editFilesInit();
	}
	// 外部ストレージ内の、EDITデータで使用していないファイルを削除
	void editFilesInit() {
		// 外部ストレージ使用が認められているか確認
		String state = Environment.getExternalStorageState();
		// Any state other than mounted, including read-only, counts as an error, and cleanup stops
		// without deleting anything.
		if (!Environment.MEDIA_MOUNTED.equals(state)){
			// 外部ストレージが使用できないのでエラー
			mExternalStorageErr = true;
			return;
		}
		// 外部ストレージへのデータ保存領域を取得
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			// 外部ストレージが使用できないのでエラー
			mExternalStorageErr = true;
			return;
		}
		// ディレクトリが存在しない場合は何もしない
		if ((!dir.exists()) || (!dir.isDirectory())) {
			return;
		}
		// Only direct regular files in the app's external files directory are candidates;
		// subdirectories and their contents are never touched.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		ArrayList<File> file_list = new ArrayList<File>();
		for (int i=0; i<files.length; i++) {
			if (files[i].isFile()) {
				file_list.add(files[i]);
			}
		}
		if (file_list.size() == 0) {
			return;
		}
		// EDITデータのファイルを除外する
		int x_max = mEditCells[0].length;
		int y_max = mEditCells.length;
		for (int y=0; y<y_max; y++) {
			for (int x=0; x<x_max; x++) {
				if (mEditCells[y][x] == null) {
					continue;
				}
				String file_path = mEditCells[y][x].mPath;
				if (file_path == null) {
					continue;
				}
				for (int i=0; i<file_list.size(); i++) {
					File file = file_list.get(i);
					// Paths are compared case-insensitively using File.getPath. At most one list
					// entry is removed per cell, so two cells with the same path protect only one
					// file.
					if (file.getPath().equalsIgnoreCase(file_path)) {
						// 該当ファイル除外
						file_list.remove(i);
						break;
					}
				}
			}
		}
		// ファイルの削除を行う
		for (int i=0; i<file_list.size(); i++) {
			File file = file_list.get(i);
			file.delete();
		}
	}
	// 編集初期設定
	void editSetDefault() {
		mEditTargetX = 0;
		mEditTargetY = 0;
		// 各セル内容の破棄
		int x_max = mEditCells[0].length;
		int y_max = mEditCells.length;
		for (int y=0; y<y_max; y++) {
			for (int x=0; x<x_max; x++) {
				// Clearing before nulling deletes prefixed cell files and recycles bitmaps;
				// editWrite then removes all the cell keys.
				if (mEditCells[y][x] != null) {
					mEditCells[y][x].clear();
					mEditCells[y][x] = null;
				}
			}
		}
		// 全データの保存
		editWrite();
	}
	// Writeキー取得
	String editGetKeyPath(int x, int y) {
		// For x=3 and y=2 this returns "path3,2". The key puts x first even though the array is
		// indexed [y][x].
		return "path" + x + "," + y;
	}
	String editGetKeyRotate(int x, int y) {
		return "rotate" + x + "," + y;
	}
	// EDIT読み込み
	void editRead() {
		mEditTargetX = readInt(Global.FILE_NAME_EDIT, Global.EDIT_KEY[0]);
		mEditTargetY = readInt(Global.FILE_NAME_EDIT, Global.EDIT_KEY[1]);
		String path;
		// 各セルの読み出し
		int x_max = mEditCells[0].length;
		int y_max = mEditCells.length;
		for (int y=0; y<y_max; y++) {
			for (int x=0; x<x_max; x++) {
				path = readStr(Global.FILE_NAME_EDIT, editGetKeyPath(x, y));
				// An empty path marks an empty cell. An existing Cell here is cleared, which can
				// delete its prefixed file.
				if (path.equals("")) {
					// pathが無い場合は、セルクリアで終了
					if (mEditCells[y][x] != null) {
						mEditCells[y][x].clear();
						mEditCells[y][x] = null;
					}
					continue;
				}
				// A reused Cell keeps its previous mOrgInfo and mBitmap, because only mPath and
				// mChgRotate are overwritten below.
				if (mEditCells[y][x] == null) {
					// セルが無ければ新規作成
					mEditCells[y][x] = new Cell();
				}
				mEditCells[y][x].mPath = path;
				mEditCells[y][x].mChgRotate = readInt(Global.FILE_NAME_EDIT, editGetKeyRotate(x, y));
				// mOrgInfo, mBitmapはここでは処理しない
			}
		}
	}
	// EDIT書き込み
	void editWrite() {
		writeInt(Global.FILE_NAME_EDIT, Global.EDIT_KEY[0], mEditTargetX);
		writeInt(Global.FILE_NAME_EDIT, Global.EDIT_KEY[1], mEditTargetY);
		// 各セルの書き込み
		int x_max = mEditCells[0].length;
		int y_max = mEditCells.length;
		for (int y=0; y<y_max; y++) {
			for (int x=0; x<x_max; x++) {
				// Removing rather than writing "" keeps empty cells absent from the file, and both
				// forms read back as empty in editRead.
				if (mEditCells[y][x] == null) {
					remove(Global.FILE_NAME_EDIT, editGetKeyPath(x, y));
					remove(Global.FILE_NAME_EDIT, editGetKeyRotate(x, y));
				} else {
					writeStr(Global.FILE_NAME_EDIT, editGetKeyPath(x, y), mEditCells[y][x].mPath);
					writeInt(Global.FILE_NAME_EDIT, editGetKeyRotate(x, y), mEditCells[y][x].mChgRotate);
				}
			}
		}
	}

	// SAVE初期化
	void saveInit() {
		// On a mismatch saveSetDefault builds the default folder, and saveRead then normalizes it
		// again through saveCalcFolderPath.
		if (!checkStr(Global.FILE_NAME_SAVE, Global.BACKUP_VER_KEY_STR, Global.SAVE_VER_NUM_STR)) {
			// 前回と異なるバージョンだった場合、全データをクリア後初期化
			clear(Global.FILE_NAME_SAVE);
			// 現バージョンに変更
			writeStr(Global.FILE_NAME_SAVE, Global.BACKUP_VER_KEY_STR, Global.SAVE_VER_NUM_STR);
			// 初期化
			saveSetDefault();
		}
		// データ読み出し
		saveRead();
	}
	// 保存初期状態にする
	void saveSetDefault() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The trailing separator is expected by saveCalcFolderPath and saveRemoveLastFolder. With
		// the default sub-folder flag, "/a/Pictures/" becomes "/a/Pictures/JointPics/".
		mSaveFolderPath = dir.toString() + File.separator;			// 保存フォルダパス
		mSaveSubFolder = Global.SAVE_DEFAULT_SUB_FOLDER;			// サブフォルダ使用
		mSaveQuality = Global.SAVE_DEFAULT_QUALITY;					// JPEG画質設定
		mSaveFileType = Global.SAVE_DEFAULT_FILE_TYPE;				// ファイルタイプ
		saveCalcFolderPath();
		// データ保存
		saveWrite();
	}
	// ファイルパスの再計算
	void saveCalcFolderPath() {
		// Normalizes mSaveFolderPath to end in a separator and to match mSaveSubFolder. "/a/b"
		// with the flag set gives "/a/b/JointPics/". "/a/JointPics/" keeps its path and sets the
		// flag to true. "/" strips to "", finds no separator, and falls to the bottom case.
		if (mSaveFolderPath != null) {
			String path = mSaveFolderPath;
			if (path.length() > 0) {
				// Only one trailing separator is stripped, so "/a//" leaves "/a/" for the
				// lastIndexOf step.
				if (path.substring(path.length()-1).equalsIgnoreCase(File.separator)) {
					// 末尾が"/"の場合は除外
					path = path.substring(0, path.length()-1);
				}
				int end_pos = path.lastIndexOf(File.separator);
				if (end_pos >= 0) {
					String end_str = path.substring(end_pos);
					// The flag is forced to true here even if it was false, so a path that already
					// ends in the sub-folder name never gets it appended twice.
					if (end_str.equalsIgnoreCase(File.separator + Global.SAVE_SUB_FOLDER)) {
						// 最後が/JointPicsの場合、サブフォルダは使用するものとして扱う
						mSaveFolderPath = path + File.separator;
						mSaveSubFolder = true;
						return;
					}
					if (mSaveSubFolder) {
						// サブフォルダを使用する場合は、/JointPicsを付加
						mSaveFolderPath = path + File.separator + Global.SAVE_SUB_FOLDER + File.separator;
					} else {
						// サブフォルダを使用していない場合は、/JointPicsを付加していないまま
						mSaveFolderPath = path + File.separator;
					}
					return;
				}
			}
		}
		// 保存フォルダパスが無い場合は"/"から初期化し、サブ付属の設定により補完する
		mSaveFolderPath = File.separator;
		if (mSaveSubFolder) {
			mSaveFolderPath = mSaveFolderPath + Global.SAVE_SUB_FOLDER + File.separator;
		}
	}
	// SaveFolderPathを上に移動
	void saveRemoveLastFolder() {
		// 末尾の"/"を除外
		String path = mSaveFolderPath.substring(0, mSaveFolderPath.length()-1);
		// 最後のパスを除外
		int end_pos = path.lastIndexOf(File.separator);
		if (end_pos >= 0) {
			path = path.substring(0, end_pos);
		}
		// 末尾に"/"を付加
		mSaveFolderPath = path + File.separator;
	}
	// SAVE読み込み
	void saveRead() {
		mSaveFolderPath = readStr(Global.FILE_NAME_SAVE, Global.SAVE_KEY[0]);
		mSaveSubFolder = readBoolean(Global.FILE_NAME_SAVE, Global.SAVE_KEY[1]);
		mSaveQuality = readInt(Global.FILE_NAME_SAVE, Global.SAVE_KEY[2]);
		mSaveFileType = readInt(Global.FILE_NAME_SAVE, Global.SAVE_KEY[3]);
		// Runs after all four reads, so the flag read from storage decides whether the sub-folder
		// is appended.
		saveCalcFolderPath();
	}
	// SAVE書き込み
	void saveWrite() {
		writeStr(Global.FILE_NAME_SAVE, Global.SAVE_KEY[0], mSaveFolderPath);
		writeBoolean(Global.FILE_NAME_SAVE, Global.SAVE_KEY[1], mSaveSubFolder);
		writeInt(Global.FILE_NAME_SAVE, Global.SAVE_KEY[2], mSaveQuality);
		writeInt(Global.FILE_NAME_SAVE, Global.SAVE_KEY[3], mSaveFileType);
	}


	// 編集画面表示用の初期化
	void editLoadInit() {
		// Drops the task reference without cancelling it.
		mEditLoadTaskStatus = EditLoadTask.STATUS_INIT;
		mEditLoadTask = null;
	}
	// 表示中のBitmapを解放
	void clearEditBitmap() {
		// Releases only the bitmaps: cells, paths and rotations stay, so editWrite still stores
		// the same grid afterwards.
		int x_max = mEditCells[0].length;
		int y_max = mEditCells.length;
		for (int y=0; y<y_max; y++) {
			for (int x=0; x<x_max; x++) {
				if (mEditCells[y][x] == null) {
					continue;
				}
				if (mEditCells[y][x].mBitmap == null) {
					continue;
				}
				// このセルにはBitmapが生成されている
				mEditCells[y][x].mBitmap.recycle();
				mEditCells[y][x].mBitmap = null;
			}
		}
	}


	private static final String GA_PROPERTY_ID = "UA-00000000-0";
	// GoogleAnalytics関連
	void gaInit(boolean debug) {
		if (mGATracker == null) {
			// The tracker is created at most once per process, and setDryRun is applied only on
			// that first call; onCreate passes false, so hits are sent.
			mGATracker = GoogleAnalytics.getInstance(this).newTracker(GA_PROPERTY_ID);
			GoogleAnalytics.getInstance(this).setDryRun(debug);
		}
	}
	// Activityの開始時に呼び出される
	void gaStartActivity(Activity act) {
		// Takes the instance from the Activity passed in rather than from this Application, and
		// uses no tracker, so it works even if gaInit has not run.
		GoogleAnalytics.getInstance(act).reportActivityStart(act);
	}
	// Activityの終了時に呼び出される
	void gaStopActivity(Activity act) {
		GoogleAnalytics.getInstance(act).reportActivityStop(act);
	}
	// スクリーン名の送信
	void gaSendScreenName(String name) {
		// Does nothing until gaInit has created the tracker. Each call sets the screen name on the
		// shared tracker and sends one app-view hit.
		if (mGATracker != null) {
			mGATracker.setScreenName(name);
			mGATracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}


	// 合成タスク用の初期化
	void jointTaskInit() {
		// mJointBitmap is only dropped here, not recycled; clearJointBitmap is the method that
		// recycles it.
		mJointTaskStatus = JointTask.STATUS_INIT;
		mJointTask = null;
		mJointBitmap = null;
	}
	// Bitmapをクリア(解放)
	void clearJointBitmap() {
		if (mJointBitmap != null) {
			mJointBitmap.recycle();
			mJointBitmap = null;
		}
	}


	// 画像保存用の初期化
	void saveTaskInit() {
		mSaveTaskStatus = SaveTask.STATUS_INIT;
		mSaveTask = null;
		// Resets the file path to null and the size to 0 so the next save starts with no record of
		// an earlier file.
		mSaveTaskFilePath = null;
		mSaveTaskFileSize = 0;
	}
}
