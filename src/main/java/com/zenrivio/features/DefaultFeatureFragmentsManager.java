/*
 * Loads feature entries from a FeatureRepository, orders their ids with a FeatureSorter, and maps
 * each id to a factory that builds a fragment either by reflective class instantiation or from a
 * named layout in a nested fragment. reload, called from the constructor, clears and refills the
 * shared features list and factories map together, so both describe the same repository snapshot.
 * getFragments walks features in sorted order up to maxCount. getFragmentsByIds instead walks the
 * comma-separated enabled id list from FeatureSettings and matches each id to a feature through
 * the static componentByKey table.
 */
package com.zenrivio.features;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.features.model.FeatureEntry;
import com.zenrivio.features.sorting.FeatureSorter;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.toolkit.NestedFragment;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.utils.FeatureSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provide fragment list for some way.
 * 
 */
public class DefaultFeatureFragmentsManager implements FragmentsProvider {

    private final static String TAG = "DefaultFeatureFragmentsManager";

    private final FeatureRepository repository;

    /**
     * Keyed by FeatureEntry.id; a feature with neither class name nor layout name gets no factory
     * and is skipped by both fragment getters.
     */
    private final Map<String, FragmentFactory> factories = new HashMap<String, FragmentFactory>();

    /**
     * Features in the order produced by the sorter; filled only by reload.
     */
    private final List<FeatureEntry> features = new ArrayList<FeatureEntry>();
    private final FeatureSorter sorter;
    /**
     * Upper bound used by both getters to stop collecting fragments.
     */
    private final int maxCount;
    private final Context context;
    
    /**
     * Static table from feature id to component config; getFragmentsByIds ignores features whose
     * id is not one of these five keys and compares each config's numeric id against the enabled
     * ids.
     */
    private static final HashMap<String, FeatureConfig> componentByKey = new HashMap<String, FeatureConfig>();
    static{
    	componentByKey.put("av", MSSComponentConfig.EVSM);
    	componentByKey.put("aa", MSSComponentConfig.EAppAlert);
    	componentByKey.put("mc", MSSComponentConfig.EMC);
    	componentByKey.put("bo", MSSComponentConfig.EBO);
    	componentByKey.put("sc", MSSComponentConfig.ESC);
    }

    
    
    public DefaultFeatureFragmentsManager(Context context, FeatureSorter s,
            FeatureRepository source, int maxCount) {
        sorter = s;
        repository = source;
        this.context = context;
        this.maxCount = maxCount;
        // Fills features and factories immediately so the getters work right after construction;
        // sorter and repository must already be assigned because reload uses them.
        reload();
    }

    /**
     * Builds a new fragment on each call and may return null, which both getters skip.
     */
    private static interface FragmentFactory {
        Fragment createFragment();
    }

    /**
     * Exposes NestedFragment's layout attribute so a layout looked up by name can be set in code.
     */
    public static class InnerNestedFragment extends NestedFragment {
        public void setLayoutId(int id) {
            mAttrLayout = id;
        }
    }

    private static class LayoutFragment implements FragmentFactory {

        private Context context;
        public final String layoutName;

        public LayoutFragment(Context context, String layoutName) {
            this.layoutName = layoutName;
            this.context = context;
        }
        @Override
        public Fragment createFragment() {
	    	// Resolves the layout name at creation time; getIdentifier returns 0 when no layout of
	    	// that name exists in the app package, and that 0 is passed on unchanged.
	    	int layoutId = context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
	    	InnerNestedFragment nestedFragment = new InnerNestedFragment();
	    	nestedFragment.setLayoutId(layoutId);
	    	return nestedFragment;
        }
    }


    /**
     * Creates fragments by name through Class.forName and the public no-argument constructor; the
     * class must extend FragmentEx or the cast throws ClassCastException, which is not caught
     * here.
     */
    public static class ReflectFragment implements FragmentFactory {
        private FragmentEx fragment;
        public final String className;

        public ReflectFragment(String className) {
            this.className = className;;
        }

        @Override
        public Fragment createFragment() {
            // Lookup, instantiation and access failures are only logged at warn level, not
            // rethrown.
            try {
                fragment = (FragmentEx) Class.forName(className).newInstance();
            } catch (ClassNotFoundException e) {
                if(Logger.isLoggable(TAG, Log.WARN)){
                    Logger.warn(TAG, "No class found: " + className);
                }
            } catch (InstantiationException e) {
                if(Logger.isLoggable(TAG, Log.WARN)){
                    Logger.warn(TAG, "InstantiationException: " + className);
                }
            } catch (IllegalAccessException e) {
                if(Logger.isLoggable(TAG, Log.WARN)){
                    Logger.warn(TAG, "IllegalAccessException: " + className);
                }
            }
            return fragment;
        }
    }

