/*
 * Bit-flag block states for mobile traffic; the flag tests check the bit rather than the exact
 * constant.
 */
package com.zenrivio.data.sdk;

public enum BlockStatus {
    NORMAL(0),

    BLOCK_MOBILE_BG(1<<0),

    BLOCK_MOBILE(1<<1);

    private int _status = 0;

    private BlockStatus(int status) {
        _status = status;
    }

    /**
     * Maps exact values only: 1 and 2 give their constants, and anything else, including 3 with
     * both bits set, gives NORMAL.
     */
    public static BlockStatus getStatus(int value) {
        BlockStatus status = NORMAL;
        switch (value) {
            case 1<<0:
                status = BLOCK_MOBILE_BG;
                break;
            case 1<<1:
                status = BLOCK_MOBILE;
                break;
            default:
                break;
        }

        return status;
    }

    /**
     * NORMAL has no bits set, so both tests return false for it.
     */
    public boolean blockMobile() {
        return (_status & BLOCK_MOBILE._status) != 0;
    }

    public boolean blockMobileBg() {
        return (_status & BLOCK_MOBILE_BG._status) != 0;
    }

    public int value() {
        return _status;
    }
}
