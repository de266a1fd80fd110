/*
 * Lists device features, GPS and NFC, that the user can switch off by hand. Each row is visible
 * only while its feature is on, and its close icon opens the matching system settings screen.
 * Views are bound in onViewCreated and visibility is recomputed in onResume, so the rows update
 * when the user returns from settings. When neither row shows, a hint replaces them.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.rank.utils.DeviceManagement;
import com.zenrivio.resources.R;

public class ManualSettingsFragment extends Fragment {

	private OnCloseClickListener mOnCloseClickListener;
	private RelativeLayout mRlGPS;
	private RelativeLayout mRlNFC;
	private ImageView mIvGPSClose;
	private ImageView mIvNfcClose;
	private int items = 0;
	private TextView mTvNoOptimize;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	};

	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_manual_settings, container, false);
	};

	@Override
	public void onResume() {
		super.onResume();
		// Stays true unless at least one row is shown; if a DeviceManagement check throws, the
		// later checks are skipped and the hint uses whatever value was reached.
		boolean showTips = true;
		try {
			// The GPS row needs both checks to return true.
			if (DeviceManagement.isGpsEnabled(getActivity()) && DeviceManagement.isGpsOpen(getActivity())) {
				mRlGPS.setVisibility(View.VISIBLE);
				items++;
				showTips = false;
			} else {
				mRlGPS.setVisibility(View.GONE);
				items--;
			}
			if (DeviceManagement.isNFCEnable(getActivity())) {
				mRlNFC.setVisibility(View.VISIBLE);
				items++;
				showTips = false;
			} else {
				mRlNFC.setVisibility(View.GONE);
				items--;
			}
		} catch (Exception e) {
		}
		if (showTips) {
			mTvNoOptimize.setVisibility(View.VISIBLE);
		} else {
			mTvNoOptimize.setVisibility(View.GONE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mOnCloseClickListener = new OnCloseClickListener();
		mIvGPSClose = (ImageView) view.findViewById(R.id.iv_manual_close_gps);
		mIvGPSClose.setOnClickListener(mOnCloseClickListener);
		mIvNfcClose = (ImageView) view.findViewById(R.id.iv_manual_close_nfc);
		mIvNfcClose.setOnClickListener(mOnCloseClickListener);

		mRlGPS = (RelativeLayout) view.findViewById(R.id.rl_gps);
		mRlNFC = (RelativeLayout) view.findViewById(R.id.rl_nfc);

		mTvNoOptimize = (TextView) view.findViewById(R.id.tv_no_optimize_hint);
	}

	/**
	 * One instance serves both close icons and branches on the view id; clicks from any other view
	 * do nothing.
	 */
	private class OnCloseClickListener implements View.OnClickListener {
		@SuppressLint("InlinedApi")
		public void onClick(View v) {
			if (v.getId() == R.id.iv_manual_close_gps) {
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			} else if (v.getId() == R.id.iv_manual_close_nfc) {
				Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
				startActivity(intent);
			}
		}
	}

}
