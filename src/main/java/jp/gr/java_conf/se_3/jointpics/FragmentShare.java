/*
 * Shows the image files of one folder as a list with thumbnails and lets the user send a chosen
 * image to another app. The folder comes from saved state or the application's save folder.
 * `ListUpdate` scans it through `makeFileList`, then builds either a one-line error adapter or a
 * thumbnail adapter whose rows start an `ImageLoadTask` each. `mDispUpdateOK` and each row's path
 * tag decide whether a finished task may show its bitmap or must recycle it. `ShareDialog` picks
 * the receiving app, and `ButtonClickDialog` resets the folder through `setFolder`.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/* **********************
 * 共有タブのFragment Class
 * *********************/
public class FragmentShare extends Fragment {

    /**
     * Used both as the analytics screen name and as the tag `ButtonClickDialog` passes to
     * `findFragmentByTag` to reach this fragment.
     */
    static final String TAG_STR_FRAGMENT = "FragmentShare";

    /**
     * Folder states kept in `mFolderStatus`. Every error code is greater than `FOLDER_OK`, which
     * `ListUpdate` relies on to tell errors from success with one comparison.
     */
    static final int FOLDER_INIT = 0; // フォルダー初期化前
    static final int FOLDER_OK = 1; // フォルダーOK
    static final int FOLDER_ERROR_NO_FILE_FOLDER = 2; // フォルダなし
    static final int FOLDER_ERROR_NOT_FOLDER = 3; // フォルダでない
    static final int FOLDER_ERROR_NO_FILE = 4; // ファイルなし
    static final int FOLDER_ERROR_NO_IMAGE_FILE = 5; // イメージファイルなし

    String mFolder; // 対象フォルダー
    /**
     * File names only, without the folder; the sorted result of the last successful
     * `makeFileList`, left unchanged when a scan fails.
     */
    String [] mFolderFileList; // 対象フォルダー内ファイルリスト
    int mFolderStatus; // フォルダーステータス
    /**
     * Edge length in pixels of the square a thumbnail is scaled to fit; also sizes the row's
     * thumbnail frame.
     */
    int mLoadThumbnailSize; // サムネイル(画像読み込み)サイズ
    ArrayAdapter<String> mArrayAdapter; // リストアダプター
    /**
     * True only between `onResume` and `onPause`; `ImageLoadTask.onPostExecute` reads it on the UI
     * thread to decide whether to show or recycle its bitmap.
     */
    boolean mDispUpdateOK; // 表示更新可能ステータス

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global global = (Global)getActivity().getApplication();
        global.gaSendScreenName(TAG_STR_FRAGMENT);

        // Stays false until `onResume`, so a task finishing before the fragment resumes never
        // touches the views.
        mDispUpdateOK = false;

