/*
 * Card fragment that shows a grid of feature tiles defined by the R.xml.feature_tiles resource,
 * built through a FragmentsProvider from FeatureManagerBuilder. onCreateView creates the provider
 * and binds a FeatureFragmentsAdapter to the grid. The fragment registers for license changes in
 * onCreate and unregisters in onDestroy. A license change sets needsReset on the UI thread while
 * visible is false, and the next onStart then rebuilds provider and adapter with a freshly read
 * tile count.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.features.FeatureFragmentsAdapter;
import com.zenrivio.features.FeatureManagerBuilder;
import com.zenrivio.features.FeatureRepository;
import com.zenrivio.features.FragmentsProvider;
import com.zenrivio.features.decor.DecorationConfig;
import com.zenrivio.features.decor.TileSpacingDecoration;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseRegistrar;
import com.zenrivio.resources.R;
import com.zenrivio.widget.GridFragmentsView;

public class FeatureTileContainerFragment extends CardFragment implements LicenseListener{

    private GridFragmentsView tileGrid;
    private FeatureRepository featureRepository;
    private FragmentsProvider fragmentsProvider;
    /**
     * Cached maximum tile count; zero or negative means it has not been read yet.
     */
    private int tileCount;
    private boolean visible = false;
    /**
     * Set by onLicenseChanged and consumed once in onStart.
     */
    private boolean needsReset = false;

    private FragmentsProvider createFragmentsProvider(Context context) {

        DecorationConfig decorations = new DecorationConfig();
        decorations.add(new TileSpacingDecoration(context, 1.0F));

        // The builder gets the application context, and the tile count from getTileCount caps how
        // many tiles the provider returns.
        FragmentsProvider result = new FeatureManagerBuilder(context.getApplicationContext())
                .setDecoration(decorations).setMaxCount(getTileCount(context))
                .setResource(R.xml.feature_tiles).build();
        return result;
    }

    private int getTileCount(Context context) {       
        // Returns the cached value when positive; onStart sets -1 to force a re-read.
        if (tileCount > 0)
            return tileCount;

        // Resource default is overridden by the "count" value in the "mms.features" storage
        // section when one is stored, e.g. resource 6 and stored 4 give 4.
        tileCount = context.getResources().getInteger(R.integer.feature_tile_count);
        StorageManager pref = new StorageManager(context);
        Storage section = pref.getStorage("mms.features");
        tileCount = section.getInt("count", tileCount);

        return tileCount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // No view means nothing to bind, so no provider is created.
        if (view == null)
            return view;
        Context context = getActivity();
        View allFeatureBtn = null;
        tileGrid = (GridFragmentsView) view.findViewById(R.id.feature_grid);
        allFeatureBtn = view.findViewById(R.id.all_features_btn);
        // Provider must exist before refreshTiles, which reads its feature source and wraps it in
        // the adapter.
        fragmentsProvider = createFragmentsProvider(context);
        refreshTiles();

        allFeatureBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        new LicenseRegistrar(getActivity()).unregister(this);
        visible = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new LicenseRegistrar(getActivity()).register(this);
        visible = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Holder is built from the view returned by onCreateView.
        viewHolder = new CardViewHolder(getActivity(), view);
    }

    public void refreshTiles() {
        // Uses fragmentsProvider and tileGrid, so it can run only after onCreateView has set both.
        featureRepository = fragmentsProvider.getFeatureSource();
        FeatureFragmentsAdapter adapter = new FeatureFragmentsAdapter(getFragmentManagerEx(), fragmentsProvider);
        tileGrid.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (needsReset) {
            needsReset = false;
            // Reset to -1 so getTileCount reads the resource and storage again for the new
            // provider.
            tileCount = -1;
            fragmentsProvider = createFragmentsProvider(getActivity());
            refreshTiles();
        }
    }

    @Override
    public void onLicenseChanged() {
        Activity activity = getActivity();
        if (activity == null)
            return;

        // The flag update is posted to the UI thread, the same thread onStart runs on; a detached
        // fragment with no activity is ignored above.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (Logger.isLoggable("FeatureTileContainerFragment", Log.DEBUG)) {
                    Logger.debug("FeatureTileContainerFragment", "License changed, so reset tiles.");
                }
                // Tiles are rebuilt on the next resume
                if (!visible) {
                    needsReset = true;
                }
            }

        });
    }
}
