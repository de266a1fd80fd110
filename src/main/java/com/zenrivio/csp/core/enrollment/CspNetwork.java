/*
 * Describes a network connection and builds an identifier string from its gateway MAC, router MAC
 * and SSID. The fields are package-private, so code in the same package can read nulls that the
 * getters would turn into empty strings or UNKNOWN.
 */
package com.zenrivio.csp.core.enrollment;

import com.zenrivio.csp.common.NetworkType;

public class CspNetwork {
	
	NetworkType type;
	String gatewayMac;
	String routerMac;
	String ssid;
	String getewayIP;
		
	/**
	 * Matches exact, case-sensitive string values and falls back to UNKNOWN. A null argument
	 * throws NullPointerException, because compareTo is called on it.
	 */
	public static NetworkType stringToNetworkType(String sNetworkType) {
				
		if(sNetworkType.compareTo(NetworkType.WIFI.getStringValue()) == 0) {
			return NetworkType.WIFI;
		} else if(sNetworkType.compareTo(NetworkType.LAN.getStringValue()) == 0) {
			return NetworkType.LAN;
		} else if(sNetworkType.compareTo(NetworkType.BLUETOOTH.getStringValue()) == 0) {
			return NetworkType.BLUETOOTH;
		} else if(sNetworkType.compareTo(NetworkType.DIRECT.getStringValue()) == 0) {
			return NetworkType.DIRECT;
		} else {
			return NetworkType.UNKNOWN;
		}		
	}
	
	public String getGatewayMac() {
		return gatewayMac == null ? "" : gatewayMac;
	}
	public String getGetewayIP() {
		return getewayIP == null ? "" : getewayIP;
	}
	
	/**
	 * Joins three parts with commas, and unset parts are empty. For example, gateway "g", router
	 * "r" and SSID "s" give "g,r,s", while with nothing set the result is ",,". The gateway IP is
	 * not part of the id.
	 */
	public String getNetworkID() {
		
		StringBuilder sb = new StringBuilder();
		// Reads the field directly, so a null type goes to the gateway MAC branch; only DIRECT
		// uses the type's string value in place of the MAC.
		if(type == NetworkType.DIRECT) {
			sb.append(type.getStringValue());
		} else {
			sb.append(getGatewayMac());
		}
		
		sb.append(",").append(getRouterMac()).append(",").append(getSsid());
		
		return sb.toString();
	}
	
	public String getRouterMac() {
		return routerMac == null ? "" : routerMac;
	}
	public String getSsid() {
		return ssid == null ? "" : ssid;
	}
	public NetworkType getType() {
		return type == null ? NetworkType.UNKNOWN : type;
	}
	public void setGatewayMac(String gatewayMac) {
		this.gatewayMac = gatewayMac;
	}
	public void setGetewayIP(String getewayIP) {
		this.getewayIP = getewayIP;
	}
	public void setRouterMac(String routerMac) {
		this.routerMac = routerMac;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public void setType(NetworkType type) {
		this.type = type;
	}
}
