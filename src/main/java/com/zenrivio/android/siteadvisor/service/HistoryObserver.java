/*
 * Watches a browser's history provider and forwards freshly visited URLs to SiteAdvisorManager.
 * Each onChange posts one job to threadPoolMain. That job queries rows dated up to now, newest
 * first, keeps only the rows sharing the newest timestamp, and filters them against mLastDate, a
 * ten-second window and, for Chrome, a positive visit count. Each surviving URL goes to threadPool
 * for onHistoryReceived, and mLastDate is the shared state that moves forward after each dispatch.
 * Column names come from platform constants looked up by reflection at class load, and observers
 * compare equal by browser package name.
 */
package com.zenrivio.android.siteadvisor.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.intel.android.log.Logger;
import com.zenrivio.android.util.ChromeTabUtils;
import com.zenrivio.android.util.Log;
import com.zenrivio.android.util.SupportedBrowserInfo;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/*!
 *  \class		HistoryObserver
 *  \extends	ContentObserver
 *  \brief      This class is used to send the URLs to the SiteAdvisor manager upon 
 *  						change of the browser History.
 */
public class HistoryObserver extends ContentObserver {
    private static final String TAG = "HistoryObserver";
    
    /**
     * Width in milliseconds of the freshness window: a record dated more than 10,000 ms before the
     * check is skipped.
     */
    private int SKIP_WEBSITE_CHECK_CONSTANT = 10*1000;

    private static final String[] HISTORY_PROJECTION;
    private static String url = null;
    private static String date = null;
    private static String visits = null;

    static {
        try {
            // Looks the column constants up reflectively. If the class or a field is missing, the
            // names not yet read stay null and the projection is built with those nulls.
            final Class<?> historyColumnsClass = Class.forName("android.provider.Browser$BookmarkColumns");
            url = (String) historyColumnsClass.getField("URL").get(null);
            date = (String) historyColumnsClass.getField("DATE").get(null);
            visits = (String) historyColumnsClass.getField("VISITS").get(null);
        } catch (Exception e) {
            // Browser history columns are not available on this platform.
        }
        HISTORY_PROJECTION = new String[] {url, date, visits};
    }

    /**
     * Record of a History item.
     */
    public static class HistoryRecord {
        final String url;
        final long date;
        final int visits;

        public HistoryRecord(String url, long date, int visits) {
            super();
            this.url = url;
            this.date = date;
            this.visits = visits;
        }

        /**
         * Orders records by date alone; url and visits play no part.
         */
        public int compareTimes(HistoryRecord r) {
            if (r.date == this.date) {
                return 0;
            }

            // Return -1 if the other object is newer, 1 if older.
            return r.date > this.date ? -1 : 1;
        }
    }

    private final ExecutorService threadPool;
    private final ExecutorService threadPoolMain;
    protected final ContentResolver mResolver;
    private final SupportedBrowserInfo browserInfo;

    /**
     * Lower bound on the record dates that are forwarded. Chrome observers set it to the
     * construction time so history already present is not reported, and each dispatched record
     * advances it.
     */
    protected final AtomicLong mLastDate = new AtomicLong(0L);

    /**
     * Constructor.
     * 
     * @param handler
     * @param context
     * @param browserInfo
     * @param executorService
     * @param threadPoolMain2
     */
    public HistoryObserver(Handler handler, Context context, SupportedBrowserInfo browserInfo, ExecutorService executorService,
            ExecutorService threadPoolMain2) {
        super(handler);
        this.browserInfo = browserInfo;
        mResolver = context.getContentResolver();
        this.threadPool = executorService;
        this.threadPoolMain = threadPoolMain2;

        // Set the last date processed to now.
        if (isChromeBrowser()) {
            Log.v("Setting timestamp for Chrome first time ");
            setLastDateTime();
        }
    }

    /**
     * Selects rows dated no later than now, newest first, so getRecords can stop at the first
     * older row. Returns null when there is no resolver.
     */
    private Cursor buildCursor() {
        return (mResolver == null) ? null : mResolver.query(browserInfo.contentResolverQueryUri, HISTORY_PROJECTION, date
                + " <= " + System.currentTimeMillis(), null, date + " DESC");
    }

