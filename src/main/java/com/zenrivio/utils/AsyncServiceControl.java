/*
 * Decides which start commands of a Service still count and when the service may stop, persisting
 * progress in SharedPreferences so it outlives the process. acquireToken is called for each start
 * command and returns a Token, or null for a redelivered command that already finished;
 * releaseToken is called when that command's work ends. Both share the highest released start id
 * and the set of lower ids not yet released. The service is stopped once that set is empty.
 */
package com.zenrivio.utils;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

import com.intel.android.log.Logger;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AsyncServiceControl
{
    public static final class Token
    {
        private final WeakReference<Service> owner;

        private final int startId;

        /**
         * Generation of the token; releaseToken ignores tokens issued before the last fresh start.
         */
        private final long magicCode;

        private Token(Service owner, long magicCode, int startId)
        {
            this.owner = new WeakReference<Service>(owner);
            this.magicCode = magicCode;
            this.startId = startId;
        }
    }

    public AsyncServiceControl(Context context, String strKeyName)
    {
        mSharedPreferences = context.getSharedPreferences(strKeyName,
                Context.MODE_PRIVATE);
        mMaxFinishedCommandId = mSharedPreferences.getInt(PROPERTY_MAX_FINISHED_ID, 0);
        try
        {
            Map<String, ?> map = mSharedPreferences.getAll();
            for (Map.Entry<String, ?> entry : map.entrySet())
            {
                // Keys whose value is the pending mark are start ids; the stored max id is an int
                // and never matches the mark.
                if (PENDING_MARK.equals(entry.getValue()))
                {
                    mPendingCommands.add(Integer.parseInt(entry.getKey()));
                }
            }
        }
        catch (Exception exception)
        {
            Logger.warn(TAG, "AsyncServiceControl()", exception);
        }
    }

    public synchronized Token acquireToken(Service service, int flags,
            int startId)
    {
        // Start id 1 with no redelivery or retry flags marks a fresh start, so the generation
        // advances and all saved progress is wiped.
        if (1 == startId && 0 == flags)
        {
            ++mMagicCode;
            mMaxFinishedCommandId = 0;
            mPendingCommands.clear();
            mSharedPreferences.edit().clear().putInt(PROPERTY_MAX_FINISHED_ID, 0).commit();
        }
        if (startId <= mMaxFinishedCommandId && 0 != flags)
        {
            if (!mPendingCommands.contains(startId))
            {
                Logger.debug(TAG, "It's not a pending command.");
                return null;
            }
            Logger.debug(TAG, "It's a pending command.");
        }
        return new Token(service, mMagicCode, startId);
    }

    public synchronized void releaseToken(Token token)
    {
        if (token.magicCode != mMagicCode)
            return;

        if (token.startId > mMaxFinishedCommandId)
        {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // Ids skipped over are still running or were lost. For example, with max 2, token 5
            // marks 3 and 4 pending and sets max to 5; only after 3 and 4 are released does the
            // set empty and stopSelf(5) run.
            for (int i = mMaxFinishedCommandId + 1; i < token.startId; ++i)
            {
                mPendingCommands.add(i);
                editor.putString(String.valueOf(i), PENDING_MARK);
            }
            mMaxFinishedCommandId = token.startId;
            editor.putInt(PROPERTY_MAX_FINISHED_ID, mMaxFinishedCommandId);
            editor.commit();
        }
        else
        {
            if (mPendingCommands.remove(token.startId))
            {
                mSharedPreferences.edit().remove(String.valueOf(token.startId)).commit();
            }
        }

        if (mPendingCommands.isEmpty())
        {
            final Service service = token.owner.get();
            if (null != service)
            {
                service.stopSelf(mMaxFinishedCommandId);
            }
        }
    }

    private long mMagicCode;

    private final Set<Integer> mPendingCommands = new HashSet<Integer>();

    private int mMaxFinishedCommandId;

    private final SharedPreferences mSharedPreferences;

    private static final String TAG = "AsyncServiceControl";

    private static final String PROPERTY_MAX_FINISHED_ID = "max_finished_id";

    private static final String PENDING_MARK = "P.M";
}
