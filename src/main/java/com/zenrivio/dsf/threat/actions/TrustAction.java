/*
 * Marks a threat as trusted without touching it: every step reports success and doAction changes
 * nothing. It is built with no context, starts out supporting every content type string from
 * ContentType, and callers can extend that list at run time.
 */
package com.zenrivio.dsf.threat.actions;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;

import java.util.LinkedList;
import java.util.List;

/**
 * Trust a application.
 */
public class TrustAction extends Action {
    private final static String DESC = "Trust Threat";
    private final List<String> mSupportedContentTypes = new LinkedList<String>();

    /**
     * Construction of TrustAction.
     */
    public TrustAction() {
        // None of the methods here use a context, so null is passed to the base action.
        super(null);
        mSupportedContentTypes.addAll(ContentType.getAllTypeStrings());
    }

    public void addSupportedContentType(String contentType) {
        // Adding a type that is already present is a no-op.
        if (!mSupportedContentTypes.contains(contentType))
            mSupportedContentTypes.add(contentType);
    }

    @Override
    protected boolean doAction(Threat threat) {
        return true;
    }

    @Override
    public String getActionType() {
        return ActionType.Trust.getTypeString();
    }

    @Override
    public String getDependedActionType(Threat threat) {
        return null;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public List<String> getSupportedContentTypes() {
        // Returns the live list, so types added through addSupportedContentType show up in later
        // calls.
        return mSupportedContentTypes;
    }

    @Override
    public boolean isDestructive() {
        return true;
    }

    @Override
    protected boolean postAction(Threat threat) {
        return true;
    }

    @Override
    protected boolean preAction(Threat threat) {
        return true;
    }
}
