/*
 * Base for the invokers: asks the shared ExtensionFactory for a named interface at construction
 * and keeps the Reference, exposing its object through getInterface until releaseInterface drops
 * it.
 */
package com.zenrivio.csf.ext.invoker;

import android.content.Context;

import com.zenrivio.csf.ext.ExtensionFactory;
import com.zenrivio.utils.ref.Reference;

public class InterfaceInvoker {
	private Reference<?> mRef = ExtensionFactory.UNSUPPORTED_INTERFACE;
	
	InterfaceInvoker(Context context, String iName) {
		ExtensionFactory factory = ExtensionFactory.getInstance(context);
		Reference<?> ref = factory.queryInterface(iName);
		mRef = ref;
	}
	
	public Object getInterface() {
		return (mRef != ExtensionFactory.UNSUPPORTED_INTERFACE)?(mRef.get()):null;
	}
	
	public void releaseInterface() {
		if(mRef != ExtensionFactory.UNSUPPORTED_INTERFACE) {
			mRef.release();
			// Resetting the field makes further releaseInterface calls no-ops and makes
			// getInterface return null.
			mRef = ExtensionFactory.UNSUPPORTED_INTERFACE;
		}
	}
	
}
