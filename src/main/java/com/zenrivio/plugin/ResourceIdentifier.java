/*
 * Caches resource id lookups by type and name against the application's own package, so each pair
 * is resolved through getIdentifier only once.
 */
package com.zenrivio.plugin;

import android.content.Context;

import java.util.HashMap;

public final class ResourceIdentifier {

    private final Context mContext ;
    private final HashMap<String, Integer> mIdentifierCache    = new HashMap<String, Integer>() ;
    private final StringBuffer mTmpKey = new StringBuffer(128) ;
    
    public ResourceIdentifier(Context context) {
        mContext = context.getApplicationContext() ;
    }//ResourceIdentifier()
    
    public int getIdentifier(String name, String defType) {
        // The key is defType/name; for example, name "title" with type "string" gives
        // "string/title". A 0 result for a missing resource is cached too.
        mTmpKey.setLength(0) ;
        mTmpKey.append(defType) ;
        mTmpKey.append('/') ;
        mTmpKey.append(name) ;
        final String key = mTmpKey.toString() ;
        Integer id = mIdentifierCache.get(key) ;
        if (id == null) {
            id = Integer.valueOf(mContext.getResources().getIdentifier(name, defType, mContext.getPackageName())) ;
            mIdentifierCache.put(key, id) ;
        }//if
        return id.intValue() ;
    }//getIdentifier()
    
}//ResourceIdentifier
