/*
 * Works on the shared grid mGlobal.mEditCells, indexed [y][x], where null means an empty cell. It
 * finds the last used row or column, rotates whole rows or columns, or the tail of a single row or
 * column, by one step in a circle, and defrag uses these rotations to remove empty columns and
 * rows and close gaps as mSettingLayout says. Each rotation calls clearJointBitmap before it
 * changes the grid and editWrite after. The grid is read through mGlobal on every call, so it must
 * be set before any method runs. Widths come from row 0, which assumes all rows are the same
 * length.
 */
package jp.gr.java_conf.se_3.jointpics;

/**
 * セル操作ツールクラス<br>
 * 
 */
public class CellTool
{

  private Global mGlobal;

  /**
   * コンストラクタ<br>
   * 
   * 前準備として大域変数の mEditCells を 設定しておく事。<br>
   * @param global 大域変数クラス
   */
  CellTool(Global global)
  {
    mGlobal = global;
  }

  /**
   * Ｘ方向への最大使用位置を求める<br>
   * @return 最大使用位置(セル座標系)
   */
  int getUseMaxPosX()
  {
    // The width is taken from row 0, so the grid needs at least one row.
    int mx = mGlobal.mEditCells[0].length;
    int my = mGlobal.mEditCells.length;

    int max = -1;
    // continue loop leaves a column at its first filled cell, so max ends as the last column
    // holding any cell, or -1 if the grid is empty.
    loop: for (int x = 0; x < mx; x++) {
      for (int y = 0; y < my; y++) {
        if (mGlobal.mEditCells[y][x] != null) {
          max = x;
          continue loop;
        }
      }
    }

    return max;
  }

  /**
   * Ｘ方向への最大使用位置を求める(Ｙ指定)<br>
   * @param y Ｙ位置(セル座標系)
   * @return 最大使用位置(セル座標系)
   */
  int getUseMaxPosX(int y)
  {
    int mx = mGlobal.mEditCells[0].length;

    int max = -1;
    // Last filled column in row y, or -1 if the row is empty.
    for (int x = 0; x < mx; x++) {
      if (mGlobal.mEditCells[y][x] != null) {
        max = x;
      }
    }

    return max;
  }

  /**
   * Ｙ方向への最大使用位置を求める<br>
   * @return 最大使用位置(セル座標系)
   */
  int getUseMaxPosY()
  {
    int mx = mGlobal.mEditCells[0].length;
    int my = mGlobal.mEditCells.length;

    int max = -1;
    loop: for (int y = 0; y < my; y++) {
      for (int x = 0; x < mx; x++) {
        if (mGlobal.mEditCells[y][x] != null) {
          max = y;
          continue loop;
        }
      }
    }

    return max;
  }

  /**
   * Ｙ方向への最大使用位置を求める(Ｘ指定)<br>
   * @param x Ｘ位置(セル座標系)
   * @return 最大使用位置(セル座標系)
   */
  int getUseMaxPosY(int x)
  {
    int my = mGlobal.mEditCells.length;

    int max = -1;
    for (int y = 0; y < my; y++) {
      if (mGlobal.mEditCells[y][x] != null) {
        max = y;
      }
    }

    return max;
  }

  /**
   * 下方向へローテーション<br>
   * @param ty 行指定
   */
  void rotateDown(int ty)
  {
    // In every column, rows ty and below move down one and the bottom cell wraps to row ty; rows
    // above ty stay as they are, e.g. rows 1..3 holding A, B, C with ty 1 become C, A, B.
    mGlobal.clearJointBitmap();

    int mx = mGlobal.mEditCells[0].length;
    int my = mGlobal.mEditCells.length;

    for (int x = 0; x < mx; x++) {
      Global.Cell tmp = mGlobal.mEditCells[my - 1][x];
      for (int y = my - 1; y > ty; y--) {
        mGlobal.mEditCells[y][x] = mGlobal.mEditCells[y - 1][x];
      }
      mGlobal.mEditCells[ty][x] = tmp;
    }

    mGlobal.editWrite();
  }

  /**
   * 下移動<br>
   * @param tx 列指定
   * @param ty 行指定
   */
  void rotateDown(int tx, int ty)
  {
    // Same shift as rotateDown(ty), but only in column tx.
    mGlobal.clearJointBitmap();

    int my = mGlobal.mEditCells.length;

    int x = tx;
    Global.Cell tmp = mGlobal.mEditCells[my - 1][x];
    for (int y = my - 1; y > ty; y--) {
      mGlobal.mEditCells[y][x] = mGlobal.mEditCells[y - 1][x];
    }
    mGlobal.mEditCells[ty][x] = tmp;

    mGlobal.editWrite();
  }

  /**
   * 上方向へローテーション<br>
   * @param ty 行指定
   */
  void rotateUp(int ty)
  {
    // In every column, the cell at row ty wraps to the bottom and the rows below it move up one.
    mGlobal.clearJointBitmap();

    int mx = mGlobal.mEditCells[0].length;
    int my = mGlobal.mEditCells.length;

    for (int x = 0; x < mx; x++) {
      Global.Cell tmp = mGlobal.mEditCells[ty][x];
      for (int y = ty; y < my - 1; y++) {
        mGlobal.mEditCells[y][x] = mGlobal.mEditCells[y + 1][x];
      }
      mGlobal.mEditCells[my - 1][x] = tmp;
    }

    mGlobal.editWrite();
  }

