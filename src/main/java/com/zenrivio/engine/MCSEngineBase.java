package com.zenrivio.engine;

public class  MCSEngineBase
{
    /**
     * Native handles, 0 while not open. The constructor sets both; close() resets each to 0 after
     * releasing it, so close() can be called again.
     */
    private long        hLib;
    private long        hScan;

    /*****************************************************
     **                  CONSTANTS                      **
     *****************************************************/

    private static final int    MCS_ENG_FREGBASE            = 0x1000;   /* Abstract FP register base */
    private static final int    MCS_ENG_LREGBASE            = 0x0800;   /* Abstract long register base */
    /**
     * floatReg adds 0x1000 and longReg adds 0x0800, so the two index ranges stay apart for any
     * index below 0x0800. MCS_ENG_MAXREGS is 16.
     */
    public static final int     MCS_ENG_MAXREGS             = 16;

    /* Data type definitions */

    public static final int     MCS_DTYPE_UNKNOWN           = 0;        /* Type is not known */
    public static final int     MCS_DTYPE_HTML              = 1;        /* HTML type data */
    public static final int     MCS_DTYPE_URL               = 2;        /* URL-type data */
    public static final int     MCS_DTYPE_EMAIL             = 3;        /* E-mail type data */
    public static final int     MCS_DTYPE_PHONE             = 4;        /* Phone type data */
    public static final int     MCS_DTYPE_JAVA              = 5;        /* JAR data */
    public static final int     MCS_DTYPE_JAVAS             = 6;        /* JAD data */
    public static final int     MCS_DTYPE_TEXT              = 7;
    public static final int     MCS_DTYPE_ELF_TEXT          = 8;
    public static final int     MCS_DTYPE_PE_TEXT           = 9;        /* Windows executable */
    public static final int     MCS_DTYPE_E32_TEXT          = 10;       /* Symbian OS (E32 image) */
    public static final int     MCS_DTYPE_VBA               = 11;
    public static final int     MCS_DTYPE_WM6MAC            = 12;
    public static final int     MCS_DTYPE_PPT               = 13;
    public static final int     MCS_DTYPE_DOC               = 14;
    public static final int     MCS_DTYPE_VBAMAC            = 15;
    public static final int     MCS_DTYPE_VBASRP            = 16;

    public static final int     DATA_TYPE                   = 4;

    public static final int     MAX_DEC_NESTING             = 11;       // Maximum decompression depth

    /* VDMF flags */

    public static final int     MCS_VDMF_ARCHIVE            = 0x0001;
    public static final int     MCS_VDMF_COMPRESSED         = 0x0002;
    public static final int     MCS_VDMF_MAYBE_COMPRESSED   = 0x0004;
    public static final int     MCS_VDMF_EXE                = 0x0008;

    /* Virus type definitions */

    public static final int     MCS_VTYPE_MALWARE           = 1;        /* Unspecified malware problem */
    public static final int     MCS_VTYPE_SPAM              = 2;        /* Spam message */
    public static final int     MCS_VTYPE_PUP               = 3;        /* Potentially unwanted data */
    public static final int     MCS_VTYPE_PHISHING          = 4;        /* Phishing */
    public static final int     MCS_VTYPE_VIRUS             = 5;        /* Virus infection */
    public static final int     MCS_VTYPE_TROJAN            = 6;        /* Trojan horse program */
    public static final int     MCS_VTYPE_EXPLOIT           = 7;        /* Unspecified intrusion */
    /**
     * SUSPICIOUS is 8 and CLEAN is 9; the listing is not in numeric order.
     */
    public static final int     MCS_VTYPE_CLEAN             = 9;        /* Clean */
    public static final int     MCS_VTYPE_SUSPICIOUS        = 8;        /* Suspicious data */

    /* Scan actions */

    public static final int     MCS_SA_SCANONLY             = 1;        /* Scan only, no repair */
    public static final int     MCS_SA_SCANREPAIR           = 2;        /* Scan and repair */

