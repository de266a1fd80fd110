package com.zenrivio.utils;

/**
 * Holds a file type and a permission mask. The type is one FT_ value; the permission is an OR of
 * PERM_ bits, for example read and write is 0x06.
 */
public class FileStat
{
    public FileStat()
    {
    }

    public FileStat(int type, int perm)
    {
        m_type = type;
        m_perm = perm;
    }

    public void copyFrom(FileStat from)
    {
        // A null source leaves both fields unchanged.
        if (from != null)
        {
            m_type = from.m_type;
            m_perm = from.m_perm;
        }
    }

    public int getPerm()
    {
        return m_perm;
    }

    public int getType()
    {
        return m_type;
    }

    /** File type - other. */
    public static final int FT_OTH = 0x00;

    /** Regular text or binary file. */
    public static final int FT_REG = 0x01;

    /** Directory. */
    public static final int FT_DIR = 0x02;

    /** Block special file. */
    public static final int FT_BLK = 0x03;

    /** Character special file. */
    public static final int FT_CHR = 0x04;

    /** FIFO special file. */
    public static final int FT_FIFO = 0x05;

    /** Symbolic link. */
    public static final int FT_LNK = 0x06;

    /** Socket. */
    public static final int FT_SOCK = 0x07;

    /** File permission - none. */
    public static final int PERM_NONE = 0x00;

    /** File permission - read. */
    public static final int PERM_READ = 0x04;

    /** File permission - write. */
    public static final int PERM_WRITE = 0x02;

    /** File permission - execute. */
    public static final int PERM_EXE = 0x01;

    /**
     * A default instance is type FT_OTH with no permissions.
     */
    private int m_type = FT_OTH;

    private int m_perm = PERM_NONE;
}
