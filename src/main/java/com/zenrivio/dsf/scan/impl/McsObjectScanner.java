/*
 * Connects the shared McsScanEngine instance to the ObjectScanner contract. scan records each
 * object in a shared workload set, attaches an observer and a ConfigAtom array to it as tokens,
 * and passes it to the engine, which calls the observer back with progress and a ScanResult. On
 * finish, the observer removes the object from the workload and drops its tokens. It then turns
 * the infections whose purpose lacks bit 1 into Threat objects for onScanResult and
 * ScanCB.finished, and finally reports all infections, with profile signatures, through a
 * DetectedObj token. abort expires every object still pending, and weight and priority are fixed
 * at construction, either passed in or read from the "com.zenrivio.vsm" attributes.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManager;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.Infection;
import com.zenrivio.engine.Profile;
import com.zenrivio.engine.ScanResult;
import com.zenrivio.mcs.engine.McsScanEngine;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class McsObjectScanner implements ObjectScanner {
    private static final String sScannerName = "MCS-based Scanner";
    private static final String ATTRIBUTE_PATH = "com.zenrivio.vsm";
    private static final String ATTRIBUTE_MCS_WEIGHT = "mcs_weight";
    private static final String ATTRIBUTE_MCS_PRIORITY = "mcs_priority";

    /**
     * Token key under which the observer attaches the DetectedObj just before calling
     * ScanCB.report.
     */
    public static final String DETECTED_OBJ = "McsObjectScanner.Detected.Obj";

    /**
     * Set by setScanCB and may stay null; every callback path checks it before use.
     */
    protected ScanCB mScanCB = null;
    private final int mWeight;
    private final int mPriority;
    /**
     * Objects handed to the engine whose finished callback has not yet run; scan, abort and
     * finished all synchronize on this set before touching it.
     */
    private final Set<ScanObj> mWorkload = new HashSet<ScanObj>();
    /**
     * Starts with every ContentType string; addSupportedContentType appends only new entries, and
     * getSupportedContentTypes returns this same list.
     */
    private final List<String> mSupportedContentTypes = new LinkedList<String>();
    private final McsScanEngine mEngine;
    /**
     * These three flags are read by attachTokens at each scan, so a change affects only objects
     * scanned afterwards.
     */
    private boolean mScanCompressed = true;
    private boolean mDetectClean = true;
    private boolean mDetectSilent = false;

    public McsObjectScanner(int defaultWeight, int defaultPriority) {
        mWeight = defaultWeight;
        mPriority = defaultPriority;
        mSupportedContentTypes.addAll(ContentType.getAllTypeStrings());
        mEngine = McsScanEngine.getInstance();
    }

    /**
     * Weight and priority come from the "com.zenrivio.vsm" attributes, and each falls back to 0 when
     * unset.
     */
    public McsObjectScanner(Context context) {
        Attributes attrs = new AttributesManager(context).getAttributes(ATTRIBUTE_PATH);
        mWeight = attrs.getInt(ATTRIBUTE_MCS_WEIGHT, 0);
        mPriority = attrs.getInt(ATTRIBUTE_MCS_PRIORITY, 0);
        mSupportedContentTypes.addAll(ContentType.getAllTypeStrings());
        mEngine = McsScanEngine.getInstance();
    }

    /**
     * Each object carries its own settings: the observer, through which engine callbacks return
     * here, and ConfigAtom values built from the three flags and the object's content type.
     */
    private void attachTokens(ScanObj target) {
        target.attachToken(
                "McsScanEngine.ScanCB",
                mScanObserver);

        long fileSizeAtom = -1;
        // With compressed scanning off, non-APP objects get -1 with its low three bits cleared,
        // which is -8; APP objects, and all objects by default, keep -1.
        if (!mScanCompressed
                && !target.getContentType().equals(ContentType.APP.getTypeString())) {
            fileSizeAtom &= ~0x7;
        }

        // detectType starts at 32, APP objects gain bit 2 when mDetectClean is set, and
        // mDetectSilent adds bit 1, so an APP object with both flags on gets 35 and a non-APP
        // object with only silent on gets 33.
        int buf = 32;
        if (mDetectClean && target.getContentType().equals(ContentType.APP.getTypeString())) {
            buf |= 2;
        }

        int detectType = buf;
        if (mDetectSilent) {
            detectType |= 1;
        }

        ConfigAtom[] atoms = new ConfigAtom[] {
                new ConfigAtom(35, detectType),
                new ConfigAtom(3, 1),
                new ConfigAtom(4, 0),
                new ConfigAtom(10, fileSizeAtom),
                new ConfigAtom(11, 10)
        };
        target.attachToken(
                "McsScanEngine.ConfigAtoms",
                atoms);
    }

    /**
     * Reads the same attribute as the Context constructor, with the same fallback of 0, without
     * building a scanner.
     */
    public static final int getDefaultWeight(Context context) {
        return new AttributesManager(context).getAttributes(ATTRIBUTE_PATH).getInt(ATTRIBUTE_MCS_WEIGHT, 0);
    }

    /**
     * Maps engine infection type codes 1 to 8 onto Threat.Type, and any other code becomes Other;
     * the threat carries this scanner's weight and the object's display name.
     */
    private Threat infection2Threat(ScanObj obj, Infection infection) {
        Threat.Type threatType;
        switch (infection.getType()) {
            case 1:
                threatType = Threat.Type.Malware;
                break;

            case 2:
                threatType = Threat.Type.Spam;
                break;

            case 3:
                threatType = Threat.Type.PUP;
                break;

            case 4:
                threatType = Threat.Type.Phishing;
                break;

            case 5:
                threatType = Threat.Type.Virus;
                break;

            case 6:
                threatType = Threat.Type.Trojan;
                break;

            case 7:
                threatType = Threat.Type.Exploit;
                break;

            case 8:
                threatType = Threat.Type.Suspicious;
                break;

            default:
                threatType = Threat.Type.Other;
                break;
        }

        return Threat.create(
                obj.getContentType(),
                obj.getID(),
                threatType,
                infection.getName(),
                infection.getVariant(),
                infection.getPath(),
                getWeight(),
                obj.getDisplayName());
    }

    /**
     * Reverses infection2Threat for the seven types it names; every other type, including PUP and
     * Other, becomes code 3, so Other comes back as PUP.
     */
    public static Infection threat2Infection(Threat threat) {
        Infection infection;
        int infType;
        switch (threat.getType()) {
            case Exploit:
                infType = 7;
                break;
            case Malware:
                infType = 1;
                break;
            case Phishing:
                infType = 4;
                break;
            case Spam:
                infType = 2;
                break;
            case Suspicious:
                infType = 8;
                break;
            case Trojan:
                infType = 6;
                break;
            case Virus:
                infType = 5;
                break;
            default:
                infType = 3;
        }

        infection = new Infection(
                threat.getPath(),
                threat.getName(),
                threat.getVariant(),
                1,
                infType,
                32);

        return infection;
    }

    private final McsScanEngine.ScanObserver mScanObserver = new McsScanEngine.ScanObserver() {
        // Unlike finished, this converts every infection whatever its purpose and pairs the result
        // with the signature record ids of each report profile.
        private void researchReport(ScanObj obj, ScanResult report) {
            Infection[] infections;
            if (null != report) {
                infections = report.getInfections();
            } else {
                infections = null;
            }
            InfectedObj infectedObj = null;
            if ((null != infections) && (infections.length > 0)) {
                Threat[] threats = new Threat[infections.length];
                for (int i = 0; i < infections.length; i++) {
                    threats[i] = infection2Threat(obj, infections[i]);
                }
                infectedObj = InfectedObj.create(obj, threats, getWeight());
            }

            // All profile work is skipped when no callback is set.
            if (mScanCB != null) {
                Profile[] profileResults;
                if (null != report) {
                    profileResults = report.getProfiles();
                } else {
                    profileResults = null;
                }
                ProfileObj[] profiles = null;
                if ((null != profileResults) && (profileResults.length > 0)) {
                    profiles = new ProfileObj[profileResults.length];
                    for (int i = 0; i < profileResults.length; i++) {
                        Profile.SignatureProfile[] signatures = profileResults[i].getSignatureProfiles();
                        ProfileObj.SignatureProfileObj[] signatureObjs = new ProfileObj.SignatureProfileObj[signatures.length];
                        for (int j = 0; j < signatures.length; ++j) {
                            signatureObjs[j] = ProfileObj.SignatureProfileObj.create(signatures[j].getRecordId());
                        }
                        profiles[i] = ProfileObj.create(signatureObjs);
                    }
                }
                DetectedObj detected = DetectedObj.create(infectedObj, profiles);
                // Only a DetectedObj holding at least one threat is reported, so profiles alone
                // never reach ScanCB.report.
                if (null != detected
                        && null != detected.getInfect()
                        && null != detected.getInfect().getThreats()
                        && detected.getInfect().getThreats().length > 0) {
                    obj.attachToken(DETECTED_OBJ, detected);
                    mScanCB.report(McsObjectScanner.this, obj);
                }
            }
        }

        @Override
        public void finished(ScanObj arg0, ScanResult arg1) {
            // Removing the object first means a later abort no longer expires it.
            synchronized (mWorkload) {
                mWorkload.remove(arg0);
            }
            // Drops the tokens set by attachTokens, so the object no longer refers to this
            // scanner.
            arg0.detachToken("McsScanEngine.ConfigAtoms");
            arg0.detachToken("McsScanEngine.ScanCB");

            Infection[] infections = null;
            InfectedObj infectedObj = null;
            if (null != arg1) {
                infections = arg1.getInfections();
            }
            if ((null != infections) && (infections.length > 0)) {
                // Two passes: the first counts infections whose purpose lacks bit 1 so the array
                // fits exactly; purposes 0, 1 and 2 give a count of 2, with threats from the first
                // and third.
                int warnningCount = 0;
                for (Infection infection : infections) {
                    if ((infection.getPurpose() & 1) == 0) {
                        warnningCount++;
                    }
                }

                if (warnningCount != 0) {
                    Threat[] threats = new Threat[warnningCount];
                    int index = 0;
                    for (Infection infection : infections) {
                        if ((infection.getPurpose() & 1) == 0) {
                            threats[index] = infection2Threat(arg0, infection);
                            index++;
                        }
                    }

                    // infectedObj stays null when no infection qualifies, and onScanResult and
                    // ScanCB.finished both receive that null.
                    infectedObj = InfectedObj.create(arg0, threats, getWeight());
                }
            }
            onScanResult(arg0, infectedObj);

            if (mScanCB != null) {
                mScanCB.finished(McsObjectScanner.this, arg0, infectedObj, true);
            }

            // Runs last, so for a given object ScanCB.report always follows ScanCB.finished.
            researchReport(arg0, arg1);
        }

        @Override
        public void scanning(ScanObj arg0, String arg1, long arg2) {
            if (mScanCB != null) {
                mScanCB.scanning(McsObjectScanner.this, arg0, arg1, arg2);
            }
        }
    };

    /**
     * Does nothing without an engine; otherwise it expires and forgets every pending object.
     */
    @Override
    public void abort() {
        if (mEngine != null) {
            synchronized (mWorkload) {
                for (ScanObj obj : mWorkload) {
                    obj.expire();
                }
                mWorkload.clear();
            }
        }
    }

    public void addSupportedContentType(String type) {
        if (!mSupportedContentTypes.contains(type)) {
            mSupportedContentTypes.add(type);
        }
    }

    @Override
    public void close() {
    }

    public void detectClean(boolean detectClean) {
        mDetectClean = detectClean;
    }

    public void detectSilent(boolean detectSilent) {
        mDetectSilent = detectSilent;
    }

    @Override
    public void flush() {
    }

    @Override
    public int getPriority() {
        return mPriority;
    }

    @Override
    public String getScannerName() {
        return sScannerName;
    }

    @Override
    public List<String> getSupportedContentTypes() {
        return mSupportedContentTypes;
    }

    @Override
    public int getTimeOutVal() {
        return 60;
    }

    @Override
    public int getWeight() {
        return mWeight;
    }

    @Override
    public boolean isBatchMode() {
        return false;
    }

    @Override
    public boolean isCritical() {
        return true;
    }

    /**
     * Hook for subclasses, called with the filtered result before ScanCB.finished; the result is
     * null when no infection qualified.
     */
    protected void onScanResult(ScanObj arg0, InfectedObj infected) {
    }

    @Override
    public void open() {
    }

    /**
     * Without an engine, it reports an error and a failed finish with a null result; otherwise the
     * object joins the workload before tokens are attached and the engine starts, so abort can
     * expire it from then on.
     */
    @Override
    public void scan(ScanObj arg0) {
        if (mEngine != null) {
            synchronized (mWorkload) {
                mWorkload.add(arg0);
            }
            attachTokens(arg0);
            mEngine.scan(arg0);
        } else {
            if (mScanCB != null) {
                mScanCB.error(this, arg0, getScannerName() + " : MCS Engine not ready.");
                mScanCB.finished(this, arg0, null, false);
            }
        }
    }

    public void scanCompressed(boolean scanCompressed) {
        mScanCompressed = scanCompressed;
    }

    @Override
    public void setScanCB(ScanCB arg0) {
        mScanCB = arg0;
    }
}
