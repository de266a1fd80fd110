/*
 * Checks an Intent against a chain of expectations and collects one message per failed check
 * instead of stopping at the first. Callers chain expect calls, each returning this, then either
 * test hasErrors or call finish, which throws an IntentException built from the collected
 * messages. getErrorMessage turns the collected errors into JSON.
 */
package com.zenrivio.subscription;

import android.content.Intent;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Set;

public class IntentValidator {
    private ArrayList<String> mErrors = new ArrayList<String>();

    /**
     * Marked transient so Gson leaves the Intent out when getErrorMessage serializes this object.
     */
    private transient Intent mIntent;

    public IntentValidator(Intent intent) {
        mIntent = intent;
    }

    public IntentValidator expectAction(String actionName) {
        // The action match ignores case, and an intent without an action always fails.
        if (mIntent.getAction() == null || !mIntent.getAction()
                    .equalsIgnoreCase(actionName)) {
            mErrors.add(String.format("Action %s Not Found on intent.", actionName));
        }
        return this;
    }

    public IntentValidator expectCategory(String categoryName) {
        boolean exists = false;
        Set<String> categories = mIntent.getCategories();
        if (categories != null) {
            // The category match is case-sensitive, and the loop does not stop early.
            for (String className : categories) {
                if (className.equals(categoryName)) {
                    exists = true;

                }
            }
        }
        if (!exists) {
            mErrors.add(String.format("Category %s not found on intent.", categoryName));
        }
        return this;
    }

    public IntentValidator expectClass(Class<?> requiredClass) {
        // A missing component and a different class name add the same message; found shows null in
        // the first case. The comparison uses the fully qualified class name.
        String intentClazz = mIntent.getComponent() == null ? null : mIntent.getComponent().getClassName();
        if (intentClazz == null) {

            mErrors.add(String.format(
                    "Intent class Not Found, or not equal to required class, expected %s, found %s on intent.",
                    requiredClass.getName(), intentClazz));

        }

        else if (!intentClazz.equals(requiredClass.getName())) {
            mErrors.add(String.format(
                    "Intent class Not Found, or not equal to required class, expected %s, found %s on intent.",
                    requiredClass.getName(), intentClazz));
        }
        return this;
    }

    public IntentValidator expectExtra(String keyName) {
        if (!mIntent.hasExtra(keyName)) {
            mErrors.add(String.format("Extra Key %s required but Not Found on intent.", keyName));
        }
        return this;
    }


    public IntentValidator expectParcelable(String keyName) {

        // Fails both when the key is absent and when its value is null.
        if (mIntent.getParcelableExtra(keyName) == null) {

            mErrors
                    .add(String.format("Extra Parcelable %s required but Not Found on intent.",
                            keyName));
        }
        return this;

    }

    public void finish() throws IntentException {
        if (mErrors == null || mErrors.isEmpty()) return;
        throw new IntentException(mErrors);
    }

    public String getErrorMessage() {
        if (mErrors != null && !mErrors.isEmpty()) {
            Gson gson = new Gson();
            // Only mErrors is serialized, giving for example {"mErrors":["Action x Not Found on
            // intent."]}.
            return gson.toJson(this);
        } else {
            // With no errors this falls back to Object.toString, which is the class name and hash
            // code.
            return super.toString();
        }
    }

    public ArrayList<String> getErrors() {
        return mErrors;
    }

    public boolean hasErrors() {
        return mErrors != null && !mErrors.isEmpty();
    }

}
