package com.quavevex.suite.scan;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.utils.DataModel;

/**
 * Wraps a Threat with its kind and the selected, ignored and removed flags.
 */
public class ThreatInfo implements DataModel {

    public enum ThreatType {
        APP, FILE, SMS, ATTACHMENT, UNKNOWN
    }

    public Threat threat;
    public ThreatType threatType;
    public boolean selected;

    public boolean ignored;
    public boolean removed;
    /** The app can delete it (a read-only file cannot be). */
    public boolean removable;
    /** Rated high risk (4). */
    public boolean highRisk;
}
