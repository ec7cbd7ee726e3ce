/*
 * Computes the pixel layout for joining the images placed on the edit grid into one picture. The
 * layout covers each image's output size, the column widths or row heights, the frame thicknesses
 * and the total canvas size. calc() copies each grid cell's path and rotation from the shared
 * Global, then runs one of three passes chosen by the layout setting: a plain table, joining along
 * rows, or joining along columns. Each pass reads image dimensions through Tool, equalises image
 * sizes by the zoom setting, and sizes frames as a percentage of the largest zoomed side. If the
 * total area exceeds the pixel limit, it then shrinks everything by one factor. The results are
 * left in the mMake fields.
 */
package jp.gr.java_conf.se_3.jointpics;

public class Joint {
  // 保持データ
  String [][] mPaths;
  /**
   * Rotation of each cell in degrees, taken from the edit cell's mChgRotate, or 0 for an empty
   * cell. Each pass adds it to the image's own orientation before choosing width and height;
   * mPaths above holds the matching file path, or null for an empty cell.
   */
  int [][] mRotates;

  // 計算済みデータ
  int [][] mMakeXs;
  /**
   * Output height of each image; mMakeXs above holds the width. A pass writes only the used
   * extent, that is rows below mTableUseY and columns below mTableUseX.
   */
  int [][] mMakeYs;
  /**
   * Output width of each grid column. It is written by calcNormal and calcVertical, not by
   * calcHorizontal.
   */
  int mMakeCellXs[];
  /**
   * Output height of each grid row. It is written by calcNormal and calcHorizontal, not by
   * calcVertical.
   */
  int mMakeCellYs[];
  /**
   * Final canvas width in pixels, with mMakeTotalY below as the height. Both include one outside
   * frame on each side plus the inside frames that lie across that axis.
   */
  int mMakeTotalX;
  int mMakeTotalY;
  /**
   * Largest value in mMakeSplitInsides. In the row and column passes it becomes the canvas length
   * along the joining axis, before outside frames are added.
   */
  int mMakeSplitInsideMax;
  /**
   * Inner length of each row (horizontal pass, indexed by y) or of each column (vertical pass,
   * indexed by x). It is the output image sizes along the joining axis plus the inside frames
   * between them, and those passes allocate a new array each time.
   */
  int [] mMakeSplitInsides;
  /**
   * Frame widths are set to 0 by calc() and rewritten when the matching frame setting is on.
   */
  int mMakeInsideFrame;
  /**
   * Outside frame thickness in output pixels, added once on each side of the canvas. It is 0 when
   * the outside frame setting is off.
   */
  int mMakeOutsideFrame;

  // 計算途中データ
  int mTableUseX;
  /**
   * Used extent of the grid: one past the highest column holding an image (mTableUseX above) and
   * one past the highest row (this field). Both are 0 when the grid is empty, and every pass
   * recomputes them and uses them to bound the output entries it writes.
   */
  int mTableUseY;

  // 参照用
  private Global mGlobal;

