/*
 * Builds a resource overlay from loose files unpacked out of a plugin archive.
 * dispatchPluginContent unzips an archive that lacks a compiled resource table into files/plugin/.
 * getAssetsPluginLoader then scans files/plugin/res, and the constructor maps each resource id to
 * a sorted list of qualified asset files. getAsset walks that list against a configuration and
 * density, and ExternalAssetsResources resolves its lookups through it.
 */
package com.zenrivio.plugin.legacy;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.util.SparseArray;

import com.intel.android.log.Logger;
import com.zenrivio.plugin.OverlayResources;
import com.zenrivio.plugin.PluginLoader;
import com.zenrivio.plugin.ResourceIdentifier;
import com.zenrivio.utils.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

/*
 * Plugin loader that overlays resources with asset files unpacked from a plugin archive
 * into the application's files directory.
 */
public final class ExternalAssetsPluginLoader implements PluginLoader {
	private static final String TAG = "ExternalAssetsPluginLoader"; //$NON-NLS-1$

    /**
     * Shared by all instances, so each loader gets a distinct URI, the first being ASSET_1.
     */
    private final static AtomicInteger sIndentifier = new AtomicInteger();
    
	private final String mUri;
	
	/**
	 * Maps a resource id to every asset file that can replace it; each list is sorted once after
	 * loading, and getAsset depends on that order.
	 */
	private final SparseArray<List<ExternalAsset>> mExternalAssets = new SparseArray<List<ExternalAsset>>();
	
	private ExternalAssetsPluginLoader(Context context, File assetsFolder) {
		mUri = "ASSET_" + sIndentifier.incrementAndGet(); //$NON-NLS-1$
		prepareAssetsMap(context, assetsFolder);
	}
	
	private final void addAsset(int resourceId, ExternalAsset asset) {	    
		List<ExternalAsset> list = mExternalAssets.get(resourceId, null);
		
		if (list == null) {
			list = new LinkedList<ExternalAsset>();
			mExternalAssets.put(resourceId, list);
		}

		list.add(asset);
	}
	
	public static final void clearPlugin(Context ctx) {
		FileUtils.emptyDir(new File(ctx.getFilesDir().getAbsolutePath() + "/plugin")); //$NON-NLS-1$
	}
	
	/**
	 * Returns true only when the archive opens, has no resources.arsc entry and unzips without
	 * throwing; any exception is logged at warn level and yields false, and the archive is closed
	 * on every path.
	 */
	public static final boolean dispatchPluginContent(Context ctx, File plugItemFile) {
		ZipFile zipFile = null;
		
		try {
			zipFile = new ZipFile(plugItemFile, ZipFile.OPEN_READ);
			
			// Archives with a compiled resource table are not unpacked as external assets
			if (zipFile.getEntry("resources.arsc") == null) { //$NON-NLS-1$
				FileUtils.unzip(zipFile, ctx.getFilesDir().getAbsolutePath() + "/plugin/"); //$NON-NLS-1$
				
				return true;
			}
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.WARN)) {
				Logger.warn(TAG, "dispatchPluginContent(" + plugItemFile.getAbsolutePath() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (Exception e) {}
		}

		return false;
	}
	
	/**
	 * Returns null rather than a loader when files/plugin/res is absent, so callers must check for
	 * null.
	 */
	public static final PluginLoader getAssetsPluginLoader(Context ctx) {
		PluginLoader pl = null;
		File externalResources = new File(ctx.getFilesDir().getAbsolutePath() + "/plugin/res"); //$NON-NLS-1$
		
		if (externalResources.exists()) {
			pl = new ExternalAssetsPluginLoader(ctx, externalResources);
		} else if (Logger.isLoggable(TAG, Log.DEBUG)) { 
			Logger.debug(TAG, "External assets folder '" + externalResources.getAbsolutePath() + "' doesn't exist"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return pl;
	}
		
	private final void loadQualifiedAssets(File folder, AssetQualifiers qualifiers, ResourceIdentifier helper) {
		String[] assets = folder.list();
		
		if (assets != null) {
			String folderName = folder.getAbsolutePath() + '/';
			final String resourceType = qualifiers.getResourceType();
			
			for (final String strFile : assets) {
				// The resource name is the file name up to its first dot, so icon.9.png and
				// icon.png both map to icon, and a name without a dot is used whole; names the
				// helper cannot resolve return 0 and are skipped.
				final int index = strFile.indexOf('.');
				final int resourceId = helper.getIdentifier(-1 == index ? strFile : strFile.substring(0, index), resourceType);

				if (resourceId != 0) {				
				    addAsset(resourceId, new ExternalAsset(folderName + strFile, qualifiers));
				}
			}
		}
	}
	
	private final void prepareAssetsMap(Context context, File assetsFolder) {
		File[] qualifiedFolders = assetsFolder.listFiles();
		
		if (qualifiedFolders != null) {
			ResourceIdentifier helper = new ResourceIdentifier(context);
			
			for (File folder : qualifiedFolders) {
				AssetQualifiers qualifiers = AssetQualifiers.newInstance(folder.getName());
				
				if (qualifiers != null) {
					loadQualifiedAssets(folder, qualifiers, helper);
				}
			}
			
			// Sorting after all folders are read puts each id's candidates in ExternalAsset's
			// natural order, which getAsset scans and can stop on early.
			for (int i = mExternalAssets.size() - 1; i >= 0;  --i) {
				Collections.sort(mExternalAssets.valueAt(i));
			}
		}
	}
	
	public void freeMemory() {
		for (int i = mExternalAssets.size() - 1; i >= 0;  --i) {
			for (ExternalAsset ea : mExternalAssets.valueAt(i)) {
				ea.freeMemory();
			}
		}
	}
	
	public ExternalAsset getAsset(int resourceIdentifier, Configuration config, int deviceDensityResolution) {
		// An id with no external files gives null, meaning nothing overlays it.
		List<ExternalAsset> assets = mExternalAssets.get(resourceIdentifier);
		ExternalAsset asset = null;
		
		if (assets != null) {
		    // Keeps the first code-3 asset as the pending result; code 255 returns the current
		    // asset at once, code 1 returns the pending asset or else the current one, codes 0 and
		    // 3 return the pending asset unless the current one is an alternative density of it,
		    // and other codes are skipped. For example codes 3, 3 (alternative density), 1 return
		    // the first asset.
		    for (ExternalAsset ea : assets) {
		        switch (ea.match(config, deviceDensityResolution)) {
		            case 0:
		                if (null != asset) {
		                    if (asset.isAlternativeDensityResource(ea)) {
		                       continue; 
		                    }
		                    
		                    return asset;
		                }
		                
		                continue;

		            case 1:
		            	return asset == null ? ea : asset;

		            case 3:
		                if (null != asset) {
		                    if (asset.isAlternativeDensityResource(ea)) {
		                       continue; 
		                    }
		                    
		                    return asset;
		                }
		                
		                asset = ea;
		                continue;

		            case 255:
		                return ea;

		            default:
		                continue;
		        }
		    }
		}
		
		return asset;
	}

	public ExternalAsset getAsset(int resourceIdentifier, Resources resources) {
		return getAsset(resourceIdentifier, resources.getConfiguration(), resources.getDisplayMetrics().densityDpi);
	}
	
	@Override
	public ClassLoader getClassLoader() {
		return null;
	}
	
	@Override
	public OverlayResources getOverlayResources(Resources principalResource) {
		// Each call builds a new ExternalAssetsResources, so drawable caches are not shared
		// between calls.
		return new ExternalAssetsResources(principalResource, this);
	}

	@Override
	public String getUri() {
		return mUri;
	}

}
