/*
 * Contract the frame uses to open and close each firewall service.
 */
package com.zenrivio.csf.frame;

interface FirewallService {
	
	void open(FirewallFrame frame);
	void close();

}
