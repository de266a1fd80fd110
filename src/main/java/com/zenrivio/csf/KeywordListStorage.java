/*
 * Backs up, restores and clears the keyword list held by the shared FirewallFrame, following the
 * same pattern as BWListStorage but always using the KeywordList service. Each method takes a
 * frame reference and releases it in a finally block, and does nothing when the frame or the
 * service is absent.
 */
package com.zenrivio.csf;

import android.content.Context;

import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.frame.FirewallList;
import com.zenrivio.csf.frame.KeywordItem;
import com.zenrivio.utils.ref.Reference;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

class KeywordListStorage extends AbsStorage {
    private final Context mContext;

    public KeywordListStorage(Context context, String name) {
        super(name);
        mContext = context.getApplicationContext();
    }

    @Override
    public boolean isSelfManaged() {
        return true;
    }

    public void backup(ObjectOutputStream os) throws IOException {
        Reference<FirewallFrame> ref = FirewallFrame.getInstance(mContext);
        if (ref != null) {
            try {
                FirewallList frame = (FirewallList) ref.get().getService(FirewallFrame.Service.KeywordList);
                if (frame != null) {
                    // The whole item list is written as one serialized object; nothing is written
                    // when the service is missing.
                    os.writeObject(frame.getItems());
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
                FirewallList frame = (FirewallList) ref.get().getService(FirewallFrame.Service.KeywordList);
                if (frame != null) {
                    // Reading happens before clear, so if readObject throws, the stored keywords
                    // stay as they were; the cast to a list of KeywordItem is unchecked.
                    List<KeywordItem> items = (List<KeywordItem>) is.readObject();
                    frame.clear();
                    for (KeywordItem item : items) {
                        frame.add(item);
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
                FirewallList frame = (FirewallList) ref.get().getService(FirewallFrame.Service.KeywordList);
                if (frame != null) {
                    frame.clear();
                }
            } catch (Exception e) {
                // ignore
            } finally {
                ref.release();
            }
        }
    }
}
