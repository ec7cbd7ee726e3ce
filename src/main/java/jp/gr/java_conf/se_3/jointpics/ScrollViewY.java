/*
 * A vertical scroll view that turns touch gestures into scrolling on both axes. dispatchTouchEvent
 * feeds each event to a GestureDetector, whose listener turns scroll, fling and down gestures into
 * setMove, startAutoScroll and stopAutoScroll. Each of those acts on this view's vertical position
 * and passes the horizontal part to the ScrollViewX linked through setViewX; without that link
 * only vertical motion is applied. Like ScrollViewX, the position is a float in mPos that onDraw
 * animates during a one-second decelerating glide, clamps and applies with scrollTo.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

/* *********************************************************************
 * Y軸用 スクロール クラス
 ******************************************************************** */
public class ScrollViewY extends ScrollView {
	/* *********************************************************************
	 * 定数
	 ******************************************************************** */
	static final int TIME_AS = 1000;					// 自動スクロール時間(msec)

	/* *********************************************************************
	 * インスタンス変数
	 ******************************************************************** */
	float mPos;											// スクロール位置
	DecelerateInterpolator mAsInterpolator;				// スクロール補間
	/**
	 * 0 means idle, 1 means a glide was requested and still needs its start time, and 2 means a
	 * glide is running.
	 */
	int mAsMode;										// 自動スクロール モード
	float mAsSpeed;										// 自動スクロール 開始速度
	float mAsStartPos;									// 自動スクロール 開始時の位置
	long mAsStartTime;									// 自動スクロール 開始時の時間

	/**
	 * Optional partner view; each method that uses it checks it for null first.
	 */
	ScrollViewX mViewX;									// X軸用スクロール
	GestureDetector mGd;								// ジェスチャー

	/* *********************************************************************
	 * コンストラクタ
	 ******************************************************************** */
	public ScrollViewY(Context context, AttributeSet attrs) {
		super(context, attrs);

		mGd = new GestureDetector(context, new MySimpleOnGestureListener());
		// Long presses are turned off so holding a finger still before dragging does not end the
		// gesture as a long press.
		mGd.setIsLongpressEnabled(false);

		mPos = 0;											// スクロール位置
		mAsInterpolator = new DecelerateInterpolator();		// スクロール補間
		mAsMode = 0;										// 自動スクロール モード
		mViewX = null;										// X軸用スクロール
	}

	/* *********************************************************************
	 * X軸用スクロールのセット
	 * ======================================================================
	 * @param sv	X軸用スクロール
	 ******************************************************************** */
	void setViewX(ScrollViewX sv) {
		// The link goes one way only: this view drives the horizontal view.
		mViewX = sv;
	}

