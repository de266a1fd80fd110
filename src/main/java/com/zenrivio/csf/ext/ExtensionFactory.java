/*
 * Singleton that hands out optional extension interfaces by name. getInstance tries to load
 * ExtensionFactoryImpl by reflection; if that fails for any reason, this base class is used, and
 * its queryInterface always answers UNSUPPORTED_INTERFACE, which is null.
 */
package com.zenrivio.csf.ext;

import android.content.Context;

import com.zenrivio.utils.ref.Reference;

import java.lang.reflect.Constructor;

public class ExtensionFactory {
	private static ExtensionFactory sInstance = null;
	public static final Reference<?> UNSUPPORTED_INTERFACE = null;

	protected ExtensionFactory(Context Context) {
    }
	
    public static synchronized ExtensionFactory getInstance(Context context) {
    	if(sInstance == null) {
    		try {
        		Class<?> cls1 = Class.forName("com.zenrivio.csf.ext.ExtensionFactoryImpl");
        		Constructor<?> c = cls1.getDeclaredConstructor(Context.class);
        		Object obj = c.newInstance(context);
        		sInstance = (ExtensionFactory)obj;
    		}
    		catch(Throwable t) {
				sInstance = new ExtensionFactory(context);
    		}
    	}
        // The instance is built once under the class lock; the context given in later calls is
        // ignored.
        return sInstance;
    }
    
	public Reference<?> queryInterface(String iName) {
		return UNSUPPORTED_INTERFACE;
    }
}
