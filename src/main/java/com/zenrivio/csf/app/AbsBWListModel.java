/*
 * Keeps a sorted in-memory copy of one black/white list service and forwards edits to it. Add,
 * delete and update calls go to the FirewallBWList provider obtained from the shared
 * FirewallFrame. mData itself changes only on load and in the OnChangeListener callbacks, which
 * loading registers. Those callbacks fill in contact names for entries with empty notes, keep
 * mData in BWItemSort order under SYNC_DATA, and then publish a data-changed event. close detaches
 * the listener and blocks any later registration.
 */
package com.zenrivio.csf.app;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallBWList;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.utils.feature.FeatureManager;
import com.zenrivio.utils.phone.contacts.ContactsStorage;
import com.zenrivio.utils.phone.contacts.ContactsStorageFactory;
import com.zenrivio.utils.ref.Reference;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * List model of a black/white list.
 */
public class AbsBWListModel extends AbsListModel<BWItem> implements FirewallBWList.OnChangeListener {

    private static final int START_BATCH_SIZE = 1;
    private static final String TAG = "AbsBWListModel";

    protected final FirewallFrame.Service mService;
    protected final Context mContext;
    /**
     * Created on the first name lookup, always under SYNC_DATA.
     */
    protected ContactsStorage mContacts;

    /**
     * Owns the listener registration and the frame reference held while it lasts.
     */
    private final BWListChangeListenerRegister mListenerRegister = new BWListChangeListenerRegister();

    public AbsBWListModel(Context context, FirewallFrame.Service service, int batchSize) {
        super(batchSize);
        mContext = context.getApplicationContext();
        mService = service;
    }

    @Override
    public void close() {
        // After shutdown, register calls are ignored, so a reload after close does not reattach
        // the listener.
        mListenerRegister.shutdown();
    }

    @Override
    protected void doAddData(BWItem data) {
        // With no frame available the add is dropped. Provider exceptions are caught so the
        // reference release below is always reached; delete and update follow the same pattern.
        Reference ref = FirewallFrame.getExistInstance();
        if (ref != null) {
            FirewallBWList provider = (FirewallBWList) ((FirewallFrame) ref.get())
                    .getService(mService);
            if (provider != null) {
                try {
                    provider.add(data);
                } catch (Exception e) {
                    if (Logger.isLoggable(TAG, Log.INFO))
                        Logger.logException(TAG, mService + ".doAddData(" + data.toString() + ")", e);
                }
            }
            ref.release();
        }
    }

    @Override
    protected void doDeleteData(BWItem data) {
        Reference ref = FirewallFrame.getExistInstance();
        if (ref != null) {
            FirewallBWList provider = (FirewallBWList) ((FirewallFrame) ref.get())
                    .getService(mService);
            if (provider != null) {
                try {
                    provider.delete(data);
                } catch (Exception e) {
                    if (Logger.isLoggable(TAG, Log.INFO))
                        Logger.logException(TAG, mService + ".doDeleteData(" + data.toString() + ")", e);
                }
            }
            ref.release();
        }
    }