    /* Scan purposes - combinations are legal */

    public static final int     MCS_PURPOSE_SILENT          = 0x0001;
    /**
     * Purpose values are single bits and may be ORed, e.g. CLEAN | TRUST = 0x0006.
     */
    public static final int     MCS_PURPOSE_CLEAN           = 0x0002;   /* Find infections */
    public static final int     MCS_PURPOSE_TRUST           = 0x0004;   /* May be trustable code */
    public static final int		MCS_PURPOSE_SCAN			= 0x0020;
    /**
     * -1 has every bit set, so it contains every purpose flag.
     */
    public static final int     MCS_PURPOSE_ALL             = -1;       /* Find everything */

    /* Engine Property Names */

    public static final int     WATCHDOG_THRESHOLD          = 14; /* [R/W] watchdog threshold in biggest amount of time in milliseconds to spend on data chunk */
    public static final int     SCAN_VDMASK                 = 10; /* [R/W] VDMF flags */
    public static final int     SCAN_ACTION                 = 3;  /* [R/W] Scan action */
    public static final int     SCANPURPOSE                 = 35; 
    public static final int     UPDATEFILE                  = 9;  /* [R/W] Local file/directory for PULL from */
    public static final int     SDBUPDATEURL                = 18; /* [R/W] SDB update URL */
    /**
     * Same id as SDBUPDATEURL (18); scanUpdate treats an atom with either name as the update URL.
     */
    public static final int     UPDATEURL                   = 18; /* [R/W] Update URL */
    public static final int     MCSUPDATEURL                = 19; // [R/W] MCS update URL
    public static final int     MCSDEFAULTPATH              = 20; // [R/W] DAT files path
    public static final int     MCSUPDATERATEBIAS           = 21; // [R/W] MCS update rate bias, in percentages
    public static final int     UPDATERETRYCOUNT            = 23; /* [R/W] count of retries for updating data with one URL */
    public static final int     HTTPPROXY_ADDR              = 24; /* [R/W] HTTP proxy hostname (IP address or symbolic name) */
    public static final int     HTTPPROXY_PORT              = 25; /* [R/W] HTTP proxy port number */
    public static final int     HTTPPROXY_AUTHTYPE          = 26;
    /**
     * Values of the HTTPPROXY_AUTHTYPE property rather than property ids.
     */
    public static final int     HTTPPROXY_AUTHTYPE_NONE     = 0;        /* No authentication required */
    public static final int     HTTPPROXY_AUTHTYPE_BASIC    = 1;        /* Basic authentication is required */
    public static final int     HTTPPROXY_AUTHTYPE_DIGEST   = 2;        /* Digest authentication */
    public static final int     HTTPPROXY_USERNAME          = 27; /* [R/W] HTTP proxy user name */
    public static final int     HTTPPROXY_PASSWORD          = 28; /* [R/W] HTTP proxy password */
    public static final int     SOCKSPROXY_ADDR             = 29; /* [R/W] SOCKS proxy hostname (IP address or symbolic name) */
    public static final int     SOCKSPROXY_PORT             = 30; /* [R/W] SOCKS proxy port number */
    public static final int     SOCKSPROXY_AUTHTYPE         = 31;
    /**
     * Values of the SOCKSPROXY_AUTHTYPE property rather than property ids.
     */
    public static final int     SOCKSPROXY_AUTHTYPE_NONE    = 0;        /* No authentication required */
    public static final int     SOCKSPROXY_AUTHTYPE_GSSAPI  = 1;        /* SOCKS5 GSS-API authentication */
    public static final int     SOCKSPROXY_AUTHTYPE_USERNAME_PASSWORD = 2; /* SOCKS5 username/password authentication */
    public static final int     SOCKSPROXY_USERNAME         = 32; /* [R/W] SOCKS proxy user name */
    public static final int     SOCKSPROXY_PASSWORD         = 33; /* [R/W] SOCKS proxy password */
    public static final int     SOCKSPROXY_RESOLVE_HOST_BY_CLIENT = 34; /* [R/W] SOCKS proxy hostname resolution method */
    public static final int     UVE_CHECK_STEP              = 15; // Number of data chunks to scan before each UVE check
    
