/*
 * Holds a snapshot of scan progress for one content type, handed to the app while scanning. Every
 * field is public and final and is set once by the package-private constructor, so only code in
 * this package can build a report. The four per-type maps are stored as passed and not copied, so
 * their AtomicLong counters can still change after the report is made.
 */
package com.zenrivio.dsf.scan.core;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * It is used to provide progress report to app while scanning per content-type.
 */
public class ProgressReport {
	public final String contentTypeScanning;
	public final String itemScanning;
	public final String subItemScanning;
	public final String itemScanningPkgName;
	public final float percent;
	public final long elapsedTime;
	public final boolean waitingReferenceScans;
	/**
	 * Scan totals for the run: scans planned, carried out and failed.
	 */
	public final long scansToRun, scansExecuted, scansFailed;
	/**
	 * Running totals of items, sub-items, infected items and threats so far.
	 */
	public final long itemsScanned, subItemsScanned, itemsInfected, threatsFound;
	/**
	 * Per-type counterparts of the totals above, each counter held in an AtomicLong.
	 */
	public final Map<String, AtomicLong> perTypeItemsScanned;
	public final Map<String, AtomicLong> perTypeSubItemsScanned;
	public final Map<String, AtomicLong> perTypeItemsInfected;
	public final Map<String, AtomicLong> perTypeThreatsFound;

	/**
	 * Arguments follow the field order exactly. Many of them share the type long, so if two are
	 * swapped the code still compiles and the values land in the wrong fields.
	 */
	ProgressReport(String contentTypeScanning, String itemScanning, String subItemScanning, String itemScanningPkgName,
			float percent, long elapsedTime, boolean waitingReferenceScans, long scansToRun, long scansExecuted,
			long scansFailed, long itemsScanned, long subItemsScanned, long itemsInfected, long threatsFound,
			Map<String, AtomicLong> perTypeItemsScanned, Map<String, AtomicLong> perTypeSubItemsScanned,
			Map<String, AtomicLong> perTypeItemsInfected, Map<String, AtomicLong> perTypeThreatsFound) {
		this.contentTypeScanning = contentTypeScanning;
		this.itemScanning = itemScanning;
		this.subItemScanning = subItemScanning;
		this.itemScanningPkgName = itemScanningPkgName;
		this.percent = percent;
		this.elapsedTime = elapsedTime;
		this.waitingReferenceScans = waitingReferenceScans;
		this.scansToRun = scansToRun;
		this.scansExecuted = scansExecuted;
		this.scansFailed = scansFailed;
		this.itemsScanned = itemsScanned;
		this.subItemsScanned = subItemsScanned;
		this.itemsInfected = itemsInfected;
		this.threatsFound = threatsFound;
		this.perTypeItemsScanned = perTypeItemsScanned;
		this.perTypeSubItemsScanned = perTypeSubItemsScanned;
		this.perTypeItemsInfected = perTypeItemsInfected;
		this.perTypeThreatsFound = perTypeThreatsFound;
	}
}
