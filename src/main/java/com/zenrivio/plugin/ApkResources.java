/*
 * Serves a plug-in APK's resources in place of the host app's. Every getter takes a host resource
 * id, translates it through the id map to the plug-in's id, and reads that id from this instance's
 * own AssetManager. An unmapped id, or any exception during the read, yields null instead of a
 * thrown exception. Value getters therefore return boxed types, so null can mean no overlay.
 * Drawables defined in XML are inflated against the principal Resources, and their ConstantState
 * is cached weakly by plug-in id; freeMemory and configuration updates clear that cache.
 */
package com.zenrivio.plugin;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.ConstantState;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.intel.android.log.Logger;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

final class ApkResources extends AbsResources implements OverlayResources {
	private static final String TAG = "ApkResources";
	
	/**
	 * The host Resources; XML drawables are inflated, and cached states turned into drawables,
	 * against it rather than this instance.
	 */
	private final Resources mPrincipalResources;
	/**
	 * Maps a plug-in id to the weakly held ConstantState of an XML drawable. Cleared entries are
	 * removed when found, and all access synchronizes on the array itself.
	 */
	private final SparseArray<WeakReference<ConstantState>> mXmlDrawableCache = new SparseArray<WeakReference<ConstantState>>();
	/**
	 * Host id to plug-in id, the same map the loader passes to every instance it creates.
	 */
	private final SparseIntArray mOverlayResourceIds;
	/**
	 * One spare TypedValue reused across drawable lookups. A caller takes it with getAndSet(null),
	 * so two threads never share it, and a caller that finds it empty allocates a new one.
	 */
	private final AtomicReference<TypedValue> mTmpValue = new AtomicReference<TypedValue>();
	
	public ApkResources(AssetManager assets, Resources principalResources, SparseIntArray principalResource2OverlayResoure) {
		// Display metrics and configuration come from the principal resources. own is true, so the
		// AssetManager is closed when this instance is finalized.
		super(assets, principalResources.getDisplayMetrics(), principalResources.getConfiguration(), true);
		
		mPrincipalResources = principalResources;
		mOverlayResourceIds = principalResource2OverlayResoure;
	}
	
	@Override
	public void freeMemory() {
		// Drops only the XML drawable cache; the AssetManager stays open.
		clearCache();
	}

