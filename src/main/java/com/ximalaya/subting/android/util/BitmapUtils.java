/*
 * Converts bitmaps to and from byte arrays, and builds a drawable by stretching a resource image
 * to a requested size. The byte conversions are symmetric: PNG bytes from getBitmapByte decode
 * back through getBitmapFromByte. Both methods return null for null input.
 */
package com.ximalaya.subting.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/**
	 * get {@link Bitmap} byte
	 */
	public static byte[] getBitmapByte(Bitmap bitmap) {
		if (bitmap == null) return null;
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();      
		// PNG is lossless, so the quality value of 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
	
	/**
	 * get {@link Bitmap} from byte 
	 */
	public static Bitmap getBitmapFromByte(byte[] temp){
		if(temp != null){
			Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length); 
			return bitmap; 
		}else{
			return null; 
		}
	}
	/**
	 * Shared by every getDrawable call and reset at the start of each one, so no scale carries
	 * over between calls.
	 */
	private static Matrix sMatrix = new Matrix();
    public static Drawable getDrawable(Resources resources, int resId, int width, int height) {
        Drawable drawable = null;
        if (resId <= 0 || resources == null) {
            return drawable;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Bitmap temp = BitmapFactory.decodeResource(resources, resId);
        float widthScale, heightScale;
        float oldWidth = temp.getWidth();
        float oldHeight = temp.getHeight();
        sMatrix.reset();
        // The two axes are scaled separately, so the aspect ratio is not kept. For example, a
        // 50x50 resource drawn into 100x200 gets factors 2 and 4. When a decoded dimension is
        // zero, the matrix stays at identity and the image is drawn unscaled.
        if (width != 0 && height != 0 && oldWidth != 0 && oldHeight != 0) {
            widthScale = (float) width / oldWidth;
            heightScale = (float) height / oldHeight;
            sMatrix.postScale(widthScale, heightScale);
        } 
        canvas.drawBitmap(temp, sMatrix, null);
        drawable = new BitmapDrawable(resources, bitmap);
        return drawable;
    }
}
