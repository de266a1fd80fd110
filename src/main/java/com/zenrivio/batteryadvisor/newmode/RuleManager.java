/*
 * Keeps an in-memory, name-keyed set of rules loaded from two preference stores, writes new and
 * updated rules back to the customized store, and tells registered observers when automatic rules
 * appear. loadRules must run before add, update or getRules do anything; until then they return
 * false, null or nothing. fromJSON turns stored text into rule objects through registered
 * factories, and toJSON turns rules back into text; RuleStorage calls both on every read and
 * write. Observer callbacks from add and update are posted to a shared handler, while enable and
 * disable call observers on the caller's thread. A change to the common store rebuilds the whole
 * list.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton; the constructor subscribes to change events of the common rule store so that
 * reloadRules runs when that store changes.
 */
public class RuleManager implements Storage.Listener {

    private static final String TAG = "RuleManager";

    private static RuleManager sInstance = null;
    /**
     * Type of Rule
     */
    public final static String AUTO_TYPE = "auto";
    public final static String MANUAL_TYPE = "manual";
    public final static String SEMI_MANUAL_TYPE = "semi_manual";

    private Context mContext = null;
    /**
     * Null until loadRules or a storage change builds it; every public rule operation checks it
     * first.
     */
    private RuleList mRuleList = null;

    /**
     * Rule Observer, notified when rules changed
     *
     */
    public interface RuleObserver {

        void onAdded(Collection<RuleImpl> rules);

        void onAdded(RuleImpl rule);

        void onRemoved(RuleImpl rule);

        void onRemoved(Collection<RuleImpl> rules);

    }

    /**
     * Rule List, store all the rules here,
     * persist to storage, or cache;
     *
     */
    private class RuleList {
        /**
         * Customized store; writes from add, update and remove all go here, never to the common
         * store.
         */
        private RuleStorage mRulesStorage = null;
        private Context mContext = null;
        /**
         * Keyed by rule name, so at most one rule per name; a later put with the same name
         * replaces the earlier one.
         */
        private final Map<String, RuleImpl> mRuleMap = new HashMap<String, RuleImpl>();

        public RuleList(Context context) {
            mContext = context;
            mRulesStorage = new RuleStorage(mContext, CUSTOMIZED_RULES_STORAGE_NAME);
        }

        public synchronized void init() {
            // Common rules are read first and customized rules second, so a customized rule with
            // the same name as a common one replaces it in the map.
            List<RuleImpl> ruleList = (new RuleStorage(mContext, RULES_STORAGE_NAME))
                    .getAllRules(RuleManager.this);
            List<RuleImpl> userRuleList = mRulesStorage.getAllRules(RuleManager.this);

            if ((null != ruleList) && (ruleList.size() > 0)) {
                for (RuleImpl rule: ruleList) {
                    mRuleMap.put(rule.getName(), rule);
                }
            }

            if ((null != userRuleList) && (userRuleList.size() > 0)) {
                for (RuleImpl rule: userRuleList) {
                    mRuleMap.put(rule.getName(), rule);
                }
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "initialize rules, size is " + mRuleMap.size());
            }
        }

        private void addToList(RuleImpl rule) {
            mRuleMap.put(rule.getName(), rule);
        }

        private boolean isInList(Rule rule) {
            if (null == rule) {
                return false;
            }
            return mRuleMap.containsKey(rule.getName());
        }

        /**
         * Add a particular Rule to List
         * @param rule
         */
        public synchronized boolean add(RuleImpl rule) {
            // Duplicates are judged by name only; a rule whose name is already present is neither
            // stored nor persisted, even if its content differs.
            if (isInList(rule)) {
                Logger.d(TAG, "Rule ignored, already registered");
                return false;
            } else {
                addToList(rule);
                mRulesStorage.updateRule(RuleManager.this, rule);
                return true;
            }
        }