    public static final int     MCS_UPDATE_ENTITY_SDB       = 1;        // SDB update entity
    public static final int     MCS_UPDATE_ENTITY_MCS       = 2;        // MCS update entity
    /**
     * Negative results name the stage that failed; 1 and 2 report an update that was not performed
     * or was skipped rather than one that failed.
     */
    public static final int     MCS_UPDATE_COMPLETED        = 0;
    public static final int     MCS_UPDATE_FAILED_IN_CATALOGDL     =   -1;  // Catalog download operation failed
    public static final int     MCS_UPDATE_FAILED_IN_PARSE         =   -2;
    public static final int     MCS_UPDATE_FAILED_IN_DATDL         =   -3;
    public static final int     MCS_UPDATE_FAILED_IN_APPLY         =   -4;
    public static final int     MCS_UPDATE_NOTPERFORMED     = 1;
    public static final int     MCS_UPDATE_SKIPPED          = 2;

    public static final int     SDBALLOWDOWNGRADE           = 39; /* [R/W] */
    public static final int     HASH_MD5                    = 36; /* String type - hexadecimal representation with 16 bytes, N bytes in buffer is expected */
    public static final int     HASH_SHA1                   = 37; /* String type - hexadecimal representation with 20 bytes, N bytes in buffer is expected */
    public static final int     HASH_SHA256                 = 38; /* String type - hexadecimal representation with 32 bytes, N bytes in buffer is expected */
	public static final int		HASH_FILEID					= 42;
	public static final int		UPDATEPROFILECB	= 41;

    /* Config atom name used for environment settings */
    public static final int     JPRM_SETENV                 = 1001;

/*****************************************************
 **               ERROR CODE ACCESS                 **
 *****************************************************/

    /* Low 24 bits of an engine error */
    public static int getErrorCode(int errcode)
    {
        // Example: 50331659 is 0x0300000B, giving code 0x00000B = 11.
        return 0xffffff & errcode;
    }

    /* High 8 bits of an engine error */
    public static int getErrorModule(int errcode)
    {
        // >> binds tighter than &, so this shifts first. The mask drops sign bits: 0x8000000B >>
        // 24 is 0xFFFFFF80, masked to 0x80. For 50331659 the module is 3.
        return errcode >> 24 & 0xff;
    }

    /*****************************************************
     **                  PUBLIC STATIC METHODS          **
     *****************************************************/

    /* Abstract FP register index */
    public static int floatReg(int index)
    {
        // No range check. Example: floatReg(3) = 0x1003.
        return index + MCS_ENG_FREGBASE;
    }

    /* Abstract 64-bit register index */
    public static int longReg(int index)
    {
        // No range check. Example: longReg(3) = 0x0803.
        return index + MCS_ENG_LREGBASE;
    }

    /***************************************************************************
     **                             CONSTANTS                                 **
     ***************************************************************************/

    /* Environment variables that affect all scans/updates

        MCS_PGM_PAGES - if defined, contains number of 1KB pages to reserve.
            Example: 10000

        MCS_PGM_PAGESIZE - if defined, specifies page size.
            Example: 2048

        MCS_PGM_SWAPPAGES - if defined, contains number of 1KB pages
            to reserve for on-disk swap file. Used together with
            MCS_PGM_PAGES, if specified. */

    public static final String  ENV_MCS_PGM_PAGES  = "MCS_PGM_PAGES";
    public static final String  ENV_MCS_PGM_PAGESIZE = "MCS_PGM_PAGESIZE";
    public static final String  ENV_MCS_PGM_SWAPPAGES = "MCS_PGM_SWAPPAGES";
    public static final String  ENV_MCS_PGM_SWAPDIR = "MCS_PGM_SWAPDIR";

