/*
 * Backs up, restores and clears one list of BWItem entries held by the shared FirewallFrame, with
 * the list chosen by the Service passed in, such as the black or white list. Each method takes a
 * frame reference, looks up the list service, and releases the reference in a finally block. If no
 * frame or no service is found, the method does nothing.
 */
package com.zenrivio.csf;

import android.content.Context;

import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallBWList;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.utils.ref.Reference;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

class BWListStorage extends AbsStorage {
    private final FirewallFrame.Service mService;
    private final Context mContext;

    public BWListStorage(Context context, FirewallFrame.Service service, String name) {
        super(name);
        mContext = context.getApplicationContext();
        mService = service;
    }

    @Override
    public boolean isSelfManaged() {
        return true;
    }

    public void backup(ObjectOutputStream os) throws IOException {
        Reference<FirewallFrame> ref = FirewallFrame.getInstance(mContext);
        if (ref != null) {
            try {
                FirewallBWList fw = (FirewallBWList) ref.get().getService(mService);
                if (fw != null) {
                    // Only the item list is written; when the service is missing nothing is
                    // written to the stream.
                    os.writeObject(fw.getItems());
                }
            } finally {
                ref.release();
            }
        }
    }

    public void restore(ObjectInputStream is, int version) throws IOException, ClassNotFoundException, IllegalAccessException {
        Reference<FirewallFrame> ref = FirewallFrame.getInstance(mContext);
        if (ref != null) {
            try {
                FirewallBWList fw = (FirewallBWList) ref.get().getService(mService);
                if (fw != null) {
                    // The list is read before clear, so a failed read leaves the current entries
                    // in place.
                    List<BWItem> items = (List<BWItem>) is.readObject();
                    fw.clear();
                    for (BWItem item : items) {
                        fw.add(item);
                    }
                }
            } finally {
                ref.release();
            }
        }
    }

    @Override
    public void reset() {
        Reference<FirewallFrame> ref = FirewallFrame.getInstance(mContext);
        if (ref != null) {
            try {
                FirewallBWList fw = (FirewallBWList) ref.get().getService(mService);
                if (fw != null) {
                    fw.clear();
                }
            } catch (Exception e) {
                // ignore
            } finally {
                ref.release();
            }
        }
    }
}
