/*
 * Shows a zoomable bitmap view with zoom and fit-center buttons, plus a text label giving the
 * image size and scale. On resume, unless the error dialog is showing, it shows the application's
 * joined bitmap, or starts the joint task when no bitmap exists yet and the task status is
 * initial. On pause it removes the bitmap from the view, and the next resume supplies it again.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ZoomControls;

public class FragmentView extends Fragment
{
	final static String TAG_STR_FRAGMENT = "FragmentView";
	/**
	 * Set in onCreate and cleared on the first onResume; in this code it is only logged.
	 */
	boolean mIsCreate;
	BitmapView mBitmapView;
	TextView mTextView;
	
	public void onCreate(Bundle savedInstanceState)
	{
		Tool.printLog();
		super.onCreate(savedInstanceState);
		((Global) getActivity().getApplication()).gaSendScreenName(TAG_STR_FRAGMENT);
		mIsCreate = true;
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		Tool.printLog();
		super.onSaveInstanceState(outState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Tool.printLog();
		View view = inflater.inflate(R.layout.fg_view, container, false);
		{
			// Zoom
			ZoomControls zoomControls = (ZoomControls) view.findViewById(R.id.view_zoom_controls);
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					mBitmapView.zoom(3);
				}
			});
			zoomControls.setOnZoomInClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					mBitmapView.zoom(1);
				}
			});
			
			// Fit center
			Button buttonFitCenter = (Button) view.findViewById(R.id.view_button_fit_center);
			buttonFitCenter.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					mBitmapView.zoom(0);
				}
			});
			
			// Text (info)
			mTextView = (TextView) view.findViewById(R.id.view_text);
			
			// BitmapView
			mBitmapView = (BitmapView) view.findViewById(R.id.view_bitmap_view);
			// The view starts empty, so the label reads "No data" until onResume passes a bitmap.
			mBitmapView.setBitmap(null);
			mBitmapView.setDispInfoCallback(new BitmapView.DispInfoCallback()
			{
				public void exec()
				{
					String str = "";
					if (mBitmapView.mBitmap == null)
					{
						str = getString(R.string.No_data);
					}
					else
					{
						str += mBitmapView.mBmpSX + "x" + mBitmapView.mBmpSY + "\n";
						// The scale becomes a percentage; whole values print plainly and others
						// with three decimals, for example 0.25 gives "25%" and 0.123456 gives
						// "12.346%".
						float v = mBitmapView.mScale * 100;
						int i = (int) v;
						if (i == v)
						{
							str += i;
						}
						else
						{
							str += String.format("%.3f", v);
						}
						str += "%";
					}
					mTextView.setText(str);
				}
			});
		}
		return view;
	}
	
	public void onResume()
	{
		Tool.printLog("mIsCreate=" + mIsCreate);
		super.onResume();
		if (mIsCreate)
		{
			mIsCreate = false;
		}
		// ダイアログ表示されている場合はデータ設定しない
		if (getActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_STR_ERROR_DIALOG) == null)
		{
			Global global = (Global) getActivity().getApplication();
			if (global.mJointBitmap != null)
			{
				setBitmap(global.mJointBitmap);
			}
			else if (global.mJointTaskStatus == JointTask.STATUS_INIT)
			{
				((MainActivity) getActivity()).JointTaskExec();
			}
		}
	}
	
	public void onPause()
	{
		Tool.printLog();
		super.onPause();
		// Clears the view's bitmap while the fragment is not visible.
		setBitmap(null);
	}
	
	void setBitmap(Bitmap bm)
	{
		Tool.printLog();
		mBitmapView.setBitmap(bm);
		// Redraws right away so the view shows the new bitmap, or none.
		mBitmapView.invalidate();
	}
}