    /*
        MCS_HINT_MAXSTORAGE - storage media type where local files will be located
            Example: MediaType_Removable
    */

    public static final String ENV_MCSANDROID_HINT_MAXSTORAGE="MCS_HINT_MAXSTORAGE";

    /* Mobile environment variables that affect on all scans */
    public static final String ENV_MCS_MAKER   = "MCSMAKER";
    public static final String ENV_MCS_MODEL   = "MCSMODEL";
    public static final String ENV_MCS_SUBMODEL = "MCSSUBMODEL";
    public static final String ENV_MCS_ABI     = "MCSABI";
    public static final String ENV_MCS_SOFTVER = "MCSSOFTVER";
    public static final String ENV_MCS_PHONENBR = "MCSPHONENBR";
    public static final String ENV_MCS_SERIALNBR = "MCSSERIALNBR";

    /* User-defined path to local files */
    public static final String  ENV_XM_HOME     = "XM_HOME";

    /* Update specific environment variables */
    public static final String  ENV_XM_NET_CONN     = "XM_NET_CONN";
    public static final String  ENV_XM_NET_CONNTIMEO     = "XM_NET_CONNTIMEO";
    public static final String  ENV_XM_NET_RECVTIMEO     = "XM_NET_RECVTIMEO";
    public static final String  ENV_XM_NET_SENDTIMEO     = "XM_NET_SENDTIMEO";
    public static final String  ENV_XM_NET_RELMODE     = "XM_NET_RELMODE";
    public static final String  ENV_XM_NET_FORCECONN     = "XM_NET_FORCECONN";

    protected static final String ENV_PLATFORM_TYPE = "PLATFORM_TYPE";

/*****************************************************
 **               CONSTRUCTOR & FINALIZE            **
 *****************************************************/

