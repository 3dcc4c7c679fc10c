package com.ixderex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ixderex.music.onlinedata.ApiUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Image URLs on the image host, and bitmap decoding, scaling and saving for ImageManager and Image.
 */
public class ImageUtil {

	private static final String TAG = "ImageUtil";

	/**
	 * Turns a path from an "imagePathMap" or "Attribute" entry into a URL on the image host. An
	 * empty path is returned unchanged, so callers' empty checks still see it as missing, and a
	 * full http(s) URL is kept as it is. For example "/album/1.jpg" gives imageBaseUrl +
	 * "/album/1.jpg".
	 */
	public static String createImageUrl(String path) {
		if (TextUtil.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		return ApiUrls.getInstance().imageBaseUrl + (path.startsWith("/") ? "" : "/") + path;
	}

	/**
	 * Builds the URL of an object's picture from its id, in the same form as the image keys of
	 * ImagePath: createUrl("12", "album", "-JPG-240X240-") gives
	 * imageBaseUrl + "/album/12-JPG-240X240-ALBUM.jpg".
	 */
	public static String createUrl(String id, String kind, String sizeTag) {
		return ApiUrls.getInstance().imageBaseUrl + "/" + kind + "/" + id + sizeTag
				+ kind.toUpperCase(Locale.US) + ".jpg";
	}

	/**
	 * The file name for a downloaded image: the last path segment of the URL without query and
	 * without postfix, with characters unsafe in file names replaced by "_". A URL with no usable
	 * segment is named by its MD5.
	 */
	public static String getImageNameFromUrl(String url, String postfix) {
		String name = url;
		int index = name.indexOf('?');
		if (index >= 0) {
			name = name.substring(0, index);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		if (!TextUtil.isEmpty(postfix) && name.endsWith(postfix)) {
			name = name.substring(0, name.length() - postfix.length());
		}
		if (TextUtil.isEmpty(name)) {
			return MD5Util.encode(url);
		}
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Decodes the file at path to about width x height: stretched to exactly that size, or else
	 * scaled to fit inside it keeping the aspect ratio. Then isCircle cuts the centre circle, or
	 * a positive round gives corners of that radius in pixels. A width or height of 0 keeps the
	 * decoded size. Returns null when the file is missing or cannot be decoded; running out of
	 * memory is reported to OutOfMemoryHandler and also gives null.
	 */
	public static Bitmap revise(String path, int width, int height, int round, boolean isStretch, boolean isCircle) {
		if (TextUtil.isEmpty(path) || !new File(path).isFile()) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			// The largest power of 2 that still leaves at least the requested size.
			int sampleSize = 1;
			if (width > 0 && height > 0) {
				while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
					sampleSize *= 2;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				return null;
			}
			if (width > 0 && height > 0) {
				bitmap = replace(bitmap, revise(bitmap, width, height, 0, false, false, !isStretch));
				if (bitmap == null) {
					return null;
				}
			}
			if (isCircle) {
				bitmap = replace(bitmap, toCircle(bitmap));
			} else if (round > 0) {
				bitmap = replace(bitmap, toRound(bitmap, round));
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			LogUtil.e(TAG, "revise OutOfMemoryError : " + path);
			OutOfMemoryHandler.handle();
			return null;
		}
	}

	/**
	 * Scales to width x height (keepAspectRatio: the largest size fitting inside it), then rotates
	 * by degrees and flips left-right and/or upside-down. A width or height of 0 keeps the size.
	 * When nothing changes, the same bitmap is returned. Null or recycled input gives null.
	 */
	public static Bitmap revise(Bitmap bitmap, int width, int height, int degrees, boolean leftRight, boolean upDown, boolean keepAspectRatio) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		float scaleX = 1f;
		float scaleY = 1f;
		if (width > 0 && height > 0) {
			scaleX = (float) width / bitmap.getWidth();
			scaleY = (float) height / bitmap.getHeight();
			if (keepAspectRatio) {
				scaleX = scaleY = Math.min(scaleX, scaleY);
			}
		}
		Matrix matrix = new Matrix();
		matrix.postScale(leftRight ? -scaleX : scaleX, upDown ? -scaleY : scaleY);
		matrix.postRotate(degrees);
		if (matrix.isIdentity()) {
			return bitmap;
		}
		try {
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			LogUtil.e(TAG, "revise OutOfMemoryError");
			OutOfMemoryHandler.handle();
			return null;
		}
	}

	/**
	 * A new bitmap with the same pixels, or null for null or recycled input.
	 */
	public static Bitmap copy(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		Bitmap.Config config = bitmap.getConfig();
		return bitmap.copy(null == config ? Bitmap.Config.ARGB_8888 : config, bitmap.isMutable());
	}

	/**
	 * Compresses the bitmap into the file at path, as PNG when isPng is set and otherwise as JPEG
	 * of the given quality (0 to 100). Missing parent directories are created. Returns whether
	 * the file was written.
	 */
	public static boolean writeToFile(Bitmap bitmap, String path, int quality, boolean isPng) {
		if (bitmap == null || bitmap.isRecycled() || TextUtil.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		FileUtil.createNewDirectory(file.getParentFile());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			return bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, fos);
		} catch (IOException e) {
			LogUtil.e(TAG, "writeToFile : " + e.getMessage());
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Recycles the bitmap unless it is null or already recycled.
	 */
	public static void clear(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	// Recycles old when it was replaced by a new bitmap.
	private static Bitmap replace(Bitmap old, Bitmap result) {
		if (result != old) {
			clear(old);
		}
		return result;
	}

	private static Bitmap toCircle(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	private static Bitmap toRound(Bitmap bitmap, int round) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), round, round, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
