/*
 * Static helpers for an Android image viewer: debug logging gated by a flag, with a tag naming the
 * calling method; dip-to-pixel conversion; MediaStore lookups of image ids and orientation; and
 * bitmap loading, rotation and shrinking. getBitmapByPath first fills an ImageInfo with the stored
 * size and EXIF rotation through getImageInfoByPath. It then picks a sample size from the
 * displayed dimensions, decodes, and passes the result to getRotateBitmap. ImageInfo serves as an
 * out-parameter that callers allocate and these methods overwrite.
 */
package jp.gr.java_conf.se_3.jointpics;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Tool {
	/**
	 * Only the printLog overloads check this flag; the printLogForce overloads always write.
	 */
	private static boolean mPrintLog = false;
	
	static void setPrintLog(boolean printLog) {
		mPrintLog = printLog;
	}
	
	// ログの書式の取得
	private static String printLogGetTag() {
		// The fixed index depends on exact call depth: this method must be called directly by a
		// printLog method, which is called by the code being tagged, so adding another wrapper
		// layer would tag the wrong frame.
		StackTraceElement traceElement = Thread.currentThread().getStackTrace()[4];
		
		String className = traceElement.getClassName();
        // Keeps only the simple name, e.g. "jp.gr.java_conf.se_3.jointpics.Tool" becomes "Tool".
        className = className.substring( className.lastIndexOf(".") + 1 );
        String methodName = traceElement.getMethodName();
        int lineNum = traceElement.getLineNumber();
        
        return className + "." + methodName + ":" + lineNum;
	}
	
	// ログの表示
	static void printLog() {
		if(mPrintLog)
			Log.d(printLogGetTag(), "---");
	}
	
	// ログの表示
	static void printLog(String msg) {
		if(mPrintLog) {
			if(msg == null || msg.equals(""))
				msg = "---";
			Log.d(printLogGetTag(), msg);
		}
	}
	
	// ログの表示
	static void printLogForce() {
		Log.d(printLogGetTag(), "---");
	}
	
	// ログの表示
	static void printLogForce(String msg) {
		if(msg == null || msg.equals(""))
			msg = "---";
		Log.d(printLogGetTag(), msg);
	}
	
	static int getPixelByDip(Context context, int dip) {
		int pixel;
		if(dip == 0)
			pixel = 0;
		else {
			float scale = context.getResources().getDisplayMetrics().density;
			pixel = Math.round(dip * scale);
			// A nonzero dip never maps to 0 pixels, e.g. dip 1 at density 0.4 rounds to 0 and is
			// bumped to 1 (or -1 for negative dip).
			if(pixel == 0) {
				if(dip > 0)
					pixel = 1;
				else
					pixel = -1;
			}
		}
		return pixel;
	}
	
	static long getImageIdByPath(Context context,String path) {
		printLog("path:" + path);
		long id = -1;
    	
    	Cursor c;
		// Matches the image whose DATA column equals the file path, trying external storage first;
		// the result stays -1 if no row is found in either table.
		c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " = ?", new String[]{path}, null);
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				id = c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID));
			}
			c.close();
		}
		
		// The internal table is queried only when the external lookup found nothing.
		if(id == -1) {
			c = context.getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " = ?", new String[]{path}, null);
			if(c != null) {
				if(c.getCount() > 0) {
					c.moveToFirst();
					id = c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID));
				}
				c.close();
			}
		}
		
		return id;
	}
	
	static Uri getUriByImageId(long id) {
		Uri uri;
		uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		
		if(uri == null)
			uri = ContentUris.withAppendedId(MediaStore.Images.Media.INTERNAL_CONTENT_URI, id);
		
		return uri;
	}
	
	// Exif情報から画像の回転量を取得(パスから)
	static int getImageOrientationByPath(String path) {
		int orientation = 0;
		
		ExifInterface exif;
		try {
			exif = new ExifInterface(path);
		} catch (IOException e) {
			e.printStackTrace();
			return orientation;
		}
		
		// A missing tag reads as 0, and any tag other than the three plain rotations (such as
		// mirrored ones) also yields 0.
		int orientationTag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		switch(orientationTag) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			orientation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			orientation = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			orientation = 270;
			break;
		}
		return orientation;
	}
	
	// Exif情報から画像の回転量を取得(URIから)
	static int getImageOrientationByUri(Context context, Uri uri) {
		// -1 marks "no row"; in that case the URI's path component is treated as a file path and
		// its EXIF is read instead.
		int orientation = -1;
		
		Cursor c;
		c = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.ORIENTATION}, null, null, null);
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				orientation = c.getInt(0);
			}
			c.close();
		}
		
		if(orientation == -1) {
			orientation = Tool.getImageOrientationByPath(uri.getPath());
		}
		return orientation;
	}
	
	static void getImageInfoByPath(String path, ImageInfo outImageInfo) {
		FileInputStream fis;
		try {
			fis = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			outImageInfo.init();
			return;
		}
		
		BitmapFactory.Options op = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled, so the size is known without allocating pixel
		// memory.
		op.inJustDecodeBounds = true;
		
		BitmapFactory.decodeStream(fis, null, op);
		
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		outImageInfo.set(getImageOrientationByPath(path), op.outWidth, op.outHeight);
	}
	
	// パスからbitmapを取得(必要なら回転)
	static Bitmap getBitmapByPath(String path, int sizeX, int sizeY, Bitmap.Config config, ImageInfo outImageInfo) {
		
		Bitmap bmpRet = null;
		
		getImageInfoByPath(path, outImageInfo);
		
		// 縮小率を算出
		// 取得した回転情報で画の面を見ての  縦/横  算出
		int lx;
		int ly;
		// For 90 or 270 degrees the width and height are swapped so the sample size fits the image
		// as displayed, e.g. stored 4000x3000 at 90 becomes lx=3000, ly=4000.
		if(outImageInfo.orientation % 180 == 0) {
			lx = outImageInfo.sizeX;
			ly = outImageInfo.sizeY;
		}
		else {	
			lx = outImageInfo.sizeY;
			ly = outImageInfo.sizeX;
		}
		
		int sx;
		int sy;
		// Integer division takes the larger ratio as inSampleSize, e.g. 3000x4000 into 800x600
		// gives sx=3, sy=6, so 6; a target larger than the image yields 0, which is raised to 1.
		sx = lx / sizeX;
		sy = ly / sizeY;
		
		int inSampleSize;
		if(sx > sy)
			inSampleSize = sx;
		else
			inSampleSize = sy;
		if(inSampleSize < 1)
			inSampleSize = 1;
		
		FileInputStream fis;
		try {
			fis = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			outImageInfo.init();
			return bmpRet;
		}
		
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inSampleSize = inSampleSize;
		op.inPreferredConfig = config;
		
		Bitmap bmpDecode = BitmapFactory.decodeStream(fis, null, op);
		
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// A failed decode is reported as OutOfMemoryError, so callers catch one error type for
		// both cases.
		if(bmpDecode == null) {
			Tool.printLogForce("decodeStream = null");
			throw new OutOfMemoryError("decodeStream Error");
		}
		
		// The decoded bitmap is recycled when rotation creates a new one.
		bmpRet = Tool.getRotateBitmap(true, bmpDecode, outImageInfo.orientation);
		
		return bmpRet;
	}
	
	// 画像を回転
	static Bitmap getRotateBitmap(Boolean recycle, Bitmap orgBitmap, int orientation) {
		
		Bitmap bmpRet;
		
		// With orientation 0 the input object itself is returned and never recycled, so callers
		// must not assume they get a distinct bitmap.
		if(orientation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			bmpRet = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, true);
			if(recycle)
				orgBitmap.recycle();
		}
		else
			bmpRet = orgBitmap;
		
		return bmpRet;
	}
	
	// 画像を縮小
	static Bitmap getZoomDownBitmap(Boolean recycle, Bitmap orgBitmap, int sizeX, int sizeY, Bitmap.Config config) {
		
		Bitmap bmpRet;
		
		int orgX = orgBitmap.getWidth();
		int orgY = orgBitmap.getHeight();
		// A bitmap already within bounds is returned as-is and not recycled.
		if(orgX <= sizeX && orgY <= sizeY) {
			bmpRet = orgBitmap;
		}
		else {
			float scaleX = (float)sizeX / (float)orgX;
			float scaleY = (float)sizeY / (float)orgY;
			
			int mkX;
			int mkY;
			
			// The axis with the smaller scale limits the size, keeping the aspect ratio, e.g.
			// 2000x1000 into 500x500: scaleX 0.25 < scaleY 0.5, so mkX=500, mkY=1000*500/2000=250.
			// Multiplying before dividing keeps integer precision.
			if(scaleX < scaleY) {
				mkX = sizeX;
				mkY = orgY * sizeX / orgX;
			}
			else {
				mkX = orgX * sizeY / orgY;
				mkY = sizeY;
			}
			
			printLog("org x,y=" + orgX + "," + orgY);
			printLog("size x,y=" + sizeX + "," + sizeY);
			printLog("scale x,y=" + scaleX + "," + scaleY);
			printLog("make x,y=" + mkX + "," + mkY);
			
			Rect rcSrc = new Rect(0, 0, orgX, orgY);
			Rect rcTrg = new Rect(0, 0, mkX, mkY);
			
			bmpRet = Bitmap.createBitmap(mkX, mkY, config);
			Canvas canvas = new Canvas(bmpRet);
			
			Paint paint = new Paint();
			// Filtering smooths the downscaled pixels instead of nearest-neighbour sampling.
			paint.setFilterBitmap(true);
			
			canvas.drawBitmap(orgBitmap, rcSrc, rcTrg, paint);
			
			if(recycle)
				orgBitmap.recycle();
		}
		return bmpRet;
	}
	
	/**
	 * Holds orientation in degrees and the stored (unrotated) width and height; init zeroes all
	 * three, which the loaders do when the file cannot be opened.
	 */
	static class ImageInfo {
		int orientation;
		int sizeX;
		int sizeY;
		public ImageInfo() {
			init();
		}
    	void init() {
    		set(0, 0, 0);
    	}
    	void set(int orientation, int sizeX, int sizeY) {
    		this.orientation = orientation;
    		this.sizeX = sizeX;
    		this.sizeY = sizeY;
    	}
    }
	
	/**
	 * Wraps a stream so that skip keeps going until n bytes are skipped or the end of the stream
	 * is reached.
	 */
	public static class FlushedInputStream extends FilterInputStream {
	    protected FlushedInputStream(InputStream inputStream) {
	        super(inputStream);
	    }

	    @Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;
	        while (totalBytesSkipped < n) {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            // When the wrapped skip makes no progress, one byte is read to tell a stall from
	            // end of stream; -1 stops the loop, otherwise the byte counts as skipped.
	            if (bytesSkipped == 0L) {
	                  int bytes = read();
	                  if (bytes < 0) {
	                     break;  // we reached EOF
	                  } else {
	                     bytesSkipped = 1; // we read one byte
	                  }
	           }
	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}
}
