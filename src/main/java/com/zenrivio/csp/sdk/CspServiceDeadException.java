/*
 * Checked exception whose only data is the message passed to Exception.
 */
package com.zenrivio.csp.sdk;

public class CspServiceDeadException extends Exception {

	private static final long serialVersionUID = -5820893055390445651L;

	public CspServiceDeadException(String msg) {
		super(msg);
	}
}
