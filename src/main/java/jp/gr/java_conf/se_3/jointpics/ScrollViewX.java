/*
 * A horizontal scroll view that ignores its own touches and is moved only through setMove and
 * startAutoScroll. Its position is kept as a float in mPos: setMove shifts and clamps it, and
 * startAutoScroll begins a one-second decelerating glide. onDraw advances the glide, invalidates
 * again until the glide ends, clamps the position and applies it with scrollTo.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;

/* *********************************************************************
 * X軸用 スクロール クラス
 ******************************************************************** */
public class ScrollViewX extends HorizontalScrollView {
	/* *********************************************************************
	 * 定数
	 ******************************************************************** */
	static final int TIME_AS = 1000;					// 自動スクロール時間(msec)

	/* *********************************************************************
	 * インスタンス変数
	 ******************************************************************** */
	float mPos = 0;										// スクロール位置
	/**
	 * Default factor, so the curve is 1-(1-t)^2 and the glide slows towards its end.
	 */
	DecelerateInterpolator mAsInterpolator = new DecelerateInterpolator();	// スクロール補間
	/**
	 * 0 means idle, 1 means a glide was requested and still needs its start time, and 2 means a
	 * glide is running.
	 */
	int mAsMode = 0;									// 自動スクロール モード
	float mAsSpeed;										// 自動スクロール 開始速度
	float mAsStartPos;									// 自動スクロール 開始時の位置
	long mAsStartTime;									// 自動スクロール 開始時の時間

	/* *********************************************************************
	 * コンストラクタ
	 ******************************************************************** */
	public ScrollViewX(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/* *********************************************************************
	 * タッチイベント処理
	 ******************************************************************** */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every touch is consumed without reaching HorizontalScrollView, so its own drag and fling
		// handling never runs.
		return true;
	}

	/* *********************************************************************
	 * スクロール範囲の制限
	 ******************************************************************** */
	void checkPosLimit() {
		// Scrollable width is the content width minus the view width; for example 1500 and 1080
		// allow mPos from 0 to 420, and content no wider than the view pins it at 0.
		int hrange = computeHorizontalScrollRange() - getWidth();
		if(hrange > 0) {
			if(mPos > hrange) {
				mPos = hrange;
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
	 ******************************************************************** */
	void setMove(float x) {
		// A direct move cancels any running glide so the two don't fight over mPos.
		stopAutoScroll();

	    mPos += x;
	    checkPosLimit();
		invalidate();
	}

	/* *********************************************************************
	 * 自動スクロール 停止
	 ******************************************************************** */
	void stopAutoScroll() {
	    mAsMode = 0;
	}

	/* *********************************************************************
	 * 自動スクロール スタート
	 * ======================================================================
	 * @param x		スピード
	 ******************************************************************** */
	void startAutoScroll(float x) {
	    mAsMode = 1;
	    mAsSpeed = x;
	    // The glide only starts in onDraw, which reads the start time and start position there.
	    invalidate();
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
			// 準備
			mAsStartTime = System.currentTimeMillis();
			mAsStartPos = mPos;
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
			// Covers half the speed value in total, subtracted from the start; for example speed
			// 2000 at ratio 0.5 gives at = 0.75 and mPos = start - 750, and at the end mPos =
			// start - 1000.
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

		// Clamping and scrolling run on every draw, so a range that shrinks also pulls the view
		// back; scrollTo is called only when the whole-pixel position changes.
		if((int)mPos != this.getScrollX()) {
			scrollTo((int)mPos, 0);
		}
	}
}
