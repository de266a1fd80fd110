package com.zenrivio.vsm.core.util;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.cloudscan.mc20.TrustReputation;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;

public class ThreatUtils {
    public static final String THREAT_META_MC_REP_RATING = "ThreatMeta.McRepRating";
    public static final String THREAT_META_RECORDED_TIME = "ThreatMeta.RecordedTime";

    /**
     * A potentially unwanted program, not malware.
     */
    public static boolean isPup(Threat threat) {
        return threat.getCategory() == Threat.Category.PUP;
    }

    /**
     * A file threat the app cannot delete: the file's folder is not writable (read-only storage,
     * another app's data); the user has to remove or ignore it.
     */
    public static boolean isReadOnly(Context context, Threat threat) {
        if (!ContentType.FILE.getTypeString().equals(threat.getContentType())) {
            return false;
        }
        java.io.File file = new java.io.File(threat.getInfectedObjID());
        java.io.File folder = file.getAbsoluteFile().getParentFile();
        return file.exists() && (folder == null || !folder.canWrite());
    }

    /**
     * Codes 1 to 8 map to specific types; anything else, including 0 and -1, maps to Other.
     */
    public static Threat.Type TypeFromVirusToThreat(int virusType) {
        switch (virusType) {
        case 1:
            return Threat.Type.Malware;

        case 2:
            return Threat.Type.Spam;

        case 3:
            return Threat.Type.PUP;

        case 4:
            return Threat.Type.Phishing;

        case 5:
            return Threat.Type.Virus;

        case 6:
            return Threat.Type.Trojan;

        case 7:
            return Threat.Type.Exploit;

        case 8:
            return Threat.Type.Suspicious;
        }

        return Threat.Type.Other;
    }

    public static Threat createThreatFromReputation(Context context, TrustReputation rep, int source) {
        String contentType = ContentType.APP.getTypeString();
        String objId = rep.pkgName;

        int tname = 0;
        String name = null;
        String variant = null;

        if ((rep.malware == null) || (rep.malware.type == -1)) {
            // Without malware details the rating decides: 4 maps to malware, 3 to suspicious
            switch (rep.rating) {
            case 4:
                tname = 1;
                break;
            case 3:
                tname = 8;
                break;
            default:
                break;
            }
            // Any other rating leaves tname at 0, so generateVirusName returns null and no threat
            // is created.
            name = generateVirusName(tname, objId);
        } else {
            tname = rep.malware.type;
            if (!(TextUtils.isEmpty(rep.malware.name))) {
                name = rep.malware.name;
                variant = rep.malware.variant;
            } else {
                name = generateVirusName(rep.malware.type, rep.pkgName);
            }
        }
        if (null == name) {
            return null;
        }

        // The app label is looked up on every call and falls back to the package name.
        return Threat.create(contentType, objId,
                TypeFromVirusToThreat(tname), name, variant, "", source,
                PackageUtils.getAppName(context, objId));
    }

    /**
     * Appends the first five characters of the package name's hash code to the type string. A hash
     * of 123456789 gives "12345", and -98765432 gives "-9876".
     */
    public static String generateVirusName(int type, String pkgName) {
        if (type <= 0 || type > 8 || TextUtils.isEmpty(pkgName)) {
            return null;
        }

        String threatType = TypeFromVirusToThreat(type).getTypeString();

        return threatType + Integer.toString(pkgName.hashCode()).substring(0, 5);
    }
}
