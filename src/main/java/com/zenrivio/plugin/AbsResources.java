/*
 * Base for Resources objects that may own their AssetManager: when built with own set to true, the
 * asset manager is closed when the object is finalized. Subclasses can parse compiled XML through
 * the non-public Resources.loadXmlResourceParser, which is looked up once by reflection.
 */
package com.zenrivio.plugin;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.DisplayMetrics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

abstract class AbsResources extends Resources {
	/**
	 * True when this instance must close its AssetManager at finalization.
	 */
	private final boolean mOwn;
	
	public AbsResources(AssetManager assets, DisplayMetrics metrics, Configuration config, boolean own) {
		super(assets, metrics, config);
		
		mOwn = own;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		if (mOwn) {
			this.getAssets().close();
		}
	}

	private static Method RESOURCES_LOADXMLRESOURCEPARSER;
	static {
		try {
			// Looked up and made accessible once per class load; if the lookup throws, the field
			// stays null.
			RESOURCES_LOADXMLRESOURCEPARSER = Resources.class.getDeclaredMethod("loadXmlResourceParser", String.class, int.class, int.class, String.class);
			RESOURCES_LOADXMLRESOURCEPARSER.setAccessible(true);
		} catch (Exception e) {}
	}
	
	
	protected XmlResourceParser loadXmlResourceParserProxy(String file, int id, int assetCookie, String type) throws IllegalAccessException, InvocationTargetException {
		return (XmlResourceParser) RESOURCES_LOADXMLRESOURCEPARSER.invoke(this, file, id, assetCookie, type);
	}
}
