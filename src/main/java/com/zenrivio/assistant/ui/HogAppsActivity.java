/*
 * Hosts BOHogAppsPage in the subPane container and passes "Widget" as its source.
 */
package com.zenrivio.assistant.ui;

import android.os.Bundle;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryadvisor.fragment.BOHogAppsPage;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.resources.R;

public class HogAppsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent() == null) {
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.assistant_csf_screen);
        // The page is added only on first creation; after recreation the fragment manager restores
        // the existing page, so no duplicate is added.
        if (savedInstanceState == null) {
            BOHogAppsPage contentFragment = new BOHogAppsPage();

            //set the source to "Widget"
            Bundle bundle = new Bundle();
            bundle.putString(BOHogAppsPage.FRAGMENT_SOURCE, "Widget");
            contentFragment.setArguments(bundle);

            FragmentTransactionEx ft = getFragmentManagerEx().beginTransaction();
            ft.add(R.id.subPane, contentFragment);
            ft.commit();
        }
    }


}
