/*
 * Copies four branding images from packaged drawables into the app's private files as PNGs, and
 * later loads them back as drawables for image views. saveBrandingImages writes a marker file
 * first and then the images. brandingExists checks only that marker, and applyBrandImages uses it
 * as a gate before loading anything. getBrandDrawable and applyBrandImages map the same codes 1 to
 * 4 onto the stored file names. deleteBrandingImages removes the marker and the images by matching
 * parts of file names.
 */
package com.ixsarix.managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.intel.android.log.Logger;
import com.zenrivio.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DrawableUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BrandManager {

	/**
	 * File names in the app's files directory. Codes 1 to 4 in getBrandDrawable and
	 * applyBrandImages select these in declaration order.
	 */
	private static final String IMAGE_FILE_NAME_OSS_SETTING = "banner_white_bg";
	private static final String IMAGE_FILE_NAME_NON_OSS_SETTING = "banner_black_bg";
	private static final String IMAGE_FILE_NAME_SPLASH_BOTTOM_LEFT = "splash_bottom_left";
	private static final String IMAGE_FILE_NAME_ENTER_PIN = "enter_pin_bottom";

	/**
	 * Maps a code to its stored image and loads it; for example, 3 loads splash_bottom_left. A
	 * code outside 1 to 4 leaves the name empty, so no file is read and null is returned. Null is
	 * also returned when the file is missing or cannot be decoded.
	 */
	public static Drawable getBrandDrawable(Context context, int dbrand)
	{
		Drawable drawable = null;
		String strBrandImage = "";
		switch (dbrand)
		{

		case 1:
			strBrandImage = IMAGE_FILE_NAME_OSS_SETTING;
			break;
		case 2:
			strBrandImage = IMAGE_FILE_NAME_NON_OSS_SETTING;
			break;
		case 3:
			strBrandImage = IMAGE_FILE_NAME_SPLASH_BOTTOM_LEFT;
			break;
		case 4:
			strBrandImage = IMAGE_FILE_NAME_ENTER_PIN;
			break;
		default:
			break;
		}
		if(strBrandImage.length() != 0)
			drawable = loadDrawable(context, strBrandImage);
		return drawable;
	}

	/**
	 * Loads a saved branding image from the app's files directory.
	 * @return the drawable, or null if the image could not be decoded
	 */
	private static Drawable loadDrawable(Context context, String sImageName) {
		Drawable myImage = null;
		// decodeFile returns null for a missing or unreadable file, and both branches below then
		// leave the drawable null.
		Bitmap myBitmap = BitmapFactory.decodeFile(context.getFileStreamPath(sImageName).getAbsolutePath());
		int nAPILevel = CommonPhoneUtils.getApiLevel(context);
		// Above API level 3 the drawable is built with the app's resources through DrawableUtils.
		// On level 3 and lower the single-argument BitmapDrawable constructor is used.
		if (nAPILevel > 3) {
			if (myBitmap != null) {
				myImage = DrawableUtils.createDrawable(context.getResources(), myBitmap);
			}
		} else {
			if (myBitmap != null) {
				myImage = new BitmapDrawable(myBitmap);
			}
		}
		return myImage;
	}

	/**
	 * Applies the saved branding images to the given views.
	 * @param activityID - ids of the image views in the activity
	 * @param imageID - branding image type for each view
	 */
	public static void applyBrandImages(Activity activity,int[] activityID, int[] imageID ) {
		// activityID and imageID are read pairwise by index, so activityID must be at least as
		// long as imageID. Nothing is applied unless the marker file exists.
		Context context = activity.getApplicationContext();
		if (brandingExists(context)) {
			for (int i = 0; i < imageID.length; i++) {
				ImageView imageView = null;
				String sImageName = "";
				switch (imageID[i]) {

				case 1:
					sImageName = IMAGE_FILE_NAME_OSS_SETTING;
					break;
				case 2:
					sImageName = IMAGE_FILE_NAME_NON_OSS_SETTING;
					break;
				case 3:
					sImageName = IMAGE_FILE_NAME_SPLASH_BOTTOM_LEFT;
					break;
				case 4:
					sImageName = IMAGE_FILE_NAME_ENTER_PIN;
					break;
				default:
					break;
				}

				// An unknown code skips only this view; the loop continues with the next index.
				if(sImageName.length()==0)
					continue;

				if (Logger.isLoggable("BrandManager", Log.DEBUG))
					Logger.debug("BrandManager", "Image name = " + sImageName);
				imageView = (ImageView) activity.findViewById(activityID[i]);

				// A missing or undecodable image ends the whole method, so views at later indexes
				// keep their current images. For example, with codes {1, 2} and the first image
				// unreadable, neither view changes.
				Drawable myImage = loadDrawable(context, sImageName);
				if (myImage == null)
					return;
				imageView.setImageDrawable(myImage);
			}

		}

	}

	/**
	 * Decodes the drawable resource, re-encodes it as PNG at quality 100 into memory, then writes
	 * the bytes to a private file named sImageFileName, replacing any earlier file. IOExceptions
	 * from opening or writing propagate to saveBrandingImages, and the stream is closed even if
	 * the write fails.
	 */
	private static void saveImage(Context ctx, String sImageFileName, int resID) throws IOException {
		Bitmap myBitmap = BitmapFactory.decodeResource(ctx.getResources(), resID);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		myBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		if (Logger.isLoggable("BrandManager", Log.DEBUG))
			Logger.debug("BrandManager", "At saving state, " + "width = " +  myBitmap.getWidth() + " height = " +myBitmap.getHeight());
		FileOutputStream fo = ctx.openFileOutput(sImageFileName, Context.MODE_PRIVATE);
		try {
			fo.write(bos.toByteArray());
		} finally {
			fo.close();
		}
	}

	/**
	 * Check the existence of the branding images
	 * @return true if images exist, other wise false
	 */
	public static boolean brandingExists(Context context) {
		Logger.debug("BrandManager", "Checking if branding images exist or not");
		boolean bImageExist = false;
		// Only the marker file is checked; the image files themselves are not.
		File file = context.getFileStreamPath("WS_BRANDING_FILE");
		if (file.exists()) {
			Logger.debug("BrandManager", "Branding file has already existed");
			bImageExist = true;
		}
		else {
			Logger.debug("BrandManager", "Branding file does not exist");
		}
		return bImageExist;
	}


	/**
	 * Writes the branding marker file and saves the branding images from resources.
	 */
	public static void saveBrandingImages(Context ctx) {

		try {
			// The marker is written before the images. If one image then fails, the marker is
			// removed again so brandingExists returns false.
			FileOutputStream fo = ctx.openFileOutput("WS_BRANDING_FILE", Context.MODE_PRIVATE);
			try {
				fo.write("WS_BRANDING_FILE".getBytes());
			} finally {
				fo.close();
			}
			Logger.debug("BrandManager", "Branding file file saved");
			// An IOException from any of these four calls goes to the catch below, and images
			// written before the failure stay on disk.
			saveImage(ctx, IMAGE_FILE_NAME_OSS_SETTING, R.drawable.app_banner);
			saveImage(ctx, IMAGE_FILE_NAME_NON_OSS_SETTING, R.drawable.app_banner_on_dark);
			saveImage(ctx, IMAGE_FILE_NAME_SPLASH_BOTTOM_LEFT, R.drawable.splash_branding);
			saveImage(ctx, IMAGE_FILE_NAME_ENTER_PIN, R.drawable.ws_enter_pin_bottom);
			Logger.debug("BrandManager", "All branding files are saved !");
		} catch (IOException e) {
			Logger.debug("BrandManager", "Fail to save branding files", e);
			ctx.deleteFile("WS_BRANDING_FILE");
		}
	}

	/**
	 * Remove old branding images
	 */
	public static void deleteBrandingImages(Context ctx) {

		// Matching uses contains, so any file whose name includes one of these parts is deleted,
		// not just the exact saved names. Any name containing .png is deleted as well.
		File[] files = ctx.getFilesDir().listFiles();
		for (File currentFile : files) {
			String fileName = currentFile.getName();
			if (fileName.contains(IMAGE_FILE_NAME_SPLASH_BOTTOM_LEFT)
					|| fileName.contains(IMAGE_FILE_NAME_ENTER_PIN)
					|| fileName.contains(IMAGE_FILE_NAME_OSS_SETTING)
					|| fileName.contains(IMAGE_FILE_NAME_NON_OSS_SETTING)
					|| fileName.contains(".png")
					|| fileName.contains("WS_BRANDING_FILE"))
				currentFile.delete();
		}

	}
}
