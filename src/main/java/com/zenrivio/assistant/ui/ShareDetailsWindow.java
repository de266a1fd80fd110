/*
 * Panel that asks the user to share the product, with title, summary and tip text chosen from the
 * last recorded share-trigger URI. initView, run from onCreate, maps the stored last_safe_uri to a
 * key index through ShareSessionUtils, loads the resource ID array for that index and derives the
 * report trigger name. Tapping the tips text opens the share popup, reports the event and
 * finishes. The disable and close views just finish, and disable also calls
 * ShareManager.userDisable. onDestroy resets the stored URI and the share status and, unless the
 * tips text was tapped, clears the trigger count, starts the cooldown and marks the product as not
 * shared.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.assistant.storage.AssistantSettings;
import com.zenrivio.assistant.utils.ShareSessionUtils;
import com.zenrivio.floatingwindow.AbstractBaseAssistantView;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.provider.Product;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.share.manager.ShareUtils;

public class ShareDetailsWindow extends AbstractBaseAssistantView implements View.OnClickListener {
    private static final String TAG = "ShareDetailsWindow";
    
    /**
     * Set by onInitializeAttributes inside the constructor before inflation, so an override can
     * choose another layout.
     */
    private int mLayout;
    
    private Context mContext;
    private TextView mShareTitleView;
    private TextView mShareSummaryView;
    private TextView mShareTipsView;
    private TextView mShareLaterView;
    private View mShareCloseView;
    private String mReportShareTrigger = null;
    /**
     * Indexed by position: 0 title, 1 summary, 2 tips, 3 share body, 4 subject format, 5 no-thanks
     * text, 6 menu name format. showPopup reads all seven, so the array must have at least that
     * many entries.
     */
    private int[] mResIds;
    
    /**
     * When shareview popup we will do nothing related with cooldown meanwhile need the other
     * logic reaction we should add this flag
     */
    private boolean mHasOpenShareDialogRequest = false;

    
    public ShareDetailsWindow(Context context) {
        this(context, null);
    }
    
    public ShareDetailsWindow(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }
    
    public ShareDetailsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onInitializeAttributes();
        // Inflation happens here in the constructor, while the child views are only looked up
        // later in initView during onCreate.
        LayoutInflater.from(context).inflate(mLayout, this);
        mContext = context;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
                
        initView();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Resets the stored URI to its default, so a later initView uses the default unless a new
        // URI has been stored.
        AssistantSettings.setString(mContext, "last_safe_uri", AssistantSettings.DEFAULT_LAST_SAFE_URI);
        StatusManager.getInstance(mContext).setStatus("share", StatusManager.Status.Idle);

        if (!mHasOpenShareDialogRequest) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "ShareDetailWindow desotry and mHasOpenShareDialogRequest is false ");
            }
            ShareManager.getInstance(mContext).clearTriggerCount();
            ShareManager.getInstance(mContext).coolDown();
            ShareManager.getInstance(mContext).setShared(false);
        }
    }
    
    protected void onInitializeAttributes() {
        mLayout = R.layout.assistant_share_detail_window;
    }
    
    @Override
    public void onLicenseChanged() {
        // do nothing
    }
    
    private void initView() {
        mShareTitleView = (TextView)findViewById(R.id.assistant_share_title);
        mShareSummaryView = (TextView)findViewById(R.id.assistant_share_summary);
        
        mShareTipsView = (TextView)findViewById(R.id.assistant_share_tips);
        mShareTipsView.setOnClickListener(this);
        
        mShareLaterView = (TextView)findViewById(R.id.assistant_share_disable);
        // at the first time user has seen this, don't allow to disable until after another time.
        if( AssistantSettings.getBoolean(mContext, "widget_sharing_shown", false) ) {
            mShareLaterView.setOnClickListener(this);
            mShareLaterView.setVisibility(View.VISIBLE);
        } else {
            AssistantSettings.setBoolean(mContext, "widget_sharing_shown", true);
            mShareLaterView.setVisibility(View.INVISIBLE);
        }
        
        mShareCloseView = findViewById(R.id.assistant_share_close);
        mShareCloseView.setOnClickListener(this);
        
        String lastUri = AssistantSettings.getString(mContext, "last_safe_uri", AssistantSettings.DEFAULT_LAST_SAFE_URI);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "get last share uri in ShareDetailWinow: " + lastUri);
        }
        // The key index chooses both the resource set below and the report trigger name.
        int keyIndex = ShareSessionUtils.getShareKeyIndex(mContext, lastUri);
        
        mResIds = ShareSessionUtils.getShareResource(keyIndex);
        
        mShareTitleView.setText(mResIds[0]);
        mShareSummaryView.setText(mResIds[1]);
        mShareTipsView.setText(mResIds[2]);
        
        mReportShareTrigger = getReportShareTrigger(keyIndex);
    }
    
    private String getReportShareTrigger(int keyIndex) {
        String name = "";
        // Indices 0 to 4 map to a trigger name, and any other index leaves the empty string, which
        // showPopup treats as having no trigger.
        switch (keyIndex) {
        case 0 :
            name = "Threat Removed";
            break;
        case 1 :
            name = "Notable App Removed";
            break;
        case 2 :
            name = "Memory Cleaned";
            break;
        case 3 :
            name = "Battery Optimized";
            break;
        case 4 :
            name = "Manual Scan";
            break;
        }
        
        return name;            
    }
    
    private void reportEventWidgetShare(Context context, String trigger) {
        ReportManager rptMgr = new ReportManagerDelegate(context);
        // Nothing is reported when the report manager is unavailable.
        if (true == rptMgr.isAvailable()) {
            Report report = ReportBuilder.build("event");
            report.putField("event", "promotion_share_initiate");
            report.putField("feature", "Promotion");
            report.putField("trigger", trigger);
            report.putField("category", "Share");
            report.putField("action", "Initiate Share");
            report.putField("label", "Out-Of-App");
            rptMgr.report(report);
            Logger.d("REPORT","reportEventWidgetShare");
        }       
    }
    
    private void showPopup() {
        final String title = mContext.getString(mResIds[0]);
        final String content = mContext.getString(mResIds[1]);
        // The subject and menu name strings are formats that take the product name as their
        // argument.
        final String subject = mContext.getString(mResIds[4], Product.getString(mContext, "product_name"));
        final String body =  mContext.getString(mResIds[3]);
        final String noThanks = mContext.getString(mResIds[5]);
        final String menuName = mContext.getString(mResIds[6], Product.getString(mContext, "product_name"));
        
        // Spaces in the trigger become hyphens in the source tag, so index 2 gives
        // "In-Widget-Share-Memory-Cleaned", while an empty trigger gives plain "In-Widget-Share".
        if (TextUtils.isEmpty(mReportShareTrigger)) {
            ShareUtils.showPopup(mContext, null, null, subject, body, noThanks, menuName, "In-Widget-Share");
        } else {
            ShareUtils.showPopup(mContext, null, null, subject, body, noThanks, menuName, 
                    "In-Widget-Share" + "-" + mReportShareTrigger.replaceAll(" ", "-"));
        }
        
        // The event is reported even when the trigger name is empty.
        reportEventWidgetShare(mContext, mReportShareTrigger);
    }
    
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        
        if (R.id.assistant_share_tips == viewId) {

            // Marks that the share dialog was opened, so onDestroy leaves the share cooldown state
            // as it is.
            mHasOpenShareDialogRequest = true;
            
            showPopup();
            finish();
        } else if (R.id.assistant_share_disable == viewId) {
            ShareManager.getInstance(mContext).userDisable();
            // Disabling through the user counts as declining, so onDestroy still runs the cooldown
            // reset.
            mHasOpenShareDialogRequest = false;
            
            finish();
        } else if (R.id.assistant_share_close == viewId) {
            mHasOpenShareDialogRequest = false;
            finish();
        }
    }
}
