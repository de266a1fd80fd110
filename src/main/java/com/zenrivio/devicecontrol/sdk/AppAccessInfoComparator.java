/*
 * Sorts AppAccessInfo entries by labelName, using a Collator for the device's default locale so
 * that the order follows that locale's text rules.
 */
package com.zenrivio.devicecontrol.sdk;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class AppAccessInfoComparator implements Comparator<AppAccessInfo> {

	@Override
	public int compare(AppAccessInfo lhs, AppAccessInfo rhs) {
		int ret =0;
		// A null on either side compares as equal instead of throwing.
		if( (lhs==null)|| (rhs==null)){
			return 0;
		}
		else {
			Collator localCollator = Collator.getInstance(Locale.getDefault());
			ret = localCollator.compare(lhs.labelName, rhs.labelName);
		}
		return ret;
	}

}
