/*
 * Static data helpers: an LRU cache of bitmaps keyed by file path, a contact-photo loader built on
 * that cache, and time comparators for log entries. getContactPhoto decodes a photo file, rounds
 * it with ImageUtil and caches it, so later calls for an unchanged contact skip decoding.
 * logDescComparator orders logs newest first, the order CallLogManager's binary search depends on.
 */
package com.meldator.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.ImageUtil;
import com.meldator.common.UUtil;
import com.meldator.data.cell.UContact;
import com.meldator.data.cell.ULogBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DataUtil {
	@SuppressWarnings("unused")
	private static final String TAG = "DataUtil";

	private static LruCache<String, Bitmap> pCache = null;

	public static void addCacheImage(Bitmap bitmap, String key) {
		if (pCache != null)
			pCache.put(key, bitmap);
	}

	public static Bitmap getCacheImage(String key) {
		if (pCache != null)
			return pCache.get(key);
		return null;
	}

	static {
		// Bitmaps are counted by their bytes, so a 256 MB heap keeps up to 32 MB of photos.
		long maxMemory = Runtime.getRuntime().maxMemory();
		int cacheSize = (int) (maxMemory / 8);
		pCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Measured in bytes so the entry sizes use the same unit as the byte-based
				// capacity set above.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * The contact must not be null. Without a uNumber, null is returned. The photo path falls back
	 * to a file named after the uNumber on external storage. A cached bitmap is used unless the
	 * contact is flagged as updated; a fresh decode is rounded and cached under the path. The
	 * update flag is cleared afterwards, so the next call can use the cache.
	 */
	public static Bitmap getContactPhoto(UContact contact) {
		Bitmap pBitmap = null;

		String uNumber = contact.getUNumber();
		if (!TextUtils.isEmpty(uNumber)) {
			// This one number gets a bundled drawable, which also skips decoding the file; only a
			// cached bitmap for the path can replace it.
			if (uNumber.equals("95013770000"))
				pBitmap = BitmapFactory.decodeResource(UApplication.getApplication().getResources(), R.drawable.mishu);
			String path = contact.getPhotoURL();

			if (TextUtils.isEmpty(path))
				path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "vPhone/" + "photo/" + uNumber + ".por";

			if (UUtil.fileExists(path)) {
				if (DataUtil.getCacheImage(path) != null && contact.isUpdate() == false) {
					pBitmap = DataUtil.getCacheImage(path);
				}
				if (pBitmap == null) {
					pBitmap = BitmapFactory.decodeFile(path);
					if (pBitmap != null) {
						pBitmap = ImageUtil.getScaleRoundBitmap(pBitmap);
					}
					if (pBitmap != null)
						DataUtil.addCacheImage(pBitmap, path);
				}
			}
			contact.setUpdate(false);
		}

		return pBitmap;
	}

	public static Comparator<ULogBase> logAscComparator = new Comparator<ULogBase>() {
		@Override
		public int compare(ULogBase l1, ULogBase l2) {
			// Explicit comparisons instead of subtraction, so a large time gap cannot overflow the
			// int result.
			return l1.getTime() > l2.getTime() ? 1 : (l1.getTime() < l2.getTime() ? -1 : 0);
		}
	};

	public static Comparator<ULogBase> logDescComparator = new Comparator<ULogBase>() {
		@Override
		public int compare(ULogBase l1, ULogBase l2) {
			return l1.getTime() > l2.getTime() ? -1 : (l1.getTime() < l2.getTime() ? 1 : 0);
		}
	};

	/**
	 * Sorts the given list in place.
	 */
	public static void sortLogs(ArrayList<ULogBase> logs, boolean asc) {
		if (asc)
			Collections.sort(logs, logAscComparator);
		else
			Collections.sort(logs, logDescComparator);
	}
}
