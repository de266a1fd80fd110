/*
 * Wraps one scan object as an enumerator that hands it out once per cycle. A single flag records
 * whether it has been returned: next sets it, hasNext reads it, open and reset clear it so the
 * object can be returned again, and close sets it so nothing is left.
 */
package com.zenrivio.dsf.scan.impl;

import com.intel.android.debug.Tracer;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanObj;

public class SingleObjectEnumerator implements ContentEnumerator {
    private boolean mEnumerated = false;
    private final ScanObj mObj;
    
    public SingleObjectEnumerator(ScanObj obj) {
        mObj = obj;
        Tracer.trace(this, "SingleObjectEnumerator");
    }
    
    @Override
    public final void close() {
        mEnumerated = true;
    }
    
    @Override
    public String getEnumeratorName() {
        return this.getClass().getName();
    }

    @Override
    public final String getSupportedContentType() {
        return mObj.getContentType();
    }

    @Override
    public float getWeight() {
        return 0.05f;
    }

    @Override
    public final boolean hasNext() {
        return !mEnumerated;
    }

    @Override
    public final ScanObj next() {
        mEnumerated = true;
        return mObj;
    }

    @Override
    public final void open() {
        mEnumerated = false;
    }
    
    @Override
    public final void reset() {
        mEnumerated = false;
    }
}
