/*
 * Mutable record of one detected infection that Android can pass between components as a
 * Parcelable. Its public fields start at -1 or null to mean "not set yet". InfectionReportManager
 * fills in or rejects reports based on those markers before storing them, and
 * InfectionReportRequestGenerator writes them into request XML. Parceling only works if the Parcel
 * constructor reads the fourteen fields in exactly the order writeToParcel writes them.
 */
package com.zenrivio.cloudscan.mc20;

import android.os.Parcel;
import android.os.Parcelable;

public class InfectionReport implements Parcelable {
    /**
     * The Parcel framework uses this to rebuild reports; newArray only allocates the array, so
     * every slot starts null.
     */
    public static final Creator<InfectionReport> CREATOR = new Creator<InfectionReport>() {

        @Override
        public InfectionReport createFromParcel(Parcel in) {
            return new InfectionReport(in);
        }

        @Override
        public InfectionReport[] newArray(int size) {
            return new InfectionReport[size];
        }
    };
    /**
     * Values for type. InfectionReportManager keeps only APK reports and drops DEX and OTHER ones.
     */
    public static final int INFECTION_TYPE_APK = 0;
    public static final int INFECTION_TYPE_DEX = 1;
    public static final int INFECTION_TYPE_OTHER = 2;
    public static final int INFECTION_VERCODE_DEFAULT = 0;

    /**
     * Values for detectSource; the manager only rejects a detectSource below zero and does not
     * check it against these.
     */
    public static final int INFECTION_DETECT_SRC_DAT = 1;
    public static final int INFECTION_DETECT_SRC_CLOUD = 2;

    /**
     * The scan types are the single bits 1, 2, 4 and 8; the manager only rejects a scanType below
     * zero.
     */
    public static final int INFECTION_SCAN_TYPE_ODS = 1;
    public static final int INFECTION_SCAN_TYPE_OAS = (1 << 1);
    public static final int INFECTION_SCAN_TYPE_OSS = (1 << 2);
    public static final int INFECTION_SCAN_TYPE_INITIAL = (1 << 3);

    /**
     * -1 and null are the "unset" markers. For APK reports, a negative versionCode, a size of zero
     * or less, or an empty hash is filled in before storage.
     */
    public int type = -1;
    public String hash = null;
    public String name = null;
    public long size = -1;
    public int versionCode = -1;

    public int detectSource = -1;
    public int scanType = -1;
    public String malwareType = null;
    public String datMalwareType = null;

    /* '|' separated list of record IDs */
    public String recordIds = null;
    public int datId = -1;
    public String datVer = null;

    public String malwareName = null;
    public String datMalwareName = null;

    public InfectionReport() {
    }

    /**
     * Must read the same types in the same order as writeToParcel, or every later field receives a
     * shifted value; a new field has to go at the same position in both.
     */
    public InfectionReport(Parcel in) {
        type = in.readInt();
        hash = in.readString();
        name = in.readString();
        size = in.readLong();
        versionCode = in.readInt();
        detectSource = in.readInt();
        scanType = in.readInt();
        malwareType = in.readString();
        datMalwareType = in.readString();
        recordIds = in.readString();
        datId = in.readInt();
        datVer = in.readString();
        malwareName = in.readString();
        datMalwareName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "\n InfectionReport:[" + "\n type : " + type + "\n hash : " + hash + "\n name : "
                + name + "\n size : " + size + "\n versionCode : " + versionCode
                + "\n detectSource : " + detectSource + "\n scanType : " + scanType
                + "\n malwareType : " + malwareType + "\n datMalwareType : " + datMalwareType
                + "\n recordIds : " + recordIds + "\n datId : " + datId + "\n datVer : " + datVer
                + "\n malwareName : " + malwareName + "\n datMalwareName : " + datMalwareName
                + "\n]";
    }

    /*******************************************************
     * Parcel implementation
     *******************************************************/

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor mirrors this order. String fields may be null, because
        // writeString and readString carry null through.
        out.writeInt(type);
        out.writeString(hash);
        out.writeString(name);
        out.writeLong(size);
        out.writeInt(versionCode);
        out.writeInt(detectSource);
        out.writeInt(scanType);
        out.writeString(malwareType);
        out.writeString(datMalwareType);
        out.writeString(recordIds);
        out.writeInt(datId);
        out.writeString(datVer);
        out.writeString(malwareName);
        out.writeString(datMalwareName);
    }
}
