/*
 * Shows one bitmap in a view you can pan and zoom, over a checkerboard background. Touches go to a
 * GestureDetector whose listener moves the viewing position (mBmpPX/mBmpPY, in bitmap pixels),
 * steps the scale on double tap, or starts a fling animation by setting mAsMode to 1. onDraw
 * records the canvas size each time. On the first draw with a bitmap (mScale 0) it only picks a
 * starting scale; later draws call drawTarget, which moves the fling along, clamps the position
 * and copies the visible part of the bitmap. zoom does nothing until onDraw has stored a nonzero
 * canvas size.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * ビットマップを表示するビューのクラスです。<br>
 * 
 */
public class BitmapView extends View
{

  /**
   * Turns gestures into changes of position, scale or animation mode, and asks for a redraw where
   * needed; every handler returns true so the detector goes on getting the gesture.
   */
  class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener
  {
    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
      // Steps to the next larger scale in the list that zoom builds; at the largest it wraps back
      // to the smallest.
      zoom(2);

      return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
      return true;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
      // A new touch stops any running fling, because drawTarget moves the position only in modes 1
      // and 2.
      mAsMode = 0;

      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
      mAsMode = 1;
      // Velocity in screen pixels per second is divided by the scale to give bitmap pixels;
      // drawTarget moves the view by half of it in total, e.g. 2000 px/s at scale 2 gives 1000,
      // which is a 500 bitmap-pixel glide.
      mAsSpeedX = velocityX / mScale;
      mAsSpeedY = velocityY / mScale;
      invalidate();

      return true;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
      // Scroll distances are screen pixels, positive when the finger moves left or up, so dividing
      // by the scale and adding them moves the view the other way from the finger.
      mBmpPX += distanceX / mScale;
      mBmpPY += distanceY / mScale;
      checkPosLimit();
      invalidate();

