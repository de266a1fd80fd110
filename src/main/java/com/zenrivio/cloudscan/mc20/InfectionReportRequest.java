package com.zenrivio.cloudscan.mc20;

import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Pairs one HTTP request with the batch of reports serialized into it.
 */
final class InfectionReportRequest {
    // reports inside request
    public List<InfectionReport> reports = null;
    // request object for sending
    public HttpUriRequest request = null;
}
