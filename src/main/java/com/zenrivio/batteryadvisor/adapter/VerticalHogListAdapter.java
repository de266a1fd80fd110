/*
 * Binds a list of BatterySipper rows for a vertical ranking, each with an app icon, an app name,
 * an optional extend-time hint and a percentage progress bar. Data comes in through setData and is
 * read back through getCount, getItem and getView. The close button of a row sends a usage event
 * in the background and opens the app's system details screen. Two boolean resources then decide
 * whether FloatWinService is started with the row's values and whether the stop is recorded in
 * HogAppDataServer and a delayed toast is shown. The hasClickClose flag is only stored and
 * returned here.
 */
package com.zenrivio.batteryadvisor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.batteryadvisor.rank.BatterySipper;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationManagement;
import com.zenrivio.batteryadvisor.service.FloatWinService;
import com.zenrivio.batteryadvisor.utils.UIUtils;
import com.zenrivio.batteryadvisor.view.CustomProgressBar;
import com.zenrivio.batteryoptimizer.observer.HogAppDataServer;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.util.List;

/**
 * The Class VerticalHogListAdapter.
 */
public class VerticalHogListAdapter extends BaseAdapter{
    
    /** The has click close. */
    private boolean hasClickClose;
    
    /** The context. */
    private Context mContext;
    
    /** The list. */
    private List<BatterySipper> list;
    
    /**
     * Log tag used by the background reporting code in sendEventReport.
     */
    private final String TAG = "VerticalHogListAdapter";
    
    /**
     * Instantiates a new vertical hog list adapter.
     *
     * @param context the context
     */
    public VerticalHogListAdapter(Context context) {
        // Only the application context is kept, so inflation, resource lookups and startService
        // all run against it rather than against the caller's context.
        mContext = context.getApplicationContext();        
    }