	/* *********************************************************************
	 * タッチイベント処理
	 ******************************************************************** */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Swallows touches that reach this view so ScrollView's own drag and fling handling never
		// moves it; scrolling comes only from the gesture listener.
		return true;
	}

	/* *********************************************************************
	 * タッチイベント処理
	 * ======================================================================
	 * @param ev	イベント
	 * @return		処理の優先度
	 ******************************************************************** */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The listener's callbacks all return false, so the event is normally also passed on
		// through the usual dispatch below.
		if(mGd.onTouchEvent(ev)) {
			return true;
		} else {
			// Normal dispatch sends the event to the children and then to onTouchEvent above,
			// which consumes it.
			return super.dispatchTouchEvent(ev);
		}
	}

	/* *********************************************************************
	 * スクロール範囲の制限
	 ******************************************************************** */
	void checkPosLimit() {
		// Scrollable height is the content height minus the view height; for example 3000 and 1920
		// allow mPos from 0 to 1080, and shorter content pins it at 0.
		int vrange = computeVerticalScrollRange() - getHeight();
		if(vrange > 0) {
			if(mPos > vrange) {
				mPos = vrange;
			}
			if(mPos < 0) {
				mPos = 0;
			}
		} else {
			mPos = 0;
		}
	}

	/* *********************************************************************
	 * スクロール
	 * ======================================================================
	 * @param x		X軸移動量
	 * @param y		Y軸移動量
	 ******************************************************************** */
	void setMove(float x, float y) {
		// Stops the glides on both axes before applying the drag.
		stopAutoScroll();

		if(mViewX != null) {
			// The horizontal part is handed to the linked view, which clamps it against its own
			// width.
			mViewX.setMove(x);
		}

	    mPos += y;
	    checkPosLimit();
		invalidate();
	}

	/* *********************************************************************
	 * 自動スクロール 停止
	 ******************************************************************** */
	void stopAutoScroll() {
		// Stopping also reaches the linked view, so a touch halts both axes together.
		if(mViewX != null) {
			mViewX.stopAutoScroll();
		}

	    mAsMode = 0;
	}

	/* *********************************************************************
	 * 自動スクロール スタート
	 * ======================================================================
	 * @param x		X軸スピード
	 * @param y		Y軸スピード
	 ******************************************************************** */
	void startAutoScroll(float x, float y) {
		if(mViewX != null) {
			mViewX.startAutoScroll(x);
		}

	    mAsMode = 1;
	    // Only the vertical speed is kept here; the horizontal speed has already gone to the
	    // linked view.
	    mAsSpeed = y;
	    invalidate();
	}

	/* *********************************************************************
	 * ジェスチャ処理クラス
	 ******************************************************************** */
	class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		/* *********************************************************************
		 * スクロールイベント
		 * ======================================================================
		 * @param e1						开始点
		 * @param e2						结束点
		 * @param distanceX					X軸移動量
		 * @param distanceY					Y軸移動量
		 * @return							処理の優先度
		 ******************************************************************** */
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The distances are the previous point minus the current point, so adding them to the
			// position makes the content follow the finger.
			setMove(distanceX, distanceY);
			return false;
		}

		/* *********************************************************************
		 * フリングイベント
		 * ======================================================================
		 * @param e1						开始点
		 * @param e2						结束点
		 * @param velocityX					X軸移動速度
		 * @param velocityY					Y軸移動速度
		 * @return							処理の優先度
		 ******************************************************************** */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Velocities in pixels per second become the glide speeds; a positive velocity lowers
			// the position during the glide, matching the drag direction.
			startAutoScroll(velocityX, velocityY);
			return false;
		}

		/* *********************************************************************
		 * ダウンイベント
		 * ======================================================================
		 * @param e							イベント
		 * @return							処理の優先度
		 ******************************************************************** */
		public boolean onDown(MotionEvent e) {
			// Any new touch stops a running glide, so the user can catch the content mid-glide.
			stopAutoScroll();
			return false;
		}
	}

	/* *********************************************************************
	 * 共通 描画処理
	 * ======================================================================
	 * @param canvas	キャンパス
	 ******************************************************************** */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float ratio, at;
		long time;

		switch(mAsMode) {
		case 0:
			// NOP
			break;

		case 1:
			// 準備開始
			mAsStartTime = System.currentTimeMillis();							// 自動スクロール 開始時の時間
			mAsStartPos = mPos;													// 自動スクロール 開始時の位置
			mAsMode++;
			// through

		case 2:
			// 移動
			time = System.currentTimeMillis() - mAsStartTime;
			// Fraction of the 1000 ms glide that has passed, clamped to the range 0 to 1.
			ratio = (float)((double)time / (double)TIME_AS);
			if(ratio < 0) {
				ratio = 0;
			}
			if(ratio > 1) {
				ratio = 1;
			}
			at = mAsInterpolator.getInterpolation(ratio);
			// Same formula as the horizontal view; for example speed -3000 at ratio 0.5 gives at =
			// 0.75 and mPos = start + 1125.
			mPos = mAsStartPos - mAsSpeed * at / 2;
			// Keeps redrawing until 1000 ms have passed; the last frame falls through to the
			// default case, which sets the mode back to 0.
			if(time < TIME_AS) {
				invalidate();
				break;
			}
			// through

		default:
			// 終了
			mAsMode = 0;
			break;
		}

		// 範囲チェック
		checkPosLimit();

		// Applied only when the whole-pixel position differs from the current vertical scroll.
		if((int)mPos != this.getScrollY()) {
			scrollTo(0, (int)mPos);
		}
	}
}
