/*
 * Describes one app for the privacy lists: names, category, ratings, several flags, reputation
 * descriptions and a checked state for selection. Instances sort by appName and can be copied
 * field by field.
 */
package com.zenrivio.ap.data;

import com.zenrivio.utils.ScanItem;
import com.zenrivio.cloudscan.mc20.ReputationDesc;

import java.io.Serializable;
import java.util.List;

public class AppData implements Serializable, Comparable<AppData>, ScanItem {

    /**
     * Changing this id makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -7933981902790561099L;
    public String pkgName = null;
    public String appName = null;
    public String appCategory = null;
    public String notableDesc = null;

    public int appCategoryRating = 0;
    public int appRating = 0;

    public boolean isNotable = false;
    public boolean isTrusted = false;
    public boolean hasCategory = false;

    public boolean isSystemApp = false;
    public boolean isWhiteListApp = false;

    private boolean isChecked = false;

    public List<ReputationDesc> descList = null;

    public AppData() {

    }

    /**
     * Copies every field, but descList is shared by reference, so changes to that list show in
     * both objects.
     */
    public AppData(AppData app) {
        pkgName = app.pkgName;
        appName = app.appName;
        appCategory = app.appCategory;
        appCategoryRating = app.appCategoryRating;
        appRating = app.appRating;
        notableDesc = app.notableDesc;

        isNotable = app.isNotable;
        isTrusted = app.isTrusted;
        hasCategory = app.hasCategory;

        isSystemApp = app.isSystemApp;
        isWhiteListApp = app.isWhiteListApp;

        isChecked = app.isChecked;
        descList = app.descList;
    }

    /**
     * Sets the fields from the arguments; descList stays null and the item starts unchecked.
     */
    public AppData(String pkg, String name, String category, String notable, boolean isNotable,
            boolean isTrust, boolean hasCat, int catRating, int rating, boolean isSystemApp,
            boolean isWhiteListApp) {
        pkgName = pkg;
        appName = name;
        appRating = rating;
        appCategory = category;
        appCategoryRating = catRating;
        notableDesc = notable;
        this.isNotable = isNotable;
        isTrusted = isTrust;
        hasCategory = hasCat;
        this.isSystemApp = isSystemApp;
        this.isWhiteListApp = isWhiteListApp;
        isChecked = false;
    }

    /**
     * Orders by appName with String.compareTo, which is case-sensitive; a null name sorts before
     * any name, two null names are equal, and a null argument returns 0. Example: "Maps" against
     * an app with no name gives 1.
     */
    @Override
    public int compareTo(AppData another) {
        if (another == null) {
            return 0;
        }
        if (appName == null) {
            return another.appName == null ? 0 : -1;
        }
        if (another.appName == null) {
            return 1;
        }
        return appName.compareTo(another.appName);
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean check) {
        isChecked = check;
    }
}
