/*
 * Storage cleanup pane: a ViewPager with three tabs (junk files, app manager and user data) and a
 * page indicator bound to the pager. onCreateView builds the category list and wraps it in a
 * FragmentPagerAdapter that creates each tab's fragment from its category id. It then attaches the
 * adapter to the pager and the pager to the indicator. The pane asks for write access to external
 * storage.
 */
package com.zenrivio.sc.fragments;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.R;
import com.zenrivio.widget.IPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SCMainFragment extends SubPaneFragment {

	/**
	 * getItem matches these ids to choose each tab's fragment; their order in initAdapter sets the
	 * tab order.
	 */
	private static final int CATEGORY_ID_JUNK_FILES = 0;
	private static final int CATEGORY_ID_APP_MANAGER = 1;
	private static final int CATEGORY_ID_USER_DATA = 2;

	private ViewPager mStorageViewPager = null;
	private IPageIndicator mStoragePageIndicator = null;
	
	private StorageAdapter mStorageAdapter = null;

	@Override
	public String getTrigger() {
		return "Storage Cleanup";
	}
	
	@Override
	public String[] getPermissions() {
		return new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	}

	@Override
	protected void onInitializeAttributes(Context appContext) {
		super.onInitializeAttributes(appContext);
		mAttrFeature = appContext.getString(R.string.feature_sc);
		mAttrLayout = R.layout.sc_main;
	}
	
	/**
	 * Retains up to three pages on each side of the current one, so all three tabs stay created
	 * while switching.
	 */
	private static final int OFF_SCREEN_PAGE_LIMIT = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		mStorageViewPager = (ViewPager) v.findViewById(R.id.storage_view_pager);
		mStorageViewPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);
		// Must run before setAdapter, which would otherwise receive null.
		initAdapter();
		mStorageViewPager.setAdapter(mStorageAdapter);
		
		mStoragePageIndicator = (IPageIndicator) v.findViewById(R.id.storage_tab_indicator);
		mStoragePageIndicator.setViewPager(mStorageViewPager);
		return v;
	}
	
	private void initAdapter(){
		List<StorageCategory> categoryList = new ArrayList<SCMainFragment.StorageCategory>();
		categoryList.add(new StorageCategory(CATEGORY_ID_JUNK_FILES, R.string.sc_category_title_junk_files));
		categoryList.add(new StorageCategory(CATEGORY_ID_APP_MANAGER, R.string.sc_category_title_app_manager));
		categoryList.add(new StorageCategory(CATEGORY_ID_USER_DATA, R.string.sc_category_title_user_data));
		// Uses the child fragment manager because the tab fragments are nested inside this
		// fragment; getActivity() must be non-null here.
		mStorageAdapter = new StorageAdapter(getChildFragmentManager(), getActivity().getApplicationContext(), categoryList);
	}
	
	private static class StorageAdapter extends FragmentPagerAdapter {

		private List<StorageCategory> mData;
		private Context mContext;
		
		private static final String EMTYP_STRING = "";

		public StorageAdapter(FragmentManager fm, Context context, List<StorageCategory> categoryList) {
			super(fm);
			mContext = context;
			mData = categoryList;
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Fragment getItem(int position) {
			SCPageItemFragment pageFragment = null;
			if (mData != null && mData.size() > 0) {
				StorageCategory category = mData.get(position);
				if (category != null) {
					if (CATEGORY_ID_JUNK_FILES == category.mCategoryId) {
						pageFragment = new SCJunkFilesFragment();
					} else if (CATEGORY_ID_APP_MANAGER == category.mCategoryId) {
						pageFragment = new SCUninstallAppFragment();
					} else if (CATEGORY_ID_USER_DATA == category.mCategoryId) {
						pageFragment = new SCUserDataFragment();
					}
				}
			}

			return pageFragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = EMTYP_STRING;
			if (mData == null) {
				title = EMTYP_STRING;
			} else {
				StorageCategory category = mData.get(position);
				if (category == null) {
					title = EMTYP_STRING;
				} else {
					title = mContext.getString(category.mNameResId);
				}
			}

			return title;
		}

	}
	
	private static class StorageCategory {
		public int mCategoryId;
		public int mNameResId;
		
		public StorageCategory(int categoryId, int nameResId) {
			mCategoryId = categoryId;
			mNameResId = nameResId;
		}
	}
	
}