    private String[] getEnabledFeatureIds() {
    	// The value is split on commas without trimming, so "3, 5" yields "3" and " 5", and " 5"
    	// later fails Integer.parseInt; an empty value yields a single empty string.
    	String fesatureAppsList = FeatureSettings.getFeatureAppsList(context);
    	String[] idArray = fesatureAppsList.split(",");
		return idArray;
	}
	
    @Override
    public List<Fragment> getFragments() {
        // Example: maxCount 4 with 6 features gives count 4, so the loop stops once four fragments
        // are collected; a feature without a factory or whose factory returns null does not count
        // toward it.
        int count = Math.min(maxCount, features.size());

        List<Fragment> fragments = new ArrayList<Fragment>();
        for(FeatureEntry featureEntry : features){
            FragmentFactory factory = factories.get(featureEntry.id);
            if (factory == null)
                continue;
            Fragment f = factory.createFragment();
            if (f == null)
                continue;
            // Tile fragments are added only when refreshAndCheck on this context returns true; any
            // other fragment type is added as is.
            if (f instanceof TileFeatureFragment) {
                TileFeatureFragment cf = (TileFeatureFragment) f;
                if (cf.refreshAndCheck(context)) {
                    fragments.add(f);
                }
            } else {
                fragments.add(f);
            }
            
            // Stopping check runs after each feature, whether or not that feature added a
            // fragment.
            if(fragments.size() >= count){
                break;
            }
        }

        return fragments;
    }

    /**
     * Reads every entry by index, then sorts the id list in place; reload looks each id up again
     * with getEntry, so a repeated id in the repository produces a repeated feature.
     */
    protected List<String> collectFeatureIds(FeatureRepository source) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < source.getCount(); ++i) {
            FeatureEntry rec = source.getEntryAt(i);
            ids.add(rec.id);
        }

        sorter.sort(ids);

        return ids;
    }

    /**
     * Class name takes precedence over layout name when both are set; a later feature with the
     * same id replaces the earlier factory in the map.
     */
    protected void buildFactories(Context context) {
        for(FeatureEntry featureEntry : features){
            if (!TextUtils.isEmpty(featureEntry.className)) {
                FragmentFactory factory = new ReflectFragment(featureEntry.className);
                factories.put(featureEntry.id, factory);
            } else if (!TextUtils.isEmpty(featureEntry.layoutName)) {
               FragmentFactory layoutFactory = new LayoutFragment(context,featureEntry.layoutName);
               factories.put(featureEntry.id, layoutFactory);
            } else {
                Logger.error(TAG,
                        "No class name and no layout name, there may be something wrong in xml file.");
            }
        }
    }

    @Override
    public List<Fragment> getFragmentsByIds() {
    	// Outer loop follows the order of the enabled ids, not the sorter order: with settings
    	// "5,3" the feature whose component id is 5 is added first.
    	String[] enabledIds = getEnabledFeatureIds();
        List<Fragment> fragments = new ArrayList<Fragment>();
        for (int i = 0; i < enabledIds.length; i++) {
            // Take the first feature whose component id matches the enabled id
            for(FeatureEntry featureEntry : features){
                FragmentFactory factory = factories.get(featureEntry.id);
                if (factory == null || enabledIds[i] == null){
                	continue;
                }
                // Features whose id has no component config are not eligible here even if they
                // have a factory.
                FeatureConfig componentConfigBase = componentByKey.get(featureEntry.id);
                if(componentConfigBase == null){
                	continue;
                }
                // A non-numeric enabled id or a fragment that is not a TileFeatureFragment throws
                // inside this block; the catch logs at debug and tries the next feature for the
                // same enabled id.
                try{
                	if(Integer.parseInt(enabledIds[i]) != ((MSSComponentConfig)componentConfigBase).getId()){
                    	continue;
                    }
                	// The tile is refreshed and then added; unlike getFragments, no
                	// refreshAndCheck filter applies.
                	Fragment f = (TileFeatureFragment)factory.createFragment();
                    if(f == null){
                    	continue;
                    }
                    ((TileFeatureFragment)f).refresh(context);
                    fragments.add(f);
                }catch(Exception e){
                	Logger.debug(TAG, " Exception while adding fragment for feature tile " +
                			"might be the enum value null");
                	continue;
                }
                // Reached only after a fragment was added, so each enabled id contributes at most
                // one fragment.
                break;
            }
            
            // Once maxCount fragments are collected, the remaining enabled ids are not examined.
            if(fragments.size() >= maxCount){
                return fragments;
            }
        }

        return fragments;
    }

    @Override
    public void reload() {
        // Clearing first makes reload repeatable; without it features and factories would
        // accumulate across calls.
        clearFeatures();

        List<String> ids = collectFeatureIds(repository);
        for (String id : ids) {
            FeatureEntry rec = repository.getEntry(id);
            features.add(rec);
        }

        // Factories are built from the freshly filled features list, so this must follow the loop
        // above.
        buildFactories(context);
    }

    @Override
    public FeatureRepository getFeatureSource() {
        return repository;
    }

    protected void clearFeatures() {
        factories.clear();
        features.clear();
    }

}
