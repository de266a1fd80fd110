/*
 * Entry activity that shows the SC screen layout and, on first creation, adds an SCMainFragment to
 * the subPane container, passing the launch intent's extras as the fragment's arguments.
 */
package com.zenrivio.assistant.ui;

import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.resources.R;
import com.zenrivio.sc.fragments.SCMainFragment;

/**
 * SC UI entry Activity
 */
public class SCMainActivity extends BaseActivity {
    public static final String INIT_FRAGMENT_NAME = "init_fragment_name";
    public static final boolean FEATURE_MENUBAR = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = this.getIntent();
        if (intent != null) {
            super.onCreate(savedInstanceState);
            
            setContentView(R.layout.assistant_sc_screen);
            // After recreation the fragment manager restores the earlier fragment, so adding it
            // only when there is no saved state avoids a duplicate.
            if (savedInstanceState == null) {
                SCMainFragment fragment = new SCMainFragment();
                fragment.setArguments(this.getIntent().getExtras());
                FragmentTransactionEx transaction  = getFragmentManagerEx().beginTransaction();
                transaction.add(R.id.subPane, fragment);
                transaction.commit();
            }
        }
    }
}