  /**
   * The arrays span the edit grid, Global.EDIT_MAX_Y rows of Global.EDIT_MAX_X cells.
   */
  Joint(Global global) {
    // The arrays are sized once to the full edit grid and reused by every calc() call.
    // mMakeSplitInsides is not created here but by the row and column passes.
    mPaths = new String[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    mRotates = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    mMakeXs = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    mMakeYs = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    mMakeCellXs = new int[ Global.EDIT_MAX_X ];
    mMakeCellYs = new int[ Global.EDIT_MAX_Y ];
    mGlobal = global;
  }


  // 計算する
  void calc() {
    // Copy the edit grid so the passes read only mPaths and mRotates. A null cell becomes a null
    // path with rotation 0, and each pass skips cells whose path is null.
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        if( mGlobal.mEditCells[y][x] != null ) {
          mPaths[y][x] = mGlobal.mEditCells[y][x].mPath;
          mRotates[y][x] = mGlobal.mEditCells[y][x].mChgRotate;
        }
        else {
          mPaths[y][x] = null;
          mRotates[y][x] = 0;
        }
      }
    }
    mMakeInsideFrame = 0;
    mMakeOutsideFrame = 0;
    // Layouts 1 to 3 join images along rows and 4 to 6 along columns. Any other value, including
    // 0, lays the images out as a plain table.
    switch( mGlobal.mSettingLayout ) {
    case 1:
    case 2:
    case 3:
      calcHorizontal();
      break;
    case 4:
    case 5:
    case 6:
      calcVertical();
      break;
    default:
      calcNormal();
      break;
    }
  }

  // 通常計算
  void calcNormal() {
    // 計算途中データ
    int [][] baseZoomXs;
    // Treats the used part of the grid as a table: each column is as wide as its widest image and
    // each row as tall as its tallest. Zoom targets, frames and the pixel limit are all taken over
    // the whole grid at once.
    int [][] baseZoomYs;


    // 対象画像の大きさを取得する
    int [][] xs = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    // Displayed width and height of each image after rotation. Empty cells stay 0, so later maxima
    // and sums ignore them.
    int [][] ys = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        xs[y][x] = 0;
        ys[y][x] = 0;
        if( mPaths[y][x] != null ) {
          String path = mPaths[y][x];
          int rotate = mRotates[y][x];
          Tool.printLog( "path=" + path );
          Tool.ImageInfo imageInfo = new Tool.ImageInfo();
          Tool.getImageInfoByPath(path, imageInfo);
          // The file's own orientation is added to the cell's rotation, and the sum decides the
          // displayed shape. When it is not a multiple of 180, width and height are swapped; for
          // example a 4000x3000 image with rotation 90 and orientation 0 is laid out as 3000x4000.
          rotate += imageInfo.orientation;
          rotate = rotate % 360;
          if( ( rotate % 180 ) == 0 ) {
            xs[y][x] = imageInfo.sizeX;
            ys[y][x] = imageInfo.sizeY;
          }
          else {
            xs[y][x] = imageInfo.sizeY;
            ys[y][x] = imageInfo.sizeX;
          }
        }
      }
    }

    // 使用個数 使用セル数
    int imageCount = 0;
    // Count the images and find the used extent. A single image at column 2, row 0 gives
    // mTableUseX 3 and mTableUseY 1, so the empty columns before it still take part in the table.
    mTableUseX = 0;
    mTableUseY = 0;
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        if( mPaths[y][x] != null ) {
          imageCount++;
          if( mTableUseX < x + 1 ) {
            mTableUseX = x + 1;
          }
          if( mTableUseY < y + 1 ) {
            mTableUseY = y + 1;
          }
        }
      }
    }

    // 基準幅高さを求める
    int baseLongSideMax = 0;
    int baseShortSideMax = 0;
    int baseWidthMax = 0;
    int baseHeightMax = 0;
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        if( mPaths[y][x] != null ) {
          int longSide = xs[y][x] > ys[y][x] ? xs[y][x] : ys[y][x];
          if( baseLongSideMax < longSide ) {
            baseLongSideMax = longSide;
          }
          int shortSide = xs[y][x] < ys[y][x] ? xs[y][x] : ys[y][x];
          if( baseShortSideMax < shortSide ) {
            baseShortSideMax = shortSide;
          }
          int width = xs[y][x];
          if( baseWidthMax < width ) {
            baseWidthMax = width;
          }
          int height = ys[y][x];
          if( baseHeightMax < height ) {
            baseHeightMax = height;
          }
        }
      }
    }

    // 拡大処理
    baseZoomXs = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    baseZoomYs = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    // Zoom settings 1 to 4 enlarge each image, keeping its aspect ratio, until its long side,
    // short side, width or height reaches the largest found above. Images already at that size
    // keep it, and no image is shrunk; any other setting keeps native sizes.
    switch( mGlobal.mSettingZoomControl ) {
    case 1:
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
          baseZoomXs[y][x] = 0;
          baseZoomYs[y][x] = 0;
          if( mPaths[y][x] != null ) {
            int longSide = xs[y][x] > ys[y][x] ? xs[y][x] : ys[y][x];
            if( longSide < baseLongSideMax ) {
              // Integer scaling by max/own with the multiplication done first, so precision is
              // lost only in the final division. A 400x300 image with baseLongSideMax 800 becomes
              // 800x600.
              baseZoomXs[y][x] = xs[y][x] * baseLongSideMax / longSide;
              baseZoomYs[y][x] = ys[y][x] * baseLongSideMax / longSide;
            }
            else {
              baseZoomXs[y][x] = xs[y][x];
              baseZoomYs[y][x] = ys[y][x];
            }
          }
        }
      }
      break;
    case 2:
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
          baseZoomXs[y][x] = 0;
          baseZoomYs[y][x] = 0;
          if( mPaths[y][x] != null ) {
            int shortSide = xs[y][x] < ys[y][x] ? xs[y][x] : ys[y][x];
            if( shortSide < baseShortSideMax ) {
              baseZoomXs[y][x] = xs[y][x] * baseShortSideMax / shortSide;
              baseZoomYs[y][x] = ys[y][x] * baseShortSideMax / shortSide;
            }
            else {
              baseZoomXs[y][x] = xs[y][x];
              baseZoomYs[y][x] = ys[y][x];
            }
          }
        }
      }
      break;
    case 3:
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
          baseZoomXs[y][x] = 0;
          baseZoomYs[y][x] = 0;
          if( mPaths[y][x] != null ) {
            int width = xs[y][x];
            if( width < baseWidthMax ) {
              baseZoomXs[y][x] = xs[y][x] * baseWidthMax / width;
              baseZoomYs[y][x] = ys[y][x] * baseWidthMax / width;
            }
            else {
              baseZoomXs[y][x] = xs[y][x];
              baseZoomYs[y][x] = ys[y][x];
            }
          }
        }
      }
      break;
    case 4:
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
          baseZoomXs[y][x] = 0;
          baseZoomYs[y][x] = 0;
          if( mPaths[y][x] != null ) {
            int height = ys[y][x];
            if( height < baseHeightMax ) {
              baseZoomXs[y][x] = xs[y][x] * baseHeightMax / height;
              baseZoomYs[y][x] = ys[y][x] * baseHeightMax / height;
            }
            else {
              baseZoomXs[y][x] = xs[y][x];
              baseZoomYs[y][x] = ys[y][x];
            }
          }
        }
      }
      break;
    default:
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
          baseZoomXs[y][x] = xs[y][x];
          baseZoomYs[y][x] = ys[y][x];
        }
      }
      break;
    }

    // 拡大後の最大値
    int baseZoomMax = 0;
    // Largest single side after zoom, across both axes of every cell. It is the base for both
    // frame thicknesses below.
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        if( baseZoomMax < baseZoomXs[y][x] ) {
          baseZoomMax = baseZoomXs[y][x];
        }
        if( baseZoomMax < baseZoomYs[y][x] ) {
          baseZoomMax = baseZoomYs[y][x];
        }
      }
    }

    // 基準横幅を求める
    int baseCellXs[] = new int[ Global.EDIT_MAX_X ];
    // Each column is as wide as its widest zoomed image, so narrower images in that column leave
    // spare room.
    for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
      baseCellXs[x] = 0;
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        if( mPaths[y][x] != null ) {
          if( baseCellXs[x] < baseZoomXs[y][x] ) {
            baseCellXs[x] = baseZoomXs[y][x];
          }
        }
      }
    }

    // 基準縦幅を一応求めておく
    int baseCellYs[] = new int[ Global.EDIT_MAX_Y ];
    // Each row is as tall as its tallest zoomed image, mirroring the column widths above.
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      baseCellYs[y] = 0;
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        if( mPaths[y][x] != null ) {
          if( baseCellYs[y] < baseZoomYs[y][x] ) {
            baseCellYs[y] = baseZoomYs[y][x];
          }
        }
      }
    }

    // 基準合計幅高さを求める
    int baseTotalCellX = 0;
    int baseTotalCellY = 0;
    for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
      baseTotalCellX += baseCellXs[x];
    }
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      baseTotalCellY += baseCellYs[y];
    }

    // 基準 枠
    int baseOutsideFrame = 0;
    // Frame thickness follows the largest zoomed side, truncated: 4% for the outside frame and 2%
    // for the inside frame. For baseZoomMax 3000 these are 120 and 60.
    if( mGlobal.mSettingOutsideFrame > 0 ) {
      baseOutsideFrame = baseZoomMax * 4 / 100;
    }
    int baseInsideFrame = 0;
    if( mGlobal.mSettingInsideFrame > 0 ) {
      baseInsideFrame = baseZoomMax * 2 / 100;
    }

    // 結合後の基準幅高さを計算する
    int baseTotalX = baseTotalCellX;
    int baseTotalY = baseTotalCellY;
    baseTotalX += baseOutsideFrame * 2;
    baseTotalY += baseOutsideFrame * 2;
    // Inside frames sit only between used columns and rows, so there is one fewer than the count.
    // The guard keeps an empty grid, whose extent is 0, from adding a negative amount.
    if( imageCount > 0 ) {
      baseTotalX += ( mTableUseX - 1 ) * baseInsideFrame;
      baseTotalY += ( mTableUseY - 1 ) * baseInsideFrame;
    }
    Tool.printLog( "base x,y=" + baseTotalX + "," + baseTotalY );

    // 倍率を決める
    double scale = 1.0;
    // The max-pixels setting is an index into a table of limits. A limit of 0 disables the shrink,
    // leaving scale at 1.
    int maxPixels = Global.SETTING_DATA_MAX_PIXELS[ mGlobal.mSettingMaxPixels ];
    if( maxPixels != 0 ) {
      // Over the limit, both sides are multiplied by sqrt(limit / area), so the area drops to
      // about the limit. For example, 4000x3000 against 3000000 gives scale 0.5 and about
      // 2000x1500; scale is only ever set below 1 here.
      if( baseTotalX * baseTotalY > maxPixels ) {
        scale = Math.sqrt(maxPixels) / Math.sqrt( baseTotalX * baseTotalY );
      }
    }

    // セルのサイズを決める
    for( int y = 0; y < mTableUseY; y++ ) {
      for( int x = 0; x < mTableUseX; x++ ) {
        // Casting to int truncates. Each scaled image, column, row and frame may therefore lose up
        // to a pixel independently.
        mMakeXs[y][x] = (int)( baseZoomXs[y][x] * scale );
        mMakeYs[y][x] = (int)( baseZoomYs[y][x] * scale );
      }
    }

    // セルの横幅縦幅を決める
    for( int x = 0; x < mTableUseX; x++ ) {
      mMakeCellXs[x] = (int)( baseCellXs[x] * scale );
    }
    for( int y = 0; y < mTableUseY; y++ ) {
      mMakeCellYs[y] = (int)( baseCellYs[y] * scale );
    }

    // 枠位置を設定する
    if( mGlobal.mSettingOutsideFrame > 0 ) {
      // A frame that is turned on but rounds down to 0 after scaling is kept at 1 pixel, so it
      // does not disappear.
      mMakeOutsideFrame = (int)( baseOutsideFrame * scale );
      if( mMakeOutsideFrame == 0 ) {
        mMakeOutsideFrame = 1;
      }
    }
    if( mGlobal.mSettingInsideFrame > 0 ) {
      mMakeInsideFrame = (int)( baseInsideFrame * scale );
      if( mMakeInsideFrame == 0 ) {
        mMakeInsideFrame = 1;
      }
    }

    // 最終サイズを決める
    mMakeTotalX = 0;
    // The total is rebuilt from the truncated column widths and row heights rather than by scaling
    // baseTotalX. That makes it equal exactly the sum of the output columns, rows and frames.
    for( int x = 0; x < mTableUseX; x++ ) {
      mMakeTotalX += mMakeCellXs[x];
    }
    mMakeTotalY = 0;
    for( int y = 0; y < mTableUseY; y++ ) {
      mMakeTotalY += mMakeCellYs[y];
    }
    mMakeTotalX += mMakeOutsideFrame * 2;
    mMakeTotalY += mMakeOutsideFrame * 2;
    if( imageCount > 0 ) {
      mMakeTotalX += mMakeInsideFrame * ( mTableUseX - 1 );
      mMakeTotalY += mMakeInsideFrame * (mTableUseY - 1);
    }
    Tool.printLog( "make x,y=" + mMakeTotalX + "," + mMakeTotalY );
  }

  // 横結合・分割 計算
  void calcHorizontal() {
    // 計算途中データ
    int [][] baseZoomXs;
    // Joins images row by row: each row is laid out on its own, so rows may hold different numbers
    // and widths of images. The canvas is as wide as the widest row. Layout 2 also stretches
    // shorter rows to that width, and layout 3 scales each row so its tallest image matches the
    // tallest image anywhere.
    int [][] baseZoomYs;


    // 対象画像の大きさを取得する
    int [][] xs = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    // Same rotation-aware size reading as calcNormal. Empty cells keep width and height 0.
    int [][] ys = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        xs[y][x] = 0;
        ys[y][x] = 0;
        if( mPaths[y][x] != null ) {
          String path = mPaths[y][x];
          int rotate = mRotates[y][x];
          Tool.printLog( "path=" + path );
          Tool.ImageInfo imageInfo = new Tool.ImageInfo();
          Tool.getImageInfoByPath(path, imageInfo);
          rotate += imageInfo.orientation;
          rotate = rotate % 360;
          if( ( rotate % 180 ) == 0 ) {
            xs[y][x] = imageInfo.sizeX;
            ys[y][x] = imageInfo.sizeY;
          }
          else {
            xs[y][x] = imageInfo.sizeY;
            ys[y][x] = imageInfo.sizeX;
          }
        }
      }
    }

    // 使用個数 使用セル数
    int imageCount = 0;
    mTableUseX = 0;
    mTableUseY = 0;
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        if( mPaths[y][x] != null ) {
          imageCount++;
          if( mTableUseX < x + 1 ) {
            mTableUseX = x + 1;
          }
          if( mTableUseY < y + 1 ) {
            mTableUseY = y + 1;
          }
        }
      }
    }
    // Used length of each row: one past its last occupied column, or 0 for an empty row. Empty
    // cells before the last image still count when inside frames are added.
    int splitTableUse[] = new int[ Global.EDIT_MAX_Y ];
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      splitTableUse[y] = 0;
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        if( mPaths[y][x] != null ) {
          if( splitTableUse[y] < x + 1 ) {
            splitTableUse[y] = x + 1;
          }
        }
      }
    }


    // 基準幅高さを求める
    int splitBaseLongSideMax[] = new int[ Global.EDIT_MAX_Y ];
    int splitBaseShortSideMax[] = new int[ Global.EDIT_MAX_Y ];
    int splitBaseWidthMax[] = new int[ Global.EDIT_MAX_Y ];
    int splitBaseHeightMax[] = new int[ Global.EDIT_MAX_Y ];
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      splitBaseLongSideMax[y] = 0;
      splitBaseShortSideMax[y] = 0;
      splitBaseWidthMax[y] = 0;
      splitBaseHeightMax[y] = 0;
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        if( mPaths[y][x] != null ) {
          int longSide = xs[y][x] > ys[y][x] ? xs[y][x] : ys[y][x];
          if( splitBaseLongSideMax[y] < longSide ) {
            splitBaseLongSideMax[y] = longSide;
          }
          int shortSide = xs[y][x] < ys[y][x] ? xs[y][x] : ys[y][x];
          if( splitBaseShortSideMax[y] < shortSide ) {
            splitBaseShortSideMax[y] = shortSide;
          }
          int width = xs[y][x];
          if( splitBaseWidthMax[y] < width ) {
            splitBaseWidthMax[y] = width;
          }
          int height = ys[y][x];
          if( splitBaseHeightMax[y] < height ) {
            splitBaseHeightMax[y] = height;
          }
        }
      }
    }

    baseZoomXs = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    baseZoomYs = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    // Same four zoom rules as calcNormal, but each image is enlarged toward its own row's maximum
    // instead of the grid's.
    switch( mGlobal.mSettingZoomControl ) {
    case 1:
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
          baseZoomXs[y][x] = 0;
          baseZoomYs[y][x] = 0;
          if( mPaths[y][x] != null ) {
            int longSide = xs[y][x] > ys[y][x] ? xs[y][x] : ys[y][x];
            if( longSide < splitBaseLongSideMax[y] ) {
              baseZoomXs[y][x] = xs[y][x] * splitBaseLongSideMax[y] / longSide;
              baseZoomYs[y][x] = ys[y][x] * splitBaseLongSideMax[y] / longSide;
            }
            else {
              baseZoomXs[y][x] = xs[y][x];
              baseZoomYs[y][x] = ys[y][x];
            }
          }
        }
      }
      break;
    case 2:
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
          baseZoomXs[y][x] = 0;
          baseZoomYs[y][x] = 0;
          if( mPaths[y][x] != null ) {
            int shortSide = xs[y][x] < ys[y][x] ? xs[y][x] : ys[y][x];
            if( shortSide < splitBaseShortSideMax[y] ) {
              baseZoomXs[y][x] = xs[y][x] * splitBaseShortSideMax[y] / shortSide;
              baseZoomYs[y][x] = ys[y][x] * splitBaseShortSideMax[y] / shortSide;
            }
            else {
              baseZoomXs[y][x] = xs[y][x];
              baseZoomYs[y][x] = ys[y][x];
            }
          }
        }
      }
      break;
    case 3:
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
          baseZoomXs[y][x] = 0;
          baseZoomYs[y][x] = 0;
          if( mPaths[y][x] != null ) {
            int width = xs[y][x];
            if( width < splitBaseWidthMax[y] ) {
              baseZoomXs[y][x] = xs[y][x] * splitBaseWidthMax[y] / width;
              baseZoomYs[y][x] = ys[y][x] * splitBaseWidthMax[y] / width;
            }
            else {
              baseZoomXs[y][x] = xs[y][x];
              baseZoomYs[y][x] = ys[y][x];
            }
          }
        }
      }
      break;
    case 4:
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
          baseZoomXs[y][x] = 0;
          baseZoomYs[y][x] = 0;
          if( mPaths[y][x] != null ) {
            int height = ys[y][x];
            if( height < splitBaseHeightMax[y] ) {
              baseZoomXs[y][x] = xs[y][x] * splitBaseHeightMax[y] / height;
              baseZoomYs[y][x] = ys[y][x] * splitBaseHeightMax[y] / height;
            }
            else {
              baseZoomXs[y][x] = xs[y][x];
              baseZoomYs[y][x] = ys[y][x];
            }
          }
        }
      }
      break;
    default:
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
          baseZoomXs[y][x] = xs[y][x];
          baseZoomYs[y][x] = ys[y][x];
        }
      }
      break;
    }

    // 拡大後の最大値
    int baseZoomMax = 0;
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        if( baseZoomMax < baseZoomXs[y][x] ) {
          baseZoomMax = baseZoomXs[y][x];
        }
        if( baseZoomMax < baseZoomYs[y][x] ) {
          baseZoomMax = baseZoomYs[y][x];
        }
      }
    }

    // 基準 枠
    int baseOutsideFrame = 0;
    // Frames still follow the largest zoomed side across the whole grid, not per row, so every row
    // gets the same frame thickness.
    if( mGlobal.mSettingOutsideFrame > 0 ) {
      baseOutsideFrame = baseZoomMax * 4 / 100;
    }
    int baseInsideFrame = 0;
    if( mGlobal.mSettingInsideFrame > 0 ) {
      baseInsideFrame = baseZoomMax * 2 / 100;
    }

    // 横長処理
    if( mGlobal.mSettingLayout == 2 ) {
      int insideMaxX = 0;
      int splitTotalXs[] = new int[ Global.EDIT_MAX_Y ];
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        splitTotalXs[y] = 0;
        if( splitTableUse[y] > 0 ) {
          for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
            splitTotalXs[y] += baseZoomXs[y][x];
          }
          splitTotalXs[y] += ( splitTableUse[y] - 1 ) * baseInsideFrame;
          if( insideMaxX < splitTotalXs[y] ) {
            insideMaxX = splitTotalXs[y];
          }
        }
      }
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        if( splitTableUse[y] > 0 ) {
          if( splitTotalXs[y] < insideMaxX ) {
            int temp1 = insideMaxX - ( splitTableUse[y] - 1 ) * baseInsideFrame;
            int temp1a = temp1;
            int temp1b = temp1;
            int temp2 = splitTotalXs[y] - ( splitTableUse[y] - 1 ) * baseInsideFrame;
            int temp2a = temp2;
            int temp2b = temp2;
            // Example with no inside frame: the widest row is 1000 and this row holds 300 and 200.
            // The first image becomes 300*1000/500 = 600, leaving 400 to fill against 200
            // original. The second becomes 200*400/200 = 400, so the row totals exactly 1000, and
            // heights double.
            for( int x = 0; x < splitTableUse[y]; x++ ) {
              temp2 -= baseZoomXs[y][x];
              baseZoomXs[y][x] = baseZoomXs[y][x] * temp1a / temp2a;
              baseZoomYs[y][x] = baseZoomYs[y][x] * temp1b / temp2b;
              temp1 -= baseZoomXs[y][x];
              temp1a = temp1;
              temp2a = temp2;
            }
          }
        }
      }
    }

    // 各行のＹ調整
    if( mGlobal.mSettingLayout == 3 ) {
      int maxY = 0;
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
          if( maxY < baseZoomYs[y][x] ) {
            maxY = baseZoomYs[y][x];
          }
        }
      }
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        int temp = 0;
        for( int x = 0; x < splitTableUse[y]; x++ ) {
          if( temp < baseZoomYs[y][x] ) {
            temp = baseZoomYs[y][x];
          }
        }
        if( temp > 0 ) {
          if( temp < maxY ) {
            for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
              baseZoomXs[y][x] = baseZoomXs[y][x] * maxY / temp;
              baseZoomYs[y][x] = baseZoomYs[y][x] * maxY / temp;
            }
          }
        }
      }
    }

    // 結合幅高さを計算する
    int baseTotalX = 0;
    // The joined width is that of the widest row, counting inside frames only between that row's
    // used cells. Empty rows are skipped.
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      int totalX = 0;
      if( splitTableUse[y] > 0 ) {
        for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
          totalX += baseZoomXs[y][x];
        }
        totalX += ( splitTableUse[y] - 1 ) * baseInsideFrame;
        if( baseTotalX < totalX ) {
          baseTotalX = totalX;
        }
      }
    }

    // 基準縦幅を一応求めておく
    int baseTotalY = 0;
    // Each row is as tall as its tallest image. Rows stack vertically, so their heights are
    // summed, including empty rows, which add 0.
    int baseCellYs[] = new int[ Global.EDIT_MAX_Y ];
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      baseCellYs[y] = 0;
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        if( baseCellYs[y] < baseZoomYs[y][x] ) {
          baseCellYs[y] = baseZoomYs[y][x];
        }
      }
      baseTotalY += baseCellYs[y];
    }

    // 結合後の基準幅高さを計算する
    baseTotalX += baseOutsideFrame * 2;
    baseTotalY += baseOutsideFrame * 2;
    // Inside frames along each row are already counted in baseTotalX. Only the frames between
    // stacked rows are added here.
    if( imageCount > 0 ) {
      baseTotalY += ( mTableUseY - 1 ) * baseInsideFrame;
    }
    Tool.printLog( "base x,y=" + baseTotalX + "," + baseTotalY );

    // 倍率を決める
    double scale = 1.0;
    // Same pixel-limit scale as calcNormal, applied to the widest row's width and the stacked
    // height.
    int maxPixels = Global.SETTING_DATA_MAX_PIXELS[ mGlobal.mSettingMaxPixels ];
    if( maxPixels != 0 ) {
      if( baseTotalX * baseTotalY > maxPixels ) {
        scale = Math.sqrt(maxPixels) / Math.sqrt( baseTotalX * baseTotalY );
      }
    }

    // セルのサイズを決める
    for( int y = 0; y < mTableUseY; y++ ) {
      for( int x = 0; x < mTableUseX; x++ ) {
        mMakeXs[y][x] = (int)( baseZoomXs[y][x] * scale );
        mMakeYs[y][x] = (int)( baseZoomYs[y][x] * scale );
      }
    }

    // セルの縦幅を決める
    for( int y = 0; y < mTableUseY; y++ ) {
      mMakeCellYs[y] = (int)( baseCellYs[y] * scale );
    }

    // 枠位置を設定する
    if( mGlobal.mSettingOutsideFrame > 0 ) {
      mMakeOutsideFrame = (int)( baseOutsideFrame * scale );
      if( mMakeOutsideFrame == 0 ) {
        mMakeOutsideFrame = 1;
      }
    }
    if( mGlobal.mSettingInsideFrame > 0 ) {
      mMakeInsideFrame = (int)( baseInsideFrame * scale );
      if( mMakeInsideFrame == 0 ) {
        mMakeInsideFrame = 1;
      }
    }

    // 横長処理
    if( mGlobal.mSettingLayout == 2 ) {
      int insideMaxX = 0;
      int splitTotalXs[] = new int[ Global.EDIT_MAX_Y ];
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        splitTotalXs[y] = 0;
        if( splitTableUse[y] > 0 ) {
          for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
            splitTotalXs[y] += mMakeXs[y][x];
          }
          splitTotalXs[y] += mMakeInsideFrame * ( splitTableUse[y] - 1 );
          if( insideMaxX < splitTotalXs[y] ) {
            insideMaxX = splitTotalXs[y];
          }
        }
      }
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        if( splitTableUse[y] > 0 ) {
          if( splitTotalXs[y] < insideMaxX ) {
            int temp1 = insideMaxX - mMakeInsideFrame * ( splitTableUse[y] - 1 );
            int temp1a = temp1;
            int temp2 = splitTotalXs[y] - mMakeInsideFrame * ( splitTableUse[y] - 1 );
            int temp2a = temp2;
            for( int x = 0; x < splitTableUse[y]; x++ ) {
              temp2 -= mMakeXs[y][x];
              mMakeXs[y][x] = mMakeXs[y][x] * temp1a / temp2a;
              temp1 -= mMakeXs[y][x];
              temp1a = temp1;
              temp2a = temp2;
            }
          }
        }
      }
    }

    // 基準内部Ｘ幅を求める
    mMakeSplitInsideMax = 0;
    // Inner row widths from the final output widths. The widest one sets the canvas width, and
    // rows other than the widest may be shorter than it.
    mMakeSplitInsides = new int[ Global.EDIT_MAX_Y ];
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      mMakeSplitInsides[y] = 0;
      if( splitTableUse[y] > 0 ) {
        for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
          mMakeSplitInsides[y] += mMakeXs[y][x];
        }
        mMakeSplitInsides[y] += mMakeInsideFrame * ( splitTableUse[y] - 1 );
        if( mMakeSplitInsideMax < mMakeSplitInsides[y] ) {
          mMakeSplitInsideMax = mMakeSplitInsides[y];
        }
      }
    }

    // 最終サイズを決める
    mMakeTotalX = mMakeSplitInsideMax;
    // Width is the widest row plus the two outside frames. Height sums the used rows, with inside
    // frames only between rows.
    mMakeTotalY = 0;
    for( int y = 0; y < mTableUseY; y++ ) {
      mMakeTotalY += mMakeCellYs[y];
    }
    mMakeTotalX += mMakeOutsideFrame * 2;
    mMakeTotalY += mMakeOutsideFrame * 2;
    if( imageCount > 0 ) {
      mMakeTotalY += mMakeInsideFrame * ( mTableUseY - 1 );
    }
    Tool.printLog( "make x,y=" + mMakeTotalX + "," + mMakeTotalY );
  }

  // 縦結合・分割 計算
  void calcVertical() {
    // 計算途中データ
    int [][] baseZoomXs;
    // Mirror of calcHorizontal with rows and columns swapped: each column is joined top to bottom
    // on its own, and the columns sit side by side. The canvas is as tall as the tallest column.
    // Layout 5 stretches shorter columns to that height, and layout 6 scales each column so its
    // widest image matches the widest image anywhere.
    int [][] baseZoomYs;


    // 対象画像の大きさを取得する
    int [][] xs = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    int [][] ys = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        xs[y][x] = 0;
        ys[y][x] = 0;
        if( mPaths[y][x] != null ) {
          String path = mPaths[y][x];
          int rotate = mRotates[y][x];
          Tool.printLog( "path=" + path );
          Tool.ImageInfo imageInfo = new Tool.ImageInfo();
          Tool.getImageInfoByPath(path, imageInfo);
          rotate += imageInfo.orientation;
          rotate = rotate % 360;
          if( ( rotate % 180 ) == 0 ) {
            xs[y][x] = imageInfo.sizeX;
            ys[y][x] = imageInfo.sizeY;
          }
          else {
            xs[y][x] = imageInfo.sizeY;
            ys[y][x] = imageInfo.sizeX;
          }
        }
      }
    }

    // 使用個数 使用セル数
    int imageCount = 0;
    mTableUseX = 0;
    mTableUseY = 0;
    for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        if( mPaths[y][x] != null ) {
          imageCount++;
          if( mTableUseX < x + 1 ) {
            mTableUseX = x + 1;
          }
          if( mTableUseY < y + 1 ) {
            mTableUseY = y + 1;
          }
        }
      }
    }
    // Used length of each column: one past its last occupied row, or 0 for an empty column. Empty
    // cells above the last image still count toward inside frames.
    int splitTableUse[] = new int[ Global.EDIT_MAX_X ];
    for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
      splitTableUse[x] = 0;
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        if( mPaths[y][x] != null ) {
          if( splitTableUse[x] < y + 1 ) {
            splitTableUse[x] = y + 1;
          }
        }
      }
    }


    // 基準幅高さを求める
    int splitBaseLongSideMax[] = new int[ Global.EDIT_MAX_X ];
    int splitBaseShortSideMax[] = new int[ Global.EDIT_MAX_X ];
    int splitBaseWidthMax[] = new int[ Global.EDIT_MAX_X ];
    int splitBaseHeightMax[] = new int[ Global.EDIT_MAX_X ];
    for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
      splitBaseLongSideMax[x] = 0;
      splitBaseShortSideMax[x] = 0;
      splitBaseWidthMax[x] = 0;
      splitBaseHeightMax[x] = 0;
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        if( mPaths[y][x] != null ) {
          int longSide = xs[y][x] > ys[y][x] ? xs[y][x] : ys[y][x];
          if( splitBaseLongSideMax[x] < longSide ) {
            splitBaseLongSideMax[x] = longSide;
          }
          int shortSide = xs[y][x] < ys[y][x] ? xs[y][x] : ys[y][x];
          if( splitBaseShortSideMax[x] < shortSide ) {
            splitBaseShortSideMax[x] = shortSide;
          }
          int width = xs[y][x];
          if( splitBaseWidthMax[x] < width ) {
            splitBaseWidthMax[x] = width;
          }
          int height = ys[y][x];
          if( splitBaseHeightMax[x] < height ) {
            splitBaseHeightMax[x] = height;
          }
        }
      }
    }

    baseZoomXs = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    baseZoomYs = new int[ Global.EDIT_MAX_Y ][ Global.EDIT_MAX_X ];
    // Same four zoom rules, with the column's own maximum as the target. The loops run column by
    // column, but the result is the same as row order.
    switch( mGlobal.mSettingZoomControl ) {
    case 1:
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
          baseZoomXs[y][x] = 0;
          baseZoomYs[y][x] = 0;
          if( mPaths[y][x] != null ) {
            int longSide = xs[y][x] > ys[y][x] ? xs[y][x] : ys[y][x];
            if( longSide < splitBaseLongSideMax[x] ) {
              baseZoomXs[y][x] = xs[y][x] * splitBaseLongSideMax[x] / longSide;
              baseZoomYs[y][x] = ys[y][x] * splitBaseLongSideMax[x] / longSide;
            }
            else {
              baseZoomXs[y][x] = xs[y][x];
              baseZoomYs[y][x] = ys[y][x];
            }
          }
        }
      }
      break;
    case 2:
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
          baseZoomXs[y][x] = 0;
          baseZoomYs[y][x] = 0;
          if( mPaths[y][x] != null ) {
            int shortSide = xs[y][x] < ys[y][x] ? xs[y][x] : ys[y][x];
            if( shortSide < splitBaseShortSideMax[x] ) {
              baseZoomXs[y][x] = xs[y][x] * splitBaseShortSideMax[x] / shortSide;
              baseZoomYs[y][x] = ys[y][x] * splitBaseShortSideMax[x] / shortSide;
            }
            else {
              baseZoomXs[y][x] = xs[y][x];
              baseZoomYs[y][x] = ys[y][x];
            }
          }
        }
      }
      break;
    case 3:
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
          baseZoomXs[y][x] = 0;
          baseZoomYs[y][x] = 0;
          if( mPaths[y][x] != null ) {
            int width = xs[y][x];
            if( width < splitBaseWidthMax[x] ) {
              baseZoomXs[y][x] = xs[y][x] * splitBaseWidthMax[x] / width;
              baseZoomYs[y][x] = ys[y][x] * splitBaseWidthMax[x] / width;
            }
            else {
              baseZoomXs[y][x] = xs[y][x];
              baseZoomYs[y][x] = ys[y][x];
            }
          }
        }
      }
      break;
    case 4:
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
          baseZoomXs[y][x] = 0;
          baseZoomYs[y][x] = 0;
          if( mPaths[y][x] != null ) {
            int height = ys[y][x];
            if( height < splitBaseHeightMax[x] ) {
              baseZoomXs[y][x] = xs[y][x] * splitBaseHeightMax[x] / height;
              baseZoomYs[y][x] = ys[y][x] * splitBaseHeightMax[x] / height;
            }
            else {
              baseZoomXs[y][x] = xs[y][x];
              baseZoomYs[y][x] = ys[y][x];
            }
          }
        }
      }
      break;
    default:
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
          baseZoomXs[y][x] = xs[y][x];
          baseZoomYs[y][x] = ys[y][x];
        }
      }
      break;
    }

    // 拡大後の最大値
    int baseZoomMax = 0;
    for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        if( baseZoomMax < baseZoomXs[y][x] ) {
          baseZoomMax = baseZoomXs[y][x];
        }
        if( baseZoomMax < baseZoomYs[y][x] ) {
          baseZoomMax = baseZoomYs[y][x];
        }
      }
    }

    // 基準 枠
    int baseOutsideFrame = 0;
    // Frames follow the largest zoomed side in the whole grid, giving every column the same
    // thickness.
    if( mGlobal.mSettingOutsideFrame > 0 ) {
      baseOutsideFrame = baseZoomMax * 4 / 100;
    }
    int baseInsideFrame = 0;
    if( mGlobal.mSettingInsideFrame > 0 ) {
      baseInsideFrame = baseZoomMax * 2 / 100;
    }

    // 縦長処理
    if( mGlobal.mSettingLayout == 5 ) {
      int insideMaxY = 0;
      int splitTotalYs[] = new int[ Global.EDIT_MAX_X ];
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        splitTotalYs[x] = 0;
        if( splitTableUse[x] > 0 ) {
          for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
            splitTotalYs[x] += baseZoomYs[y][x];
          }
          splitTotalYs[x] += ( splitTableUse[x] - 1 ) * baseInsideFrame;
          if( insideMaxY < splitTotalYs[x] ) {
            insideMaxY = splitTotalYs[x];
          }
        }
      }
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        if( splitTableUse[x] > 0 ) {
          if( splitTotalYs[x] < insideMaxY ) {
            int temp1 = insideMaxY - ( splitTableUse[x] - 1 ) * baseInsideFrame;
            int temp1a = temp1;
            int temp1b = temp1;
            int temp2 = splitTotalYs[x] - ( splitTableUse[x] - 1 ) * baseInsideFrame;
            int temp2a = temp2;
            int temp2b = temp2;
            for( int y = 0; y < splitTableUse[x]; y++ ) {
              temp2 -= baseZoomYs[y][x];
              baseZoomXs[y][x] = baseZoomXs[y][x] * temp1b / temp2b;
              baseZoomYs[y][x] = baseZoomYs[y][x] * temp1a / temp2a;
              temp1 -= baseZoomYs[y][x];
              temp1a = temp1;
              temp2a = temp2;
            }
          }
        }
      }
    }

    // 各列のＸ調整
    if( mGlobal.mSettingLayout == 6 ) {
      int maxX = 0;
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
          if( maxX < baseZoomXs[y][x] ) {
            maxX = baseZoomXs[y][x];
          }
        }
      }
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        int temp = 0;
        for( int y = 0; y < splitTableUse[x]; y++ ) {
          if( temp < baseZoomXs[y][x] ) {
            temp = baseZoomXs[y][x];
          }
        }
        if( temp > 0 ) {
          if( temp < maxX ) {
            for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
              baseZoomXs[y][x] = baseZoomXs[y][x] * maxX / temp;
              baseZoomYs[y][x] = baseZoomYs[y][x] * maxX / temp;
            }
          }
        }
      }
    }

    // 結合高さ幅を計算する
    int baseTotalY = 0;
    // The joined height is that of the tallest column, counting inside frames only between that
    // column's used cells. Empty columns are skipped.
    for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
      int totalY = 0;
      if( splitTableUse[x] > 0 ) {
        for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
          totalY += baseZoomYs[y][x];
        }
        totalY += ( splitTableUse[x] - 1 ) * baseInsideFrame;
        if( baseTotalY < totalY ) {
          baseTotalY = totalY;
        }
      }
    }

    // 基準横幅を求める
    int baseTotalX = 0;
    // Each column is as wide as its widest image. Columns sit side by side, so their widths are
    // summed.
    int baseCellXs[] = new int[ Global.EDIT_MAX_X ];
    for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
      baseCellXs[x] = 0;
      for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
        if( baseCellXs[x] < baseZoomXs[y][x] ) {
          baseCellXs[x] = baseZoomXs[y][x];
        }
      }
      baseTotalX += baseCellXs[x];
    }

    // 結合後の基準幅高さを計算する
    baseTotalX += baseOutsideFrame * 2;
    baseTotalY += baseOutsideFrame * 2;
    // Inside frames within each column are already counted in baseTotalY. Only the frames between
    // neighbouring columns are added here.
    if( imageCount > 0 ) {
      baseTotalX += ( mTableUseX - 1 ) * baseInsideFrame;
    }
    Tool.printLog( "base x,y=" + baseTotalX + "," + baseTotalY );

    // 倍率を決める
    double scale = 1.0;
    // Same pixel-limit scale as the other passes, applied to the summed column widths and the
    // tallest column's height.
    int maxPixels = Global.SETTING_DATA_MAX_PIXELS[ mGlobal.mSettingMaxPixels ];
    if( maxPixels != 0 ) {
      if( baseTotalX * baseTotalY > maxPixels ) {
        scale = Math.sqrt(maxPixels) / Math.sqrt( baseTotalX * baseTotalY );
      }
    }

    // セルのサイズを決める
    for( int x = 0; x < mTableUseX; x++ ) {
      // Scale every image in the used extent, truncating to whole pixels.
      for( int y = 0; y < mTableUseY; y++ ) {
        mMakeXs[y][x] = (int)( baseZoomXs[y][x] * scale );
        mMakeYs[y][x] = (int)( baseZoomYs[y][x] * scale );
      }
    }

    // セルの横幅を決める
    for( int x = 0; x < mTableUseX; x++ ) {
      // Column widths are scaled from the widest image per column, found before the pixel limit
      // was applied.
      mMakeCellXs[x] = (int)( baseCellXs[x] * scale );
    }

    // 枠位置を設定する
    if( mGlobal.mSettingOutsideFrame > 0 ) {
      mMakeOutsideFrame = (int)( baseOutsideFrame * scale );
      if( mMakeOutsideFrame == 0 ) {
        mMakeOutsideFrame = 1;
      }
    }
    if( mGlobal.mSettingInsideFrame > 0 ) {
      mMakeInsideFrame = (int)( baseInsideFrame * scale );
      if( mMakeInsideFrame == 0 ) {
        mMakeInsideFrame = 1;
      }
    }

    // 縦長処理
    if( mGlobal.mSettingLayout == 5 ) {
      // Truncation by the scale breaks the equal column heights. Layout 5 therefore repeats the
      // stretch on output heights with the output inside frame, leaving widths as scaled.
      int insideMaxY = 0;
      int splitTotalYs[] = new int[ Global.EDIT_MAX_X ];
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        splitTotalYs[x] = 0;
        if( splitTableUse[x] > 0 ) {
          for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
            splitTotalYs[x] += mMakeYs[y][x];
          }
          splitTotalYs[x] += mMakeInsideFrame * ( splitTableUse[x] - 1 );
          if( insideMaxY < splitTotalYs[x] ) {
            insideMaxY = splitTotalYs[x];
          }
        }
      }
      for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
        if( splitTableUse[x] > 0 ) {
          if( splitTotalYs[x] < insideMaxY ) {
            int temp1 = insideMaxY - mMakeInsideFrame * ( splitTableUse[x] - 1 );
            int temp1a = temp1;
            int temp2 = splitTotalYs[x] - mMakeInsideFrame * ( splitTableUse[x] - 1 );
            int temp2a = temp2;
            for( int y = 0; y < splitTableUse[x]; y++ ) {
              temp2 -= mMakeYs[y][x];
              mMakeYs[y][x] = mMakeYs[y][x] * temp1a / temp2a;
              temp1 -= mMakeYs[y][x];
              temp1a = temp1;
              temp2a = temp2;
            }
          }
        }
      }
    }

    // 基準内部Ｙ幅を求める
    mMakeSplitInsideMax = 0;
    // Inner column heights from the final output heights. The tallest one sets the canvas height.
    mMakeSplitInsides = new int[ Global.EDIT_MAX_X ];
    for( int x = 0; x < Global.EDIT_MAX_X; x++ ) {
      mMakeSplitInsides[x] = 0;
      if( splitTableUse[x] > 0 ) {
        for( int y = 0; y < Global.EDIT_MAX_Y; y++ ) {
          mMakeSplitInsides[x] += mMakeYs[y][x];
        }
        mMakeSplitInsides[x] += mMakeInsideFrame * ( splitTableUse[x] - 1 );
        if( mMakeSplitInsideMax < mMakeSplitInsides[x] ) {
          mMakeSplitInsideMax = mMakeSplitInsides[x];
        }
      }
    }

    // 最終サイズを決める
    mMakeTotalY = mMakeSplitInsideMax;
    // Height is the tallest column plus the two outside frames. Width sums the used columns, with
    // inside frames only between columns.
    mMakeTotalX = 0;
    for( int x = 0; x < mTableUseX; x++ ) {
      mMakeTotalX += mMakeCellXs[x];
    }
    mMakeTotalY += mMakeOutsideFrame * 2;
    mMakeTotalX += mMakeOutsideFrame * 2;
    if( imageCount > 0 ) {
      mMakeTotalX += mMakeInsideFrame * ( mTableUseX - 1 );
    }
    Tool.printLog( "make x,y=" + mMakeTotalX + "," + mMakeTotalY );
  }
}
