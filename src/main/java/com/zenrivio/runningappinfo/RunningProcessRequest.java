/*
 * Pairs a callback with a process type for the reader's worker queue.
 */
package com.zenrivio.runningappinfo;

public class RunningProcessRequest {
	
	RunningProcessCallback callback;
	RunningProcessReader.ProcessType processType;

}