  /**
   * 上移動<br>
   * @param tx 列指定
   * @param ty 行指定
   */
  void rotateUp(int tx, int ty)
  {
    mGlobal.clearJointBitmap();

    int my = mGlobal.mEditCells.length;

    int x = tx;
    Global.Cell tmp = mGlobal.mEditCells[ty][x];
    for (int y = ty; y < my - 1; y++) {
      mGlobal.mEditCells[y][x] = mGlobal.mEditCells[y + 1][x];
    }
    mGlobal.mEditCells[my - 1][x] = tmp;

    mGlobal.editWrite();
  }

  /**
   * 右方向へローテーション<br>
   * @param tx 列指定
   */
  void rotateRight(int tx)
  {
    // In every row, columns tx and to the right move right one and the last cell wraps to column
    // tx.
    mGlobal.clearJointBitmap();

    int mx = mGlobal.mEditCells[0].length;
    int my = mGlobal.mEditCells.length;

    for (int y = 0; y < my; y++) {
      Global.Cell tmp = mGlobal.mEditCells[y][mx - 1];
      for (int x = mx - 1; x > tx; x--) {
        mGlobal.mEditCells[y][x] = mGlobal.mEditCells[y][x - 1];
      }
      mGlobal.mEditCells[y][tx] = tmp;
    }

    mGlobal.editWrite();
  }

  /**
   * 右移動<br>
   * @param tx 列指定
   * @param ty 行指定
   */
  void rotateRight(int tx, int ty)
  {
    mGlobal.clearJointBitmap();

    int mx = mGlobal.mEditCells[0].length;

    int y = ty;
    Global.Cell tmp = mGlobal.mEditCells[y][mx - 1];
    for (int x = mx - 1; x > tx; x--) {
      mGlobal.mEditCells[y][x] = mGlobal.mEditCells[y][x - 1];
    }
    mGlobal.mEditCells[y][tx] = tmp;

    mGlobal.editWrite();
  }

  /**
   * 左方向へローテーション<br>
   * @param tx 列指定
   */
  void rotateLeft(int tx)
  {
    // In every row, the cell at column tx wraps to the last column and the ones to its right move
    // left one.
    mGlobal.clearJointBitmap();

    int mx = mGlobal.mEditCells[0].length;
    int my = mGlobal.mEditCells.length;

    for (int y = 0; y < my; y++) {
      Global.Cell tmp = mGlobal.mEditCells[y][tx];
      for (int x = tx; x < mx - 1; x++) {
        mGlobal.mEditCells[y][x] = mGlobal.mEditCells[y][x + 1];
      }
      mGlobal.mEditCells[y][mx - 1] = tmp;
    }

    mGlobal.editWrite();
  }

  /**
   * 左移動<br>
   * @param tx 列指定
   * @param ty 行指定
   */
  void rotateLeft(int tx, int ty)
  {
    mGlobal.clearJointBitmap();

    int mx = mGlobal.mEditCells[0].length;

    int y = ty;
    Global.Cell tmp = mGlobal.mEditCells[y][tx];
    for (int x = tx; x < mx - 1; x++) {
      mGlobal.mEditCells[y][x] = mGlobal.mEditCells[y][x + 1];
    }
    mGlobal.mEditCells[y][mx - 1] = tmp;

    mGlobal.editWrite();
  }

  /**
   * デフラグ処理<br>
   */
  void defrag()
  {
    int mx = mGlobal.mEditCells[0].length;
    int my = mGlobal.mEditCells.length;
    boolean escape;

    // Ｘ方向
    for (int x = 0; x < getUseMaxPosX(); x++) {
      escape = true;
      while (escape) {

        // 判定
        for (int y = 0; y < my; y++) {
          if (mGlobal.mEditCells[y][x] != null) {
            escape = false;
            break;
          }
        }

        // 左ローテーション
        if (escape) {
          rotateLeft(x);
        }
      }
    }

    // Ｙ方向
    for (int y = 0; y < getUseMaxPosY(); y++) {
      escape = true;
      while (escape) {

        // 判定
        for (int x = 0; x < mx; x++) {
          if (mGlobal.mEditCells[y][x] != null) {
            escape = false;
            break;
          }
        }

        // 上ローテーション
        if (escape) {
          rotateUp(y);
        }
      }
    }

    // 空隙
    switch (mGlobal.mSettingLayout) {
    case 1:
    case 2:
    case 3:
      // 行ごとに左へ詰める
      for (int y = 0; y <= getUseMaxPosY(); y++) {
        // A null cell before the row's last filled cell is removed by rotating the rest of the row
        // left, which sends the null to the end; a filled cell lies further right, so this stops.
        for (int x = 0; x < getUseMaxPosX(y); x++) {
          escape = true;
          while (escape) {
            if (mGlobal.mEditCells[y][x] == null) {
              rotateLeft(x, y);
            } else {
              escape = false;
            }
          }
        }
      }
      break;
    case 4:
    case 5:
    case 6:
      // 列ごとに上へ詰める
      for (int x = 0; x <= getUseMaxPosX(); x++) {
        for (int y = 0; y < getUseMaxPosY(x); y++) {
          escape = true;
          while (escape) {
            if (mGlobal.mEditCells[y][x] == null) {
              rotateUp(x, y);
            } else {
              escape = false;
            }
          }
        }
      }
      break;
    }

  }
}
