/*
 * Turns photos into Base64 JPEG strings and back into bitmaps. encodeFile decodes a file with a
 * sample size chosen from its length and shorter edge and corrects EXIF rotation. It then sends
 * large images to encodeBitmap, which downsamples to about 640x480 and uses compressToLimit to
 * bring the JPEG to 80 KB or less. loadScaledBitmap and decodeBitmap go the other way, using
 * calculateSampleScale. Bitmaps given to the encoders get recycled.
 */
package com.galriren.ry.pay.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.loader.PhotoDirectory;
import com.galriren.ry.umeng.PhotoEvents;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The ImageUtils class handles reading, scaling, resampling and encoding image data.
 */
public class ImageUtils {

    private final static Boolean debugSaveEnabled = false;

    /**
     * Recompresses until the size in whole kilobytes (integer division) is at most maxKBLimit; the
     * first pass repeats quality 100, then 90, 80 and so on. At 81.9 KB the size counts as 81 and
     * the loop goes on; at 80.9 KB it counts as 80 and stops.
     */
    private static byte[] compressToLimit(Bitmap bitmap, int maxKBLimit) {
        int quality = 100;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (bytes.toByteArray().length / 1024 > maxKBLimit) {
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
            quality -= 10;
        }
        recycleBitmap(bitmap);
        return bytes.toByteArray();
    }

