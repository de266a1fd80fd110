/*
 * Builds the app-privacy entry of a security report. On start, and on status callbacks that match
 * a mask, it reads the last scan time, the initial-scan state and the risky-app count from
 * AppPrivacyManager into a ScanState. It then sets a title and an HTML summary on the base entry.
 * The summary is filled only while the feature is enabled, and it pairs a colored risky-app or
 * all-clear line with a relative last-scan phrase. onStart registers this fragment as a status
 * listener when the feature is enabled, onStop unregisters it, and takeAction opens the privacy
 * screen.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;

import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.resources.R;
import com.ixsarix.utils.DateUtils2;
import com.ixsarix.utils.StringUtils2;

import java.util.List;

public class APSecurityReportFragment extends SecurityReportEntryFragment implements
        AppPrivacyManager.APStatusListener {
    private static final int WARNING_BACKUP_DAYS = 1;
    private static final int WARNING_DAYS_FOR_OVER_SIX_MONTHS = 183;

    /**
     * Snapshot of the values refreshFragment needs. Equality compares only the risky-app count,
     * last scan time and initial-scan state, and the hash uses only the count, so equal snapshots
     * hash alike.
     */
    class ScanState {
        public ScanState() {

        }

        /**
         * Copies all six fields of another snapshot.
         */
        public ScanState(ScanState another) {
            this.appToReview = another.appToReview;
            this.lastScanTime = another.lastScanTime;
            this.days = another.days;
            this.date = another.date;
            this.hours = another.hours;
            this.initialScanState = another.initialScanState;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if ((obj == null) || !(obj instanceof ScanState))
                return false;

            ScanState gidObj = (ScanState) obj;
            return (gidObj.appToReview == appToReview && gidObj.lastScanTime == lastScanTime && gidObj.initialScanState == initialScanState);
        }

        @Override
        public int hashCode() {
            return (Integer.toString(appToReview) + " " + Long.toString(appToReview)).hashCode();
        }

        int appToReview;
        /**
         * These defaults (-1 time and days, empty date, zero hours) stay in place when
         * getScanState finds no scan.
         */
        long lastScanTime = -1;
        int days = -1;
        String date = "";
        double hours = 0;
        int initialScanState = 0;
    }

    /**
     * A last scan time of 0 means no scan has run, so only the three manager values are set and
     * date, days and hours keep their defaults.
     */
    private ScanState getScanState(Context c) {
        ScanState state = new ScanState();
        long time = AppPrivacyManager.getInstance(c).getLastScanTime();
        state.initialScanState = AppPrivacyManager.getInstance(c).getInitScanState();
        state.appToReview = AppPrivacyManager.getInstance(c).getRiskyAppCount();

        state.lastScanTime = time;
        if (time != 0) {
            state.date = DateUtils2.getDateString(c, time);
            state.days = DateUtils2.getDaysSince(time);
            state.hours = DateUtils2.getHoursSince(time);
        }
        return state;
    }

    private void refreshFragment() {
        Activity activity = getActivity();
        StringBuffer sb = null;
        if (activity != null) {
            ScanState state = getScanState(activity);
            Resources res = activity.getResources();

            // Clears the previous summary first, so a disabled feature, or an enabled one with
            // nothing to report, ends with no summary.
            setSummary(null);
            if (AppPrivacyManager.isAPEnable(activity)) { //feature enabled
                // Initial-scan states 0, 3 and 2 pick the never, canceled and completed titles;
                // any other value gets the generic scan title.
                if (state.initialScanState == 0) {
                    setTitle(res.getString(R.string.ap_scan_never));
                } else if (state.initialScanState == 3) {
                    setTitle(res.getString(R.string.ap_scan_canceled));
                } else if (state.initialScanState == 2) {
                    setTitle(res.getString(R.string.ap_scan_completed));
                } else {
                    setTitle(res.getString(R.string.ap_scan_app_title));
                }

                if (state.appToReview > 0) { //app warning
                    sb = new StringBuffer();
                    // Masking with 0x00FFFFFF drops the alpha byte so %06X prints only RGB, e.g.
                    // 0xFFFF8800 becomes "FF8800". The plural lookup gets the count twice, once to
                    // choose the form and once as its argument.
                    sb.append(String.format("<font color=\"#%06X\">%s</font>\n<br>",
                            (getResources().getColor(R.color.text_reminder) & 0x00FFFFFF), res
                                    .getQuantityString(R.plurals.ap_module_message_post,
                                            state.appToReview, state.appToReview)));
                } else if (state.initialScanState == 2) {
                    // The all-clear line appears only when no app needs review and the initial
                    // scan has completed.
                    sb = new StringBuffer();
                    sb.append(String.format("<font color=\"#%06X\">%s</font><br>",
                            (getResources().getColor(R.color.text_safe) & 0x00FFFFFF),
                            res.getString(R.string.ap_module_message_none)));
                }

                // A zero scan time leaves at most the app line; otherwise the last-scan label is
                // appended, and the buffer is created if no app line was written.
                if (state.lastScanTime == 0) {
                    //never scan
                } else {
                    // last scan date
                    if (sb == null)
                        sb = new StringBuffer();
                    sb.append(res.getString(R.string.ap_scan_summary_title) + "  ");

                    // Cases run from the oldest down: 183 days or more uses the over-six-months
                    // text, day 0 splits on hours, and day 1 and all other counts use the day
                    // strings. Example: 40 days gives the other-days text with "40" and the date.
                    if (state.days >= WARNING_DAYS_FOR_OVER_SIX_MONTHS) {
                        sb.append(StringUtils2.formatPlaceholders(
                                getString(R.string.report_state_over_six_months), new String[]{state.date}));
                    } else if (state.days == 0) {
                        // Within day 0, 0.4 hours gives the less-than-an-hour text, 5.7 hours is
                        // truncated to "5" for the hours text, and zero or negative hours give the
                        // up-to-date text.
                        if (state.hours > 0) {
                            if (state.hours < 1) {
                                sb.append(StringUtils2.formatPlaceholders(
                                        getString(R.string.report_state_lessthan_an_hour_ago), new String[]{state.date}));
                            } else {
                                sb.append(StringUtils2.formatPlaceholders(
                                        getString(R.string.report_state_hours_ago),
                                        new String[]{Integer.toString((int)state.hours), state.date}));
                            }
                        } else {
                            sb.append(getString(R.string.report_state_uptodate));
                        }
                    } else if (state.days == 1) {
                        sb.append(StringUtils2.formatPlaceholders(
                                getString(R.string.report_state_days_1), new String[]{state.date}));
                    } else {
                        sb.append(StringUtils2.formatPlaceholders(
                                getString(R.string.report_state_days_other),
                                new String[]{Integer.toString(state.days), state.date}));
                    }
                }
                // Html.fromHtml turns the font tags and <br> into styled text for the entry.
                if (sb != null)
                    setSummary(Html.fromHtml(sb.toString()));
            }
        }
    }

    @Override
    public void onAPStatusChanged(final int statusMask) {
        Activity activity = getActivity();
        if (activity != null) {
            // refreshFragment sets the title and summary, so the callback is re-posted to the UI
            // thread; it is dropped when the fragment has no activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only status bits inside mask 0x16 cause a refresh; other changes are
                    // ignored.
                    if ((statusMask & 0x16) != 0) {
                        refreshFragment();
                    }
                }
            });
        }
    }

    @Override
    public void onAppPrivacyRemoved(List<String> pkgList) {

    }

    @Override
    public void onAppPrivacyKept(List<String> pkgList) {

    }

    @Override
    public void onStart() {
        super.onStart();
        refreshFragment();
        // Listening starts only when the feature is enabled, after an immediate refresh so the
        // entry is current when shown.
        if (AppPrivacyManager.isAPEnable(getActivity())) {
            AppPrivacyManager.getInstance(getActivity()).regAPStatusListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops status callbacks while the fragment is stopped.
        AppPrivacyManager.getInstance(getActivity()).unregAPStatusListener(this);
    }

    @Override
    public boolean takeAction() {
        Activity activity = getActivity();
        if (activity != null) {
            // Opens the privacy screen by intent action, and FLAG_ACTIVITY_SINGLE_TOP reuses that
            // activity if it is already on top. The method reports the action as handled even when
            // there is no activity.
            Intent intent = new Intent("mcafee.intent.action.main.privacy");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
        return true;
    }
}
