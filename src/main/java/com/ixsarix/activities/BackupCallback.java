/*
 * Callback for backup progress: the start with a total item count, overall progress with a missing
 * count, progress and completion for each data type.
 */
package com.ixsarix.activities;

import com.ixsarix.backup.DataTypes;

public interface BackupCallback
{
	public void onStarted(int totalItems);
	
	public void onProgress(int overallProgress, int totalItems, int missing);
	
	public void onCompleted(DataTypes type);

	public void onDataTypeProgress(DataTypes type, int dataTypeprogress, int dataTypeItemCount);

}
