/*
 * Default scan policy: it runs every scanner on an object while counting critical and reference
 * scanners. It also picks which of two infection reports on an object is kept.
 */
package com.zenrivio.dsf.scan.core;

import java.util.List;

/**
 * {@link DefaultScanPolicy} is the default implementation of {@link ScanPolicy}.
 */
public class DefaultScanPolicy implements ScanPolicy {

	@Override
	public String getSupportedContentType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public InfectedObj resolveInfection(InfectedObj objA, InfectedObj objB) {
		InfectedObj victim = null;
		if ((objA != null) && (objB == null)) {
			victim = (objA.getWeight() > objA.getScanObj().getSanityWeight()) ? objA : null;
		} else if ((objA == null) && (objB != null)) {
			victim = (objB.getWeight() > objB.getScanObj().getSanityWeight()) ? objB : null;
		} else if ((objA == null) && (objB == null)) {
			victim = null;
		} else {
			if (objA.getScanObj() != objB.getScanObj()) {
				victim = null;
			} else {
				victim = (objB.getWeight() > objA.getWeight()) ? objB : objA;
			}
		}

		return victim;
	}

	@Override
	public ScanCount scan(List<ObjectScanner> scanners, ScanObj obj) {
		// A null scanner list or null object returns zero counts without scanning.
		ScanCount count = new ScanCount();
		if ((scanners != null) && (obj != null)) {
			for (ObjectScanner scanner : scanners) {
				if (scanner.isCritical()) {
					count.critical++;
				} else {
					count.reference++;
				}

				scanner.scan(obj);
			}
		}

		return count;
	}
}
