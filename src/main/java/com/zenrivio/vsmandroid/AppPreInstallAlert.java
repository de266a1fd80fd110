/*
 * Warns the user about a threat found by the pre-install scan. ScanObserver receives each scan
 * result: clean results are only logged. For infected results, if the package already exists, the
 * alert is dropped. Otherwise the first threat is given the package name, the app label and a
 * Base64 PNG icon as meta values, and showThreat starts this activity with the threat as a
 * parcelable extra. onCreate reads the extra back, falls back to the infected object's name when
 * meta is absent, decodes the icon, and fills in the title and description views. The OK button
 * finishes the activity.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.resources.R;
import com.zenrivio.utils.AppIconHelper;
import com.zenrivio.utils.LogUtils;
import com.zenrivio.vsm.common.ThreatParser;
import com.zenrivio.vsm.core.scan.OasAppPreInstallScan;
import com.zenrivio.vsmandroid.sysbase.ActivityEx;

import java.io.ByteArrayOutputStream;

public class AppPreInstallAlert extends ActivityEx {

	private static final String TAG = "AppPreInstallAlert";

    /**
     * Intent extra key that showThreat writes and onCreate reads.
     */
    private static final String EXTRA_THREAT = "extra_threat";
    
   

    /**
     * Set in onCreate from the threat extra and cleared again in onDestroy.
     */
    private Threat mThreat = null;
    private String mPkgName = null;
    private String mAppName = null;
    private Bitmap mIcon = null;
    
    
    /**
     * Maps a threat type to its label string resource. For example, Trojan yields
     * vsm_infection_type_trojan. Types not listed fall into the default branch, which yields the
     * malware label.
     */
    private int getMalwareTypeId(Threat.Type t, int defid){
        int rid = defid;
        switch(t){
        case Malware:
            rid = R.string.vsm_infection_type_malware;
            break;
        case Spam:
            rid = R.string.vsm_infection_type_spam;
            break;
        case PUP:
            rid = R.string.vsm_infection_type_pup;
            break;
        case Phishing:
            rid = R.string.vsm_infection_type_phishing;
            break;
        case Virus:
            rid = R.string.vsm_infection_type_virus;
            break;
        case Trojan:
            rid = R.string.vsm_infection_type_trojan;
            break;
        case Exploit:
            rid = R.string.vsm_infection_type_exploit;
            break;
        case Suspicious:
            rid = R.string.vsm_infection_type_suspicious;
            break;
        default:
            rid = R.string.vsm_infection_type_malware;
            break;
        }
        return rid;
    }   

    /**
     * Null-checked, so layouts without this view are simply skipped. The text shown is the fixed
     * description, not details of the threat.
     */
    private void showIssuesDesc(){
        TextView details_issues = (TextView) findViewById(R.id.vsm_details_issues);
        if (details_issues != null) {
            details_issues.setText(getString(R.string.vsm_str_alert_details_issues_desc));   
            details_issues.setVisibility(View.VISIBLE);
        }
    }
    
    private void updateTitlePane(){
        ImageView icon = (ImageView) findViewById(R.id.title_icon);
        // Uses the icon decoded from meta when there is one; otherwise ThreatParser supplies an
        // icon for the threat.
        if (mIcon != null) {
            icon.setImageBitmap(mIcon);
        } else {
            Drawable iconDraw = ThreatParser.getIcon(this, mThreat);
            icon.setImageDrawable(iconDraw);
        }
        
        TextView tv= (TextView)findViewById(R.id.title_name);
        tv.setText(mAppName);
        tv= (TextView)findViewById(R.id.title_desc);
        tv.setText(ThreatParser.getVirusName(mThreat));
    }
    
    private void updateFileContent(){
        LinearLayout filedesc_layout = (LinearLayout) findViewById(R.id.threat_desc_layout);
        filedesc_layout.setVisibility(View.VISIBLE);
        
        // The prefix view receives text built from the app name, the type label and the infected
        // object's name, but it is then set GONE. Only the fixed text from showIssuesDesc stays
        // visible.
        TextView details_issues = (TextView) findViewById(R.id.vsm_details_issues_prefix);       
        details_issues.setText(String.format(getString(R.string.threat_details_file_desc), 
                mAppName,
                getString(getMalwareTypeId(mThreat.getType(), R.string.vsm_infection_type_suspicious)),
                mThreat.getInfectedObjName()));
        details_issues.setVisibility(View.GONE);
        
        showIssuesDesc();
    }
    
    /**
     * Both steps read mThreat and mAppName, so this runs only after onCreate has set them.
     */
    private void updateView(){
    	updateTitlePane();
    	updateFileContent();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById call, including those for the button
        // and logo.
        setContentView(R.layout.asf_preintsall_alert);
        
        Button btn = (Button) findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }        
        });
        
        //recalculate the dimension of the logo
        View logo = findViewById(R.id.logo);
        // Sizes the logo to its drawable's intrinsic dimensions. The drawable is taken to be
        // non-null.
        if(logo != null && logo instanceof ImageView){
            Drawable drawable = ((ImageView)logo).getDrawable();
            ViewGroup.LayoutParams p = logo.getLayoutParams();
            p.height = drawable.getIntrinsicHeight();
            p.width = drawable.getIntrinsicWidth();
            logo.setLayoutParams(p);
        }
        
        mThreat = getIntent().getParcelableExtra(EXTRA_THREAT);
        // A launch without the extra finishes and returns before any field is used, so updateView
        // never sees a null threat.
        if (mThreat == null) {
            Logger.w(TAG, "Why you woke me up for nothing?");
            finish();
            return;
        }
        
        mPkgName = mThreat.getMeta(THREAT_META_PKG_NAME);
        // Meta values are present only when ScanObserver added them; otherwise the infected
        // object's name stands in for both the package name and the app name.
        if (mPkgName == null)
            mPkgName = mThreat.getInfectedObjName();
        
        mAppName = mThreat.getMeta(THREAT_META_APP_NAME);
        if (mAppName == null)
            mAppName = mThreat.getInfectedObjName();
        
        // A missing or undecodable icon string leads to null, because string2bitmap catches any
        // exception. updateTitlePane then falls back to ThreatParser's icon.
        mIcon = string2bitmap(mThreat.getMeta(THREAT_META_ICON));
        
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "PkgName=" + mPkgName);
            Logger.d(TAG, "AppName=" + mAppName);
        }
        
        updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mThreat = null;
        mPkgName = null;
        mAppName = null;
        mIcon = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        
    }
    
    /**
     * The launch goes through the application context, so FLAG_ACTIVITY_NEW_TASK is required, as
     * Android demands when an activity is started from outside an activity.
     */
    public static void showThreat(Context context, Threat threat) {
        Intent i = InternalIntent.get(context, AppPreInstallAlert.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(EXTRA_THREAT, threat);
        Context appCtx = context.getApplicationContext();
        appCtx.startActivity(i);
    }
    
     // Threat meta keys: package name, app name, icon
     private static final String THREAT_META_PKG_NAME = "ThreatMeta.PkgName";
     private static final String THREAT_META_APP_NAME = "ThreatMeta.AppName";
     private static final String THREAT_META_ICON     = "ThreatMeta.Icon";
    
    /**
     * Draws the drawable into an ARGB_8888 bitmap at its intrinsic size, then scales that bitmap
     * to 96x96 without filtering. Bitmap.createBitmap rejects non-positive sizes, so a drawable
     * reporting -1 for width or height throws here.
     */
    private static Bitmap drawable2bitmap(Drawable d) {
        Bitmap bm = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        d.setBounds(0, 0, c.getWidth(), c.getHeight());
        d.draw(c);
        return Bitmap.createScaledBitmap(bm, 96, 96, false);
    }
    
    /**
     * PNG is lossless, so the quality of 100 has no effect. The bytes are Base64-encoded with the
     * DEFAULT flag, which string2bitmap also uses to decode them. Any failure is logged and null
     * is returned.
     */
    private static String bitmap2string(Bitmap bm) {
        String s = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] bytes = stream.toByteArray();
            s= Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            Logger.e(TAG, "OOPS", e);
        }
        return s;
    }
    
    private static Bitmap string2bitmap(String s) {
        Bitmap bm = null;
        try {
            byte[] bytes = Base64.decode(s, Base64.DEFAULT);
            bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            Logger.e(TAG, "OOPS", e);
        }
        return bm;
    } 
    
    /**
     * Keeps only the application context, so the observer holds no reference to whatever
     * shorter-lived context it was built with.
     */
    public static class ScanObserver implements OasAppPreInstallScan.ScanObserver {
        
        private final Context mContext;
        
        public ScanObserver(Context context) {
            mContext = context.getApplicationContext();
        }
        
        @Override
        public void onScanResult(String packageName, InfectedObj infectedObj, ApplicationInfo appInfo) {
            // A null infected object means the scan found nothing; only the allow decision is
            // logged.
            if (infectedObj == null) {
                LogUtils.logPreinstallScanAllow(mContext, appInfo.packageName);
                // Scan result is clean, do nothing!
                return;
            }
            
            // Only the first threat is reported or shown, so at least one threat is expected
            // whenever infectedObj is non-null.
            LogUtils.logPreinstallScanReject(mContext, infectedObj.getThreats()[0].getName(),
                    infectedObj.getScanObj().getDisplayName());

            PackageManager pm = mContext.getPackageManager();
            // check whether such package actually exists
            try {
                // If the lookup succeeds, the package is already installed and the alert is
                // dropped. NameNotFoundException is the normal path that goes on to show the
                // alert.
                pm.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS);
                
                // Too late to cancel the Installation
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.w(TAG, "Too late to finish scan. Cancel alert for " + packageName);
                }
                
                return;
            } catch(PackageManager.NameNotFoundException e) {
                // Expected behavior, by passed!
            }
            
            final Threat threat = infectedObj.getThreats()[0];
            
            final String pkgName = appInfo.packageName;
            final String appName = appInfo.loadLabel(pm).toString();
            final Bitmap bmp = drawable2bitmap(AppIconHelper.getAppIcon(mContext, appInfo.packageName));
            

            // The meta values travel inside the parceled threat, and this is where onCreate reads
            // them back. If bitmap2string fails, the icon meta is null.
            threat.putMeta(THREAT_META_PKG_NAME, pkgName);
            threat.putMeta(THREAT_META_APP_NAME, appName);
            threat.putMeta(THREAT_META_ICON, bitmap2string(bmp));
            
            showThreat(mContext, threat);
        }
    }
    
}
