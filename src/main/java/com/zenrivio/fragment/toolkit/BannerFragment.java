/*
 * Banner fragment that shows a risk level through the level of its background drawable and of an
 * indicator image, with an optional close button that hides the fragment. Status and closeability
 * can both be set before the view exists; onCreateView captures the views and applies both.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;

public class BannerFragment extends EntryFragment {

	protected boolean mAttrCloseable = false;

	private Drawable mBackground;

	private RiskLevel mStatus = RiskLevel.Safe;

	protected ImageView mIndicator;

	View mCloseButton;

	public RiskLevel getStatus() {
		return mStatus;
	}

	protected void onClose() {
		setHidden(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = super.onCreateView(inflater, container, savedInstanceState);

		// Views are captured and the current settings re-applied here, because setStatus and
		// setCloseable change nothing visible before the view exists.
		mBackground = root.getBackground();
		mIndicator = (ImageView) root.findViewById(R.id.indicator);
		mCloseButton = root.findViewById(R.id.close);
		setCloseable(mAttrCloseable);
		onStatusChanged(mStatus);

		return root;
	}

	@Override
	public void onInflate2(final Context context, final AttributeSet attrs, final Bundle savedInstanceState) {
		super.onInflate2(context, attrs, savedInstanceState);

		final TypedArray a = android.content.wrapper.TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.BannerFragment));
		final int N = a.getIndexCount();
		for(int i = 0; i < N; i++) {
			int index = a.getIndex(i);
			if (index == R.styleable.BannerFragment_bannerCloseable) {
				// The true default applies only when the attribute is present but has no usable
				// boolean value; when the attribute is absent the field stays false.
				mAttrCloseable = a.getBoolean(index, true);
			}
		}
		a.recycle();
	}

	@Override
	protected void onInitializeAttributes(final Context context) {
		super.onInitializeAttributes(context);
		// This runs before XML attributes are read, so a layout attribute in XML still overrides
		// this default.
		mAttrLayout = R.layout.banner_fragment;
	}

	protected void onStatusChanged(final RiskLevel status) {
		if (mBackground != null) {
			// The enum ordinal is used as the drawable level, so both level drawables must be
			// ordered like the RiskLevel constants.
			mBackground.setLevel(status.ordinal());
		}
		if (mIndicator != null) {
			mIndicator.setImageLevel(status.ordinal());
		}
	}

	public void setCloseable(boolean closeable) {
		if (mCloseButton != null) {
			if (closeable) {
				mCloseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClose();
					}
				});
				mCloseButton.setVisibility(View.VISIBLE);
				mCloseButton.setClickable(true);
			} else {
				// INVISIBLE keeps the button's layout space while its click handling is removed.
				mCloseButton.setVisibility(View.INVISIBLE);
				mCloseButton.setOnClickListener(null);
				mCloseButton.setClickable(false);
			}
		}
	}

	public void setStatus(final RiskLevel status) {
		// An equal status is ignored, so the drawables are only updated on a real change.
		if (mStatus != status) {
			mStatus = status;
			onStatusChanged(status);
		}
	}

}

/* File:
	BannerFragment.java
 Description:
 	An icon on the banner could be set to indicate different status
 */
