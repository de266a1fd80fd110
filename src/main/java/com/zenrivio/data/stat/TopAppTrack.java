/*
 * Pair of foreground-app identities, previous and new, each a uid and package name defaulting to 0
 * and empty; toString emits each as a "uid,package" string.
 */
package com.zenrivio.data.stat;

import com.google.gson.JsonObject;

public class TopAppTrack {
	public int oldUid = 0;
	public String oldPackage = "";
	public int newUid = 0;
	public String newPackage = "";

	@Override
	public String toString() {
		JsonObject jObject = new JsonObject();
		jObject.addProperty("new", newUid + "," + newPackage);
		jObject.addProperty("old", oldUid + "," + oldPackage);
		return jObject.toString();	
	}
}
