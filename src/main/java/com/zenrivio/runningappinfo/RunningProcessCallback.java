/*
 * Receives scan results, called on the process reader's worker thread.
 */
package com.zenrivio.runningappinfo;

import java.util.Vector;

public interface RunningProcessCallback {
	public void onOperationFinished(Vector<RuningProcessInfo> processInfoList);

}