      return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
      return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
      return true;
    }


  }

  /** アニメーションモード */
  int mAsMode = 0;

  /** 減速アニメーション制御用 */
  DecelerateInterpolator mAsInterpolator;

  /** アニメーション開始時間 */
  long mAsStartTime;
  /** アニメーション用:閲覧位置Ｘ */
  float mAsStartPX;
  /** アニメーション用:閲覧位置Ｙ */
  float mAsStartPY;

  /** アニメーション用:移動速度Ｘ */
  float mAsSpeedX;
  /** アニメーション用:移動速度Ｙ */
  float mAsSpeedY;

  // アニメーション用定数
  /** アニメーションモード時間(ms) */
  static final int TIME_AS = 1000;

  /** タッチイベント処理クラス */
  GestureDetector mGd;

  /** 縮尺 */
  float mScale;

  /** 縮尺上限 */
  float mScaleMax;

  /** 縮尺下限 */
  float mScaleMin;

  /** 表示元画像 */
  Bitmap mBitmap;

  /** 閲覧位置Ｘ(ビットマップ) */
  float mBmpPX;

  /** 閲覧位置Ｙ(ビットマップ) */
  float mBmpPY;

  /** ビットマップ画像Ｘサイズ */
  int mBmpSX;

  /** ビットマップ画像Ｙサイズ */
  int mBmpSY;

  /** キャンバスＸサイズ */
  int mCanvasSX;

  /** キャンバスＹサイズ */
  int mCanvasSY;

  /** 情報表示のコールバック */
  DispInfoCallback mDispInfoCallback;

  /** 情報表示のコールバックインターフェース */
  interface DispInfoCallback
  {
    public void exec();
  }

  /**
   * コンストラクタ<br>
   * @param context アクティビティのコンテキスト
   * @param attrs 属性
   */
  public BitmapView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    Tool.printLog();

    mGd = new GestureDetector(context, new MySimpleOnGestureListener());
    mGd.setIsLongpressEnabled(false);

    mBmpPX = 0;
    mBmpPY = 0;

    mAsInterpolator = new DecelerateInterpolator();

    mAsMode = 0;

    mBitmap = null;

    // Zero means that no scale has been chosen yet; onDraw checks for it to set the starting zoom.
    mScale = 0;

    mDispInfoCallback = null;

  }

  /**
   * ビットマップ・セット<br>
   * @param bitmap ビットマップ画像
   */
  public void setBitmap(Bitmap bitmap)
  {
    Tool.printLog("sdk=" + Build.VERSION.SDK_INT);

    mBitmap = bitmap;

    if (mBitmap == null) {
      Tool.printLog("bitmap:null");
    } else {
      mBmpSX = bitmap.getWidth();
      mBmpSY = bitmap.getHeight();

      // HC以上でビットマップが大きい場合はソフトウェアレイヤーで描画
      if ((mBmpSX > 2048 || mBmpSY > 2048) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        setLayerTypeSoft();
      }
    }
  }

  /**
   * setLayerType exists only from API 11, and setBitmap calls this only on Honeycomb or newer.
   */
  @TargetApi(11)
  public void setLayerTypeSoft()
  {
    Tool.printLog();

    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  /**
   * 情報表示のコールバック・セット<br>
   * @param dispInfoCallback コールバック
   */
  public void setDispInfoCallback(DispInfoCallback dispInfoCallback)
  {
    mDispInfoCallback = dispInfoCallback;
    // The callback runs as soon as it is set, so the shown info matches the current state.
    if (mDispInfoCallback != null)
      mDispInfoCallback.exec();
  }

  /**
   * 縮尺（拡大・縮小）制御<br>
   * @param zoom_mode 表示モード
   */
  void zoom(int zoom_mode)
  {
    if (mBitmap != null) {
      if (mCanvasSX > 0 && mCanvasSY > 0) {
        float old_scale = mScale;
        // The scale that fits each axis to the canvas; the smaller one shows the whole image, e.g.
        // a 4000x3000 bitmap on a 1080x1920 canvas gives 0.27 and 0.64, so scale_fit is 0.27.
        float scale_fit_x = (float)mCanvasSX / (float)mBmpSX;
        float scale_fit_y = (float)mCanvasSY / (float)mBmpSY;
        float scale_fit = scale_fit_x < scale_fit_y ? scale_fit_x : scale_fit_y;
        float scale_max = 2.0f;
        float scale_min = 0.5f;
        // The upper limit is 2, raised to the next whole number above any fit scale that reaches
        // it, e.g. a fit of 10.8 gives 11.
        if (scale_max <= scale_fit_x)
          scale_max = (int)scale_fit_x + 1;
        if (scale_max <= scale_fit_y)
          scale_max = (int)scale_fit_y + 1;
        // The lower limit is 0.5, lowered to half of any fit scale at or below it, e.g. a fit of
        // 0.27 gives 0.135.
        if (scale_min >= scale_fit_x)
          scale_min = scale_fit_x / 2;
        if (scale_min >= scale_fit_y)
          scale_min = scale_fit_y / 2;
        // Cut down to two decimals so it matches the percent steps below, e.g. 0.135 becomes 0.13.
        scale_min = ((int)(scale_min * 100)) / 100f;
        Tool.printLog("scale_max=" + scale_max);
        Tool.printLog("scale_min=" + scale_min);
        Tool.printLog("scale_fit_x=" + scale_fit_x);
        Tool.printLog("scale_fit_y=" + scale_fit_y);
        ArrayList<Float> scales = new ArrayList<Float>();
        // contains compares Float values with equals, so exact duplicates are left out.
        if (!scales.contains(scale_min))
          scales.add(scale_min);
        if (!scales.contains(scale_max))
          scales.add(scale_max);
        if (!scales.contains(scale_fit_x))
          scales.add(scale_fit_x);
        if (!scales.contains(scale_fit_y))
          scales.add(scale_fit_y);
        // Walks in percent from the lower to the upper limit, each step rounding up to a multiple:
        // 1 below 10, 5 below 30, 10 below 50, 25 below 100, then 100; e.g. from 13 to 200 it
        // gives 15, 20, 25, 30, 40, 50, 75, 100, 200.
        int dem = (int)(scale_min * 100);
        int dem_max = (int)(scale_max * 100);
        while (dem < dem_max) {
          if (dem < 10)
            dem++;
          else if (dem < 30)
            dem = dem - (dem % 5) + 5;
          else if (dem < 50)
            dem = dem - (dem % 10) + 10;
          else if (dem < 100)
            dem = dem - (dem % 25) + 25;
          else
            dem = dem - (dem % 100) + 100;
          if (!scales.contains(dem / 100f))
            scales.add(dem / 100f);
        }
        Collections.sort(scales);
        // After sorting, the two ends of the list are the limits that the wrapping modes use.
        mScaleMin = scales.get(0);
        mScaleMax = scales.get(scales.size() - 1);
        for (int i = 0; i < scales.size(); i++)
          Tool.printLog("scale[" + i + "]=" + String.valueOf(scales.get(i)));

        boolean zoom_flg = false;
        // Mode 0 fits the screen, modes 1 and 2 step up, modes 3 and 4 step down; 2 and 4 wrap
        // around at the end of the list, while 1 and 3 stay put.
        switch (zoom_mode) {
        case 0: // 画面に合わせる
          mScale = scale_fit;
          break;

        case 1: // 拡大
        case 2: // 拡大(上限で最小に戻る)

          zoom_flg = false;
          for (int i = 0; i < scales.size(); i++) {
            // Takes the first entry strictly above the current scale; if the scale is already the
            // largest, nothing matches and zoom_flg stays false.
            if (mScale < scales.get(i)) {
              mScale = scales.get(i);
              zoom_flg = true;
              break;
            }
          }
          if (zoom_mode == 2 && !zoom_flg) {
            mScale = mScaleMin;
          }
          break;

        case 3: // 縮小
        case 4: // 縮小(下限で最大に戻る)

          zoom_flg = false;
          for (int i = scales.size() - 1; i >= 0; i--) {
            if (mScale > scales.get(i)) {
              mScale = scales.get(i);
              zoom_flg = true;
              break;
            }
          }
          if (zoom_mode == 4 && !zoom_flg)
            mScale = mScaleMax;
          break;
        }

        if (old_scale != mScale) {
          invalidate();
        }
      }
    }

    // Runs even when the scale did not change or zoom could do nothing yet.
    if (mDispInfoCallback != null)
      mDispInfoCallback.exec();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    return mGd.onTouchEvent(event);
  }

  /**
   * 位置補正<br>
   */
  void checkPosLimit()
  {
    // The largest position is the bitmap size less the visible span in bitmap pixels, e.g. 4000 -
    // 1080/0.5 = 1840. The lower clamp comes second, so a bitmap narrower than the view ends at 0
    // instead of going negative.
    if (mBmpPX > mBmpSX - mCanvasSX / mScale) {
      mBmpPX = mBmpSX - mCanvasSX / mScale;
    }
    if (mBmpPX < 0) {
      mBmpPX = 0;
    }
    if (mBmpPY > mBmpSY - mCanvasSY / mScale) {
      mBmpPY = mBmpSY - mCanvasSY / mScale;
    }
    if (mBmpPY < 0) {
      mBmpPY = 0;
    }
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    // Taken on every draw; zoom, checkPosLimit and drawTarget all read these values.
    mCanvasSX = getWidth();
    mCanvasSY = getHeight();

    drawBackground(canvas);
    if (mBitmap != null) {
      // First draw: fit to the screen, then go one step smaller, then reset the position. Nothing
      // is drawn on this pass; the scale change in zoom calls invalidate, and the next pass draws.
      if (mScale == 0) {
        zoom(0);
        zoom(3);
        mBmpPX = 0;
        mBmpPY = 0;
      } else {
        drawTarget(canvas);
      }
    }

  }

  /**
   * 画像描画制御<br>
   * @param canvas キャンバス
   */
  void drawTarget(Canvas canvas)
  {
    switch (mAsMode) {
    case 0:
      break;
    case 1:
      // Mode 1 stores the start time and position once, then falls into mode 2 to animate.
      mAsStartTime = System.currentTimeMillis();
      mAsStartPX = mBmpPX;
      mAsStartPY = mBmpPY;
      mAsMode++;

      // "break;" の欠如ではありません。to " case 2:..."
    case 2:
      long time = System.currentTimeMillis() - mAsStartTime;
      // dt is the elapsed part of TIME_AS, clamped to 0..1 for the interpolator.
      float dt = (float)((double)time / (double)TIME_AS);
      if (dt < 0) {
        dt = 0;
      }
      if (dt > 1) {
        dt = 1;
      }
      float f = mAsInterpolator.getInterpolation(dt);
      // The offset rises from 0 to half the speed, slowing down, e.g. speed 1000 moves the view
      // 500 bitmap pixels after one second.
      mBmpPX = mAsStartPX - mAsSpeedX * f / 2;
      mBmpPY = mAsStartPY - mAsSpeedY * f / 2;
      // While time remains, ask for another frame; once done, fall into default to go back to mode
      // 0.
      if (time < TIME_AS) {
        invalidate();
        break;
      }

      // "break;" の欠如ではありません。to "default:..."

    default:
      mAsMode = 0;
      break;
    }

    // Clamp after the animation step so a fling cannot leave the bitmap bounds.
    checkPosLimit();

    Rect src = new Rect(); // 入力画像
    Rect dst = new Rect(); // 出力画像

    // 画像切り出しサイズ
    int src_x1 = (int)mBmpPX;
    int src_y1 = (int)mBmpPY;
    // The source span is the canvas size in bitmap pixels, cut to whole pixels.
    int src_x2 = (int)(src_x1 + mCanvasSX / mScale);
    int src_y2 = (int)(src_y1 + mCanvasSY / mScale);

    int cut_x = 0;
    int cut_y = 0;
    // cut_x/cut_y are how far the span runs past the bitmap edge, in bitmap pixels.
    if (src_x2 > mBmpSX) {
      cut_x = src_x2 - mBmpSX;
      src_x2 = mBmpSX;
    }
    if (src_y2 > mBmpSY) {
      cut_y = src_y2 - mBmpSY;
      src_y2 = mBmpSY;
    }
    src.set(src_x1, src_y1, src_x2, src_y2);

    // 出力画像サイズ
    int offset_x = 0;
    int offset_y = 0;
    // Centers the image on any axis where the scaled bitmap is smaller than the canvas, e.g. 1000
    // px at 0.5 on a 1080 canvas gives offset 290.
    if (mCanvasSX >= mBmpSX * mScale) {
      offset_x = (int)((mCanvasSX - mBmpSX * mScale) / 2);
    }
    if (mCanvasSY >= mBmpSY * mScale) {
      offset_y = (int)((mCanvasSY - mBmpSY * mScale) / 2);
    }
    // The destination shrinks by the scaled overhang, e.g. src_x2 2160 on a 1000 px bitmap gives
    // cut 1160 and width 1080 - 580 = 500, which matches the scaled image.
    int dst_x = (int)(mCanvasSX - cut_x * mScale);
    int dst_y = (int)(mCanvasSY - cut_y * mScale);
    dst.set(offset_x, offset_y, offset_x + dst_x, offset_y + dst_y);

    // 画像描画
    canvas.drawBitmap(mBitmap, src, dst, null);
  }

  /**
   * 表示情報の描画処理<br>
   * @param canvas キャンバス
   */
  void drawInfo(Canvas canvas)
  {
    // Draws state values as blue debug text, one line every 12 pixels from the top left.
    Paint paint = new Paint();
    paint.setColor(Color.BLUE); // ペイントカラー
    paint.setTextSize(12); // フォントサイズ
    paint.setAntiAlias(true); // アンチエイリアス

    canvas.drawText("CV_SX:" + mCanvasSX, 0, 12, paint);
    canvas.drawText("CV_SY:" + mCanvasSY, 0, 24, paint);
    canvas.drawText("BMP_X:" + mBmpPX, 0, 36, paint);
    canvas.drawText("BMP_Y:" + mBmpPY, 0, 48, paint);
    canvas.drawText("AS_VX:" + mAsSpeedX, 0, 60, paint);
    canvas.drawText("AS_VY:" + mAsSpeedY, 0, 72, paint);
    canvas.drawText("AS_MD:" + mAsMode, 0, 84, paint);
  }

  /**
   * 背景の描画処理<br>
   * @param canvas キャンバス
   */
  void drawBackground(Canvas canvas)
  {
    Rect rect = new Rect();
    Paint paint = new Paint();
    int c1 = Color.LTGRAY;
    int c2 = Color.GRAY;
    boolean flg1 = true;
    boolean flg2 = true;

    // Squares of bg_size pixels cover the canvas; those on the right and bottom edges are cut to
    // the canvas size.
    int bg_size = getResources().getDimensionPixelSize(R.dimen.bitmap_view_bg);
    int xx, yy;

    for (int y = 0; y < mCanvasSY; y = y + bg_size) {
      if (y + bg_size < mCanvasSY)
        yy = y + bg_size;
      else
        yy = mCanvasSY;
      for (int x = 0; x < mCanvasSX; x = x + bg_size) {
        if (x + bg_size < mCanvasSX)
          xx = x + bg_size;
        else
          xx = mCanvasSX;
        rect.set(x, y, xx, yy);
        // flg1 flips after each square and flg2 after each row, and each row starts from flg2, so
        // each row starts with the other color from the row above.
        if (flg1)
          paint.setColor(c1);
        else
          paint.setColor(c2);
        canvas.drawRect(rect, paint);
        if (flg1)
          flg1 = false;
        else
          flg1 = true;
      }
      if (flg2)
        flg2 = false;
      else
        flg2 = true;
      flg1 = flg2;
    }
  }

}
