/*
 * Keeps a keyword list in a database and mirrors its keywords into an in-memory KeywordMatch,
 * which match() checks text against. open() builds the storage from the subclass's database name,
 * rebuilds the matcher from the stored items and registers the feature with FeatureManager;
 * close() unregisters it. Each mutator first checks that the feature is configurable, then changes
 * storage, then the matcher, then notifies listeners. The matcher is guarded by this object's
 * monitor, and the listener list by its own monitor.
 */
package com.zenrivio.csf.frame;

import android.content.Context;

import com.zenrivio.utils.algorithm.KeywordMatch;
import com.zenrivio.utils.feature.FeatureBase;
import com.zenrivio.utils.feature.FeatureManager;

import java.util.LinkedList;
import java.util.List;

public abstract class AbsFirewallKeywordList extends FeatureBase implements
        FirewallList<KeywordItem>, FirewallService
{
    /**
     * Stays null until open(); each read and write of it happens while holding the monitor of
     * this.
     */
    protected KeywordMatch mMatchStrategy = null;

    /**
     * Assigned in open(); initStrategy() rebuilds the matcher from the items held here.
     */
    protected ListStorage<KeywordItem> mStorage;

    /**
     * Guarded by its own monitor, not by this, so registering a listener never waits on a match in
     * progress.
     */
    protected final List<FirewallList.OnChangeListener<KeywordItem>> mListeners = new LinkedList<FirewallList.OnChangeListener<KeywordItem>>();

    public AbsFirewallKeywordList(String id)
    {
        super(id, true, true);
    }

    /**
     * Throws IllegalAccessException from checkFeatureConfigurable() when configuration is
     * disabled. The matcher and listeners are touched only when storage add returns true, so an
     * item the storage rejects leaves both unchanged.
     */
    public void add(KeywordItem item) throws IllegalAccessException
    {
        checkFeatureConfigurable();

        if (item == null || item.isEmpty())
        {
            throw new IllegalArgumentException("mKeyword is empty");
        }

        if (mStorage.add(item))
        {
            synchronized (this)
            {
                mMatchStrategy.addKeyword(item.mKeyword);
            }

            // The snapshot is null when nobody is registered, hence the null check before looping.
            FirewallList.OnChangeListener<KeywordItem>[] listeners = getAllOnChangeListeners();
            if (listeners != null)
            {
                for (FirewallList.OnChangeListener<KeywordItem> listener : listeners)
                {
                    listener.onAdded(item);
                }
            }
        }
    }

    public void clear() throws IllegalAccessException
    {
        checkFeatureConfigurable();

        mStorage.clear();
        synchronized (this)
        {
            mMatchStrategy.clear();
        }

        FirewallList.OnChangeListener<KeywordItem>[] listeners = getAllOnChangeListeners();
        if (listeners != null)
        {
            for (FirewallList.OnChangeListener<KeywordItem> listener : listeners)
            {
                listener.onCleared();
            }
        }
    }

    public void close()
    {
        FeatureManager.getInstance().unregisterFeature(this);
    }

    /**
     * Storage delete returns nothing, so the matcher and listeners are updated whatever the
     * storage did.
     */
    public void delete(KeywordItem item) throws IllegalAccessException
    {
        checkFeatureConfigurable();

        mStorage.delete(item);
        synchronized (this)
        {
            mMatchStrategy.deleteKeyword(item.mKeyword);
        }

        FirewallList.OnChangeListener<KeywordItem>[] listeners = getAllOnChangeListeners();
        if (listeners != null)
        {
            for (FirewallList.OnChangeListener<KeywordItem> listener : listeners)
            {
                listener.onDeleted(item);
            }
        }
    }

    /**
     * Every element's keyword is removed from the matcher, and the listeners get the whole array
     * in one onDeleted call.
     */
    public void delete(KeywordItem[] items) throws IllegalAccessException
    {
        checkFeatureConfigurable();

        mStorage.delete(items);
        synchronized (this)
        {
            for (int i = 0; i < items.length; i++)
            {
                mMatchStrategy.deleteKeyword(items[i].mKeyword);
            }
        }

        FirewallList.OnChangeListener<KeywordItem>[] listeners = getAllOnChangeListeners();
        if (listeners != null)
        {
            for (FirewallList.OnChangeListener<KeywordItem> listener : listeners)
            {
                listener.onDeleted(items);
            }
        }
    }

    /**
     * Copies the list under its lock so callbacks run without holding it, which lets a listener
     * register or unregister from inside a callback. Returns null, not an empty array, when no
     * listener is registered.
     */
    protected FirewallList.OnChangeListener<KeywordItem>[] getAllOnChangeListeners()
    {
        FirewallList.OnChangeListener<KeywordItem>[] listeners = null;
        synchronized (this.mListeners)
        {
            if (!this.mListeners.isEmpty())
            {
                listeners = this.mListeners.toArray(new FirewallList.OnChangeListener[this.mListeners
                        .size()]);
            }
        }
        return listeners;
    }

    public List<KeywordItem> getItems()
    {
        return mStorage.getItems();
    }

    protected abstract String getStorageDBName();

    /**
     * Not synchronized itself; the caller must hold the monitor of this, as open() does. It clears
     * the matcher first so keywords from a previous build do not linger.
     */
    protected void initStrategy()
    {
        mMatchStrategy.clear();
        for (KeywordItem item : mStorage.getItems())
        {
            mMatchStrategy.addKeyword(item.mKeyword);
        }
    }

    public boolean match(String text)
    {
        boolean ret = false;
        synchronized (this)
        {
            ret = mMatchStrategy.match(text);
        }
        return ret;
    }

    /**
     * Storage must exist before initStrategy() reads it, and the feature is registered only once
     * the matcher is ready.
     */
    public void open(FirewallFrame frame)
    {
        Context context = frame.getApplicationContext();

        mStorage = new KeywordListDB(context, getStorageDBName());
        synchronized (this)
        {
            mMatchStrategy = new KeywordMatch();
            initStrategy();
        }

        FeatureManager.getInstance().registerFeature(this);
    }

    public void registerOnChangeListener(FirewallList.OnChangeListener<KeywordItem> listener)
    {
        synchronized (this.mListeners)
        {
            this.mListeners.add(listener);
        }
    }

    public void unregisterOnChangeListener(FirewallList.OnChangeListener<KeywordItem> listener)
    {
        synchronized (this.mListeners)
        {
            this.mListeners.remove(listener);
        }
    }

    public void update(KeywordItem oldItem, KeywordItem newItem) throws IllegalAccessException
    {
        checkFeatureConfigurable();

        if (newItem == null || newItem.isEmpty())
        {
            throw new IllegalArgumentException("mKeyword is empty");
        }

        // Copying the id makes storage update the row of the old item rather than insert a new
        // one.
        newItem.mId = oldItem.mId;
        if (mStorage.update(newItem))
        {
            // When only fields other than the keyword change, the matcher is left alone, but
            // listeners are still told of the update.
            if (!oldItem.mKeyword.equals(newItem.mKeyword))
            {
                synchronized (this)
                {
                    mMatchStrategy.deleteKeyword(oldItem.mKeyword);
                    mMatchStrategy.addKeyword(newItem.mKeyword);
                }
            }

            FirewallList.OnChangeListener<KeywordItem>[] listeners = getAllOnChangeListeners();
            if (listeners != null)
            {
                for (FirewallList.OnChangeListener<KeywordItem> listener : listeners)
                {
                    listener.onUpdated(oldItem, newItem);
                }
            }
        }
    }

}
