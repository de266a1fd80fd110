/*
 * Turns compiled binary XML bytes into an XmlResourceParser through the hidden platform class
 * android.content.res.XmlBlock, reached by reflection. Its constructor and newParser are looked up
 * once when the class loads. Any failure there or later is logged at warn level, and the affected
 * proxy yields null parsers.
 */
package com.zenrivio.plugin.legacy;

import android.content.res.XmlResourceParser;

import com.intel.android.log.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

final class XmlBlockProxy {

	private static final String TAG = "XmlBlockProxy"; //$NON-NLS-1$
	
	private static Constructor<?> XMLBLOCK_CONSTRUCTOR = null;
	private static Method XMLBLOCK_NEWPARSER = null;
	static {
		try {
			Class<?> xmlBlock = Class.forName("android.content.res.XmlBlock"); //$NON-NLS-1$
			XMLBLOCK_NEWPARSER = xmlBlock.getDeclaredMethod("newParser"); //$NON-NLS-1$
			XMLBLOCK_CONSTRUCTOR = xmlBlock.getDeclaredConstructor(byte[].class);
		} catch (Exception ex) {
			Logger.warn(TAG, "Loading XmlBlock methods", ex); //$NON-NLS-1$
		}
	}
	
	private Object mXmlBlock = null;
	
	public XmlBlockProxy(byte[] data) {
		try {
			// If the static lookup failed, the constructor is null and the resulting exception
			// leaves mXmlBlock null.
			mXmlBlock = XMLBLOCK_CONSTRUCTOR.newInstance(new Object[] { data });
		} catch (Exception ex) {
			Logger.warn(TAG, "XmlBlockProxy()", ex); //$NON-NLS-1$
		}
	}

	public XmlResourceParser newParser() {
		XmlResourceParser obj = null; 
		try {
			obj = (XmlResourceParser)XMLBLOCK_NEWPARSER.invoke(mXmlBlock);
		} catch (Exception ex) {
			Logger.warn(TAG, "newParser()", ex); //$NON-NLS-1$
		}
	    return obj;
	}
}
