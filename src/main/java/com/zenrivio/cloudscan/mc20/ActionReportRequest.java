/*
 * Pairs one HTTP request with the action reports carried in its body.
 */
package com.zenrivio.cloudscan.mc20;

import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;

class ActionReportRequest {
	public HttpUriRequest request;
	public List<ActionReport> reports;
}
