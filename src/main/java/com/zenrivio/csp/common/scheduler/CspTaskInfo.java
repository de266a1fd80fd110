/*
 * Plain mutable holder that pairs a task name with its last execution time; the constructor only
 * assigns both fields.
 */
package com.zenrivio.csp.common.scheduler;

public class CspTaskInfo {

	private String taskName;
	/**
	 * Held as text, whereas CspTaskStore passes last execution times around as long values.
	 */
	private String lastExecutionTime;	
		
	public CspTaskInfo(String taskName, String lastExectionTime) {
		super();
		this.taskName = taskName;
		this.lastExecutionTime = lastExectionTime;
	}
	public String getLastExecutionTime() {
		return lastExecutionTime;
	}
	public String getTaskName() {
		return taskName;
	}
	public void setLastExecutionTime(String lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
	
}
