/*
 * Builds and sends one InfectionReport for an app detection, but only after reporting has been
 * switched on with setEnabled. reportDetectionBeforeResolve reads the detected object's first
 * threat and records which scanner found it, the malware name and type, and the signature record
 * IDs from the object's profiles. It then hands a one-element list to InfectionReportManager. Null
 * arguments, non-app content, or a missing infection or threat end the call without a report.
 */
package com.zenrivio.vsm.core.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.cloudscan.mc20.InfectionReport;
import com.zenrivio.cloudscan.mc20.InfectionReportManager;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.DetectedObj;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.dsf.scan.impl.ProfileObj;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportUtils {
    
    private static final String TAG = "ReportUtils";
    
    /**
     * Starts false, so nothing is reported until setEnabled(true). AtomicBoolean makes a value set
     * on one thread visible to scanning threads.
     */
    private static final AtomicBoolean sEnabled = new AtomicBoolean();
    
    public static void reportDetectionBeforeResolve(Context context, ObjectScanner scanner,
            DetectedObj obj, int scanType) {
        if (obj == null || scanner == null || context == null 
                || sEnabled.get() == false) {
            return;
        }
        
        InfectedObj infect = obj.getInfect();
        if (infect == null) {
            return;
        }
        
        String contentType = infect.getContentType();
        if (!ContentType.APP.getTypeString().equals(contentType)) {
            return;
        }
        
        InfectionReport report = new InfectionReport();
        report.type = 0;
        report.scanType = scanType;
        
        // Detection source: 2 = cloud reputation, 1 = local DAT
        if (scanner instanceof CloudAppScanner) {
            report.detectSource = 2;
        } else if (scanner instanceof McsObjectScanner) {
            report.detectSource = 1;
            // For local scans, the DAT version is added only when the update manager is
            // registered. A scanner of any other class leaves detectSource unset.
            McsUpdateMgr mcsUpMgr = (McsUpdateMgr)VirusScanMgr.getInstance(context).getVsmMgr("sdk:McsUpdateMgr"); 
            if (mcsUpMgr != null) {
                report.datVer = mcsUpMgr.getMcsVersion();
            }
        }
        
        Threat[] threats = infect.getThreats();
        // Only the first threat is reported. A null array or a null first entry means no report is
        // sent.
        if (threats == null || threats[0] == null) {
            return;
        }
        Threat threat = threats[0];
        
        List<InfectionReport> list = new ArrayList<InfectionReport>(1);
        // The report is named by the infected object's ID, not by its display name.
        report.name = threat.getInfectedObjID();
        
        if (threat.getType() != null) {
            // The type string goes into malwareType for cloud detections and into datMalwareType
            // for every other source.
            if (report.detectSource == 2) {
                report.malwareType = threat.getType().getTypeString(); 
            } else {
                report.datMalwareType = threat.getType().getTypeString();
            }
        }
        
        if (!TextUtils.isEmpty(threat.getVariant())) {
            // Name "Foo" with variant "A" gives "Foo.A"; with an empty variant the result is just
            // "Foo".
            report.malwareName = threat.getName() + '.' + threat.getVariant();
        } else {
            report.malwareName = threat.getName();
        }
        
        // Collects the record ID of every non-null signature in every non-null profile, each
        // followed by '|', for example "101|205|". The string is empty when there are none.
        StringBuilder ids = new StringBuilder();
        ProfileObj[] profileObjs = obj.getProfile();
        if (profileObjs != null && profileObjs.length > 0) {
            for (ProfileObj profile : profileObjs) {
                if (profile == null) {
                    continue;
                }
                ProfileObj.SignatureProfileObj[] signatures = profile.getSignatureProfiles();
                if (signatures != null && signatures.length > 0) {
                    for (ProfileObj.SignatureProfileObj signature : signatures) {
                        if (signature == null) {
                            continue;
                        }
                        ids.append(signature.getRecordId()).append('|');
                    }
                }
            }
        }
        report.recordIds = ids.toString();
        
        list.add(report);
        
        InfectionReportManager.getInstance(context).reportInfection(list);
        // The detection details are logged after sending, and only when INFO logging is enabled
        // for this tag.
        if (Logger.isLoggable(TAG, Log.INFO)) {
            Logger.info(TAG, "\n======Detection start\nScan source = "
                    + Integer.toString(report.detectSource) + "\nScan type = "
                    + Integer.toString(report.scanType) + "\nObj type = "
                    + threat.getInfectedObjType() + "\nObj name = "
                    + threat.getInfectedObjName() + "\nObj uri = "
                    + threat.getInfectedObjUri() + "\nObj objID = "
                    + threat.getInfectedObjID() + "\nMalware name = "
                    + threat.getName() + "\nVariant name = "
                    + threat.getVariant() + "\nMalware type = "
                    + threat.getType() + "\nRecordIds = " + report.recordIds
                    + "\n======Detection end");
        }
    }
    
    /**
     * Gates every later reportDetectionBeforeResolve call; the flag can be switched at any time.
     */
    public static void setEnabled(boolean enabled) {
        sEnabled.set(enabled);
    }
    
}
