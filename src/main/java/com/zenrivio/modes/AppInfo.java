/*
 * Holds one app's entry for the mode screens: its icon, name, package, class name and a selection
 * flag that the adapters read and flip, plus category and rating strings. The third constructor
 * fills only the category and rating strings. Each constructor fills only its own subset of
 * fields, leaving the rest null or false, so callers must use the getters that match how the
 * object was built.
 */
package com.zenrivio.modes;

import android.graphics.drawable.Drawable;

public class AppInfo {
    /** * Appname. */
    private String appName;
    /** * Package name. */
    private String packageName;
    /** * Checkbox is selected or not. */
    private boolean isSelected;
    /** * Image icon of the app. */
    private Drawable image;
    private String appCategory;
    private String appRating;
    private String contentRating;
    private String appClassName;

    public String getAppClassName() {
		return appClassName;
	}

	public void setAppClassName(String appClassName) {
		this.appClassName = appClassName;
	}

	/**
     * C'tor.
     * 
     * @param icon
     * @param appname
     * @param selectionStatus
     * @param pckname
     * @param appClassName
     */
    public AppInfo(Drawable icon, String appname, boolean selectionStatus,
            String pckname, String appClassName) {
        this.image = icon;
        this.appName = appname;
        this.isSelected = selectionStatus;
        this.packageName = pckname;
        this.setAppClassName(appClassName);
    }

    /**
     * C'tor.
     * 
     * @param text1
     * @param text2
     * @param selectionStatus
     */
    public AppInfo(String text1, String text2, boolean selectionStatus) {
        this.setTexte1(text1);
        this.isSelected = selectionStatus;
    }

    /**
     * Sets only the category, app rating and content rating. Name, package, icon and selection
     * stay null or false, so getAppName and getTexte1 return null for an entry built this way.
     */
    public AppInfo(String appcategory, String appRating, String contentRating) {
        this.setAppCategory(appcategory);
        this.setAppRating(appRating);
        this.setContentRating(contentRating);
    }

    public void setTexte1(String texte1) {

    }

    public String getAppCategory() {
        return this.appCategory;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getAppRating() {
        return this.appRating;
    }

    public String getContentRating() {
        return this.contentRating;
    }

    public Drawable getImage() {
        return image;
    }

    public boolean getSelectionStatus() {
        return isSelected;
    }

    /**
     * Maps the selection flag to an int: 0 when unselected and 1 when selected.
     */
    public int getStatus() {
        if (isSelected == false) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Returns the app name, the same value as getAppName; the grid adapter shows this as the cell
     * label.
     */
    public String getTexte1() {
        return this.appName;
    }

    public String getpackageName() {
        return packageName;
    }

    public void setAppCategory(String appCategory) {
        this.appCategory = appCategory;
    }

    public void setAppRating(String appRating) {
        this.appRating = appRating;
    }

    public void setContentRating(String contentRating) {
        this.contentRating = contentRating;
    }

    public void setSelectionStatus(boolean selectionStatus) {
        this.isSelected = selectionStatus;
    }

}
