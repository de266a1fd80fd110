package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.app.ActivityPlugin;
import com.zenrivio.app.ActivityPluginFactory;
import com.zenrivio.resources.R;

import java.lang.reflect.Field;

/**
 * This is a plugin factory for use of MenuBar
 */
public class MenuBarPluginFactory implements ActivityPluginFactory {
    private static final String TAG = "MenuBarPluginFactory";

    /**
     * An optional flag of Activity <br>
     *     if Activity has a field "FEATURE_MENUBAR" set with TRUE <br>
     *     it means the supporting of menubar is required.
     */
    public static final String FEATURE_MENUBAR = "FEATURE_MENUBAR";

    /**
     * An optional Id./Resource of Activity <br>
     *     if Activity has a field "FEATURE_MENUBAR_GROUP" set with an specific Id. <br>
     *     it means the supporting of menubar is required only for the menu items in the group,
     *     the default if not defined is R.id.menubar_menugroup.
     */
    public static final String FEATURE_MENUBAR_GROUP = "FEATURE_MENUBAR_GROUP";

    public MenuBarPluginFactory (Context context, AttributeSet attributeSet) {
    }

    @Override
    public ActivityPlugin createPlugin(Activity activity) {
        boolean needMenuBarSupport = false;
        int groupId;

        // Both fields are read as public static fields, inherited ones included, since getField is
        // used with a null receiver. A missing field or a false value yields no plugin. A wrong
        // type, a null value or a non-static field lands in the generic catch and also yields
        // null.
        try {
            Field field = activity.getClass().getField(FEATURE_MENUBAR);
            needMenuBarSupport = (Boolean) field.get(null);
            if (! needMenuBarSupport) {
                return null;
            }
            // A missing or unreadable FEATURE_MENUBAR_GROUP keeps this default group.
            groupId = R.id.menubar_menugroup;
            try {
                field = activity.getClass().getField(FEATURE_MENUBAR_GROUP);
                groupId = (Integer) field.get(null);
            } catch (Exception e) {
                // ignore
            }
        } catch (NoSuchFieldException e) {
            // ignore
            return null;
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "createPlugin(" + activity.getClass().getName() + ")", e);
            }

            return null;
        }

        // A new instance per activity, because each one holds its own activity reference and menu
        // bar.
        return new MenuBarPlugin (groupId);
    }

}
