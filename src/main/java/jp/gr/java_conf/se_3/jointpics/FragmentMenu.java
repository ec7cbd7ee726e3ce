/*
 * Tab bar with five image buttons that keeps the selected tab as a number from 1 to 5, equal to
 * the button's index in BUTTON_IDS plus one. The selection survives state saves through the
 * "select" key and defaults to SETTING. A click on a different tab stores it, redraws all buttons
 * and reports the new number through SelectCallback. Redrawing marks the chosen button as selected
 * and makes it taller by a margin.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class FragmentMenu extends Fragment {

    //--- constants ---
    final static int SETTING = 1;
    final static int EDIT    = 2;
    final static int VIEW    = 3;
    final static int SAVE    = 4;
    final static int SHARE   = 5;

    /**
     * The order must match the constants. The button at index i-1 gets tag i, so index 0 is
     * SETTING (1) and index 4 is SHARE (5).
     */
    final static int[] BUTTON_IDS = {
        R.id.tab_button_setting,
        R.id.tab_button_edit,
        R.id.tab_button_view,
        R.id.tab_button_save,
        R.id.tab_button_share,
        };

    final static String TAG_STR_FRAGMENT = "FragmentMenu";

    //--- variables ---
    int          mSelect;
    SelectCallback mSelectCallback;

    /**
     * 選択をセットする
     * 
     * @param select {SETTING,EDIT,VIEW,SAVE,SHARE}
     */
    void setSelect(int select){
        // Changes the selection without calling the callback. The buttons are redrawn only when
        // the view exists; otherwise onCreateView applies the value later.
        mSelect = select;
        if(getView() != null){
            update();
        }
    }

    /**
     * 選択を取得する
     * @return 選択{SETTING,EDIT,VIEW,SAVE,SHARE}
     */
    int getSelect(){
        return mSelect;
    }

    /**
     * call back set
     * 
     * @param callback SelectCallback
     */
    void setSelectCallback(SelectCallback callback){
        mSelectCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((Global)getActivity().getApplication()).gaSendScreenName(TAG_STR_FRAGMENT);

        if(savedInstanceState != null){
            mSelect = savedInstanceState.getInt( "select");
        }
        //--- 初期化 ---
        if(mSelect == 0){
            // 0 means nothing has been set, either by setSelect or by saved state, so the first
            // tab is used.
            mSelect = SETTING;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("select",  mSelect);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg_menu, container, false);

        for(int i = 1; i <= BUTTON_IDS.length; i++){
            ImageButton imageButton = (ImageButton) view.findViewById(BUTTON_IDS[i-1]);
            // The tag holds the tab number as a boxed Integer, which mClickListener reads back.
            imageButton.setTag(i);
            SetLayoutImageButton(imageButton, mSelect == i);
            imageButton.setOnClickListener(mClickListener);
        }

        return view;
    }

    // 共通クリックイベント
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the 1-based tab number set in onCreateView.
            int select = (Integer)view.getTag();
            click(select);
        }
    };

    /**
     * 選択変更
     * 
     * @param select
     */
    void click(int select){
        Tool.printLog("menu click:" + select);
        // A click on the tab that is already selected changes nothing and does not call the
        // callback.
        if(mSelect != select){
            mSelect = select;
            // メニュー表示更新
            update();
            if(mSelectCallback != null){
                mSelectCallback.exec(mSelect);
            }
        }
    }

    /**
     * set height and selected state of a tab button
     * 
     * @param imageButton tab button
     * @param shown true if the button is selected
     */
    void SetLayoutImageButton(ImageButton imageButton, boolean shown){
        // The selected button is taller by the margin; for example, a 48 px base with an 8 px
        // margin gives 56 px, while the other buttons keep 48 px.
        int height = getResources().getDimensionPixelSize(R.dimen.tab_button_size_y);
        int margin = 0;
        if(shown){
            margin = getResources().getDimensionPixelSize(R.dimen.tab_button_vertical_margin);
            height += margin;
        }
        // The cast requires each button's parent to be a LinearLayout.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)imageButton.getLayoutParams();
        param.height = height;
        imageButton.setLayoutParams(param);
        imageButton.setSelected(shown);
    }

    /**
     * update gui
     * 
     */
    void update(){
        for(int i = 1; i <= BUTTON_IDS.length; i++){
            // Requires an existing view. setSelect checks for one, and click comes from a button
            // inside the view.
            ImageButton imageButton = (ImageButton) getView().findViewById(BUTTON_IDS[i-1]);
            SetLayoutImageButton(imageButton, mSelect == i);
        }
    }

    //--- call back ---
    interface SelectCallback {
        /**
         * Receives the new tab number, 1 to 5, only when the selection actually changed.
         */
        void exec(int select);
    }
}
