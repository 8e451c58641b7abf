/*
 * Prepares avatar images. It launches the gallery picker and the system crop activity for a
 * PHOTO_SIZE square, turns the cropped bitmap into a round PHOTO_SIZE avatar, and encodes bitmaps
 * as PNG bytes or size-capped JPEG bytes. All methods are static and share only the two size
 * constants.
 */
package com.meldator.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

/**
 * 头像图片处理
 */
public class ImageUtil {

	/** 头像边长(像素)，裁剪输出与圆形头像都使用该尺寸 */
	private static final int PHOTO_SIZE = 180;
	/** 压缩后头像的最大字节数 */
	private static final int MAX_PHOTO_BYTES = 100 * 1024;

	/**
	 * Bitmap 转 PNG 字节
	 * @param bm
	 * @return 字节数组，bm 为 null 时返回 null
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		if (bm == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on its size.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * 压缩为 JPEG，逐步降低质量直到不超过 MAX_PHOTO_BYTES
	 * @param image
	 * @return JPEG 字节，image 为 null 时返回 null
	 */
	public static byte[] compressImage(Bitmap image) {
		if (image == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Quality steps 100, 90, …, 10, and each pass re-encodes the original bitmap. Once quality
		// reaches 10 the loop stops, so the result may still exceed MAX_PHOTO_BYTES.
		while (baos.size() > MAX_PHOTO_BYTES && quality > 10) {
			quality -= 10;
			// reset drops the previous attempt, so size() measures only this encoding.
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		return baos.toByteArray();
	}

	/**
	 * 取图片中间的正方形，缩放为 PHOTO_SIZE 并裁成圆形
	 * @param bitmap
	 * @return 圆形头像
	 */
	public static Bitmap getScaleRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.min(width, height);
		// Centre square of the source. For a 300x200 bitmap, side is 200 and src is
		// (50,0)-(250,200).
		Rect src = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
		Rect dst = new Rect(0, 0, PHOTO_SIZE, PHOTO_SIZE);

		Bitmap output = Bitmap.createBitmap(PHOTO_SIZE, PHOTO_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		// The output starts fully transparent, so whatever lies outside the circle stays
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(PHOTO_SIZE / 2f, PHOTO_SIZE / 2f, PHOTO_SIZE / 2f, paint);
		// SRC_IN keeps bitmap pixels only where the circle was already drawn, which is why the
		// circle must be painted before the bitmap.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * 打开系统裁剪，结果以 "data" 返回
	 * @param activity
	 * @param requestCode
	 * @param uri 待裁剪图片
	 */
	public static void startActivityCropImage(Activity activity, int requestCode, Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// The 1:1 aspect together with PHOTO_SIZE outputs asks the crop activity for a square
		// 180-pixel image. return-data makes the result come back as a Bitmap under "data" in the
		// result extras, which UUtil.getImageToView reads.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", PHOTO_SIZE);
		intent.putExtra("outputY", PHOTO_SIZE);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 打开相册选择图片
	 * @param activity
	 * @param requestCode
	 */
	public static void startActivityGallery(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, requestCode);
	}
}
