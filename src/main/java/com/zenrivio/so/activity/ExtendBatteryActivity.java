/*
 * Hosts BAMainFragment in a full-screen FrameLayout built in code rather than inflated from a
 * layout resource.
 */
package com.zenrivio.so.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.zenrivio.batteryadvisor.fragment.BAMainFragment;
import com.zenrivio.widget.FrameLayout;
import com.zenrivio.widget.WraperLayout;

public class ExtendBatteryActivity extends FragmentActivity {
    /**
     * A fixed id given to the container, so the fragment transaction below can target it.
     */
    private static final int CONTENT_VIEW_ID_EXTEND = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        FrameLayout content = new FrameLayout(this);
        content.setId(CONTENT_VIEW_ID_EXTEND);
        setContentView(content, new WraperLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        
        // On recreation the fragment manager restores the fragment that already exists, so adding
        // it only on first creation avoids a second copy.
        if (savedInstanceState == null) {
            BAMainFragment mainFragment = new BAMainFragment();
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(CONTENT_VIEW_ID_EXTEND, mainFragment);
            transaction.commit();
        }
    }
}
