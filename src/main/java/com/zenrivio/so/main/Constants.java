/*
 * Shared keys and status codes for the batch optimizer; the mc and sc ids are the item names used
 * in progress events and in the resource map.
 */
package com.zenrivio.so.main;

public class Constants {

    public static final String SO_SHARE_TRIGGER_KEY = "so_share";

    public static final String SO_KEY_LAST_BATCH_OPTIMIZE = "so_last_batch_optimize";

    public static final String SO_ITEM_MC = "mc";

    public static final String SO_ITEM_SC = "sc";

    public static final int SO_STATUS_NOT_STARTED = 1;

    public static final int SO_STATUS_OPTIMIZING = 2;

    public static final int SO_STATUS_OPTIMIZED = 3;

}