        /**
         * Delete a rule with given name
         * @param name
         */
        public synchronized RuleImpl remove(String name) {
            if (TextUtils.isEmpty(name)) {
                return null;
            }

            // When no rule had that name this is null, and the storage call below then does
            // nothing because removeRule returns early on a null rule.
            RuleImpl rule = mRuleMap.remove(name);

            mRulesStorage.removeRule(RuleManager.this, rule);
            Logger.d(TAG, "Rule Removed");

            return rule;
        }

        /**
         * Update a rule with given rule
         * @param rule
         */

        public synchronized boolean update(RuleImpl oldRule, RuleImpl rule) {
            if ((oldRule == null) || (rule == null)) {
                return false;
            }

            // Both names must be non-empty and equal, so update cannot rename a rule.
            if (TextUtils.isEmpty(oldRule.getName()) || TextUtils.isEmpty(rule.getName())
                    || !oldRule.getName().equals(rule.getName())) {
                return false;
            }

            String ruleName = oldRule.getName();
            // Removing then re-adding under the same name swaps the stored object, and the
            // customized store entry for that name is overwritten.
            mRuleMap.remove(ruleName);

            if (!TextUtils.isEmpty(ruleName)) {
                addToList(rule);
                mRulesStorage.updateRule(RuleManager.this, rule);
                return true;
            } else {
                return false;
            }
        }

        public synchronized RuleImpl update(RuleImpl rule) {
            RuleImpl oldRule = null;
            if ((rule == null) || TextUtils.isEmpty(rule.getName())) {
                return null;
            }

            // Only existing rules can be updated; an unknown name returns null without adding the
            // rule.
            oldRule = getRule(rule.getName());
            if (oldRule == null) {
                return null;
            }

            if (update(oldRule, rule)) {
                return oldRule;
            }

            return null;
        }
        /**
         * Get a rule with name
         * @param name
         * @return rule
         */
        public synchronized RuleImpl getRule(String name) {
            if (TextUtils.isEmpty(name)) {
                return null;
            }
            return mRuleMap.get(name);
        }

