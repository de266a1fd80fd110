/*
 * Supplies receiver declarations from an XML resource named by the "file" attribute of its own
 * declaration, parsing that resource again on each request.
 */
package com.zenrivio.sequentialevent;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.log.Logger;

import java.util.Collections;
import java.util.List;

public final class ManifestRegistrationAgent implements SequentialReceiverRegistrationAgent {
    private static final String TAG = "ManifestRegistrationAgent";
    
    private final Context mContext;
    /**
     * Resource ID of the manifest XML; it stays 0 when the attribute is missing.
     */
    private int mManifestFile = 0;
    
    public ManifestRegistrationAgent(Context context, AttributeSet attrs) {
        mContext = context.getApplicationContext();
        mManifestFile = attrs.getAttributeResourceValue(null, "file", mManifestFile);
    }
    
    /**
     * Any parse or class-loading failure is logged and becomes an empty, immutable list instead of
     * an exception.
     */
    @Override
    public List<ReceiverDeclaration> getReceiverDeclarations() {
        try {
            return new ManifestParser(mContext).parse(mManifestFile);
        } catch(Exception e) {
            Logger.warn(TAG, "getReceiverDeclarations()", e);
        }
        return Collections.emptyList();
    }
}
