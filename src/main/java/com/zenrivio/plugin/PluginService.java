package com.zenrivio.plugin;

import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

/**
 * A plugin service is design for a service running in plugin process. Any plugin
 * service must extends this class instead of android.app.Service.
 */
public abstract class PluginService extends Service {

    /**
     * Both are built on first use from what Service itself returns, then reused for the life of
     * the service.
     */
    private Resources mResources    = null ;
    private LayoutInflater mInflater   = null ;
    
    /**
     *  
     * @see android.app.Service#getClassLoader()
     */
    @Override
    public ClassLoader getClassLoader() {
        final ClassLoader cl = PluginManager.getInstance(this).getClassLoader() ;
        // Falls back to the service's own loader when PluginManager returns none.
        return cl != null ? cl : super.getClassLoader() ;
    }//getClassLoader()

    /**
     *  
     * @see android.app.Service#getResources()
     */
    @Override
    public Resources getResources() {
        if (mResources == null) {
            mResources = PluginManager.getInstance(this).getResources(super.getResources()) ;
        }//if
        return mResources ;
    }//getResources()

    /**
     *  
     * @see android.app.Service#getSystemService(java.lang.String)
     */
    @Override
    public Object getSystemService(String name) {
        // Only the layout inflater is replaced, with the one PluginManager builds. Every other
        // name goes to Service unchanged.
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (mInflater == null) {
                mInflater = PluginManager.getInstance(this).getLayoutInflater(this, (LayoutInflater)super.getSystemService(name)) ;
            }//if
            return mInflater ;
        } else {
            return super.getSystemService(name) ;
        }//if
    }//getSystemService()

}//PluginService