    public static String encodeBitmap(Bitmap bitmap) {
    	String b64Value = null;
        try {
        	int w = 640;
        	int h = 480;
        	ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
			outputBytes.reset();
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	// portrait images target 480x640, landscape images 640x480
        	if (bitmap.getWidth() <= bitmap.getHeight()) {
        		w = 480;
        		h = 640;
        	}
        	
        	// calculateSampleScale returns a power of two, so the rounding keeps it exact: a
        	// 3264x2448 landscape photo against 640x480 goes 1, 2, 4, 8 and stops at 8, where
        	// 408x306 fits.
        	int scale = (int)(0.5+ImageUtils.calculateSampleScale(bitmap.getWidth(), bitmap.getHeight(), w, h));
        	options.inSampleSize = scale;
        	
        	options.inJustDecodeBounds=false;
        	// The decoder writes back outWidth and outHeight; only inSampleSize sets the output
        	// size.
        	options.outWidth=w;
        	options.outHeight=h;
        	
			if (options.inSampleSize <= 1) options.inSampleSize = 1;
			// The bitmap is JPEG-encoded at quality 80 first because inSampleSize applies only
			// when decoding.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputBytes);
			Bitmap scaledBM = BitmapFactory.decodeByteArray(outputBytes.toByteArray(), 0, outputBytes.size(), options);
			byte[] compressedBytes = compressToLimit(scaledBM, 80);
			b64Value = Base64Codec.encode(compressedBytes);
			outputBytes.reset();
			recycleBitmap(scaledBM);
			// The caller's bitmap is recycled too, so it must not be used after this call.
			recycleBitmap(bitmap);
			try {
				outputBytes.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			saveDebugCopy(b64Value, options.inSampleSize);
        } catch (Throwable ex) {
           b64Value = null;
        }
        return b64Value;
    }
	
	public static String encodeFile(File file) {
		String b64Value = null;
		
		if (file != null && file.exists()) {
			long sourceFileLen = file.length();
			ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = null;
			
			try {
				// Files over 102400 bytes take the downsampling path; smaller ones are decoded at
				// full size.
				if (sourceFileLen >  1024*100) {
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					options.inJustDecodeBounds = false;
					
					// sample size depends on the shorter edge of the source image
					int edge = options.outWidth > options.outHeight? options.outHeight : options.outWidth;
					// Example: a 4000x3000 photo has a shorter edge of 3000, so it gets 5; an edge
					// of 1800 gets 3 and 1200 gets 2.
					if (edge < 1500) {
						options.inSampleSize = 2;
					} else if (edge < 2000) {
						options.inSampleSize = 3;
					} else {
						options.inSampleSize = 5;
					}
					
					// retry with a larger sample size while decoding fails with an error
					while (true) {
						try {
							bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
							break;
						} catch (Throwable ex) {
							// Each failed decode, such as an OutOfMemoryError, raises the sample
							// size by 2; the loop ends only when a decode returns without
							// throwing.
							options.inSampleSize += 2;
							ex.printStackTrace();
						}
					}
					
					PhotoEvents.reportPhotoOption(options.outWidth, options.outHeight, options.inSampleSize);
					
					// rotate according to the EXIF orientation
					try {
						Matrix matrix = new Matrix();
						// If this throws, for example because decodeFile returned null, the
						// unrotated bitmap is kept.
						matrix.postRotate(getExifRotation(file.getAbsolutePath()), bitmap.getWidth()/2, bitmap.getHeight()/2);
						Bitmap retBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
						// The old bitmap is recycled only when createBitmap produced a different
						// instance.
						if (retBmp != null && retBmp != bitmap && !bitmap.isRecycled()) {
							bitmap.recycle();
							bitmap = retBmp;
						}
					} catch (Throwable tx) {
						
					}
				
					// encodeBitmap recycles the bitmap; the recycleBitmap in finally then skips it
					// because it checks isRecycled.
					b64Value = encodeBitmap(bitmap);
					
				} else {
					try {
						FileInputStream fis = new FileInputStream(file);
						bitmap = BitmapFactory.decodeStream(fis);

					} catch (Throwable t1) {
						PhotoEvents.reportPhotoException(t1);
						return b64Value;
					}
					
					// Small images are re-encoded at quality 100 with no size limit.
					b64Value = Base64Codec.encode(bitmapToJpegBytes(bitmap));
					
				}
			} finally {
				if (outputBytes != null) {
					try {
						outputBytes.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				recycleBitmap(bitmap);
			}
		} else {
			PhotoEvents.reportPhotoNotExists();
		}
		return b64Value;
	}

	private final static byte[] bitmapToJpegBytes(Bitmap bitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.reset();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		return bytes.toByteArray();
	}
	
	public static Bitmap loadScaledBitmap(File file, int w, int h) {
		Bitmap bmp = null;
		if (file != null && file.exists()) {
			String fileName = file.getAbsolutePath();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
	    	options.inJustDecodeBounds = true;
	    	BitmapFactory.decodeFile(fileName, options);
	    	// Same power-of-two scale as encodeBitmap, taken from the bounds-only decode; a
	    	// missing file returns null.
	    	int scale = (int)(0.5+ImageUtils.calculateSampleScale(options.outWidth, options.outHeight, w, h));

	    	options.inJustDecodeBounds = false;
	    	options.inSampleSize = scale;
	    	// retry with a larger sample size while decoding fails with an error
	    	for(;;) {
	    		try {
	    			bmp = BitmapFactory.decodeFile(fileName, options);
	    			break;
	    		} catch (Throwable t) {
	    			PhotoEvents.reportPhotoException(t);
	    			options.inSampleSize +=2;
	    		}
	    	}
		}
        return bmp;
	}
	
	private static void saveDebugCopy(String value, int scale) {
		if (debugSaveEnabled && value != null) {
			try {
				byte[] bb = Base64Codec.decode(value);
				Bitmap bm = BitmapFactory.decodeByteArray(bb, 0, bb.length);
				
				File dir = PhotoDirectory.getDirectory(AppContext.instance);
				// The file name records the scale, the Base64 length, the decoded byte length and
				// a timestamp.
				File f = new File(dir, "dest-"+scale+"-"+(value.getBytes().length)+"-"+(bb.length)+"-upload"+System.currentTimeMillis()+".jpg");
				if (!f.exists()) f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				recycleBitmap(bm);
				fos.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	public static Bitmap decodeBitmap(File file, String encodedString) {
		Bitmap result = null;
		byte[] bb = Base64Codec.decode(encodedString);
		try {
			result = BitmapFactory.decodeByteArray(bb, 0, bb.length);
		} catch (Throwable ex) {	
		}	
		// When the string yields no bitmap, falls back to decoding the file scaled to fit 250x400.
		if (result == null) result = ImageUtils.loadScaledBitmap(file, 250,400);
		return result;
	}

	
	/**
	 * Doubles scale until both dimensions divided by it fit; 1000x500 against 640x480 stops at 2.
	 */
	public static float calculateSampleScale(float width, float height, float destWidth, float destHeight) {
		float scale = 1;
		while (height / scale > destHeight 
								|| width / scale > destWidth){
			scale *= 2;
		}
		return scale;
	}

	public static int getExifRotation(String path) {
		int degrees = 0;
		
		try {
			ExifInterface ei = new ExifInterface(path);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			// Only the three rotation tags map to degrees; other orientations and read errors give
			// 0.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degrees = 90;
					break;
	        	case ExifInterface.ORIENTATION_ROTATE_180:
	        		degrees = 180;
	        		break;
	        	case ExifInterface.ORIENTATION_ROTATE_270:
	        		degrees = 270;
	        		break;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		return degrees;
	}
	
	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
