/*
 * Converts scan-engine Threat objects into the connection-manager model (InfectedItem, Malware,
 * TrustReputation and the connmgr Threat that bundles them) and writes detection log entries.
 * transferThreat is the main path: it builds the Malware from the threat type, picks an
 * InfectedItem shape from the infected-object type string, and for apps may attach a reputation
 * parsed from threat metadata. logThreatDetected runs that conversion and then routes the result
 * to a LogUtils call chosen by item type. Strings taken from messages pass through
 * abbreviateString so each stays within 256 characters.
 */
package com.zenrivio.securityscancontrol;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.mdm.connmgr.InfectedItem;
import com.zenrivio.mdm.connmgr.Malware;
import com.zenrivio.mdm.connmgr.TrustReputation;
import com.zenrivio.utils.LogUtils;
import com.zenrivio.vsm.common.MessageThreatUtils;

public class ThreatUtils {
    private static final String TAG = "ThreatUtils";
    private static final int MAX_STRING_LEN = 256;
    private static final String LONG_STRING_END = "...";
    /**
     * Room left for text once the ellipsis is appended: 256 - 3 = 253 characters.
     */
    private static final int LONG_STRING_ABBREVIATED_LEN = MAX_STRING_LEN - LONG_STRING_END.length();

    /**
     * Builds a message item from the three strings that MessageThreatUtils.getInfo returns, each
     * cut to 256 characters; fewer than three entries yields null, which makes transferThreat
     * return null too.
     */
    private static InfectedItem createIfectedItemFromMessageThreat(
            Context context, Threat t) {
        String[] info = MessageThreatUtils.getInfo(context, t);
        if(info.length < 3) {
            return null;
        }
        return
            new InfectedItem(
                    abbreviateString(info[0]), abbreviateString(info[1]), abbreviateString(info[2])
            );
    }

    /**
     * Compares the object type case-insensitively against the ContentType strings. File and app
     * items keep the full name and ID, while message items take subject, address and attachment
     * name, each abbreviated; any other type returns null.
     */
    public static InfectedItem createInfectedItem(Context context, Threat t) {
        InfectedItem item = null;
        String infectedObjType = t.getInfectedObjType();

        // Item types: 0 = file, 1 = message, 2 = app
        if (ContentType.APP.getTypeString().equalsIgnoreCase(infectedObjType)) {
            item = new InfectedItem(t.getInfectedObjName(),
                                    t.getInfectedObjID(),
                                    2);
        } else if (ContentType.FILE.getTypeString().equalsIgnoreCase(infectedObjType)) {
            item = new InfectedItem(t.getInfectedObjName(),
                                    t.getInfectedObjID(),
                                    0);
        } else if(ContentType.SMS.getTypeString().equalsIgnoreCase(infectedObjType)
                ||ContentType.MMS.getTypeString().equalsIgnoreCase(infectedObjType))
        {
            String subject = abbreviateString(MessageThreatUtils.getSubject(context, t));
            String address = abbreviateString(MessageThreatUtils.getAddress(context, t));
            String attachmentName = abbreviateString(MessageThreatUtils.getAttachmentName(context, t));

            item = new InfectedItem(subject, address, attachmentName);
        }
        return item;
    }

    /**
     * Null and strings of up to 256 characters come back unchanged; a 300-character input keeps
     * its first 253 characters plus "...", so it comes back exactly 256 long.
     */
    public static String abbreviateString(String str) {
        if(str == null || str.length() <= MAX_STRING_LEN) {
            return str;
        }

        return str.substring(0, LONG_STRING_ABBREVIATED_LEN) + LONG_STRING_END;
    }

    /**
     * Malware, Other and any type not listed all get code 1, so those cannot be told apart from
     * the code alone.
     */
    public static Malware createMalware(Threat t) {
        int malwareType;
        if (t.getType().equals(Threat.Type.Exploit)) {
            malwareType = 7;
        } else if (t.getType().equals(Threat.Type.Malware)) {
            malwareType = 1;
        } else if (t.getType().equals(Threat.Type.Phishing)) {
            malwareType = 4;
        } else if (t.getType().equals(Threat.Type.Trojan)) {
            malwareType = 6;
        } else if (t.getType().equals(Threat.Type.Virus)) {
            malwareType = 5;
        } else if (t.getType().equals(Threat.Type.PUP)) {
            malwareType = 3;
        } else if (t.getType().equals(Threat.Type.Spam)) {
            malwareType = 2;
        } else if (t.getType().equals(Threat.Type.Suspicious)) {
            malwareType = 8;
        } else if (t.getType().equals(Threat.Type.Other)) {
            malwareType = 1;
        }else {
            malwareType = 1;
        }

        return new Malware(t.getName(), t.getVariant(), malwareType);
    }