    /**
     * Returns null for a null or empty cursor; otherwise returns the leading run of rows that
     * share the first row's date. With dates 500, 500, 400 the result holds the two records dated
     * 500, and reading stops at the third row.
     */
    private ArrayList<HistoryRecord> getRecords(Cursor c) {
        ArrayList<HistoryRecord> records = null;

        if (c != null && c.moveToFirst()) {
            final int urlIndex = c.getColumnIndex(url);
            final int dateIndex = c.getColumnIndex(date);
            final int visitsIndex = c.getColumnIndex(visits);

            // Get back to the "pre-" position so we can use moveToNext.
            c.moveToPosition(-1);

            // Any old size
            records = new ArrayList<HistoryRecord>(4);

            // Cleared at the first row with a different date, which ends the loop at its next
            // test.
            boolean record = true;
            while (c.moveToNext() && record) {
                final String newUrl = c.getString(urlIndex);
                final long newDate = c.getLong(dateIndex);
                final int newVisits = c.getInt(visitsIndex);
                HistoryRecord r = new HistoryRecord(newUrl, newDate, newVisits);

                // The history is ordered such that the top item is the newest.
                // Only the records sharing the newest timestamp are collected.
                if (!records.isEmpty() && records.get(0).compareTimes(r) != 0) {
                    record = false;
                } else {
                    records.add(r);
                }
            }
        }

        return records;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    /**
     * Two observers are equal when both have a component name with the same package name. An
     * observer lacking browser info or a component name is equal to no observer.
     */
    @Override
    public boolean equals(Object other) {
        if (other != null && other instanceof HistoryObserver && browserInfo != null &&
                browserInfo.browserComponentName != null) {
            HistoryObserver tester = (HistoryObserver) other;
            if (tester.browserInfo != null && tester.browserInfo.browserComponentName != null &&
                    tester.browserInfo.browserComponentName.getPackageName().equals(browserInfo.browserComponentName.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    protected SupportedBrowserInfo getSupportedBrowserInfo() {
        return browserInfo;
    }

    @Override
    public int hashCode() {
        // Hashes the same package name that equals compares, so equal observers share a hash. -1
        // is used when there is no component name.
        return (browserInfo != null && browserInfo.browserComponentName != null) ? browserInfo.browserComponentName
                .getPackageName().hashCode() : -1;
    }

    /**
     * True only for the package name com.android.chrome, matched exactly and with case.
     */
    public boolean isChromeBrowser() {
        return browserInfo.browserComponentName.getPackageName() != null
                && browserInfo.browserComponentName.getPackageName().compareTo("com.android.chrome") == 0;
    }

    @Override
    public void onChange(boolean selfChange) {

        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                Cursor c = null;
                try {
                    final SiteAdvisorManager manager = SiteAdvisorManager.getInstance();
                    if (null != manager) {
                        // The first change for Chrome, while tab monitoring is off, starts tab
                        // monitoring through SiteAdvisorService and sets the flag so later changes
                        // skip this step. If the service instance is not available, the flag stays
                        // off and the next change tries again.
                        if (isChromeBrowser() && !ChromeTabUtils.isChromeTabsMonitorEnabled()) {
                            SiteAdvisorService mSiteAdvisorService = SiteAdvisorService.getInstance();
                            if (mSiteAdvisorService != null) {
                                mSiteAdvisorService.startMonitoringChromeTabs();
                                ChromeTabUtils.setChromeTabsMonitorFlag(true);
                            }
                        }
                        c = buildCursor();
                        if (c != null) {
                            final ArrayList<HistoryRecord> records = getRecords(c);
                            if (records != null) {
                                for (final HistoryRecord record : records) {
                                    // A record goes on only with a non-empty URL, a date not
                                    // before mLastDate, a date inside the freshness window and,
                                    // for Chrome, at least one visit. Example: at now 100,000 with
                                    // mLastDate 95,000, a Chrome record dated 96,000 with one
                                    // visit passes, while one dated 89,000 fails the window test.
                                    if (null != record.url && record.url.length() > 0 && record.date >= mLastDate.get()
                                            && record.date > (System.currentTimeMillis() - SKIP_WEBSITE_CHECK_CONSTANT)
                                            && (!isChromeBrowser() || record.visits > 0)) {
                                        // The manager call runs on threadPool, so this job moves
                                        // on to the next record without waiting. Errors in that
                                        // call are only logged.
                                        threadPool.execute(new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    manager.onHistoryReceived(record.url, browserInfo.browserComponentName);
                                                    if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
                                                        Log.d("History observer for: " + browserInfo.browserComponentName.flattenToShortString()
                                                                + " processing url: " + record.url);
                                                    }
                                                } catch (Exception e) {
                                                    Log.e("History observer error in thread pool.", e);
                                                    
                                                }
                                            }
                                            
                                        });
                                        // Moves the lower bound to the record's date, never beyond
                                        // the current time. Later records in the same batch share
                                        // this date, so they still pass the >= test.
                                        mLastDate.set(Math.min(System.currentTimeMillis(), record.date));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("Caught exception processing History onChange notification.", e);
                } finally {
                    if (c != null) {
                        // The cursor is closed on every path, including exceptions, once the
                        // records have been copied out.
                        c.close();
                    }
                }
            }
        };

        // run on dedicated thread on this thread pool
        threadPoolMain.execute(mRunnable);
    }


    /**
     * Moves the lower bound to now, so only history dated from this moment on is forwarded.
     */
    public void setLastDateTime() {
        long currTimeTs = System.currentTimeMillis();
        mLastDate.set(currTimeTs);
    }

}
