/*
 * Trusts an app by recording its package and threat name with the trusted threat manager
 * singleton. The declared content types list APP, SMS, MMS and FILE. preAction, however, lets the
 * action run only for app threats classified as Suspicious or PUP.
 */
package com.zenrivio.dsf.threat.actions;

import android.content.Context;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;
import com.zenrivio.vsm.sdk.TrustedThreatMgr;
import com.zenrivio.vsm.sdk.impl.TrustedThreatMgrImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Trust App. App is added to be trusted list, it won't be reported as threat in
 * next time.
 */
public class TrustAppAction extends Action {
    private final static String DESC = "Trust App";
    private List<String> mSupportedContentTypes = null;

    /**
     * Construction of TrustAppAction.
     *
     * @param context
     */
    public TrustAppAction(Context context) {
        super(context);
    }

    @Override
    protected boolean doAction(Threat threat) {
        // The infected object ID and the threat's name form the trusted entry; the action's result
        // is whatever add returns.
        TrustedThreatMgr.TrustedObject obj = new TrustedThreatMgr.TrustedObject(threat.getInfectedObjID(),
                threat.getName());
        return TrustedThreatMgrImpl.getInstance(this.getContext()).add(obj);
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
        if (null == mSupportedContentTypes) {
            // Created once on the first call; the capacity of 1 is only a starting size and grows
            // to hold the four types.
            mSupportedContentTypes = new ArrayList<String>(1);
            mSupportedContentTypes.add(ContentType.APP.getTypeString());
            mSupportedContentTypes.add(ContentType.SMS.getTypeString());
            mSupportedContentTypes.add(ContentType.MMS.getTypeString());
            mSupportedContentTypes.add(ContentType.FILE.getTypeString());
        }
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
        // A null threat is rejected, and so is a file threat or an app threat of any other type,
        // even though FILE appears in the supported list.
        if (null != threat
                && ContentType.APP.getTypeString().equals(
                threat.getInfectedObjType())
                && (threat.getType() == Threat.Type.Suspicious || threat
                .getType() == Threat.Type.PUP))
            return true;
        return false;
    }
}