    /**
     * Two decimals and a literal percent sign, using the default locale, so 3.5 becomes "3.50%".
     */
    private String format(double percent) {
        return String.format("%1$.2f%%", percent);
    }
    /**
     * Reports in the background that the user stopped the given hog app.
     *
     * @param pkgName package name of the stopped app
     */
    private void sendEventReport(final String pkgName) {
        // Package lookups and report delivery run off the calling thread, so the click handler
        // returns without waiting for them.
        AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                ReportManager rm = new ReportManagerDelegate(mContext);
                // When reporting is unavailable, nothing is looked up or sent.
                if (rm.isAvailable()) {
                    String appName = "";
                    String versionName = "";
                    PackageManager pm = mContext.getPackageManager();
                    if (pm != null) {
                        // On any lookup failure the exception is logged and the report is still
                        // sent with whatever was filled so far; for example, a found label but
                        // failed version lookup leaves versionName as the empty string.
                        try {
                            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
                            appName = info.loadLabel(pm).toString();
                            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                            versionName = pi.versionName;
                        } catch (Exception e) {
                            Logger.warn(TAG, "sendEventReport", e);
                        }
                    }
                    
                    if (Logger.isLoggable(TAG, Log.DEBUG))
                        Logger.debug(TAG, "app name: " + appName + ", app version: " + versionName + ", pkg name: " + pkgName);

                    Report rep = ReportBuilder.build("event");
                    rep.putField("event", "performance_battery_hog_stop");
                    rep.putField("category", "Battery");
                    rep.putField("action", "Close Battery Hog");
                    rep.putField("feature", "Performance");
                    rep.putField("screen", "Performance - Battery - Power Consuming Apps");
                    rep.putField("interactive", String.valueOf(true));
                    rep.putField("userInitiated", String.valueOf(true));
                    // The three custom fields carry app label, version name and package name, in
                    // that order.
                    rep.putField("&cd13", appName);
                    rep.putField("&cd14", versionName);
                    rep.putField("&cd15", pkgName);
                    rm.report(rep);
                }
            }
        });
    }
    /**
     * Gets the click close states.
     *
     * @return the click close states
     */
    public boolean getClickCloseStates() {
        return hasClickClose;
    }

    /**
     * Gets the count.
     *
     * @return the count
     */
    @Override
    public int getCount() {
        // A null list is treated as empty, so no rows are requested.
        return (list == null ? 0 : list.size());
    }

    /**
     * Gets the item.
     *
     * @param position the position
     * @return the item
     */
    @Override
    public BatterySipper getItem(int position) {
        // With a null list this yields null; otherwise the position must be within the list's
        // bounds.
        return (list == null ? null : list.get(position));
    }

    /**
     * Gets the item id.
     *
     * @param position the position
     * @return the item id
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Gets the view.
     *
     * @param position the position
     * @param convertView the convert view
     * @param parent the parent
     * @return the view
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Views are inflated once per row and cached in a Holder set as the tag, so recycled rows
        // skip the findViewById lookups.
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.fragment_vertical_rank_item, parent, false);
            holder.appIcon = (ImageView) convertView.findViewById(R.id.appIcon);
            holder.appName = (TextView) convertView.findViewById(R.id.appName);
            holder.closeApp = (ImageView) convertView.findViewById(R.id.iv_close);
            holder.extendTime=(TextView)convertView.findViewById(R.id.tv_extend_time);
            holder.pbRatingProgress = (CustomProgressBar) convertView.findViewById(R.id.pb_cpu_progress);
            convertView.setTag(holder);
        } else
            holder = (Holder) convertView.getTag();
        final BatterySipper sipper=getItem(position);
        final String packageName = sipper.getPackageName();
        final String appname = ApplicationManagement.getAppNameByPackagename(mContext, sipper.getPackageName());
        holder.appName.setText(appname);
        holder.appIcon.setImageDrawable(ApplicationManagement.getIconByPackagename(mContext, sipper.getPackageName()));
        String txtCPU;
        // A positive battery percent shows the extend-time hint, a blue bar and progress of
        // percent times 100 (12.5 gives 1250). Otherwise the hint is hidden, the bar is green and
        // progress is the truncated CPU percent (7.9 gives 7). Both branches set visibility, so a
        // recycled row never keeps the previous row's state.
        if(sipper.getBatteryPercent()>0) {
            double percent = sipper.getBatteryPercent();
            String extendHintString = String.format(mContext.getResources().getString(R.string.apllication_extend_time),
                                                    UIUtils.min2String(sipper.getExtendTime()));
            holder.extendTime.setVisibility(android.view.View.VISIBLE);
            holder.extendTime.setText(extendHintString);
            txtCPU = String.format(mContext.getResources().getString(R.string.rank_cpu_percent), format(percent));
            holder.pbRatingProgress.setText(txtCPU);
            holder.pbRatingProgress.setBarColor(mContext.getResources().getColor(R.color.blue_dark));
            holder.pbRatingProgress.setProgress((int)(percent * 100));
        } else {
            double cpuPercent=sipper.getCpuPercent();
            holder.extendTime.setVisibility(android.view.View.GONE);
            txtCPU = String.format(mContext.getResources().getString(R.string.rank_cpu_percent), format(cpuPercent));
            holder.pbRatingProgress.setText(txtCPU);
            holder.pbRatingProgress.setBarColor(mContext.getResources().getColor(R.color.green_dark));
            holder.pbRatingProgress.setProgress((int)cpuPercent);
        }

        // Selection is reapplied on every bind; a TextView that ellipsizes with marquee only
        // scrolls while selected.
        holder.appName.setSelected(true);
        
        final String battery;
        // Built from the battery percent even in the CPU branch, so a zero value still gives
        // "0.00%" inside the string.
        battery = String.format(mContext.getResources().getString(R.string.rank_battery_percent), format(sipper.getBatteryPercent()));
        // These finals snapshot the row's values at bind time for the click listener below.
        final String cpu=txtCPU;
        final double rating = sipper.getRating();
        final int extendTime =sipper.getExtendTime();
        
        // The listener is replaced on every bind, so a recycled row's button always acts on the
        // package now shown in it.
        holder.closeApp.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The event report is queued first, then the details screen opens; the floating
                // window and the toast are each switched by their own resource flag.
                sendEventReport(packageName);
                boolean showFloatingView = mContext.getResources().getBoolean(R.bool.show_floating_view_for_stop_hog_app);

                ApplicationManagement.showInstalledAppDetails(mContext,packageName);
                if (showFloatingView) {
                    Intent serviceIntent = new Intent(mContext, FloatWinService.class);
                    
                    // These extra keys, including the capitalised "Battery", are what the service
                    // receives; renaming any of them changes what the service gets.
                    serviceIntent.putExtra("packagename", packageName);
                    serviceIntent.putExtra("extend_time", extendTime);
                    serviceIntent.putExtra("cpu", cpu);
                    serviceIntent.putExtra("Battery", battery);
                    serviceIntent.putExtra("rating", rating);
                    serviceIntent.putExtra("appname", appname);
                    serviceIntent.putExtra("origin", "detail");
                    mContext.startService(serviceIntent);
                    
                }
                
                if (mContext.getResources().getBoolean(R.bool.show_toast_for_stop_hog_app)) {
                    // The stop is recorded with its extend time before the toast is scheduled.
                    HogAppDataServer.getInstance().setStopPackage(packageName, extendTime);
                    showToast(extendTime);
                }
            }
            
        });

        return convertView;
    }

    /**
     * Sets the click close states.
     *
     * @param hasClickClose the new click close states
     */
    public void setClickCloseStates(boolean hasClickClose) {
        this.hasClickClose = hasClickClose;
    }

    /**
     * Sets the data.
     *
     * @param list the new data
     */
    public void setData(List<BatterySipper> list) {
        this.list = list;      
        // Invalidated rather than changed, so the list view treats the old data as gone.
        notifyDataSetInvalidated();
    }
    
    @SuppressLint("ShowToast") 
    protected void showToast(final int extendTime) {
        String toastText;
        // Zero selects the no-estimate text; any other value, negatives included, is formatted as
        // a time span through UIUtils.min2String.
        if (extendTime == 0)
            toastText = mContext.getResources().getString(R.string.popup_float_window_text_no_estimate);
        else
            toastText = mContext.getResources().getString(R.string.popup_float_window_text1, UIUtils.min2String(extendTime));

        // The text is parsed as HTML, and the toast is built now but shown on the UI thread after
        // a 1000 ms delay.
        final Toast toast = ToastUtils.makeText(mContext,  Html.fromHtml(toastText), Toast.LENGTH_LONG);
        
        // show the toast on the UI thread after a delay
        UiThreadUtils.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                toast.show();
            }
        }, 1000L);
    }
    
    /**
     * Inner class Holder
     */
    class Holder{
        
        /** The app icon. */
        ImageView appIcon;
        
        /** The app name. */
        TextView appName;
        
        /** The close app. */
        ImageView closeApp;
        
        /**
         * Shows the CPU or battery text and a colored bar whose progress is set in getView.
         */
        CustomProgressBar pbRatingProgress;
        
        /**
         * Extend-time hint, hidden when the row has no positive battery percent.
         */
        TextView extendTime;
    }   

}