        /**
         * Returns the map's own rule objects in a new list, in hash order; the outer getRules
         * methods clone them before handing them out.
         */
        public synchronized List<RuleImpl> getRules() {
            List<RuleImpl> rules = new LinkedList<RuleImpl>();
            for (String name : mRuleMap.keySet()) {
                rules.add(mRuleMap.get(name));
            }
            return rules;
        }

    }

    /**
     * FactoryIf, used to generate Condition, and Action.
     */
    public interface FactoryIf {
        Condition genCondition(Context context, String content);
        Action genAction(Context context, String content);
    }
    private SnapshotList<FactoryIf> mFactories = new SnapshotList<FactoryIf>();

    private SnapshotList<RuleObserver> mRuleObservers = new SnapshotList<RuleObserver>();

    // common rule storage name
    public static final String RULES_STORAGE_NAME = "com.zenrivio.batteryadvisor.rules";
    // customized Rule Storage name
    public static final String CUSTOMIZED_RULES_STORAGE_NAME = "com.zenrivio.batteryadvisor.rules.customized";

    private Handler mHandler = null;

    /**
     * Listens on the common store only, so edits to the customized store do not trigger
     * reloadRules.
     */
    private RuleManager(Context context) {
        mContext = context;
        mHandler = AsyncExecutor.getHandler();
        Storage ruleStorage = new StorageManager(mContext).getStorage(RuleManager.RULES_STORAGE_NAME);
        ruleStorage.registerOnStorageChangeListener(this);
    }

    /**
     * The first caller's context is kept for the life of the instance; contexts passed later are
     * ignored.
     */
    public static synchronized RuleManager getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new RuleManager(context);
        }
        return sInstance;
    }

    private synchronized void reloadRules() {
        // Builds a fresh RuleList instead of clearing the old one, so the map reflects only what
        // both stores hold at this moment.
        mRuleList = new RuleList(mContext);
        mRuleList.init();
    }

    /**
     * Add the Rule to the system
     * @param rule
     */
    public synchronized boolean add(final RuleImpl rule) {
        boolean isSuccess = false;
        if (null == mRuleList) {
            return isSuccess;
        }

        // add the rule to the memory list
        if (mRuleList.add(rule)) {
            isSuccess = true;
            // Only auto rules reach observers; manual and semi-manual rules are stored silently.
            // Posting makes the observers run from the handler's queue after this synchronized
            // method returns.
            if (AUTO_TYPE.equals(rule.getType())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyRuleAdded(rule);
                    }
                });
            }
        }

        return isSuccess;

    }

    public synchronized void add(Collection<RuleImpl> rules) {
        if ((null == mRuleList) || (null == rules)) {
            return;
        }

        // add the rule to the memory list
        final Collection<RuleImpl> enableRules = new LinkedList<RuleImpl>();
        // Each rule is added and persisted on its own and duplicates by name are skipped; the
        // accepted auto rules are reported to observers in one batched onAdded call.
        for (RuleImpl rule: rules) {
            if (mRuleList.add(rule)) {
                if (AUTO_TYPE.equals(rule.getType())) {
                    enableRules.add(rule);
                }
            }
        }

        if (enableRules.size() > 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyRuleAdded(enableRules);
                }
            });
        }
    }

    /**
     * load customized rules from storage
     */
    public synchronized void loadRules() {
        // Loads only once; later calls keep the current list, and after that the list is rebuilt
        // only through onStorageChanged.
        if (null == mRuleList) {
            reloadRules();
        }
    }

    /**
     * Update the rule.
     * @param rule
     */
    public synchronized RuleImpl update(final RuleImpl rule) {
        RuleImpl oldRule = null;

        if (null == mRuleList) {
            return null;
        }

        // Gives the replaced rule, or null when no rule of that name exists. An updated auto rule
        // is reported through onAdded, as there is no separate change callback.
        oldRule = mRuleList.update(rule);
        if (null != oldRule) {
            if (AUTO_TYPE.equals(rule.getType())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyRuleAdded(rule);
                    }
                });
            }
        }

        return oldRule;
    }

    /**
     * Get Rule List.
     * @return RulesList
     */
    public synchronized Collection<RuleImpl> getRules() {
        if (null == mRuleList) {
            return null;
        }

        Collection<RuleImpl> copyRules = new LinkedList<RuleImpl>();
        List<RuleImpl> rules = mRuleList.getRules();
        for (final RuleImpl rule: rules) {
            // Callers receive the results of clone() rather than the list's own objects.
            copyRules.add(rule.clone());
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "rules size is " + copyRules.size());
        }

        return copyRules;
    }

    /**
     * Get Rule List By type.
     * @return RulesList
     */
    public Collection<RuleImpl> getRules(String name) {
        // The argument is compared with each rule's type, so getRules(AUTO_TYPE) returns clones of
        // the auto rules only.
        if (TextUtils.isEmpty(name) || (null == mRuleList)) {
            return null;
        }

        Collection<RuleImpl> copyRules = new LinkedList<RuleImpl>();
        List<RuleImpl> rules = mRuleList.getRules();
        for (final RuleImpl rule: rules) {
            if (rule.getType().equals(name)) {
                copyRules.add(rule.clone());
            }
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "rules size is " + copyRules.size());
        }

        return copyRules;
    }

    /**
     * Add a FactoryIf
     * @param factory
     */
    public void addFactory(FactoryIf factory) {
        // fromJSON consults these factories, so one must be added before loadRules for stored
        // rules to be rebuilt; with none, every stored rule comes out null and is dropped.
        mFactories.add(factory);
    }

    /**
     * Remove the FactoryIf;
     * Once a specific factory is removed, the specific rules which
     * using the factory to generate Condition/Action, would not
     * be available.
     * @param factory
     */
    public void removeFactory(FactoryIf factory) {
        mFactories.remove(factory);
    }

    public void registerListener(RuleObserver observer) {
        mRuleObservers.add(observer);
    }

    public void unregisterListener(RuleObserver observer) {
        mRuleObservers.remove(observer);
    }

    /**
     * Calls observers' onRemoved directly on the caller's thread; the rules stay in the list and
     * in storage.
     */
    public void disable(Collection<RuleImpl> rules) {
        notifyRuleRemoved(rules);
    }

    /**
     * Calls onAdded directly, without the handler and without touching the list or storage.
     */
    public void enable(Collection<RuleImpl> rules) {
        notifyRuleAdded(rules);
    }

    private void notifyRuleAdded(RuleImpl newRule) {
        // Iterates the collection returned by getSnapshot rather than the live observer list.
        Collection<RuleObserver> list = mRuleObservers.getSnapshot();
        for (RuleObserver listener : list) {
            listener.onAdded(newRule);
        }
    }

    private void notifyRuleAdded(Collection<RuleImpl> newRules) {
        Collection<RuleObserver> list = mRuleObservers.getSnapshot();
        for (RuleObserver listener : list) {
            listener.onAdded(newRules);
        }
    }

    private void notifyRuleRemoved(RuleImpl newRule) {
        Collection<RuleObserver> list = mRuleObservers.getSnapshot();
        for (RuleObserver listener : list) {
            listener.onRemoved(newRule);
        }
    }

    private void notifyRuleRemoved(Collection<RuleImpl> newRules) {
        Collection<RuleObserver> list = mRuleObservers.getSnapshot();
        for (RuleObserver listener : list) {
            listener.onRemoved(newRules);
        }
    }

    @Override
    public void onStorageChanged(Storage storage, String key) {
        // Only a change under the common store's name rebuilds the list; any other key is ignored.
        if ((RuleManager.RULES_STORAGE_NAME).equals(key)) {
            reloadRules();
        }
    }

    public RuleImpl fromJSON(Context context, String ruleName, String str) throws JSONException {
        String json = str;
        // Text not starting with '{' is cut to the span from the first '{' through the last '}',
        // e.g. x{...}y becomes {...}.
        int index = json.indexOf('{');
        if (index != 0) {
            json = json.substring(index, json.lastIndexOf('}') + 1);
        }

        JSONObject obj = new JSONObject(json);

        RuleImpl rule = null;

        // A missing priority, type, condition or action throws JSONException, and condition and
        // action must be JSON objects.
        int priority = obj.getInt("priority");
        String type = obj.getString("type");
        Condition condition = null;
        Action action = null;

        // Factories are tried in order, each given both fragments; the first to return both a
        // condition and an action wins. If none does, the loop ends with the last factory's
        // results and the rule comes out null.
        for (FactoryIf factory: mFactories.getSnapshot()) {

            condition = factory.genCondition(context,
                    obj.getJSONObject("condition").toString());
            action = factory.genAction(context,
                    obj.getJSONObject("action").toString());

            if ((null != condition) && (null != action)) {
                break;
            }
        }

        // An empty ruleName also yields null, as does an empty factory list.
        if ((null != condition) && (null != action)
                && !TextUtils.isEmpty(ruleName)) {
            rule = new RuleImpl(ruleName, priority, type, condition, action);
        }

        return rule;
    }

    public String toJSON(Rule rule) {
        StringBuilder sb = new StringBuilder();

        // Returns an empty string for rules lacking an action or condition, or that are not
        // RuleImpl.
        if ((null == rule.getAction()) || (null == rule.getCondition())
                || !(rule instanceof RuleImpl)) {
            return "";
        }

        // Produces single-quoted keys, which the org.json parser used in fromJSON accepts, e.g.
        // {'priority':3,'type':'auto','condition':C,'action':A}, where C and A are the raw content
        // strings, so those contents must themselves be JSON object text for fromJSON to read them
        // back.
        sb.append("{").append("'").append("priority").append("'").append(":")
                .append(rule.getPriority()).append(",").append("'")
                .append("type").append("'").append(":").append("'")
                .append(((RuleImpl)rule).getType()).append("'").append(",").append("'")
                .append("condition").append("'").append(":")
                .append(rule.getCondition().getContent()).append(",").append("'")
                .append("action").append("'").append(":")
                .append(rule.getAction().getContent()).append("}");

        return sb.toString();
    }

}
