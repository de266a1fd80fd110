/*
 * An image button that acts as a drop target: it accepts any drop, treats the dragged data as an
 * Intent, shows the icon of the app that Intent resolves to, and launches that Intent when
 * clicked. It also stores the app's package, class and label in a per-mode JSON array held in a
 * static map, then asks HomeActivity to save. setFavoriteApps must run before any drop, since
 * onDrop reads that map.
 */
package com.zenrivio.modes.dragdrop;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.intel.android.log.Logger;
import com.zenrivio.modes.HomeActivity;
import com.zenrivio.modes.managers.CredentialManager;
import com.zenrivio.utils.AppIconHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DroppableImageButton extends ImageButton implements DropTarget {

	private static final String TAG = "DroppableImageButton";
	private Context context;
	/**
	 * Maps a mode name to its favorites array; static, so every button shares it.
	 */
	private static Map<String, JSONArray> favoriteApps;

	public DroppableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
	}

	@Override
	public boolean acceptDrop(int tag, int tag2, int tag3, int tag4, DragView dragview, Object dragrect) {
		return true;
	}

	@Override
	public void onDrop(int tag, int tag2, int tag3, int tag4, DragView dragView, Object dragInfo) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "onDrop:::::::::" + dragInfo);
		}
		// dragInfo must be an Intent resolving to at least one activity; the first match supplies
		// icon and label.
		Intent intent = (Intent) dragInfo;
		List<ResolveInfo> appDetails = context.getPackageManager()
				.queryIntentActivities(intent, 0);
		Drawable appIcon = AppIconHelper.getAppIcon(context, appDetails
				.get(0).activityInfo.packageName);
		this.setImageDrawable(appIcon);
		final Intent Itemclickintent = intent;
		this.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				context.startActivity(Itemclickintent);
			}
		});
		Logger.debug(TAG, "ACTION DROP");
		try {
			JSONObject appDetailsJsonObject = new JSONObject();
			appDetailsJsonObject.put("PACKAGE_NAME", intent.getComponent()
					.getPackageName());
			appDetailsJsonObject.put("CLASS_NAME", intent.getComponent()
					.getClassName());
			appDetailsJsonObject.put("DISPLAY_NAME",
					appDetails.get(0).loadLabel(context.getPackageManager()));

			String selectedMode = CredentialManager.getCurrModeName(context);
			// A mode without an array gets a new one, stored in the shared map before use.
			JSONArray appList = favoriteApps.get(selectedMode);
			if (appList == null) {
				appList = new JSONArray();
				favoriteApps.put(selectedMode, appList);
			}
			// The slot is this button's position in HomeActivity.buttonIDs; JSONArray.put(index,
			// value) replaces that slot and pads any gap with nulls, so index 2 on an empty array
			// gives [null, null, entry].
			appList.put(HomeActivity.buttonIDs.indexOf(getId()),
					appDetailsJsonObject);
			HomeActivity.saveFavoriteApps(context);
		} catch (JSONException e) {
			Logger.debug(TAG,"onDrop()",e);
		}

	}

	public void setFavoriteApps(@SuppressWarnings("rawtypes") Map favoriteApps) {
		DroppableImageButton.favoriteApps = favoriteApps;
	}

}
