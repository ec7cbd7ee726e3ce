/*
 * Settings screen for saving the joint image: folder, sub-folder flag, quality and file type are
 * all kept in Global. Every change is persisted with saveWrite and followed by update, which
 * redraws the screen from Global and from the bitmap held in mBitmap. onResume takes the joint
 * bitmap from Global to show its size, or starts the joint task through MainActivity when its
 * status is STATUS_INIT; both are skipped while the main error dialog is showing. The
 * reset-to-default and save buttons open ButtonClickDialog for confirmation, and that dialog finds
 * this fragment by its tag. SaveResultDialog shows the saved file's path and size from Global.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;

public class FragmentSave extends Fragment {

    final static String TAG_STR_FRAGMENT = "FragmentSave";

    //--- variables ---
    boolean mIsCreate;
    /**
     * Only used to show the width and height; onPause clears it and onResume sets it again from
     * Global.
     */
    Bitmap  mBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Tool.printLog();
        super.onCreate(savedInstanceState);

        ((Global)getActivity().getApplication()).gaSendScreenName(TAG_STR_FRAGMENT);

        // Stays true from onCreate until the first onResume; it is only logged and reset.
        mIsCreate = true;
        mBitmap = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Tool.printLog();
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tool.printLog();
        View view = inflater.inflate(R.layout.fg_save, container, false);

        //--- Default ---
        Button buttonDefault = (Button)view.findViewById(R.id.save_button_default);
        // The button only asks for confirmation; the reset happens in ButtonClickDialog's OK
        // handler.
        buttonDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //--- 確認ダイアログ表示 ---
                Bundle args = new Bundle();
                args.putInt( ButtonClickDialog.TAG_KEY_ID, ButtonClickDialog.TAG_ID_DEFAULT);
                ButtonClickDialog dialog = new ButtonClickDialog();
                dialog.setArguments(args);
                dialog.show(getActivity().getSupportFragmentManager(), ButtonClickDialog.TAG_STR_DIALOG);
            }
        });

        //--- change folder ---
        Button buttonChangeFolder = (Button)view.findViewById(R.id.save_button_change_folder);
        buttonChangeFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global global = (Global)getActivity().getApplication();
                Bundle args = new Bundle();
                // TAG_ID_SAVE and the current save folder path are passed to the folder dialog
                // through its arguments.
                args.putInt(SelectFolderDialog.TAG_KEY_ID, SelectFolderDialog.TAG_ID_SAVE);
                args.putString(SelectFolderDialog.TAG_KEY_PATH, global.mSaveFolderPath);
                SelectFolderDialog dialog = new SelectFolderDialog();
                dialog.setArguments(args);
                dialog.show(getActivity().getSupportFragmentManager(), SelectFolderDialog.TAG_STR_DIALOG);
            }
        });

        //--- sub folder ---
        CheckBox checkBoxSubFolder = (CheckBox)view.findViewById(R.id.save_check_box_sub_folder);
        checkBoxSubFolder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Global global = (Global)getActivity().getApplication();
                global.mSaveSubFolder = isChecked;
                //--- remove last folder from path ---
                if(global.mSaveSubFolder == false){
                    // Unchecking runs saveRemoveLastFolder before the path is recalculated;
                    // checking only recalculates it.
                    global.saveRemoveLastFolder();
                }
                //--- 設定更新 ---
                global.saveCalcFolderPath();
                global.saveWrite();
                update();
            }
        });

        //--- quality ---
        SeekBar seekBarQuality = (SeekBar)view.findViewById(R.id.save_seekbar_quality);
        // The bar has steps 0 to 20, and each step is worth SAVE_QUALITY_DELTA. The secondary
        // marker at step 14 shows the default position, 14 × SAVE_QUALITY_DELTA.
        seekBarQuality.setMax( 20);
        seekBarQuality.setSecondaryProgress( 14);// Default位置
        seekBarQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                //--- 設定更新 ---
                Global global = (Global)getActivity().getApplication();
                // The stored quality is always a whole number of steps: step × SAVE_QUALITY_DELTA.
                global.mSaveQuality = progress * Global.SAVE_QUALITY_DELTA;
                global.saveWrite();
                update();
            }
        });

        //--- quality reduce ---
        Button qualityMButton = (Button)view.findViewById(R.id.save_button_quality_m);
        qualityMButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //--- 設定更新 ---
                Global global = (Global)getActivity().getApplication();
                // One step down, never below 0.
                global.mSaveQuality -= Global.SAVE_QUALITY_DELTA;
                if(global.mSaveQuality < 0){
                    global.mSaveQuality = 0;
                }
                global.saveWrite();
                update();
            }
        });

        //--- quality to increase ---
        Button qualityPButton = (Button)view.findViewById(R.id.save_button_quality_p);
        qualityPButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //--- 設定更新 ---
                Global global = (Global)getActivity().getApplication();
                global.mSaveQuality += Global.SAVE_QUALITY_DELTA;
                // One step up, never above SAVE_QUALITY_MAX.
                if(global.mSaveQuality > Global.SAVE_QUALITY_MAX){
                    global.mSaveQuality = Global.SAVE_QUALITY_MAX;
                }
                global.saveWrite();
                update();
            }
        });

        // 保存ファイル種別
        RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.save_radio_group_file_type);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //--- 設定更新 ---
                Global global = (Global)getActivity().getApplication();
                // 0 means the JPEG radio button and 1 means any other button; update uses the same
                // codes to restore the check.
                if(checkedId == R.id.save_radio_button_file_type_jpg){
                    global.mSaveFileType = 0;
                }else{
                    global.mSaveFileType = 1;
                }

                global.saveWrite();
                update();
            }
        });

        //--- save ---
        Button buttonSave = (Button)view.findViewById(R.id.save_button_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //--- 確認ダイアログ表示 ---
                Bundle args = new Bundle();
                args.putInt( ButtonClickDialog.TAG_KEY_ID, ButtonClickDialog.TAG_ID_SAVE);
                ButtonClickDialog dialog = new ButtonClickDialog();
                dialog.setArguments(args);
                dialog.show(getActivity().getSupportFragmentManager(), ButtonClickDialog.TAG_STR_DIALOG);
            }
        });
        return view;
    }

    @Override
    public void onResume(){
        Tool.printLog( "mIsCreate=" + mIsCreate);
        super.onResume();

        if(mIsCreate){
            mIsCreate = false;
        }
        //--- ERROR ---
        MainActivity.ErrorDialog dialog = (MainActivity.ErrorDialog) getActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_STR_ERROR_DIALOG);
        // While the main error dialog is showing, no bitmap is taken and no joint task is started.
        if(dialog == null){
            Global global = (Global)getActivity().getApplication();
            if(global.mJointBitmap != null){
                setBitmap(global.mJointBitmap);
            }else{
                // The joint task is started only from STATUS_INIT, so a task that is running or
                // has already ended is not started again here.
                if(global.mJointTaskStatus == JointTask.STATUS_INIT){
                    ((MainActivity)getActivity()).JointTaskExec();
                }
            }
        }
        update();
    }

    @Override
    public void onPause(){
        Tool.printLog();
        super.onPause();

        // Drops the reference so this fragment does not keep the bitmap while paused; onResume
        // takes it from Global again.
        mBitmap = null;
    }

    void setBitmap( Bitmap bitmap){
        Tool.printLog();
        mBitmap = bitmap;
        update();
    }

    void setFolder(String path){
        Tool.printLog();
        Global global = (Global)getActivity().getApplication();
        // The path is stored before saveCalcFolderPath runs, so the calculation uses the new
        // folder; only then is it persisted.
        global.mSaveFolderPath = path;
        global.saveCalcFolderPath();
        global.saveWrite();
        update();
    }

    /**
     * update gui
     * 
     */
    void update(){
        Activity activity = getActivity();
        // Views are looked up through the activity, so the method does nothing while the fragment
        // is detached.
        if(activity != null){
            Global global = (Global)activity.getApplication();
            //--- 画面設定 ---
            TextView saveText = (TextView)activity.findViewById(R.id.save_text);
            String text;
            if(mBitmap == null){
                text = getString(R.string.No_data);
            }else{
                // Shows the pixel size as width x height, for example 1200x800.
                text = mBitmap.getWidth() + "x" + mBitmap.getHeight();
            }
            saveText.setText( text);

            //--- 保存場所 ---
            TextView textViewFolder = (TextView)activity.findViewById(R.id.save_text_view_folder);
            textViewFolder.setText(global.mSaveFolderPath);
            //--- サブフォルダ ---
            CheckBox checkBoxSubFolder = (CheckBox)activity.findViewById(R.id.save_check_box_sub_folder);
            checkBoxSubFolder.setChecked(global.mSaveSubFolder);

            //--- 圧縮率 ---
            TextView textViewQuality = (TextView)activity.findViewById(R.id.save_text_view_quality);
            textViewQuality.setText("" + global.mSaveQuality);
            SeekBar seekbarQuality = (SeekBar)activity.findViewById(R.id.save_seekbar_quality);
            // The position is found by integer division, so a quality between steps rounds down to
            // the lower step.
            seekbarQuality.setProgress(global.mSaveQuality / Global.SAVE_QUALITY_DELTA);

            // 保存ファイル種別
            switch(global.mSaveFileType){
            // A file type other than 0 or 1 leaves the radio buttons as they are.
            case 0: ((RadioButton) activity.findViewById(R.id.save_radio_button_file_type_jpg)).setChecked(true);   break;
            case 1: ((RadioButton) activity.findViewById(R.id.save_radio_button_file_type_png)).setChecked(true);   break;
            default:
                break;
            }
        }
    }

    void showSaveResultDialog(){
        SaveResultDialog dialog = new SaveResultDialog();
        dialog.show(getActivity().getSupportFragmentManager(), SaveResultDialog.TAG_STR_DIALOG);
    }

    //--- ボタン確認ダイアログ ---
    public static class ButtonClickDialog extends  DialogFragment {

        //--- constants ---
        final static int TAG_ID_DEFAULT = 0;//Default
        final static int TAG_ID_SAVE    = 1;//Save

        final static String TAG_KEY_ID        = "tag";
        final static String TAG_STR_DIALOG = "FragmentSaveButtonClickDialog";

        //--- variables ---
        FragmentSave mFragmentSave;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Tool.printLog();
            // Finds the save fragment by TAG_STR_FRAGMENT, so that fragment must have been added
            // under that tag.
            mFragmentSave = (FragmentSave)getActivity().getSupportFragmentManager().findFragmentByTag(FragmentSave.TAG_STR_FRAGMENT);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            //--- id ---
            int tag = getArguments().getInt(TAG_KEY_ID);
            switch(tag){
            case TAG_ID_DEFAULT:
                builder.setTitle(   R.string.save_Default);
                builder.setMessage( R.string.A_you_sure);
                builder.setNegativeButton(R.string.Cancel, null);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //--- save data to default ---
                        Global global = (Global)getActivity().getApplication();
                        global.saveSetDefault();
                        mFragmentSave.update();
                    }
                });
                break;

            case TAG_ID_SAVE:
                Global global = (Global)getActivity().getApplication();
                builder.setTitle(R.string.save_Save);
                // Without a joint bitmap, the dialog shows only a message and an OK button, so no
                // save can be started.
                if(global.mJointBitmap == null){
                    builder.setMessage( R.string.No_data);
                    builder.setPositiveButton(R.string.OK, null);
                }else{
                    builder.setMessage( R.string.A_you_sure);
                    builder.setNegativeButton(R.string.Cancel, null);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //--- save image ---
                            ((MainActivity)getActivity()).SaveTaskExec();
                        }
                    });
                }
                break;
            }
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside( true);
            return dialog;
        }
    }

    //--- 保存結果ダイアログ ---
    public static class SaveResultDialog extends  DialogFragment {

        final static String TAG_STR_DIALOG = "FragmentSaveSaveResultDialog";

        //--- variables ---
        FragmentSave mFragmentSave;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Tool.printLog();
            mFragmentSave = (FragmentSave)getActivity().getSupportFragmentManager().findFragmentByTag(FragmentSave.TAG_STR_FRAGMENT);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.save_Save_Completed);
            Global global = (Global)getActivity().getApplication();
            NumberFormat formatter = NumberFormat.getNumberInstance();
            // The message shows the saved path, a blank line, and the size in bytes with the
            // locale's digit grouping, for example 1,234,567 Byte.
            String msg = global.mSaveTaskFilePath + "\n\n" + formatter.format(global.mSaveTaskFileSize) + " Byte";
            builder.setMessage( msg);
            builder.setPositiveButton(R.string.OK, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside( true);
            return dialog;
        }
    }
}
