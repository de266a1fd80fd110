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
     * 3 for a potentially unwanted program, else 4 (high risk); a reputation rating of 3 or 4 in
     * the threat's meta data decides for an app.
     */
    public static int getRiskLevel(Threat threat) {
        int level = isPup(threat) ? 3 : 4;
        String rating = threat.getMeta(THREAT_META_MC_REP_RATING);
        if (ContentType.APP.getTypeString().equals(threat.getContentType()) && ("3".equals(rating) || "4".equals(rating))) {
            level = Integer.parseInt(rating);
        }
        return level;
    }

    /**
     * The infected app's icon, or null for other threats.
     */
    public static android.graphics.drawable.Drawable getThreatIcon(Context context, Threat threat) {
        if (ContentType.APP.getTypeString().equals(threat.getContentType())) {
            return PackageUtils.getPkgIcon(context, threat.getObjectId());
        }
        return null;
    }

    /**
     * When the threat was recorded (milliseconds), or 0 when unknown.
     */
    public static long getDetectionTime(Context context, Threat threat) {
        try {
            String time = threat.getMeta(THREAT_META_RECORDED_TIME);
            return (time == null) ? 0 : Long.parseLong(time);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * What the user knows the infected object by: an app's name, a file's name, else the
     * object's name.
     */
    public static String getDisplayName(Context context, Threat threat) {
        String name = threat.getObjectName();
        if (ContentType.APP.getTypeString().equals(threat.getContentType())) {
            return PackageUtils.getAppName(context, threat.getObjectId());
        } else if (ContentType.FILE.getTypeString().equals(threat.getContentType()) && name != null) {
            return name.substring(name.lastIndexOf('/') + 1);
        }
        return (name != null) ? name : threat.getObjectId();
    }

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
     * Appends up to the first five characters of the package name's hash code to the type string. A hash
     * of 123456789 gives "12345", and -98765432 gives "-9876".
     */
    public static String generateVirusName(int type, String pkgName) {
        if (type <= 0 || type > 8 || TextUtils.isEmpty(pkgName)) {
            return null;
        }

        String threatType = TypeFromVirusToThreat(type).getTypeString();

        String hash = Integer.toString(pkgName.hashCode());
        return threatType + hash.substring(0, Math.min(5, hash.length()));
    }
}