	@Override
	public XmlResourceParser getAnimation(int resId) {
		XmlResourceParser parser = null;
		int requestedId = resId;
		// SparseIntArray.get returns 0 for an unmapped id, which is treated as no overlay; every
		// getter below follows the same pattern.
		resId = mOverlayResourceIds.get(resId);
		
		if (resId != 0) {
			try {
				// super reads the plug-in id from this instance's own AssetManager.
				parser = super.getAnimation(resId);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getAnimation(" + Integer.toHexString(resId) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}

		return parser;
	}

	@Override
	public Boolean getBooleanValue(int resId) {
		Boolean value = null;
		int requestedId = resId;
		resId = mOverlayResourceIds.get(resId);
		
		if (resId != 0) {
			try {
				// Boxed so that null means no overlay, distinct from a real false.
				value = super.getBoolean(resId);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getBoolean(" + Integer.toHexString(resId) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return value;
	}
	
	@Override
	public ColorStateList getColorStateList(int resId) {
		ColorStateList colorStateList = null;
		int requestedId = resId;
		resId = mOverlayResourceIds.get(resId);
		
		if (resId != 0) {
			try {
				colorStateList = super.getColorStateList(resId);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getColorStateList(" + Integer.toHexString(resId) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return colorStateList;
	}

	@Override
	public Integer getColorValue(int resId) {
		Integer color = null;
		int requestedId = resId;
		resId = mOverlayResourceIds.get(resId);
		
		if (resId != 0) {
			try {
				// Returns the plug-in's color as a packed ARGB int.
				color = super.getColor(resId);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getColor(" + Integer.toHexString(resId) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return color;
	}

	@Override
	public Float getDimensionValue(int resId) {
		Float value = null;
		int requestedId = resId;
		resId = mOverlayResourceIds.get(resId);
		
		if (resId != 0) {
			try {
				value = super.getDimension(resId);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getDimension(" + Integer.toHexString(resId) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return value;
	}

	@Override
	public Integer getDimensionPixelOffsetValue(int resId) {
		Integer value = null;
		int requestedId = resId;
		resId = mOverlayResourceIds.get(resId);
		
		if (resId != 0) {
			try {
				// Offset truncates the scaled dimension, so 1.6 px gives 1.
				value = super.getDimensionPixelOffset(resId);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getDimensionPixelOffset(" + Integer.toHexString(resId) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return value;
	}

	@Override
	public Integer getDimensionPixelSizeValue(int resId) {
		Integer value = null;
		int requestedId = resId;
		resId = mOverlayResourceIds.get(resId);
		
		if (resId != 0) {
			try {
				// Size rounds and keeps any non-zero value at one pixel or more, so 1.6 px gives 2
				// and 0.2 px gives 1.
				value = super.getDimensionPixelSize(resId);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getDimensionPixelSize(" + Integer.toHexString(resId) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return value;
	}

	@Override
	public Drawable getDrawable(int resId) {
		Drawable drawable = null;
		int requestedId = resId;
		resId = mOverlayResourceIds.get(resId);
		
		if (resId != 0) {
			try {
				WeakReference<ConstantState> reference;
				ConstantState state;
				
				// A cached state gives a fresh Drawable bound to the principal resources without
				// parsing the XML again. A cleared reference is dropped so that the lookup below
				// runs.
				synchronized (mXmlDrawableCache) {
					if (null != (reference = mXmlDrawableCache.get(resId))) {
						if (null != (state = reference.get())) {
							drawable =  state.newDrawable(mPrincipalResources);
							// Returns from inside the try, so mTmpValue is not touched on a cache
							// hit.
							return drawable;
						} else {
							mXmlDrawableCache.delete(resId);
						}
					}
				}
				
				TypedValue value;
				
				if (null == (value = mTmpValue.getAndSet(null))) {
					value = new TypedValue();
				}

				// resolveRefs is true, so references are followed and value.string holds the final
				// file name, such as a path ending in .xml for a shape or selector.
				getValue(resId, value, true);
				
				// Only XML files go through loadXmlDrawable; bitmaps and other files fall through
				// to super.getDrawable.
				if ((null != value.string) && value.string.toString().endsWith(".xml") ) {
					if (null != (drawable = loadXmlDrawable(resId, value))) {
						synchronized (mXmlDrawableCache) {
							// Only successful XML inflations are cached; a null result leaves no
							// entry, so the file is parsed again on the next call.
							mXmlDrawableCache.put(resId, new WeakReference<ConstantState>(drawable.getConstantState()));
						}
					}
				}
				
				// Handed back for the next caller; if an exception skips this line, the next
				// caller just allocates a new value.
				mTmpValue.set(value);
				
				if (null == drawable) {
					// Also reached when XML inflation fails, so a failed XML drawable gets one
					// more attempt through the standard path.
					drawable = super.getDrawable(resId);
				}
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getDrawable(" + Integer.toHexString(resId) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return drawable;
	}
	
	@Override
	public Drawable getDrawableForDensity(int id, int density) {
		Drawable drawable = null;
		int requestedId = id;
		id = mOverlayResourceIds.get(id);
		
		if (id != 0) {
			try {
				TypedValue value;
				
				// Same lookup as getDrawable, but it neither reads nor fills the drawable cache,
				// and density only reaches the non-XML path.
				if (null == (value = mTmpValue.getAndSet(null))) {
					value = new TypedValue();
				}

				getValue(id, value, true);
				
				if ((null != value.string) && value.string.toString().endsWith(".xml") ) {
					drawable = loadXmlDrawable(id, value);
				}
				
				mTmpValue.set(value);
				
				if (null == drawable) {
					drawable = super.getDrawableForDensity(id, density);
				}
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getDrawable(" + Integer.toHexString(id) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return drawable;
	}

	@Override
	public Float getFractionValue(int id, int base, int pbase) {
		Float value = null;
		int requestedId = id;
		id = mOverlayResourceIds.get(id);
		
		if (id != 0) {
			try {
				// base and pbase pass through unchanged; for example, a 50% fraction with base 200
				// gives 100.
				value = super.getFraction(id, base, pbase);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getFraction(" + Integer.toHexString(id) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return value;
	}

	@Override
	public Integer getIntegerValue(int resId) {
		Integer value = null;
		int requestedId = resId;
		resId = mOverlayResourceIds.get(resId);
		
		if (resId != 0) {
			try {
				value = super.getInteger(resId);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getInteger(" + Integer.toHexString(resId) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return value;
	}

	@Override
	public XmlResourceParser getLayout(int resId) {
		XmlResourceParser parser = null;
		int requestedId = resId;
		resId = mOverlayResourceIds.get(resId);
		
		if (resId != 0) {
			try {
				parser = super.getLayout(resId);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getLayout(" + Integer.toHexString(resId) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}

		return parser;
	}

	@Override
	public Movie getMovie(int resId) {
		Movie movie = null;
		int requestedId = resId;
		resId = mOverlayResourceIds.get(resId);
		
		if (resId != 0) {
			try {
				movie = super.getMovie(resId);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getMovie(" + Integer.toHexString(resId) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return movie;
	}

	@Override
	public String getQuantityString(int id, int quantity) {
		String string = null;
		int requestedId = id;
		id = mOverlayResourceIds.get(id);
		
		if (id != 0) {
			try {
				// This form does no formatting, so any format specifiers in the text come back as
				// written.
				string = super.getQuantityText(id, quantity).toString();
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getQuantityString(" + Integer.toHexString(id) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return string;

	}

	@Override
	public String getQuantityString(int id, int quantity, Object... formatArgs) {
		String string = null;
		int requestedId = id;
		id = mOverlayResourceIds.get(id);
		
		if (id != 0) {
			try {
				// Formats with this instance's configuration locale; a bad format string throws
				// inside the try and yields null.
				string = String.format(this.getConfiguration().locale, super.getQuantityText(id, quantity).toString(), formatArgs);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getQuantityString(" + Integer.toHexString(id) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return string;
	}

	@Override
	public CharSequence getQuantityText(int id, int quantity) {
		CharSequence charSequence = null;
		int requestedId = id;
		id = mOverlayResourceIds.get(id);
		
		if (id != 0) {
			try {
				// quantity selects the plural form by the configuration locale's rules, such as
				// one versus other in English.
				charSequence = super.getQuantityText(id, quantity);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getQuantityText(" + Integer.toHexString(id) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return charSequence;
	}

	@Override
	public String getString(int id) {
		String string = null;
		int requestedId = id;
		id = mOverlayResourceIds.get(id);
		
		if (id != 0) {
			try {
				// Calls super.getText with the already-translated id, because this class's getText
				// would translate it a second time.
				string = super.getText(id).toString();
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getString(" + Integer.toHexString(id) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return string;
	}

	@Override
	public String getString(int id, Object... formatArgs) {
		String string = null;
		int requestedId = id;
		id = mOverlayResourceIds.get(id);
		
		if (id != 0) {
			try {
				string = String.format(this.getConfiguration().locale, super.getText(id).toString(), formatArgs);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getString(" + Integer.toHexString(id) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return string;
	}

	@Override
	public String[] getStringArray(int id) {
		String[] stringArray = null;
		int requestedId = id;
		id = mOverlayResourceIds.get(id);
		
		if (id != 0) {
			try {
				stringArray = super.getStringArray(id);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getStringArray(" + Integer.toHexString(id) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}

		return stringArray;
	}

	@Override
	public CharSequence getText(int id) {
		CharSequence charSequence = null;
		int requestedId = id;
		id = mOverlayResourceIds.get(id);
		
		if (id != 0) {
			try {
				charSequence = super.getText(id);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getText(" + Integer.toHexString(id) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return charSequence;
	}

	@Override
	public CharSequence[] getTextArray(int id) {
		CharSequence[] charSequenceArray = null;
		int requestedId = id;
		id = mOverlayResourceIds.get(id);
		
		if (id != 0) {
			try {
				charSequenceArray = super.getTextArray(id);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getTextArray(" + Integer.toHexString(id) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}

		return charSequenceArray;
	}

	@Override
	public XmlResourceParser getXml(int id) {
		XmlResourceParser parser = null;
		int requestedId = id;
		id = mOverlayResourceIds.get(id);
		
		if (id != 0) {
			try {
				parser = super.getXml(id);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "getXml(" + Integer.toHexString(id) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}

		return parser;
	}

	@Override
	public InputStream openRawResource(int id) {
		InputStream inputStream = null;
		int requestedId = id;
		id = mOverlayResourceIds.get(id);
		
		if (id != 0) {
			try {
				inputStream = super.openRawResource(id);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "openRawResource(" + Integer.toHexString(id) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return inputStream;
	}

	@Override
	public InputStream openRawResource(int id, TypedValue value) {
		InputStream inputStream = null;
		int requestedId = id;
		id = mOverlayResourceIds.get(id);
		
		if (id != 0) {
			try {
				// super fills value with the plug-in resource's data, not the host's.
				inputStream = super.openRawResource(id, value);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "openRawResource(" + Integer.toHexString(id) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return inputStream;
	}

	@Override
	public AssetFileDescriptor openRawResourceFd(int id) {
		AssetFileDescriptor fd = null;
		int requestedId = id;
		id = mOverlayResourceIds.get(id);
		
		if (id != 0) {
			try {
				// Works only for resources stored uncompressed in the APK; others throw here and
				// yield null.
				fd = super.openRawResourceFd(id);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.WARN))
					Logger.warn(TAG, "openRawResourceFd(" + Integer.toHexString(id) + "[" + Integer.toHexString(requestedId) + "])", e);
			}
		}
		
		return fd;
	}

	@Override
	public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
		// Applies to this instance, then drops cached drawable states built under the old
		// configuration.
		super.updateConfiguration(config, metrics);
		clearCache();
	}
	
	private final void clearCache() {
		// The field is null only if this runs from the superclass constructor before field
		// initializers, and clearing is skipped then.
		if (mXmlDrawableCache != null) {
			synchronized (mXmlDrawableCache) {
				mXmlDrawableCache.clear();
			}
		}
	}
	
	private final Drawable loadXmlDrawable(int resId, TypedValue value) {
		Drawable drawable = null;
		
		try {
			// Uses the file name and asset cookie reported by getValue, so the parser reads the
			// file from the plug-in's APK.
			XmlResourceParser parser = loadXmlResourceParserProxy(value.string.toString(), resId, value.assetCookie, "drawable");
			try {
				drawable = Drawable.createFromXml(mPrincipalResources, parser);
			} finally {
				// Closed even when inflation throws.
				parser.close();
			}
			// Copies the resource value's changing-configuration mask onto the drawable.
			drawable.setChangingConfigurations(value.changingConfigurations);
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.WARN))
				Logger.warn(TAG, "loadXmlDrawable(" + resId + ", " + value + ")", e);
			// Any failure returns null, so getDrawable falls back to super.getDrawable.
			drawable = null;
		}
		
		return drawable;
	}
}