    @Override
    protected void doLoadData() {
        Reference ref = FirewallFrame.getExistInstance();
        if (ref != null) {
            FirewallBWList provider = (FirewallBWList) ((FirewallFrame) ref.get())
                    .getService(mService);
            try {
                if (provider != null) {
                    List<BWItem> list = provider.getItems();

                    // Length of the leading run of items with an empty note; counting stops at the
                    // first noted item. Example: notes ["", "", "Ann", ""] give 2, so the last
                    // item is not resolved.
                    int countWithoutNote = 0;
                    for (BWItem item : list) {
                        if (!TextUtils.isEmpty(item.mNote)) {
                            break;
                        } else {
                            ++countWithoutNote;
                        }
                    }

                    // When the first item already has a note, the provider's order is kept
                    // unchanged.
                    if (countWithoutNote > 0) {
                        if (list.size() < START_BATCH_SIZE) {
                            Logger.log(TAG, "Single mode");

                            List<BWItem> fixed = list.subList(0, countWithoutNote);
                            List<BWItem> nolist = new LinkedList<BWItem>(list.subList(
                                    countWithoutNote, list.size()));
                            for (BWItem item : fixed) {
                                fillItemDisplayName(item);
                                if (TextUtils.isEmpty(item.mNote)) {
                                    nolist.add(item);
                                } else {
                                    addDataInAscOrder(nolist, item);
                                }
                            }
                            list = nolist;
                        } else {
                            Logger.log(TAG, "Batch mode");

                            // The leading run is resolved through one contacts lookup. The rest is
                            // copied unchanged, and the two are merged, deduplicated and sorted.
                            List<BWItem> fixed = list.subList(0, countWithoutNote);
                            List<BWItem> nolist = new LinkedList<BWItem>(list.subList(
                                    countWithoutNote, list.size()));
                            // Keyed by number, so items sharing a number collapse to the last one
                            // before the lookup and merge.
                            Map<String, BWItem> elements = new HashMap<String, BWItem>();
                            for (BWItem item : fixed) {
                                elements.put(item.mNumber, item);
                            }
                            fillItemDisplayName(elements);
                            list = addDataInAscOrder(nolist, elements);
                        }
                    }

                    // Swapped under SYNC_DATA so it never interleaves with callback updates, which
                    // take the same lock.
                    synchronized (SYNC_DATA) {
                        mData = list;
                    }
                }

                // Inside the try, so a failure reading the provider skips registration until a
                // later load succeeds.
                mListenerRegister.register();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.INFO))
                    Logger.logException(TAG, mService + ".doLoadData", e);
            }
            ref.release();
        }
    }

    @Override
    protected void doUpdateData(BWItem pre, BWItem post) {
        // Skips the provider when number, mask and note are unchanged; notes are compared with
        // equals, so pre.mNote must not be null.
        if (!pre.mNumber.equals(post.mNumber) || pre.mMask != post.mMask
                || !pre.mNote.equals(post.mNote)) {
            Reference ref = FirewallFrame.getExistInstance();
            if (ref != null) {
                FirewallBWList provider = (FirewallBWList) ((FirewallFrame) ref.get())
                        .getService(mService);
                if (provider != null) {
                    try {
                        provider.update(pre, post);
                    } catch (Exception e) {
                        if (Logger.isLoggable(TAG, Log.INFO))
                            Logger.logException(TAG, mService + ".doUpdateData(" + pre.toString() + ", "
                                    + post.toString() + ")", e);
                    }
                }
                ref.release();
            }
        }
    }

    @Override
    public boolean isReadOnly() {
        // Editable only when the feature manager reports this service's URI as configurable.
        return !FeatureManager.getInstance().isFeatureConfigurable(mService.getUri());
    }

    private void fillItemDisplayName(BWItem item) {
        // Only an empty note is looked up; a note already set is kept even if a contact name
        // exists.
        if (TextUtils.isEmpty(item.mNote)) {
            synchronized (SYNC_DATA) {
                if (mContacts == null) {
                    mContacts = ContactsStorageFactory.getContactsStorage(mContext);
                }
                ContactsStorage.Contact contact = mContacts.lookup(item.mNumber);
                if (contact != null) {
                    item.mNote = contact.mName;
                }
                // Sorting calls compareToIgnoreCase on notes, so a note still null after the
                // lookup becomes an empty string.
                if (item.mNote == null) {
                    item.mNote = "";
                }
            }
        }
    }

    /**
     * Batch form: only numbers with an empty note are looked up. Items whose number is not in the
     * lookup result keep their note, except that a null note becomes empty.
     */
    private void fillItemDisplayName(Map<String, BWItem> elements) {
        List<String> missing = new LinkedList<String>();
        for (BWItem item : elements.values()) {
            if (TextUtils.isEmpty(item.mNote)) {
                missing.add(item.mNumber);
            }
        }

        if (!missing.isEmpty()) {
            synchronized (SYNC_DATA) {
                if (mContacts == null) {
                    mContacts = ContactsStorageFactory.getContactsStorage(mContext);
                }
                // One storage call covers all missing numbers; each key of the result is looked up
                // in elements, so keys are expected to be numbers that were asked for.
                Map<String, String> contacts = mContacts.lookup(missing);
                for (String number : contacts.keySet()) {
                    BWItem item = elements.get(number);
                    item.mNote = contacts.get(number);
                }
                for (String number : missing) {
                    BWItem item = elements.get(number);
                    if (item.mNote == null) {
                        item.mNote = "";
                    }
                }
            }
        }
    }

    @Override
    public void onAdded(BWItem addedItem) {
        // Resolved before the insert; fillItemDisplayName takes SYNC_DATA itself, and the lock is
        // reentrant.
        fillItemDisplayName(addedItem);
        synchronized (SYNC_DATA) {
            if (mData == null) {
                mData = new LinkedList<BWItem>();
            }
            addDataInAscOrder(mData, addedItem);
        }

        // Published after the lock is released.
        publishDataChangedEvent();
    }

    @Override
    public void onAdded(List<BWItem> addedItems) {
        Map<String, BWItem> elements = new HashMap<String, BWItem>();
        for (BWItem item : addedItems) {
            elements.put(item.mNumber, item);
        }
        fillItemDisplayName(elements);
        synchronized (SYNC_DATA) {
            if (mData == null) {
                mData = new LinkedList<BWItem>();
            }
            // The merge returns a new list, so mData is replaced rather than changed in place.
            mData = addDataInAscOrder(mData, elements);
        }

        publishDataChangedEvent();
    }

    @Override
    public void onUpdated(BWItem preItem, BWItem postItem) {
        fillItemDisplayName(postItem);

        synchronized (SYNC_DATA) {
            if (mData != null) {
                // If no held item has the old item's id, the update is ignored and nothing is
                // inserted.
                if (removeData(mData, preItem)) {
                    addDataInAscOrder(mData, postItem);
                }
            }
        }

        publishDataChangedEvent();
    }

    @Override
    public void onDeleted(BWItem deletedItem) {
        synchronized (SYNC_DATA) {
            if (mData != null) {
                // Removal is by id only; an item not in the list leaves it unchanged.
                removeData(mData, deletedItem);
            }
        }

        publishDataChangedEvent();
    }

    @Override
    public void onDeleted(BWItem[] deletedItems) {
        synchronized (SYNC_DATA) {
            if (mData != null) {
                for (BWItem deletedItem : deletedItems)
                    removeData(mData, deletedItem);
            }
        }

        publishDataChangedEvent();
    }

    @Override
    public void onCleared() {
        synchronized (SYNC_DATA) {
            if (mData != null) {
                mData.clear();
            }
        }

        publishDataChangedEvent();
    }

    private List<BWItem> addDataInAscOrder(List<BWItem> data, Map<String, BWItem> elements) {
        // The HashSet drops duplicates as BWItem's equals and hashCode define them, and it loses
        // order, which is why the whole list is sorted afterwards.
        List<BWItem> list = new LinkedList<BWItem>(data);
        list.addAll(elements.values());

        Set<BWItem> siftSet = new HashSet<BWItem>(list);
        list.clear();
        for (BWItem p : siftSet)
            list.add(p);

        Collections.sort(list, new BWItemSort());
        return list;
    }

    /**
     * Inserts before the first existing item that should follow it, or at the end. A match on
     * number, ignoring case, stops the insert only among items visited before that point; later
     * items are not checked.
     */
    private final static void addDataInAscOrder(List<BWItem> data, BWItem item) {
        ListIterator<BWItem> iter = data.listIterator();
        while (iter.hasNext()) {
            BWItem nitem = iter.next();
            int numberCompared = item.mNumber.compareToIgnoreCase(nitem.mNumber);
            if (numberCompared == 0)
                return;

            int compared = item.mNote.compareToIgnoreCase(nitem.mNote);
            // Negating when either note is empty puts empty notes after named ones: "" against
            // "Bob" compares negative, becomes positive, and the walk continues past Bob.
            if (TextUtils.isEmpty(item.mNote) || TextUtils.isEmpty(nitem.mNote)) {
                compared = 0 - compared;
            }

            if (compared > 0)
                continue;

            // Equal notes, including two empty ones, fall back to number order.
            if (compared == 0) {
                if (numberCompared > 0)
                    continue;

                // Step back so that add places the item before nitem.
                iter.previous();
                break;
            }

            iter.previous();
            break;
        }
        iter.add(item);
    }

    /**
     * Matches on mId alone and removes only the first match; returns whether one was found.
     */
    private static final boolean removeData(List<BWItem> data, BWItem item) {
        ListIterator<BWItem> iter = data.listIterator();
        while (iter.hasNext()) {
            BWItem nitem = iter.next();
            if (nitem.mId == item.mId) {
                iter.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Registration happens at most once and cannot follow a shutdown. The frame reference is kept
     * for as long as the listener is attached.
     */
    private class BWListChangeListenerRegister {
        private Reference<FirewallFrame> mFirewallFrame = null;
        private FirewallBWList mBWListProvider = null;

        private boolean mRegistered = false;
        private boolean mShutdowned = false;

        public synchronized void register() {
            if (mRegistered || mShutdowned)
                return;

            mFirewallFrame = FirewallFrame.getExistInstance();
            if (mFirewallFrame != null) {
                mBWListProvider = (FirewallBWList) mFirewallFrame.get().getService(mService);
                if (mBWListProvider != null) {
                    mBWListProvider.registerOnChangeListener(AbsBWListModel.this);
                    mRegistered = true;
                } else {
                    // No provider for this service: the reference is given back and the state
                    // stays unregistered, so a later load can retry.
                    mFirewallFrame.release();
                    mFirewallFrame = null;
                }
            }
        }

        public synchronized void shutdown() {
            if (mRegistered) {
                if (mBWListProvider != null) {
                    mBWListProvider.unregisterOnChangeListener(AbsBWListModel.this);
                }
                if (mFirewallFrame != null) {
                    mFirewallFrame.release();
                }
            }

            // Set even when never registered, so a register arriving after close does nothing.
            mShutdowned = true;
        }
    }

    /**
     * Same order as the single-item insert: named notes first, alphabetically ignoring case, then
     * by number. It never returns 0, and equal note and number give -1. Example: ("Ann", "456")
     * against ("Ann", "123") yields 1, so "123" sorts first.
     */
    private static class BWItemSort implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            int result = 1;
            BWItem l = (BWItem) lhs;
            BWItem r = (BWItem) rhs;

            int numberCompared = l.mNumber.compareToIgnoreCase(r.mNumber);
            int compared = l.mNote.compareToIgnoreCase(r.mNote);
            if (TextUtils.isEmpty(l.mNote) || TextUtils.isEmpty(r.mNote)) {
                compared = 0 - compared;
            }

            if (compared > 0)
                result = 1;
            else if (compared == 0) {
                if (numberCompared > 0)
                    result = 1;
                else
                    result = -1;
            } else
                result = -1;
            
            return result;
        }
    }
}
