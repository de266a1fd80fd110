package com.zenrivio.vsm.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.resources.R;
import com.zenrivio.utils.AppIconHelper;

public class ThreatParser {

    /**
     * Get virus name of the specified threat object.<BR>
     * @param threat the specified threat object
     * @return String the virus name
     */
    public static String getVirusName(Threat threat) {
        String virusName = null;
        if (threat != null) {
            if (!TextUtils.isEmpty(threat.getVariant())) {
                // For example, name "Foo" with variant "B" gives "Foo.B". An empty variant gives
                // the name alone, and a null threat gives null.
                virusName = threat.getName() + "." + threat.getVariant();
            } else {
                virusName = threat.getName();
            }
        }
        return virusName;
    }

    /**
     * Get the icon of the specified threat object.<BR>
     * @param context Context instance
     * @param threat the specified threat object
     * @return the icon of this threat object
     */
    public static Drawable getIcon(Context context, Threat threat) {
        Drawable icon = null;
        if (context != null) {
            // The threat must not be null once a context is given. Any type other than the four
            // listed gives a null icon.
            if (ContentType.FILE.getTypeString().equals(threat.getInfectedObjType())) {
                icon = context.getResources().getDrawable(R.drawable.vsm_icon_file);
            } else if (ContentType.SMS.getTypeString().equals(threat.getInfectedObjType())) {
                icon = context.getResources().getDrawable(R.drawable.vsm_icon_message);
            } else if (ContentType.MMS.getTypeString().equals(threat.getInfectedObjType())) {
                icon = context.getResources().getDrawable(R.drawable.vsm_icon_attachment);
            } else if (ContentType.APP.getTypeString().equals(threat.getInfectedObjType())) {
                // For apps the infected object id is used as the package name.
                icon = getPkgIcon(context, threat.getInfectedObjID());
            }
        }
        return icon;
    }

    /**
     * Returns null when neither an icon nor a logo can be loaded, and swallows any exception.
     */
    public static Drawable getPkgIcon(Context context, String pkgName) {
        Drawable icon = null;

        try {
            icon = AppIconHelper.getAppIcon(context, pkgName);
            // The logo fallback is only tried on API level 9 and above.
            if ((null == icon) && (Build.VERSION.SDK_INT >= 9)) {
                icon = AppIconHelper.getAppLogo(context, pkgName);
            }
        } catch (Exception e) {

        }

        return icon;
    }
}
