/*
 * Maps each registration permission to a single bit, its Android permission name and its
 * permission group. isOptional and isRequired test that bit against the optional and required
 * masks read from RegStorage, and also need isSupport, which asks for telephony hardware for the
 * phone and SMS entries. The three "2Check" methods walk all entries and return those that are
 * optional or required (or required only), supported, and not yet granted.
 */
package com.zenrivio.registration.storage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenrivio.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

public enum PermissionConfig
{
    /**
     * The values are 1, 2, 4 and 8; each must stay a distinct single bit, or isBitOn would match
     * more than one entry.
     */
    E_ReadPhone(0x1L << 0x0, "android.permission.READ_PHONE_STATE", "android.permission-group.PHONE"),
    E_ReadSMS(0x1L << 0x1, "android.permission.READ_SMS", "android.permission-group.SMS"),
    E_WriteStorage(0x1L << 0x2, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission-group.STORAGE"),
    E_ReadContact(0x1L << 0x3, "android.permission.READ_CONTACTS", "android.permission-group.CONTACTS"),
    ;

    private long mValue;
    private String mPermission;
    private String mPermissionGroup;

    PermissionConfig(long value, String permission, String permissionGroup)
    {
        mValue = value;
        mPermission = permission;
        mPermissionGroup = permissionGroup;
    }

    /**
     * Linear search by exact permission string; returns null when nothing matches, including for a
     * null argument.
     */
    public static PermissionConfig getPermissionConfig(String permission)
    {
        PermissionConfig result = null;

        for (PermissionConfig config : PermissionConfig.values())
        {
            if (TextUtils.equals(config.getPermission(), permission))
            {
                result = config;
                break;
            }
        }
        return result;
    }

    public static String[] getPermissionGroups2Check(Context ctx)
    {
        List<String> list = new ArrayList<String>();
        for (PermissionConfig config : PermissionConfig.values())
        {
            // && binds tighter than ||, so an entry is skipped when it is neither optional nor
            // required, or when it is already granted.
            if (!config.isOptional(ctx) && !config.isRequired(ctx)
                    || PermissionUtil.hasSelfPermission(ctx, config.getPermission()))
            {
                continue;
            }
            else
            {
                list.add(config.getPermissonGroup());
            }
        }
        return list.toArray(new String[0]);
    }

    public static String[] getPermissions2Check(Context ctx)
    {
        List<String> list = new ArrayList<String>();
        for (PermissionConfig config : PermissionConfig.values())
        {
            if (!config.isOptional(ctx) && !config.isRequired(ctx)
                    || PermissionUtil.hasSelfPermission(ctx, config.getPermission()))
            {
                continue;
            }
            else
            {
                list.add(config.getPermission());
            }
        }
        return list.toArray(new String[0]);
    }

    public static String[] getRequiredPermissions2Check(Context ctx)
    {
        List<String> list = new ArrayList<String>();
        for (PermissionConfig config : PermissionConfig.values())
        {
            // Only the required mask counts here; optional entries are never returned.
            if (!config.isRequired(ctx) || PermissionUtil.hasSelfPermission(ctx, config.getPermission()))
            {
                continue;
            }
            else
            {
                list.add(config.getPermission());
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Counts as telephony if the phone type is anything but PHONE_TYPE_NONE or the telephony
     * system feature is declared; either alone is enough.
     */
    private boolean hasTelephony(Context ctx)
    {
        boolean flag = false;
        TelephonyManager telmgr = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        boolean simSupport = telmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? true
                : false;
        boolean featSupport = ctx.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY);
        if (simSupport || featSupport)
        {
            flag = true;
        }
        return flag;
    }

    private boolean isBitOn(long permissions)
    {
        // Tests whether this entry's bit is set in the mask: E_ReadSMS (2) against mask 10 gives 2
        // & 10 = 2, true; against the default optional mask 9 it gives 0, false.
        return (mValue & permissions) == mValue;
    }

    public String getPermission()
    {
        return mPermission;
    }

    public String getPermissonGroup()
    {
        return mPermissionGroup;
    }

    public long getValue()
    {
        return mValue;
    }

    public boolean isOptional(Context ctx)
    {
        // Each call reads the stored mask again, so a changed preference takes effect on the next
        // check.
        return isBitOn(RegStorage.getOptionalPermissionsEnum(ctx)) && isSupport(ctx);
    }

    public boolean isRequired(Context ctx)
    {
        return isBitOn(RegStorage.getRequiredPermissionsEnum(ctx)) && isSupport(ctx);
    }

    public boolean isSupport(Context ctx)
    {
        boolean result = true;
        // Only the phone and SMS entries depend on telephony; storage and contacts are always
        // treated as supported.
        if (this == E_ReadPhone || this == E_ReadSMS)
        {
            result = hasTelephony(ctx);
        }
        return result;
    }
}
