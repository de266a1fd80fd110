/*
 * Shows a "needs charging" line while the battery discharges at or below a configured level. The
 * fragment listens to BatteryRemainTime between onResume and onPause, and only onDischarging
 * changes the view.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.storage.BaConfigSettings;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.remaintimelib.listener.RemainingTimeListener;
import com.zenrivio.resources.R;

public class BatteryHealthTipFragment extends BaseFragment implements
		RemainingTimeListener {

	/**
	 * Read once in onViewCreated; a later change to the setting is picked up only when the view is
	 * created again.
	 */
	private int mChargingTreshold;

	private TextView mTxvNeedCharging;

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.battery_health_tip;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTxvNeedCharging = (TextView) view
				.findViewById(R.id.txv_battery_need_to_charge);
		mChargingTreshold = BaConfigSettings
				.getChargingNotificationThreshold(getActivity());
	}

	@Override
	public void onResume() {
		BatteryRemainTime.getInstance(getActivity()).addRemainTimeListener(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BatteryRemainTime.getInstance(getActivity()).removeRemainTimeListener(this);
	}
	@Override
	public void onDischarging(long remainingTime, int level) {
		// Callbacks that arrive before the view exists are ignored.
		if (mTxvNeedCharging != null) {
			// With a threshold of 20, level 20 shows the line and level 21 hides it.
			int vis = (level <= mChargingTreshold) ? View.VISIBLE : View.GONE;
			mTxvNeedCharging.setVisibility(vis);
		}
	}

	@Override
	public void onCharging(long remainingTime, int level) {
	}

	@Override
	public void onChargingCompleted() {
	}
}
