/*
 * Decodes an image file at a Uri's path into a bitmap, scaled down by a power of two so that its
 * longer side lands near a requested thumbnail size. The file is opened twice: once to read only
 * the bounds, then again for the sampled decode.
 */
package com.mitarix.mitarix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LruCache;

import java.io.FileInputStream;
import java.io.IOException;

public class MmsImageUtil {
	
	private static LruCache<String,Bitmap> cache = new LruCache<String,Bitmap>(100);
	
	
	private static Bitmap decodeFile(Uri imageUri,int thumbnailSize){
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds=true;
			FileInputStream stream = new FileInputStream(imageUri.getPath());
			BitmapFactory.decodeStream(stream,null,opts);
			stream.close();

			// Find the correct scale value. It should be the power of 2
			int height = opts.outHeight, width = opts.outWidth;
			int scale = 1;
			if (height > thumbnailSize || width > thumbnailSize) {
			    // Rounds log base 2 of the size ratio: a longer side of 800 with a size of 100
			    // gives 0.125, then exponent 3, then scale 8.
			    scale = (int) Math.pow(2, (int) Math.round(Math.log(thumbnailSize / (double) Math.max(height, width)) / Math.log(0.5)));

			}

			// Decode with inSampleSize
			BitmapFactory.Options opts2 = new BitmapFactory.Options();
			opts2.inSampleSize = scale;
			stream = new FileInputStream(imageUri.getPath());
			Bitmap retMap = BitmapFactory.decodeStream(stream, null, opts2);
			stream.close();
			return retMap;
		} catch (IOException e){
		}
		// Any read failure gives null.
		return null;
	}
	
	
	public static Bitmap getMmsImage(String msgId, String messageId){
		return null;

	}

}
