/*
 * Persists rules as JSON strings in a named preference store, one entry per rule name, with
 * RuleManager converting in both directions. Writes open the store by name through StorageManager
 * and commit one transaction each, while reads go through the inherited getAll and getString.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public final class RuleStorage extends SharedPreferencesStorage {

    // global context, to create storage provider,
    // , listener context, etc.
    private Context mContext = null;
    private String mStorageName = null;

    public RuleStorage(Context context, String storageName) {
        super(context, storageName);
        // Keeps the application context, which is used for each StorageManager and passed on to
        // fromJSON.
        mContext = context.getApplicationContext();
        mStorageName = storageName;
    }

    public void updateRule(RuleManager ruleMgr, RuleImpl rule) {
        if ((null == ruleMgr) || (null == rule)
                || TextUtils.isEmpty(rule.getName())) {
            return ;
        }

        StorageManager provider = new StorageManager(mContext);
        Storage storage = provider.getStorage(mStorageName);
        Storage.Editor edit = storage.transaction();
        // The entry key is the rule name, so writing a rule whose name already exists overwrites
        // that entry.
        edit.putString(rule.getName(), ruleMgr.toJSON(rule));
        edit.commit();
    }

    public void updateRules(RuleManager ruleMgr, Map<String, RuleImpl> rules) {
        if ((null == ruleMgr) || (null == rules) || (rules.isEmpty())) {
            return ;
        }

        StorageManager provider = new StorageManager(mContext);
        Storage storage = provider.getStorage(mStorageName);
        Storage.Editor edit = storage.transaction();
        for (String key: rules.keySet()) {
            RuleImpl rule = rules.get(key);
            // Keys each entry by rule.getName(), not by the map key; all entries commit together
            // in one transaction.
            edit.putString(rule.getName(), ruleMgr.toJSON(rule));
        }

        edit.commit();
    }

    public void clear() {
        StorageManager provider = new StorageManager(mContext);
        Storage storage = provider.getStorage(mStorageName);
        Storage.Editor edit = storage.transaction();
        edit.clear();
        edit.commit();
    }

    public List<RuleImpl> getAllRules(
            RuleManager ruleMgr) {
        List<RuleImpl> list = new LinkedList<RuleImpl>();

        if (null == ruleMgr) {
            return list;
        }

        Map<String, ? > map = getAll();
        if (map.isEmpty()) {
            return list;
        }

        for (String ruleName : map.keySet()) {
            try {
                // Non-string values raise ClassCastException; those and unparsable entries are
                // skipped, so one bad entry does not stop the rest from loading.
                String config = getString(ruleName, "");
                RuleImpl rule = ruleMgr.fromJSON(mContext, ruleName, config);
                // fromJSON returns null when no factory can build the condition and action, and
                // such rules are left out of the list.
                if (null != rule) {
                    list.add(rule);
                }
            } catch (JSONException e) {
                // ignore this exception
            } catch (ClassCastException e) {
                // ignore this exception...
            }
        }

        return list;
    }

    public void removeRule(RuleManager ruleMgr, RuleImpl rule) {
        if ((null == ruleMgr) || (null == rule)
                || (TextUtils.isEmpty(rule.getName()))) {
            return;
        }

        StorageManager provider = new StorageManager(mContext);
        Storage storage = provider.getStorage(mStorageName);
        Storage.Editor edit = storage.transaction();
        // Removal is by name only; the rest of the rule is not compared.
        edit.remove(rule.getName());
        edit.commit();
    }

}