    protected MCSEngineBase(ConfigAtom initcfg[], ConfigEnvAtom envcfg[]) throws EngineException
    {
        // The library must be open before the scan handle, since mcsOpenScan takes hLib.
        try {
            // Passes this class's JNI_VER_MAJOR and JNI_VER_MINOR to the native library.
            hLib = mcsOpenLibrary(initcfg, envcfg, JNI_VER_MAJOR, JNI_VER_MINOR);
            hScan = mcsOpenScan(hLib, initcfg);
        } catch (EngineException ex) {
            // hLib is still 0 if mcsOpenLibrary itself threw; otherwise the opened library is
            // released so a failed mcsOpenScan leaves nothing open.
            if  (hLib != 0)  {
                mcsCloseLibrary(hLib);
                hLib = 0;
            }
            throw  ex;
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        // close() zeroes the handles, so running it again after an explicit close does nothing.
        try  {
            this.close();
        }  finally  {
            super.finalize();
        }
    }

/*****************************************************
 **                  PUBLIC API                     **
 *****************************************************/

    public synchronized void close()
    {
        // Scan handle first, then library: the reverse of the order in which they are opened.
        if  (hScan != 0)  {
            mcsCloseScan(hScan);
            hScan = 0;
        }

        if  (hLib != 0)  {
            mcsCloseLibrary(hLib);
            hLib = 0;
        }
    }

    /**
     * All engine calls are synchronized on the instance, so only one native call runs per engine
     * at a time. After close() the handles passed are 0.
     */
    public synchronized String configGet(String propname)
    {
        return mcsConfigGet(hLib, propname);
    }

    public synchronized void configSet(String propname, String propval)
    {
        mcsConfigSet(hLib, propname, propval);
    }

    public synchronized void enumDB(DbEnumCB callback)
    {
        mcsEnumDB(hLib, hScan, callback);
    }

    public synchronized MCSVersion getVersion()
    {
        return mcsGetVersion(hLib, hScan);
    }

    public synchronized ScanResult scanFile(String fpath, ConfigAtom cfg[], ScanCB callback, ScanOptions scanOptions)
    {
        return mcsScanFile(hLib, hScan, fpath, cfg, callback, scanOptions);
    }

    public synchronized Infection[] scanFile(String fpath, ConfigAtom cfg[], ScanCB callback)
    {
        // Passes null ScanOptions and returns only the infections; a null ScanResult from native
        // code would throw NullPointerException here.
        return mcsScanFile(hLib, hScan, fpath, cfg, callback, null).getInfections();
    }

    public synchronized ScanResult scanFile(int fd, ConfigAtom cfg[], ScanCB callback, ScanOptions scanOptions)
    {
        return mcsScanFileDesc(hLib, hScan, fd, cfg, callback, scanOptions);
    }

    public synchronized Infection[] scanFile(int fd, ConfigAtom cfg[], ScanCB callback)
    {
        return mcsScanFileDesc(hLib, hScan, fd, cfg, callback, null).getInfections();
    }

    public synchronized ScanResult scanData(byte data[], ConfigAtom cfg[], ScanCB callback, ScanOptions scanOptions)
    {
        return mcsScanData(hLib, hScan, data, cfg, callback, scanOptions);
    }

    public synchronized Infection[] scanData(byte data[], ConfigAtom cfg[], ScanCB callback)
    {
        return mcsScanData(hLib, hScan, data, cfg, callback, null).getInfections();
    }

    public synchronized int scanUpdate(ConfigAtom cfg[], UpdateCB callback) throws EngineException
    {
        // Checks run only for a non-null cfg, and null entries are skipped. When a name repeats,
        // the last atom wins.
        if  (cfg != null)  {
            String  upURL = null;
            String  upFile = null;
            for (int index = 0; index < cfg.length; ++index) {
                ConfigAtom  atom = cfg[index];
                if  (atom == null)  {
                    continue;
                }
                if  (atom.getName() == UPDATEURL)  {
                    // The cast throws ClassCastException if the value is not a String. A null URL
                    // is rejected at once.
                    upURL = (String) atom.getValue();
                    if  (upURL == null)
                        // error module 3, code 11
                        throw new EngineException(50331659, "Illegal update URL");
                } else if  (atom.getName() == UPDATEFILE)  {
                    // A null file value is accepted and counts as no file in the check below.
                    upFile = (String) atom.getValue();
                }
            }
            // A URL and a file together are rejected, with the same error code 50331659 (module 3,
            // code 11).
            if  ((upURL != null) && (upFile != null))  {
                throw new EngineException(50331659, "Both update URL and file are specified");
            }
        }
        // A null cfg is passed to native code unchanged.
        return mcsScanUpdate(hLib, hScan, cfg, callback);
    }

/*****************************************************
 **                 ENGINE CALLBACKS                **
 *****************************************************/

    public interface ScanCB {
        /* Report detected malware */
        public int reportDetected(Infection result);

        /* Report clean data accepted for scanning by the engine */
        public void reportCleanData(byte[] data);

        /* Report scanning name */
        public int reportScanning(String name);

        /* Report SWI interruption */
        public int reportSWI(SwiCtx swi, int intno);
    }

    public interface UpdateCB {
        /* Reports update status while an update is in progress */
        public int reportStatus(int entityID, int status, int additionalStatus);

        /* Checks for a request to stop the update */
        public int reportCancel();
    }

    public interface DbEnumCB {
        /* Report signature/pattern information */
        public int reportSignature(VirusInfo vInfo);
    }

	/**
	 * Receives UpdateProfile records; its method returns void, unlike the other callbacks.
	 */
	public interface UpdateProfileCB {
        public void reportUpdateProfile(UpdateProfile udPrf);

	}
		
/*****************************************************
 **                  SERVICE METHODS                **
 *****************************************************/

    public static final int JNI_VER_MAJOR = 4;
    public static final int JNI_VER_MINOR = 4;

    /**
     * Profile types for ScanOptions; any value other than MCS_PROFILE_NONE turns profiling on (see
     * ScanOptions.getDoProfile).
     */
    public static final int MCS_PROFILE_NONE = 0;
    public static final int MCS_PROFILE_DETECTED = 1;
    public static final int MCS_PROFILE_ERROR = 32;

    static {
        // The library name can be overridden with the system property com.zenrivio.mcs.jniname; the
        // default is mcseng.
        try {
            System.loadLibrary(System.getProperty("com.zenrivio.mcs.jniname", "mcseng"));
        } catch  (Exception ex)  {
            // Only Exception subclasses are printed and swallowed here; loadLibrary failures
            // raised as UnsatisfiedLinkError are Errors and pass through.
            System.err.println(ex.toString());
        }
    }

    /**
     * Handles cross the JNI boundary as long values; Java only stores and passes them.
     */
    private native static long mcsOpenLibrary(ConfigAtom initcfg[], ConfigEnvAtom envcfg[], int ver_major, int ver_minor);
    private native static void mcsCloseLibrary(long hLib);
    private native static void mcsCloseScan(long hScan);
    private native static String mcsConfigGet(long hLib, String propname);
    private native static void mcsConfigSet(long hLib, String propname, String propval);
    private native static void mcsEnumDB(long hLib, long hScan, DbEnumCB callback);
    private native static MCSVersion mcsGetVersion(long hLib, long hScan);
    private native static long mcsOpenScan(long hLib, ConfigAtom initcfg[]);
    private native static ScanResult mcsScanData(long hLib, long hScan, byte data[], ConfigAtom cfg[], ScanCB callback, ScanOptions scanOptions);
    private native static ScanResult mcsScanFileDesc(long hLib, long hScan, int fd, ConfigAtom cfg[], ScanCB callback, ScanOptions scanOptions);
    private native static ScanResult mcsScanFile(long hLib, long hScan, String fpath, ConfigAtom cfg[], ScanCB callback, ScanOptions scanOptions);
    private native static int mcsScanUpdate(long hLib, long hScan, ConfigAtom cfg[], UpdateCB callback);
    private native static Number mcsSwiRegisterGet(long hLib, long hScan, long hSWI, int regNo);
    private native static void mcsSwiRegisterSet(long hLib, long hScan, long hSWI, int regNo, Number value);
    private native static byte[] mcsSwiVmRead(long hLib, long hScan, long hSWI, int address, int size);
    private native static void mcsSwiVmWrite(long hLib, long hScan, long hSWI, int address, byte[] buffer, int offset, int size);

/*****************************************************
 **              CLASS: SWI context                **
 *****************************************************/

    public static class SwiCtx {
        /**
         * Copies of the handles taken at construction; close() on the engine does not reset them.
         * The constructor is package-private.
         */
        private long hSWI;
        private long hScan;
        private long hLib;

        SwiCtx(long hLib, long hScan, long hSWI) {
            this.hLib = hLib;
            this.hScan = hScan;
            this.hSWI = hSWI;
        }

        /**
         * Returns Number, so one method serves integer, long and floating registers; regNo may be
         * offset with floatReg or longReg.
         */
        public Number registerGet(int regNo) {
            return mcsSwiRegisterGet(hLib, hScan, hSWI, regNo);
        }
        
        public void registerSet(int regNo, Number value) {
            mcsSwiRegisterSet(hLib, hScan, hSWI, regNo, value);
        }

        public byte[] vmRead(int address, int size) {
            return mcsSwiVmRead(hLib, hScan, hSWI, address, size);
        }

        /**
         * Writes size bytes of buffer, starting at offset, to address.
         */
        public void vmWrite(int address, byte[] buffer, int offset, int size) {
            mcsSwiVmWrite(hLib, hScan, hSWI, address, buffer, offset, size);
        }
    }
}
