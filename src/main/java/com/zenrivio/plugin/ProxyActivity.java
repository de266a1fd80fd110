/*
 * Hosts a plugin actor inside a generic activity. The class named by the EXTRA_ACTOR_CLASS extra
 * is loaded through this activity's class loader and instantiated. The actor then receives
 * lifecycle, menu, title and configuration callbacks with this activity as host.
 * EXTRA_CONTENT_VIEW and EXTRA_THEME optionally supply a layout id and a theme id. Most forwarded
 * callbacks run the inherited version first and the actor second. The exceptions are onCreate,
 * where onPreCreate precedes super, and the back and menu-selection handlers, where the actor is
 * asked first.
 */
package com.zenrivio.plugin;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.intel.android.log.Logger;
import com.zenrivio.app.ActivityPlugin;
import com.zenrivio.app.BaseActivity;

public class ProxyActivity extends BaseActivity {

    public static final String EXTRA_ACTOR_CLASS            = "RegularActivity.ACTOR_CLASS" ;
    public static final String EXTRA_CONTENT_VIEW           = "RegularActivity.CONTENT_VIEW" ;
    public static final String EXTRA_THEME                  = "RegularActivity.THEME" ;
    
    private static final String TAG                                = "ProxyActivity" ;
    
    /**
     * Null when no actor extra was given or creation failed; every callback checks it before
     * forwarding.
     */
    private ActivityPlugin mActor = null ;
    
    /**
     * Uses the class's no-arg constructor. Any failure, such as an unknown class, a class that is
     * not an ActivityPlugin (ClassCastException) or one without an accessible no-arg constructor,
     * is logged and yields null, so the activity runs without an actor.
     */
    private final ActivityPlugin createActor(String name) {
        try {
            Class<?> cls = getClassLoader().loadClass(name) ;
            return (ActivityPlugin)cls.newInstance() ;
        } catch (Exception e) {
            Logger.d(TAG, "createActor()", e) ;
        }//try
        return null ;
    }//createActor()
    
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // The inherited theme application happens before the actor sees the theme.
        super.onApplyThemeResource(theme, resid, first) ;
        if (mActor != null) {
            mActor.onApplyThemeResource(this, theme, resid, first) ;
        }//if
    }//onApplyThemeResource()

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig) ;
        if (mActor != null) {
            mActor.onConfigurationChanged(this, newConfig) ;
        }//if
    }//onConfigurationChanged()

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent intent = getIntent() ;
        
        /* create the actor if needed */
        String value = intent.getStringExtra(EXTRA_ACTOR_CLASS) ;
        if (value != null) {
            mActor = createActor(value) ;
        }//if
        
        final int contentView = intent.getIntExtra(EXTRA_CONTENT_VIEW, 0) ;
        // With neither an actor nor a layout there is nothing to show. The else branch still calls
        // super.onCreate, which the framework requires, before finishing at once.
        if (mActor != null || contentView != 0) {
            final int theme = getIntent().getIntExtra(EXTRA_THEME, 0) ;
            // setTheme must run before super.onCreate for the theme to take effect; 0 means no
            // theme extra and keeps the default.
            if (theme != 0) {
                setTheme(theme) ;
            }//if
            if (mActor != null) {
                // onPreCreate runs before super.onCreate and before any content view is set.
                mActor.onPreCreate(this, savedInstanceState) ;
            }//if
            super.onCreate(savedInstanceState) ;
            if (contentView != 0) {
                // The layout is set after super.onCreate, as the window requires.
                setContentView(contentView) ;
            }//if
            if (mActor != null) {
                // The actor's onCreate runs last, so any views from EXTRA_CONTENT_VIEW already
                // exist.
                mActor.onCreate(this, savedInstanceState) ;
            }//if
        } else {
            super.onCreate(savedInstanceState) ;
            finish() ;
        }//if
    }//onCreate()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both the inherited handler and the actor always run, and |= returns true if either does;
        // for example, super false with actor true gives true.
        boolean result = super.onCreateOptionsMenu(menu) ;
        if (mActor != null) {
            result |= mActor.onCreateOptionsMenu(this, menu) ;
        }//if
        return result ;
    }//onCreateOptionsMenu()

    @Override
    public boolean onCustomBackPressed() {
        // Short-circuit: when the actor returns true, the inherited back handling is skipped; it
        // runs only with no actor or when the actor returns false.
        return (mActor != null && mActor.onCustomBackPressed()) || super.onCustomBackPressed() ;
    }//onCustomBackPressed()

    @Override
    protected void onDestroy() {
        super.onDestroy() ;
        if (mActor != null) {
            mActor.onDestroy(this) ;
        }//if
    }//onDestroy()

    @Override
    public void onLowMemory() {
        super.onLowMemory() ;
        if (mActor != null) {
            mActor.onLowMemory(this) ;
        }//if
    }//onLowMemory()

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Same short-circuit as back handling: the actor can consume the selection before super
        // sees it.
        return (mActor != null && mActor.onMenuItemSelected(this, featureId, item)) || super.onMenuItemSelected(featureId, item) ;
    }//onMenuItemSelected()
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent) ;
        if (mActor != null) {
            mActor.onNewIntent(this, intent) ;
        }//if
    }//onNewIntent()

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu) ;
        if (mActor != null) {
            mActor.onOptionsMenuClosed(this, menu) ;
        }//if
    }//onOptionsMenuClosed()

    @Override
    protected void onPause() {
        super.onPause() ;
        if (mActor != null) {
            mActor.onPause(this) ;
        }//if
    }//onPause()

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState) ;
        if (mActor != null) {
            mActor.onPostCreate(this, savedInstanceState) ;
        }//if
    }//onPostCreate()

    @Override
    protected void onPostResume() {
        super.onPostResume() ;
        if (mActor != null) {
            mActor.onPostResume(this) ;
        }//if
    }//onPostResume()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // As in onCreateOptionsMenu, both always run and either true makes the result true.
        boolean result = super.onPrepareOptionsMenu(menu) ;
        if (mActor != null) {
            result |= mActor.onPrepareOptionsMenu(this, menu) ;
        }//if
        return result ;
    }//onPrepareOptionsMenu()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState) ;
        if (mActor != null) {
            mActor.onRestoreInstanceState(this, savedInstanceState) ;
        }//if
    }//onRestoreInstanceState()

    @Override
    protected void onResume() {
        super.onResume() ;
        if (mActor != null) {
            mActor.onResume(this) ;
        }//if
    }//onResume()

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState) ;
        if (mActor != null) {
            mActor.onSaveInstanceState(this, outState) ;
        }//if
    }//onSaveInstanceState()

    @Override
    protected void onStart() {
        super.onStart() ;
        if (mActor != null) {
            mActor.onStart(this) ;
        }//if
    }//onStart()

    @Override
    protected void onStop() {
        super.onStop() ;
        if (mActor != null) {
            mActor.onStop(this) ;
        }//if
    }//onStop()

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color) ;
        if (mActor != null) {
            mActor.onTitleChanged(this, title, color) ;
        }//if
    }//onTitleChanged()

    @Override
    public void onUserInteraction() {
        super.onUserInteraction() ;
        if (mActor != null) {
            mActor.onUserInteraction(this) ;
        }//if
    }//onUserInteraction()

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint() ;
        if (mActor != null) {
            mActor.onUserLeaveHint(this) ;
        }//if
    }//onUserLeaveHint()

}//ProxyActivity
