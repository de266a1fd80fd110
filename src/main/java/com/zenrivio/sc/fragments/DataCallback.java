/*
 * Callbacks for app rows being updated or removed by package name, and for the start and end of
 * loading.
 */
package com.zenrivio.sc.fragments;

import java.util.List;

interface DataCallback {
	void onUpdateData(List<ChildData> childsList);

	void onRemoveData(List<String> packageList);

	void onLoadStart(boolean isAllData);

	void onLoadEnd(boolean isAllData);
}
