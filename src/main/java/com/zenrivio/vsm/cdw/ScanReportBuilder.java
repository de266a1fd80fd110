/*
 * Turns a finished scan into one loose report named "scan" and submits it through
 * ReportManagerDelegate. report counts how often each non-empty threat name occurs across the
 * infected objects. It then calls putVirus either once per distinct name or once with "None".
 * Every call writes the full field set into the same Report object. Fields common to the whole
 * report are added before and after those calls.
 */
package com.zenrivio.vsm.cdw;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.mcs.engine.McsEngineUpdate;
import com.zenrivio.report.LooseReport;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the scan report consumed by CDW. One virus entry is written per
 * detected threat name, or a single "None" entry when no named threat was found.
 */
public final class ScanReportBuilder {

    public static final String REPORT = "scan";
    public static final String FIELD_TIMEPERIOD = "report_datetime";
    public static final String FIELD_VIRUSTYPE = "virusType";
    public static final String FIELD_VIRUSSOURCE = "virus_source";
    public static final String FIELD_VSOBUILD = "vsobuild";
    public static final String FIELD_FILECOUNT = "fileCount";
    public static final String FIELD_FILEDETECTED = "infectedfiles";
    public static final String FIELD_FILEDELETED = "fileDeleted";
    public static final String FIELD_MALWARENAME = "virusname";
    public static final String FIELD_CLEANEDFILES = "cleanedFiles";
    public static final String FIELD_QUARANTINEDFILES = "quarantinedFiles";
    public static final String FIELD_DELETEDFILES = "deletedFiles";
    public static final String FIELD_TRUSTEDPUPS = "trustedPups";
    public static final String FIELD_HASH_LIST = "hash_list";
    public static final String FIELD_SUB_ID = "sub_id";
    public static final String FIELD_SEQ_NUM = "seq_num";
    public static final String FIELD_DAT_VERSION = "vsm_dat_version";

    /**
     * Writes the counts as decimal strings. Every other field gets a fixed constant value.
     */
    private static void putVirus(Report report, long timePeroid, int totalObjects,
                                 int infectedObjects, int deletedObjects,
                                 String virusName) {

        report.putField(FIELD_TIMEPERIOD, Long.toString(timePeroid));
        report.putField(FIELD_FILECOUNT, Integer.toString(totalObjects));
        report.putField(FIELD_FILEDETECTED, Integer.toString(infectedObjects));
        report.putField(FIELD_SUB_ID, "3");
        report.putField(FIELD_SEQ_NUM, "1");
        report.putField(FIELD_VIRUSTYPE, "1");
        report.putField(FIELD_CLEANEDFILES, "0");
        report.putField(FIELD_QUARANTINEDFILES, "0");
        report.putField(FIELD_DELETEDFILES, Integer.toString(deletedObjects));
        report.putField(FIELD_TRUSTEDPUPS, "0");
        report.putField(FIELD_HASH_LIST, "0");
        report.putField(FIELD_MALWARENAME, virusName);
    }

    /**
     * Takes the timestamp once, so every virus entry in the report carries the same
     * report_datetime.
     */
    public static void report(Context context, int totalObjects, int infectedObjects, int deletedObjects, Collection<InfectedObj> infectedItems, Collection<VSMCDWObserver.ActionThreatPair> actionThreat) {
        long timePeroid = System.currentTimeMillis();
        Report report = new LooseReport(REPORT);

        report.putField(FIELD_VIRUSSOURCE, "mobile");
        report.putField(FIELD_VSOBUILD, "9999");

        Map<String, Integer> threatsMap = new HashMap<String, Integer>();
        // Counts occurrences per threat name and skips null or empty names. For example, two
        // objects with threat "A" and one with "B" give {A=2, B=1}.
        for (InfectedObj infected : infectedItems) {
            for (Threat threat : infected.getThreats()) {
                String name = threat.getName();

                if (!TextUtils.isEmpty(name)) {
                    Integer count = threatsMap.get(name);
                    threatsMap.put(name, count == null ? 1 : count + 1);
                }
            }
        }

        // With no named threat, a single entry carries the caller's infected and deleted totals.
        if (threatsMap.isEmpty()) {
            putVirus(report, timePeroid, totalObjects, infectedObjects, deletedObjects, "None");
        } else {
            for (Map.Entry<String, Integer> threat : threatsMap.entrySet()) {
                // Each named entry uses that name's occurrence count as its infected count and 0
                // as deleted. HashMap gives no fixed order for the entries.
                putVirus(report, timePeroid, totalObjects, threat.getValue(), 0, threat.getKey());
            }
        }

        // The engine's DAT version is added once, after all entries.
        report.putField(FIELD_DAT_VERSION, McsEngineUpdate.getInstance().getVersion());

        ReportManagerDelegate repoMgr = new ReportManagerDelegate(context);
        repoMgr.report(report);
    }
}
