package com.zenrivio.monitor;

import android.os.FileObserver;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.debug.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Watches /proc/<pid>/oom_adj and notifies when the value moves into or out of 0, which is treated
 * as foreground. DELETE_SELF covers the process going away.
 */
public final class ForegroundStateMonitor extends FileObserver {

    private static final String ON_EVENT_TAG = "ForegroundStateMonitor.onEvent()";

    private static final String TAG = "ForegroundStateMonitor";

    public interface OnForegroundChangedObserver {
        void onForegroundChanged();
    };

    private final OnForegroundChangedObserver mObserver;

    private final String mPath;

    private int mLastOomAdj;

    private boolean mStarted = false;

    public ForegroundStateMonitor(final int pid, final OnForegroundChangedObserver observer) {

        super(getOomFilePath(pid), FileObserver.CLOSE_WRITE | FileObserver.DELETE_SELF);

        mObserver = observer;

        mPath = getOomFilePath(pid);
    }

    /**
     * Parses an optional minus sign and then leading decimal digits, stopping at the first
     * non-digit such as a newline. Only the first 16 bytes are read. Example: "-17\n" gives -17. A
     * missing, empty or unreadable file, or a lone "-", gives Integer.MIN_VALUE.
     */
    private static final int getOomAdj(final String path) {
        final File oomFile = new File(path);

        if (oomFile.exists()) {
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(oomFile);
                final byte[] buffer = new byte[16];

                final int r = fis.read(buffer);

                fis.close();
                fis = null;

                if (r > 0) {
                    int i = 0;
                    final boolean negative = ('-' == buffer[i]);

                    if (negative) {
                        ++i;

                        if (1 == r) {
                            return Integer.MIN_VALUE;
                        }
                    }

                    int adj = 0;

                    while (i < r) {
                        final int n = Character.digit(buffer[i++], 10);

                        if (-1 == n) {
                            break;
                        }

                        adj = (adj * 10 + n);
                    }

                    if (negative) {
                        adj = -adj;
                    }

                    return adj;
                }
            } catch (final Exception exp) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "getAdj(" + path + ")", exp);
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (final IOException exp) {
                }
                fis = null;
            }

        }

        return Integer.MIN_VALUE;
    }

    private static final String getOomFilePath(final int pid) {
        return "/proc/" + pid + "/oom_adj";
    }

    /**
     * Last value read by start or onEvent. It is Integer.MIN_VALUE when the file was unreadable or
     * deleted.
     */
    public int getOomAdj() {

        synchronized (this) {
            return mLastOomAdj;
        }
    }

    @Override
    public void onEvent(final int event, final String path) {

        if ((event & (FileObserver.CLOSE_WRITE | FileObserver.DELETE_SELF)) != 0) {

            final long s = Tracer.begin(ON_EVENT_TAG);

            boolean foreground = false;

            synchronized (this) {
                if (mStarted) {
                    final int old = mLastOomAdj;

                    // A deleted file means the process is gone. MIN_VALUE records that, so a drop
                    // from 0 still counts as a change.
                    mLastOomAdj = ((event & FileObserver.DELETE_SELF) != 0) ? Integer.MIN_VALUE
                            : getOomAdj(mPath);

                    if (old != mLastOomAdj) {
                        // Only transitions touching 0 notify. For example, 0→1 and 6→0 fire, while
                        // 1→2 does not.
                        if (old == 0 || mLastOomAdj == 0) {
                            foreground = true;
                        }
                    }
                }
            }

            // The observer runs outside the lock, so a slow callback does not block start, stop or
            // getOomAdj.
            if (foreground) {
                mObserver.onForegroundChanged();
            }

            Tracer.end(ON_EVENT_TAG, s);
        }
    }

    public int start() {

        // The baseline is read while holding the lock. onEvent waits for it and never compares
        // against a stale value.
        synchronized (this) {
            super.startWatching();

            mStarted = true;

            mLastOomAdj = getOomAdj(mPath);

            return mLastOomAdj;
        }
    }

    public void stop() {
        synchronized (this) {
            super.stopWatching();

            mStarted = false;
        }
    }
}
