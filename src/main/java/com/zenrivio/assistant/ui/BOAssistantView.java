/*
 * Floating-window feature icon that shows battery state: a charging text and image while plugged
 * in, a full-charge text, or the remaining time as hours:minutes on battery. The constructor sets
 * the first state from BatteryManager and BatteryRemainTime. Between onCreate and onDestroy the
 * view is registered as a RemainingTimeListener, and each of its three callbacks posts its text
 * and image change to the UI thread through UiThreadUtils. A click switches the details window to
 * the optimizer view, or to the system-settings permission view when writing system settings is
 * not allowed.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.floatingwindow.AbsFeatureIconView;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.remaintimelib.listener.RemainingTimeListener;
import com.zenrivio.resources.R;
import com.zenrivio.utils.BatteryManager;
import com.zenrivio.utils.PermissionUtil;

/**
 * 
 * class for  Assistant BO
 *
 */
public class BOAssistantView extends AbsFeatureIconView implements RemainingTimeListener{
	private Context mContext = null;
	
	private TextView mDesc = null;
	private ImageView mImage = null;
	
	private final static String TAG = "BOAssistantView";
	
	public BOAssistantView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.assistant_bo_view, this);
		mDesc = (TextView)view.findViewById(R.id.lable);
		mImage = (ImageView)view.findViewById(R.id.bo);
		// A nonzero plugged value means a charger is attached; the full-charge branch sets only
		// the text and keeps the inflated layout's image.
		if (BatteryManager.getInstance(mContext).getBatteryInfo().plugged != 0) {
			// status 5: battery fully charged
			if (BatteryRemainTime.getInstance(mContext).getBatteryStatus() == 5) {
				mDesc.setText(R.string.battery_fully_charged_desc);
			} else {
				mDesc.setText(R.string.assistant_ba_icon_desc_charging);
				mImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.batteryoptimizer_charging));
			}
		} else {
			// On battery the text is the remaining-time header filled by getDetailedTime, so
			// 5400000 ms shows as 1:30.
			mDesc.setText(
					mContext.getString(R.string.assistant_ba_time_header,
							getDetailedTime(BatteryRemainTime.getInstance(mContext).getBatteryRemainingTime()))
			);
		}
		
		OnClickListener clickListener = new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// mRelayoutHandler comes from the superclass; when it is null the click does
				// nothing in either branch.
				if (PermissionUtil.canWriteSystemSettings(getContext())) {
					if (null != mRelayoutHandler) {
						mRelayoutHandler.switchView(DetailsWindowManagerImpl.VIEW_NAME_BO);
					}
				} else {
					if (null != mRelayoutHandler) {
						mRelayoutHandler.switchView(DetailsWindowManagerImpl.VIEW_NAME_SYSTEM_SETTING_PERMISSION);
					}
				}
			}
		};
		setOnClickListener(clickListener);
	}
	
	@Override
	protected String getFeatureURI() {
		return "bo";
	}

	@Override
	public void onCharging(final long chargeLeftMillis, int batteryLevel) {
		UiThreadUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mDesc.setText(R.string.assistant_ba_icon_desc_charging);
				mImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.batteryoptimizer_charging));
			}
			
		});
	}

	@Override
	public void onChargingCompleted() {
		Logger.d(TAG, "onChargingCompleted");
		UiThreadUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mDesc.setText(R.string.battery_fully_charged_desc);
				// Puts back the normal image that the charging state replaced.
				mImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.batteryoptimizer));
			}
			
		});
	}

	@Override
	public void onDischarging(final long remainingTimeMillis, int batteryLevel) {
		Logger.d(TAG, "onDischarging");
		UiThreadUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mDesc.setText(
						mContext.getString(R.string.assistant_ba_time_header, getDetailedTime(remainingTimeMillis))
						);
				mImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.batteryoptimizer));
			}
			
		});
	}
	
	/**
	 * Whole days are folded into the hours, hours are not zero-padded, minutes are padded to two
	 * digits and seconds are dropped; 1 day, 2 hours and 5 minutes gives 26:05.
	 */
	public String getDetailedTime(long timeMillis) {
		final TimeFormatter timeFormatter = new TimeFormatter(timeMillis);
		StringBuilder time = new StringBuilder();
		long hour = timeFormatter.getTimeDays() * 24 + timeFormatter.getTimeHours();
		if (hour >= 1) {
			time.append(hour).append(":");
		} else {
			time.append("00:");
		}
		
		long minute = timeFormatter.getTimeMinutes();
		if (minute >= 1) {
			if (minute < 10) {
				time.append("0");
			}
			time.append(minute);
		} else {
			time.append("00");
		}
		
		return time.toString();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Registering here and removing in onDestroy limits callbacks to the view's live period.
		BatteryRemainTime.getInstance(mContext).addRemainTimeListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		BatteryRemainTime.getInstance(mContext).removeRemainTimeListener(this);
	}

}
