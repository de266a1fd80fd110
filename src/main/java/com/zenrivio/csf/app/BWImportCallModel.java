/*
 * Supplies call-log entries to the import list and tells the shared import model how to read them.
 * doLoadData reads all logs, then swaps the list into mData under SYNC_DATA so readers never see
 * it half-replaced. CallLogReader uses the caller's name as the note and the logged number as the
 * number.
 */
package com.zenrivio.csf.app;

import android.content.Context;

import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.utils.phone.calllog.CallLogStorage;

import java.util.List;

public class BWImportCallModel extends
		AbsBWImportModel<CallLogStorage.CallLog> {
	public BWImportCallModel(final Context context,
			final FirewallFrame.Service service, final int modelId) {
		super(context, service, modelId);
	}

	@Override
	protected void doLoadData() {
		// The read runs outside the lock, which is held only for the assignment.
		final CallLogStorage provider = new CallLogStorage(mContext);
		final List<CallLogStorage.CallLog> itemList = provider.getLogs();
		synchronized (SYNC_DATA) {
			mData = itemList;
		}
	}

	@Override
	protected DataReader<CallLogStorage.CallLog> getDataReader() {
		return new CallLogReader();
	}

	private static class CallLogReader implements
			DataReader<CallLogStorage.CallLog> {
		@Override
		public String getNote(final CallLogStorage.CallLog item) {
			return item.mName;
		}

		@Override
		public String getNumber(final CallLogStorage.CallLog item) {
			return item.mNumber;
		}
	}
}