        // After recreation, the folder and thumbnail size are restored as they were instead of
        // being reset to the defaults.
        if(savedInstanceState != null){
            mFolder = savedInstanceState.getString("mFolder");
            mLoadThumbnailSize = savedInstanceState.getInt("mLoadThumbnailSize");
        }else{

            mFolder = global.mSaveFolderPath; // 共有対象フォルダー(保存フォルダー)

            // 表示サイズを求める
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int dispX;
            int dispY;
            // Orders the two sides so `dispX` is always the shorter one, giving the same thumbnail
            // size in portrait and landscape.
            if(dm.widthPixels < dm.heightPixels){
                dispX = dm.widthPixels;
                dispY = dm.heightPixels;
            }else{
                dispX = dm.heightPixels;
                dispY = dm.widthPixels;
            }
            // Example: on a 1080x1920 display the short side 1080 becomes 270 here, then 268 on
            // the next line.
            dispX = dispX / 4; // 1/4
            // Integer division then multiplication rounds down to a multiple of 4.
            dispX = dispX / 4 * 4; // 最下位２ビットカット
            mLoadThumbnailSize = dispX;

        }
        // Scan results, status and adapter are never saved, so they are reset each time;
        // `FOLDER_INIT` makes the first `onResume` rescan the folder.
        mFolderFileList = null;
        mFolderStatus = FOLDER_INIT;
        mArrayAdapter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only these two values are saved; the file list is rebuilt from disk on the next resume.
        outState.putString("mFolder", mFolder);
        outState.putInt("mLoadThumbnailSize", mLoadThumbnailSize);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fg_share, container, false);

        // フォルダー変更ボタン
        Button button = (Button)v.findViewById(R.id.share_button_change_folder);
        // The dialog starts at the current folder; the chosen path is delivered outside this
        // class, with `TAG_ID_SHARE` identifying this screen as the requester.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // フォルダー選択ダイアログを表示
                Bundle b = new Bundle();
                b.putInt(SelectFolderDialog.TAG_KEY_ID, SelectFolderDialog.TAG_ID_SHARE);
                b.putString(SelectFolderDialog.TAG_KEY_PATH, mFolder);
                DialogFragment dialog = new SelectFolderDialog();
                dialog.setArguments(b);
                dialog.show(getActivity().getSupportFragmentManager(), SelectFolderDialog.TAG_STR_DIALOG);

            }
        });

        // デフォルトに戻すボタン
        button = (Button)v.findViewById(R.id.share_button_default);
        // Resetting to the save folder goes through a confirmation dialog first; the actual change
        // happens in `ButtonClickDialog`'s OK handler.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 確認ダイアログを表示
                Bundle b = new Bundle();
                b.putInt(ButtonClickDialog.TAG_KEY_ID, ButtonClickDialog.TAG_ID_DEFAULT);
                DialogFragment dialog = new ButtonClickDialog();
                dialog.setArguments(b);
                dialog.show(getActivity().getSupportFragmentManager(), ButtonClickDialog.TAG_STR_DIALOG);

            }
        });

        return v;
    }

    @Override
    public void onResume() {
        Tool.printLog();
        super.onResume();

        mDispUpdateOK = true; // 表示更新可能

        // A rescan is only needed after creation or a folder change; otherwise the existing
        // adapter is kept.
        if(mFolderStatus == FOLDER_INIT){ // 要求フォルダー要確認
            ListUpdate(); // 表示対象フォルダー変更
        }else{
            // Notifying the adapter makes the list redraw its visible rows, which reruns `getView`
            // and reloads the thumbnails that `onPause` recycled.
            update(); // 表示更新
        }
    }

    @Override
    public void onPause() {
        Tool.printLog();
        super.onPause();
        // Cleared before recycling so any task finishing afterwards recycles its own bitmap
        // instead of placing it in a view.
        mDispUpdateOK = false; // 表示更新不可
        // Bitmap解放
        allImageViewBitmapRecycle(getView());

    }

    void update(){  // 画面表示更新

        if(mArrayAdapter != null){
            mArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Walks the view tree depth first, clearing and recycling the bitmap of every `ImageView`
     * found; a null root does nothing.
     */
    void allImageViewBitmapRecycle(View v){ // 当該view以下の全てのImageViewのBitmapを解放
        if(v != null){
            imageViewBitmapRecycle(v);
        }else{
            return;
        }

        // Only `ViewGroup`s have children, so leaves stop the recursion here.
        if(v instanceof ViewGroup){
            ViewGroup g = (ViewGroup)v;
            int count = g.getChildCount();
            for(int i = 0; i < count; i++){
                allImageViewBitmapRecycle(g.getChildAt(i));
            }
        }
    }

    void imageViewBitmapRecycle(View v){ // ImageViewのBitmapを解放

        if(v == null){
            return;
        }

        // The drawable is detached from the view before its bitmap is recycled, so the view no
        // longer draws a recycled bitmap.
        if(v instanceof ImageView){
            // Bitmap解放処理
            ImageView image = (ImageView)v;
            if(image != null){
                Drawable drawable = image.getDrawable();
                if(drawable != null){
                    image.setImageDrawable(null);
                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                    if(bitmap != null){
                        Tool.printLog("bitmapRecycle:" + bitmap);
                        bitmap.recycle();
                    }
                }
            }
        }
    }

    void setFolder(String folder){ // 表示対象フォルダー変更

        // The current rows' bitmaps are released before the adapter is replaced, since the new
        // adapter does not reuse them.
        allImageViewBitmapRecycle(getView());

        mFolder = folder; // 表示対象フォルダー変更
        // Marks the state as unchecked until `ListUpdate` stores the new scan result.
        mFolderStatus = FOLDER_INIT;

        ListUpdate();

    }

    int makeFileList(){ // 表示対象フォルダーからイメージファイルのリスト取得

        // Default result; it is replaced on every path through the block below, either by an error
        // code or by `FOLDER_OK`.
        int ret = FOLDER_ERROR_NO_FILE; // 戻り値

        File folderObject = new File(mFolder);
        // A `do`/`while(false)` block used so each failed check can `break` straight to the return
        // with its error code.
        do{
            if(folderObject.exists() == false){ // フォルダは存在するか
                ret = FOLDER_ERROR_NO_FILE_FOLDER; // フォルダー無し
                break;
            }

            if(folderObject.isDirectory() == false){ // フォルダーか
                ret = FOLDER_ERROR_NOT_FOLDER; // フォルダーで無い
                break;
            }

            // `listFiles` can return null, for example when the directory cannot be read; that
            // case is reported as `FOLDER_ERROR_NO_FILE`.
            File[] fileList = folderObject.listFiles(); // 対象フォルダのファイル一覧
            String ext;

            if(fileList != null){

                ArrayList<File> fileArrayList = new ArrayList<File>();

                int i;
                int pos;

                // ファイルがあれば
                for(i = 0; i < fileList.length; i++){

                    pos = -1;
                    ext = null;

                    if(fileList[i].isFile()){ // ファイルか
                        if(fileList[i].isHidden() == false){ // 隠しファイルでない

                            // The extension is taken from the last dot, so `a.b.JPG` yields
                            // `.JPG`, and a name without a dot is skipped.
                            pos = fileList[i].getName().lastIndexOf("."); // 拡張子対象の場所
                            if(pos != -1){
                                ext = fileList[i].getName().substring(pos); // 拡張子を取得
                            }
                            if(ext != null){
                                // The match ignores case, so `.jpg`, `.Png` and `.JPEG` are all
                                // accepted; no other extension is.
                                if(ext.equalsIgnoreCase(".JPEG") || ext.equalsIgnoreCase(".JPG") || ext.equalsIgnoreCase(".PNG")){ // 拡張子は対象か
                                    fileArrayList.add(fileList[i]);
                                }
                            }
                        }
                    }
                }

                // A folder holding only subfolders, hidden files or other file types ends here.
                if(fileArrayList.size() == 0){ // 対象なし
                    ret = FOLDER_ERROR_NO_IMAGE_FILE;
                    break;
                }

                // ソート
                Collections.sort(fileArrayList, new Comparator<File>() {

                    // Names starting with `Global.SAVE_FILE_NAME_HEAD` sort before all others, and
                    // each group is ordered newest first by modification time. Example: head file
                    // at time 200, head file at 100, other file at 300 sort in that order.
                    @Override
                    public int compare(File obj1, File obj2) {

                        final int RET_1_BEFORE_2 = -1;
                        final int RET_1_AFTER_2 = 1;
                        final int RET_SAME = 0;
                        int ret;

                        // 時系列順
                        // アプリからの画像を優先
                        if(obj1.getName().indexOf(Global.SAVE_FILE_NAME_HEAD) == 0){
                            // Returns -1 when `obj1` is newer, so a larger `lastModified` value
                            // comes first.
                            if(obj2.getName().indexOf(Global.SAVE_FILE_NAME_HEAD) == 0){
                                if(obj1.lastModified() < obj2.lastModified()){
                                    ret = RET_1_AFTER_2;
                                }else if(obj1.lastModified() > obj2.lastModified()){
                                    ret = RET_1_BEFORE_2;
                                }else{
                                    ret = RET_SAME;
                                }
                            }else{
                                ret = RET_1_BEFORE_2;
                            }
                        }else{
                            if(obj2.getName().indexOf(Global.SAVE_FILE_NAME_HEAD) == 0){
                                ret = RET_1_AFTER_2;
                            }else{
                                if(obj1.lastModified() < obj2.lastModified()){
                                    ret = RET_1_AFTER_2;
                                }else if(obj1.lastModified() > obj2.lastModified()){
                                    ret = RET_1_BEFORE_2;
                                }else{
                                    ret = RET_SAME;
                                }
                            }
                        }

                        return ret;
                    }
                });

                // 配列に移す
                mFolderFileList = new String [fileArrayList.size()];
                // Only bare names are kept; the folder path is added back when a row is drawn.
                for(i = 0; i < fileArrayList.size(); i++){
                    mFolderFileList[i] = fileArrayList.get(i).getName();
                }
                // `FOLDER_OK` is set only after `mFolderFileList` has been refilled, so the
                // adapter built from it matches this scan.
                ret = FOLDER_OK;

            }else{
                // ファイルなし
                ret = FOLDER_ERROR_NO_FILE;
            }
        }while(false);

        return ret;
    }

    void ListUpdate(){ // リスト表示更新

        Tool.printLog();
        // パスの表示更新
        TextView tv = (TextView)getActivity().findViewById(R.id.share_text);
        tv.setText(mFolder);

        // Needs the fragment's view to exist, since both the path text and the list view are
        // looked up; it is called only from `onResume` and `setFolder`.
        mFolderStatus = makeFileList();

        ListView listView = (ListView)getView().findViewById(R.id.share_list_view); // リスト

        String textForListView;

        // Covers every error code at once, because all of them are above `FOLDER_OK`.
        if(mFolderStatus > FOLDER_OK){
            // エラーステータスの場合

            switch(mFolderStatus){
                case FOLDER_ERROR_NO_FILE_FOLDER:
                    textForListView = getString(R.string.share_No_Folder);
                    break;
                case FOLDER_ERROR_NOT_FOLDER:
                    textForListView = getString(R.string.share_Not_Folder);
                    break;
                case FOLDER_ERROR_NO_FILE:
                    textForListView = getString(R.string.share_No_File);
                    break;
                case FOLDER_ERROR_NO_IMAGE_FILE:
                    textForListView = getString(R.string.share_No_Image_File);
                    break;
                default:
                    textForListView = getString(R.string.share_Error);
                    break;
            }
            // On error the list shows a single plain text row, which has no path to share, so
            // the click listener from an earlier successful folder is removed.
            mArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
            mArrayAdapter.add(textForListView); // 標準のレイアウトビューに文字列追加

            listView.setAdapter(mArrayAdapter);
            listView.setOnItemClickListener(null);

        }else{ // 正常ステータス

            // Layout resource 0 is passed because `getView` inflates `R.layout.share_list` itself.
            mArrayAdapter = new ArrayAdapter<String>(getActivity(), 0, mFolderFileList){

                @Override
                public View getView(int position, View convertView, ViewGroup parent) { // レイアウト設定

                    View view = convertView;

                    // A recycled row still holds the previous row's bitmap, which is released here
                    // before the row is reused.
                    if(view == null){
                       view = getActivity().getLayoutInflater().inflate(R.layout.share_list, parent, false); // 新規レイアウトインスタンス作成
                    }else{
                        ImageView image = (ImageView)view.findViewById(R.id.share_list_image);
                        imageViewBitmapRecycle(image); // ImageViewの静的Bitmap開放
                    }
                    LinearLayout thumbnail = (LinearLayout)view.findViewById(R.id.share_list_thumbnail); // サムネイルサイズ設定
                    ViewGroup.LayoutParams layoutParam = thumbnail.getLayoutParams();
                    int size = getResources().getDimensionPixelSize(R.dimen.share_list_thumbnail_frame);
                    // The frame adds the border dimension on both sides. Example: a 268-pixel
                    // thumbnail with an 8-pixel border gives a 284-pixel square.
                    size = mLoadThumbnailSize + (size * 2);
                    layoutParam.width = size;
                    layoutParam.height = size;
                    ProgressBar progress = (ProgressBar)view.findViewById(R.id.share_list_progress);
                    // The row shows a progress bar and placeholder text until its `ImageLoadTask`
                    // finishes.
                    progress.setVisibility(View.VISIBLE);
                    ImageView image = (ImageView)view.findViewById(R.id.share_list_image);
                    image.setVisibility(View.GONE);
                    TextView tv = (TextView)view.findViewById(R.id.share_list_text1); // ファイル名
                    tv.setText(getItem(position));
                    tv = (TextView)view.findViewById(R.id.share_list_text2); // 画像情報(仮)
                    tv.setText("---");
                    tv = (TextView)view.findViewById(R.id.share_list_text3); // ファイル情報(仮)
                    tv.setText("---");

                    // The name is appended directly, so this expects `mFolder` to end with a path
                    // separator.
                    String path = mFolder + getItem(position); // フルパス

                    // The tag is the row's identity. `ImageLoadTask` reads it as its path and
                    // later compares it again to detect that the row was reused for another file.
                    view.setTag(path);

                    // 画像読み込みタスク開始
                    ImageLoadTask task = new ImageLoadTask(view, mLoadThumbnailSize);
                    // Each call to `getView` starts a new task, including calls for rows already
                    // loaded, so a row can have several tasks in flight; only the one whose path
                    // still matches the tag is shown.
                    task.execute();

                    return view;
                }
            };

            // Setting a new adapter makes the list rebuild its rows from the new data.
            listView.setAdapter(mArrayAdapter);

            // リストのイベント追加
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // 共有確認ダイアログを表示
                    Bundle b = new Bundle();
                    // The clicked row's tag holds the full path set in `getView`, so the dialog
                    // receives the file to share.
                    b.putString(ShareDialog.TAG_KEY_PATH, (String)view.getTag());
                    DialogFragment dialog = new ShareDialog();
                    dialog.setArguments(b);
                    dialog.show(getActivity().getSupportFragmentManager(), ShareDialog.TAG_STR_DIALOG);
                }
            });

        }

    }


    /**
     * Decodes one row's thumbnail and builds its info texts off the UI thread, then fills the row
     * in `onPostExecute` if the fragment is resumed and the row still shows the same file.
     */
    class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> { // 画像読み込み

        /**
         * Initialised while the task is constructed on the UI thread, so the background work never
         * calls `getActivity`.
         */
        Context mContext = getActivity().getApplication();
        View mView; // 表示View
        String mPath; // 画像のフルパス
        int mThumbnailSize; // サムネイルサイズ
        String mTextImageInfo; // 画像の表示テキスト
        String mTextFileSize; // ファイルサイズの表示テキスト

        /**
         * Captures the path from the view's tag now, so it can later be compared with the tag the
         * view has then.
         */
        ImageLoadTask(View view, int size){

            // view
            mView = view;
            //path
            mPath = (String)view.getTag();
            // thumbnail
            mThumbnailSize = size;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            // Both bounds are equal, so a thumbnail fits in a square of `mThumbnailSize`.
            int resizeX = mThumbnailSize; // サムネイルの最大サイズ
            int resizeY = mThumbnailSize; // サムネイルの最大サイズ
            Bitmap bitmapOriginal = null; // ファイルから読み込んだBitmap
            Bitmap bitmapRotate = null; // 回転処理を加えたBitmap
            Bitmap bitmapZoomDown = null; // リサイズ処理を加えたBitmap
            int orientation = 0; // 画像の向き

            File file = new File(mPath); // サイズ取得用
            long imageSize = file.length(); // 画像ファイル存在容量

            // サムネイル取得可能か調べる
            long imageId = Tool.getImageIdByPath(mContext, mPath);
            // Tries the media store first; only when that gives an id of 0 or more is a ready-made
            // thumbnail requested.
            Uri uri = Tool.getUriByImageId(imageId);

            Tool.printLog("mPath:"+mPath);
            Tool.printLog("id:"+imageId);
            Tool.printLog("uri:"+uri);

            do{

                // サムネイルの取得
                if(imageId >= 0){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // `MINI_KIND` asks for the system's small thumbnail, which may be larger than
                    // `mThumbnailSize`; it is scaled down later.
                    bitmapOriginal = MediaStore.Images.Thumbnails.getThumbnail(
                            mContext.getContentResolver(),
                            imageId,
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            options);
                    if(bitmapOriginal != null){
                        Tool.printLog("getThumbnail x,y="+bitmapOriginal.getWidth()+","+bitmapOriginal.getHeight());
                        // 画像の向き取得
                        orientation = Tool.getImageOrientationByUri(mContext, uri);
                        // A thumbnail was found, so the direct file decode below is skipped.
                        break;
                    }
                }

                // サムネイル取得に失敗した場合は画像ファイルを直接読み込む
                Tool.ImageInfo imageInfo = new Tool.ImageInfo(); // ファイルイメージ情報

                // Fallback path: the file is decoded within the resize bounds, and its orientation
                // is read into `imageInfo`.
                try{
                    bitmapOriginal = Tool.getBitmapByPath(mPath, resizeX, resizeY, Bitmap.Config.ARGB_8888, imageInfo);
                }catch(OutOfMemoryError e){ // getBitmapByPath reports a file it cannot decode this way
                    bitmapOriginal = null;
                }
                // With no bitmap, rotation and scaling are skipped and the row later shows the
                // "cannot load" text.
                if(bitmapOriginal == null){ // 読み込み失敗
                    break;
                }

                // ローカルパスの場合
                if(orientation == 0){
                    // On this path orientation is still 0, so the value comes from the file's own
                    // info.
                    orientation = imageInfo.orientation; // 画像の向き
                }
            }while(false);

            // 画像回転処理
            if(bitmapOriginal != null){

                // Rotating builds a new bitmap by `orientation` degrees; the source is recycled
                // right after to free its memory.
                if(orientation != 0){
                    // 画像回転ありの場合
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation); // 現在の回転をキャンセルし、回転を設定する
                    bitmapRotate = Bitmap.createBitmap(bitmapOriginal,
                                                        0, 0,
                                                        bitmapOriginal.getWidth(), bitmapOriginal.getHeight(),
                                                        matrix,
                                                        true);

                    bitmapOriginal.recycle(); // 回転元は解放
                    bitmapOriginal = null;
                }else{
                    // 回転なし
                    bitmapRotate = bitmapOriginal;
                }
            }

            // サイズ縮小処理
            if(bitmapRotate != null){
                try{

                    // Scales down into `RGB_565`, which uses less memory per pixel than the
                    // `ARGB_8888` used while decoding.
                    bitmapZoomDown = Tool.getZoomDownBitmap(true, bitmapRotate, resizeX, resizeY, Bitmap.Config.RGB_565);

                    // When the same bitmap comes back, clearing `bitmapRotate` keeps the catch
                    // block below from recycling the bitmap this method is about to return.
                    if(bitmapZoomDown == bitmapRotate){
                        // 縮小されず同じBitmapが返された場合
                        bitmapRotate = null;
                    }

                    // 画像情報設定
                    Tool.ImageInfo imageInfo = new Tool.ImageInfo();
                    // Size text comes from the file itself, not from the thumbnail, so it shows
                    // the image's full resolution.
                    Tool.getImageInfoByPath(mPath, imageInfo);

                    int x = 1;
                    int y = 1;
                    // For 90° or 270° width and height are swapped. Example: a 4000x3000 file at
                    // 90° shows `3000x4000 ( 90°)`.
                    if((orientation == 90) || (orientation == 270)){
                        // 画像回転され縦横反対の場合
                        x = imageInfo.sizeY;
                        y = imageInfo.sizeX;
                    }else{
                        x = imageInfo.sizeX;
                        y = imageInfo.sizeY;
                    }

                    mTextImageInfo = x + "x" + y; // 解像度
                    mTextImageInfo = mTextImageInfo + " ( " + orientation + "\u00B0)"; // 向き

                }catch(Exception e){

                    // On any failure, both intermediate bitmaps are recycled and `bitmapZoomDown`
                    // is left null, which selects the failure text below.
                    e.printStackTrace();

                    if(bitmapRotate != null){
                        bitmapRotate.recycle();
                        bitmapRotate = null;
                    }
                    if(bitmapZoomDown != null){
                        bitmapZoomDown.recycle();
                        bitmapZoomDown = null;
                    }
                }

            }

            // 読み込み失敗
            if(bitmapZoomDown == null){
                // This overwrites any resolution text set before a failure, so a row without a
                // bitmap always shows the failure message.
                mTextImageInfo = mContext.getString(R.string.share_Cannot_load_file);
            }

            // ファイル情報
            NumberFormat nfNum = NumberFormat.getNumberInstance(); // コンマ区切り用
            // Formats with the default locale's grouping, for example 1234567 becomes "1,234,567
            // Byte" where commas separate thousands; a missing file has length 0.
            mTextFileSize = nfNum.format(imageSize);
            mTextFileSize = mTextFileSize + " Byte";

            Tool.printLog("bitmapCreate:"+bitmapZoomDown);

            return bitmapZoomDown; // サムネイル
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Tool.printLog();

            // 表示更新判定(フラグメントの状態と表示Viewの状態)
            if((mDispUpdateOK == true) && (mPath.equals(mView.getTag()) == true)){

                // Runs on the UI thread. The bitmap is shown only if the fragment is resumed and
                // the view's tag still equals this task's path.
                ProgressBar progress = (ProgressBar)mView.findViewById(R.id.share_list_progress);
                progress.setVisibility(View.GONE);
                ImageView image = (ImageView)mView.findViewById(R.id.share_list_image);
                image.setImageBitmap(bitmap);
                image.setVisibility(View.VISIBLE);
                TextView tv = (TextView)mView.findViewById(R.id.share_list_text2); // 画像情報
                tv.setText(mTextImageInfo);
                tv = (TextView)mView.findViewById(R.id.share_list_text3); // ファイル情報
                tv.setText(mTextFileSize);

            }else{
                // 表示しない場合の解放処理
                if(bitmap != null){
                    // The bitmap is recycled because no view will ever hold it.
                    Tool.printLog("bitmapRecycle:"+bitmap);
                    bitmap.recycle();
                }
            }
        }
    }


    /* ***************
     * リスト選択ダイアログ
     * **************/
    public static class ShareDialog extends DialogFragment{

        /**
         * Tag used for the dialog's fragment transaction; `TAG_KEY_PATH` carries the full image
         * path in its arguments.
         */
        static final String TAG_STR_DIALOG = "FragmentShareShareDialog";

        static final String TAG_KEY_PATH = "path";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Tool.printLog();

            // ダイアログ引数の取得
            // 画像ファイルURIの設定
            Uri uri = Uri.fromFile(new File(getArguments().getString(TAG_KEY_PATH)));

            // 共有用アプリのインテント取得
            Intent intent = new Intent();
            // This intent is used only to find apps that accept an image sent as a stream; the one
            // actually launched is rebuilt in the click handler.
            intent.setType("image/*");
            intent.setAction(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM,  uri); // 画像ファイルをセットする

            PackageManager manager = getActivity().getPackageManager();
            // `MATCH_DEFAULT_ONLY` limits results to activities that accept the default category,
            // as an implicit launch would.
            List<ResolveInfo> appList = manager.queryIntentActivities(intent,
                                                    PackageManager.MATCH_DEFAULT_ONLY);

            // 表示名でソートし、リソルブ配列にする
            Collections.sort(appList, new ResolveInfo.DisplayNameComparator(manager));
            // The sorted list is copied into an array to feed the array adapter constructor.
            ResolveInfo [] infoList = new ResolveInfo [appList.size()];
            for(int i = 0; i < appList.size(); i++){
                infoList[i] = appList.get(i);
            }

            // 配列アダプターをつくる
            final ArrayAdapter<ResolveInfo> arrayAdapter = new ArrayAdapter<ResolveInfo>(getActivity(), 0,  infoList){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // Once the dialog is detached from its activity, resources and the inflater
                    // are unavailable, so the row is returned as given, possibly null.
                    if(getActivity() != null){

                        View view = convertView;

                        if(view == null){ // ビューが利用できない場合は新しく生成
                           view = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
                        }

                        // 表示情報設定
                        TextView text = (TextView)view.findViewById(android.R.id.text1);

                        // アイコンの大きさ分設定する
                        int size = getResources().getDimensionPixelSize(R.dimen.icon_min_size);
                        // The minimum height matches the icon size so an icon is never clipped by
                        // a short row.
                        text.setMinHeight(size);

                        ResolveInfo info = getItem(position);

                        // アプリ名とアイコンを設定
                        PackageManager manager = getActivity().getPackageManager();
                        String nameApp = info.loadLabel(manager).toString();
                        Drawable iconApp = info.loadIcon(manager);

                        text.setText(nameApp);

                        // アイコンを設定するには、ドローアブルの境界を設定する必要あり
                        if(iconApp != null){
                            // `setCompoundDrawables` draws nothing for a drawable without bounds,
                            // so the icon is given a square size here.
                            size = getResources().getDimensionPixelSize(R.dimen.icon_min_size);
                            iconApp.setBounds(
                                    0,
                                    0,
                                    size,
                                    size);
                        }
                        // テキストからアイコンまでの距離、及びアイコンの指定（位置）
                        size = getResources().getDimensionPixelSize(R.dimen.icon_text_padding);
                        text.setCompoundDrawablePadding(size);
                        // Places the icon to the left of the app name.
                        text.setCompoundDrawables(iconApp, null, null, null);

                        return view;
                    }else{
                        // メンバにアクセスできない
                    }

                    // Reached only when the activity is gone.
                    return convertView;
                }
            };

            // ダイアログを作成して返す
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // ダイアログの外見設定
            builder.setTitle(R.string.share_Select_Share_App); // タイトル設定

            // リストを表示させる
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogIf, int idx) {

                    // 実行ダイアログを閉じる
                    dismiss();

                    // 設定したアプリを呼び出す
                    Uri uriImage = Uri.fromFile(new File(getArguments().getString(TAG_KEY_PATH)));
                    // The adapter holds the same sorted array, so the clicked index maps to the
                    // app shown at that row.
                    ResolveInfo info = arrayAdapter.getItem(idx);

                    Tool.printLog("pn:"+info.activityInfo.packageName+"\nan:"+info.activityInfo.name);

                    // The send intent is rebuilt with the same type, action and stream as the one
                    // used for the query.
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(android.content.Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM,  uriImage);

                    // For this one package, a text body made from two string resources is added
                    // alongside the image.
                    if(info.activityInfo.packageName.equals("com.twitter.android")){
                        // ツイートを追加できる
                        String tweet = getString(R.string.app_tag)+ "\n" +getString(R.string.app_url) + "\n";
                        intent.putExtra(Intent.EXTRA_TEXT,  tweet); // 文面を入力する
                    }

                    // An explicit component sends the intent straight to the chosen activity, with
                    // no further system chooser.
                    ComponentName name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                    intent.setComponent(name); // アプリ設定

                    startActivity(intent); // アプリ起動

                }
            });

            // Cancel passes no listener; the button just closes the dialog, as does touching
            // outside it.
            builder.setNegativeButton(R.string.Cancel, null); // 否定ボタン

            // ダイアログ作成
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true); // ダイアログ範囲外のタッチでダイアログを消す

            return dialog;
        }

    }

    /* ***************
     * ボタンクリック確認ダイアログ
     * **************/
    public static class ButtonClickDialog extends DialogFragment{

        static final String TAG_STR_DIALOG = "FragmentShareButtonClickDialog";

        static final String TAG_KEY_ID = "tag"; // ダイアログの種類識別

        static final int TAG_ID_DEFAULT = 0; // デフォルトに戻すボタン


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Tool.printLog();

            // Icon 0 means no icon is set; title and message stay null for any id other than
            // `TAG_ID_DEFAULT`.
            int icon = 0;
            String title = null;
            String message = null;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // 渡されたIDでダイアログの内容を分岐
            int id = getArguments().getInt(TAG_KEY_ID);

            // Only `TAG_ID_DEFAULT` has content. Any other id gives a dialog with no title or
            // message, whose OK does nothing.
            do{
                switch(id){
                case TAG_ID_DEFAULT:
                    title = getString(R.string.share_Save_Folder);
                    message = getString(R.string.A_you_sure);
                    break;
                default:
                    // 在りえない
                    break;
                }
            }while(false);

            // ダイアログの外見設定
            builder.setIcon(icon);
            builder.setTitle(title);
            builder.setMessage(message);

            builder.setNegativeButton(R.string.Cancel, null); // 無し
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogIf, int index) {

                    // 選択されたボタンIDで処理を分岐
                    int id = getArguments().getInt(TAG_KEY_ID);

                    // The id is read again from the arguments, so the handler follows the same
                    // argument the dialog was built from.
                    switch(id){
                    case TAG_ID_DEFAULT:
                        Global global = (Global)getActivity().getApplication();
                        // The fragment is found only if it was added under `TAG_STR_FRAGMENT`; if
                        // not, the OK press has no effect.
                        FragmentShare fragment = (FragmentShare)getActivity().getSupportFragmentManager().findFragmentByTag(TAG_STR_FRAGMENT);
                        // `setFolder` releases the current bitmaps, switches to the save folder
                        // and rescans it at once.
                        if(fragment != null){
                            fragment.setFolder(global.mSaveFolderPath);
                        }
                        break;
                    default:
                        // 在りえない
                        break;
                    }
                }
            });

            // ダイアログ作成
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true); // ダイアログ範囲外のタッチでダイアログを消す

            return dialog;
        }
    }
}