    /**
     * Asks the cloud scan reputation manager for the package's trust entry and wraps only its
     * rating; with no entry the result is null.
     */
    public static com.zenrivio.mdm.connmgr.TrustReputation createThreatReputation(
            Context context, final String packageName) {
        com.zenrivio.cloudscan.mc20.TrustReputation rep = CloudScanManager.getInstance(context).
                getAppReputationMgr().getTrust(packageName, false);
        if (rep != null) {
            return new TrustReputation(rep.rating);
        }
        return null;
    }

    /**
     * Logs nothing when conversion yields null, for example for an unrecognized object type.
     */
    public static void logThreatDetected(Context context, Threat t) {
        com.zenrivio.mdm.connmgr.Threat mcThreat = transferThreat(context, t) ;
        if (mcThreat == null) {
            return;
        }
        // Name "Foo" with variant "A" logs as "Foo.A"; an empty or null variant logs just "Foo".
        String variant = "";
        if (!TextUtils.isEmpty(mcThreat.malware.getVariant())) {
            variant = mcThreat.malware.getName() + "." + mcThreat.malware.getVariant();
        } else {
            variant = mcThreat.malware.getName();
        }

        // A message logs an attachment entry when an attachment name is present and a plain
        // message entry otherwise; other types outside 0, 1 and 2 are not logged.
        if (mcThreat.infectedItem.getType() == 1) {
            if (mcThreat.infectedItem.getAttachmentName() != null) {
                LogUtils.logAttachDetected(context,
                        mcThreat.infectedItem.getAttachmentName(),
                        mcThreat.infectedItem.getName(), mcThreat.infectedItem.getAddress(),
                        variant);
            } else {
                LogUtils.logMsgDetected(context,
                        mcThreat.infectedItem.getName(),
                        mcThreat.infectedItem.getAddress(), variant);
            }

        } else if (mcThreat.infectedItem.getType() == 0) {
            LogUtils.logFileDetected(context, mcThreat.infectedItem.getPath(), variant);

        } else if (mcThreat.infectedItem.getType() == 2) {
            LogUtils.logPackageDetected(context, mcThreat.infectedItem.getPackageName(), variant);
        }
    }

    /**
     * Unlike createInfectedItem, type strings here are compared case-sensitively, so a differently
     * cased type reaches the last branch. The Malware is always built, but the result is null
     * whenever no InfectedItem could be made.
     */
    public static com.zenrivio.mdm.connmgr.Threat transferThreat(Context context, Threat t ) {
        InfectedItem i = null;
        Malware m = createMalware(t);
        com.zenrivio.mdm.connmgr.TrustReputation r = null;

        if (t.getInfectedObjType().equals(ContentType.FILE.getTypeString())) {
            i = new InfectedItem(t.getInfectedObjName(), t.getInfectedObjID(), 0);

        } else if (t.getInfectedObjType().equals(ContentType.APP.getTypeString())) {
            i = new InfectedItem(t.getInfectedObjName(), t.getInfectedObjID(), 2);

            // The rating arrives as a string: "3" becomes a TrustReputation of 3, while a missing
            // value, "0" or a non-numeric string leaves the reputation null.
            String meta = t.getMeta("ThreatMeta.McRepRating");
            if (meta != null) {
                try {
                    int level = Integer.parseInt(meta);
                    if(level != 0) {
                        r = new TrustReputation(level);
                    }
                } catch (NumberFormatException e) {
                    // ignore it
                }
            }

        } else if(t.getInfectedObjType().equals(ContentType.SMS.getTypeString())
                || t.getInfectedObjType().equals(ContentType.MMS.getTypeString())) {
            i = createIfectedItemFromMessageThreat(context, t);
        } else {
            // Unknown object types only reach a debug log; i stays null, so the method returns
            // null.
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "t.getInfectedObjType() = " + t.getInfectedObjType());
            }
        }

        return i != null? new com.zenrivio.mdm.connmgr.Threat(i, m, r) : null;
    }
}
