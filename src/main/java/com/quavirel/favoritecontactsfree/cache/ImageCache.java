package com.quavirel.favoritecontactsfree.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Avatar cache of the Edge panel, keyed by contact id: a bounded memory cache, and a copy of each
 * bitmap in a folder of the app's cache named by the params. One instance is shared until it is
 * closed; getInstance then makes a new one.
 */
public class ImageCache {
	private static final String TAG = "FContactFreeImageCache";

	private static ImageCache mInstance;

	private final ImageCacheParams mParams;
	private final LruCache<String, BitmapDrawable> mMemoryCache;
	private boolean mIsDiskCacheReady = false;

	public static class ImageCacheParams {
		private final File mDiskCacheDir;
		/** Memory cache size in kilobytes: an eighth of what the VM may use. */
		private final int mMemCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);

		public ImageCacheParams(Context context, String uniqueName) {
			mDiskCacheDir = new File(context.getCacheDir(), uniqueName);
		}
	}

	private ImageCache(ImageCacheParams params) {
		mParams = params;
		mMemoryCache = new LruCache<String, BitmapDrawable>(params.mMemCacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				// Sizes are in kilobytes to match the limit. The +1 makes a bitmap under 1 KB
				// still count. For example, a 100x100 ARGB_8888 bitmap is 40000 bytes: 39 + 1 = 40
				// KB.
				return value.getBitmap().getByteCount() / 1024 + 1;
			}
		};
	}

	public static synchronized ImageCache getInstance(ImageCacheParams params) {
		if (mInstance == null) {
			// While an instance exists, the params of later calls are ignored.
			mInstance = new ImageCache(params);
		}
		return mInstance;
	}

	public synchronized void initDiskCache() {
		// Disk writes stay off until this finds the folder or creates it.
		mIsDiskCacheReady = mParams.mDiskCacheDir.isDirectory() || mParams.mDiskCacheDir.mkdirs();
	}

	public void addBitmapToCache(String key, BitmapDrawable value) {
		if (key == null || value == null || value.getBitmap() == null) {
			return;
		}
		// The memory put is outside the lock; LruCache does its own locking.
		mMemoryCache.put(key, value);
		synchronized (this) {
			if (!mIsDiskCacheReady) {
				return;
			}
			// The key names the file, so adding the same key again overwrites its file.
			try (FileOutputStream out = new FileOutputStream(new File(mParams.mDiskCacheDir, key + ".png"))) {
				value.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				Log.e(TAG, "addBitmapToCache exp: " + e.toString());
			}
		}
	}

	public BitmapDrawable getBitmapFromMemCache(String key) {
		return key == null ? null : mMemoryCache.get(key);
	}

	/** Empties the memory cache and deletes the files of the disk cache. */
	public synchronized void clearCache() {
		mMemoryCache.evictAll();
		File[] files = mParams.mDiskCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/** Stops writing to disk and lets go of the shared instance. */
	public synchronized void close() {
		// After this, addBitmapToCache still fills memory but no longer writes files.
		mIsDiskCacheReady = false;
		// This takes the lock getInstance holds, so clearing cannot interleave with creating. A
		// newer shared instance is left alone.
		synchronized (ImageCache.class) {
			if (mInstance == this) {
				mInstance = null;
			}
		}
	}
}
