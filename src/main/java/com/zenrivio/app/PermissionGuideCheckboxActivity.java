/*
 * Shows a checklist of the permissions a caller asks for and lets the user grant them, finishing
 * with RESULT_OK once every requested one is held. onCreate reads the request from the launch
 * intent extras, drops runtime permissions already granted, and closes at once when nothing is
 * left. setupViews then adds one row per request, each row's view id taken from itemIds.
 * checkPermissionsGranted re-tests every request, ticks the matching rows and enables or disables
 * the proceed button; it runs on every onStart, so coming back from a settings screen can close
 * the activity by itself. A monitor-policy listener, registered in onCreate and removed in
 * onDestroy, relaunches the guide when the policy changes.
 */
package com.zenrivio.app;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarHost;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.MonitorProvider;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.resources.R;
import com.zenrivio.widget.CheckBox;
import com.ixsarix.utils.StringUtils2;

import java.util.HashMap;
import java.util.Map;

public class PermissionGuideCheckboxActivity extends BaseActivity implements View.OnClickListener,ActionBarHost {
    /**
     * The three maps use the same ten keys: four fixed labels for special access and six Android
     * permission-group names. textResIds and iconResIds give each row its label and icon.
     */
    private static final HashMap<String,Integer> textResIds = new HashMap<String,Integer>();
    private static final HashMap<String,Integer> iconResIds = new HashMap<String,Integer>();
    /**
     * Gives each row its view id; onClick and setCheckBoxChecked find rows by these numbers, e.g.
     * "Draw Over Apps" maps to 2, the case that opens overlay settings. Ids must stay distinct,
     * since findViewById returns the first match.
     */
    private static final HashMap<String,Integer> itemIds = new HashMap<String,Integer>();
    /**
     * Ids for the remaining rows; Accessibility and Draw Over Apps use the literals 1 and 2
     * instead.
     */
    private static final Integer CONTACTS_ID = 3;
    private static final Integer CAMERA_ID = 4;
    private static final Integer LOCATION_ID = 5;
    private static final Integer SMS_ID = 6;
    private static final Integer STORAGE_ID = 7;
    private static final Integer PHONE_ID = 8;
    private static final Integer MODIFY_SETTINGS_ID = 9;
    private static final Integer USAGE_ACCESS_ID = 10;
    private Button proceedButton = null;
    private TextView cancelView = null;
    private TextView titleView = null;
    private TextView descriptionView = null;
    private TextView summaryView = null;
    private ViewGroup itemContainer = null;

    /**
     * Request flags read from the launch intent; each true flag adds one row in setupViews and one
     * check in checkPermissionsGranted.
     */
    private boolean usageAccess;
    private boolean accessibilityAccess;
    private Intent launchIntent = null;
    /**
     * Permission-group names that still held at least one ungranted permission at launch, one row
     * each; stays null when the permissions extra is absent or the filter returns null.
     */
    private String[] permissionGroups;
    private String titleText;
    private String descriptionText;
    private String summaryText;
    private boolean modifySystemSettings;
    private boolean drawOverApps;

    static{
        textResIds.put("Accessibility", R.string.permission_accessibility);
        textResIds.put("Draw Over Apps", R.string.permission_draw_over_apps);
        textResIds.put("Modify System Settings", R.string.permission_modify_system_settings);
        textResIds.put("App Usage", R.string.permission_usage_acces);
        textResIds.put(Manifest.permission_group.CONTACTS, R.string.permission_contacts);
        textResIds.put(Manifest.permission_group.CAMERA, R.string.permission_camera);
        textResIds.put(Manifest.permission_group.LOCATION, R.string.permission_location);
        textResIds.put(Manifest.permission_group.SMS, R.string.permission_SMS);
        textResIds.put(Manifest.permission_group.STORAGE, R.string.permission_storage);
        textResIds.put(Manifest.permission_group.PHONE, R.string.permission_phone);

        iconResIds.put("Accessibility", R.drawable.ic_accessibility);
        iconResIds.put("Draw Over Apps", R.drawable.draw_over_apps);
        iconResIds.put("Modify System Settings", R.drawable.ic_menu_drawer_settings);
        iconResIds.put("App Usage", R.drawable.ic_onboarding_appusage);
        iconResIds.put(Manifest.permission_group.CONTACTS, R.drawable.ic_contacts);
        iconResIds.put(Manifest.permission_group.CAMERA, R.drawable.ic_camera);
        iconResIds.put(Manifest.permission_group.LOCATION, R.drawable.ic_location);
        iconResIds.put(Manifest.permission_group.SMS, R.drawable.ic_sms);
        iconResIds.put(Manifest.permission_group.STORAGE, R.drawable.ic_storage);
        iconResIds.put(Manifest.permission_group.PHONE, R.drawable.ic_phone);

        itemIds.put("Accessibility", 1);
        itemIds.put("Draw Over Apps", 2);
        itemIds.put("Modify System Settings",MODIFY_SETTINGS_ID);
        itemIds.put("App Usage",USAGE_ACCESS_ID);
        itemIds.put(Manifest.permission_group.CONTACTS,CONTACTS_ID);
        itemIds.put(Manifest.permission_group.CAMERA,CAMERA_ID);
        itemIds.put(Manifest.permission_group.LOCATION,LOCATION_ID);
        itemIds.put(Manifest.permission_group.SMS,SMS_ID);
        itemIds.put(Manifest.permission_group.STORAGE,STORAGE_ID);
        itemIds.put(Manifest.permission_group.PHONE, PHONE_ID);
    }

    private View createItemView(String key) {
        // Inflated against itemContainer with attachToRoot false, so layout params come from the
        // container while setupViews adds the view itself.
        View item = LayoutInflater.from(this).inflate(R.layout.permssion_guide_checkbox_item,itemContainer,false);
        // Precondition: key must be in itemIds; a missing key yields null, and unboxing it to int
        // throws NullPointerException.
        item.setId(itemIds.get(key));
        item.setOnClickListener(this);
        TextView text = (TextView)item.findViewById(R.id.lable);
        Integer resId = textResIds.get(key);
        // Text and icon are optional; a key without an entry keeps the layout's default.
        if(resId != null){
            text.setText((int)resId);
        }

        ImageView icon = (ImageView)item.findViewById(R.id.image);
        resId = iconResIds.get(key);
        if(resId != null){
            icon.setImageResource((int)resId);
        }
        return item;
    }

    private void setCheckBoxChecked(int resId,boolean Checked){
        // Valid only for rows that setupViews has added; otherwise findViewById returns null and
        // the next line throws.
        View layout = findViewById(resId);
        CheckBox checkBox = (CheckBox)layout.findViewById(R.id.cb_permission_guide);
        checkBox.setChecked(Checked);
    }

    private boolean checkPermissionsGranted(){
        // Every check runs even after one fails, so all visible checkboxes are refreshed on each
        // call.
        boolean ret = true;
        if(modifySystemSettings){
            if(!PermissionUtils.canWriteSystemSettings(this)){
                ret = false;
            }else{
                setCheckBoxChecked(MODIFY_SETTINGS_ID,true);
            }
        }

        if(drawOverApps){
            if(!PermissionUtils.canDrawOverlays(this)){
                setCheckBoxChecked(2,false);
                ret = false;
            }else{
                setCheckBoxChecked(2,true);
            }
        }
        if(usageAccess && !PermissionUtils.hasUsageAccess(this)){
            ret = false;
        }
        if(permissionGroups != null){
            // Re-filters the raw permissions extra rather than permissionGroups, so any permission
            // of the original request still ungranted keeps the result false.
            String[] ungranted = PermissionUtils.filterUngrantedPermissions(this, launchIntent.getStringArrayExtra("permissions"));
            if(ungranted != null && ungranted.length != 0){
                ret = false;
            }
        }
        if(accessibilityAccess){
            AppMonitorPolicy appMonitorPolicy = AppMonitorPolicy.getInstance(this.getApplicationContext());
            // Accessibility counts as granted only while the current monitor policy is the
            // accessibility-service policy.
            if(appMonitorPolicy.getCurrentPolicy() != AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE){
                setCheckBoxChecked(1,false);
                ret = false;
            }
            else{
                setCheckBoxChecked(1,true);
            }
        }

        // Proceed is enabled only when everything requested is granted; e.g. drawOverApps true
        // with canDrawOverlays false unticks row 2 and leaves the button off.
        if(!ret){
            proceedButton.setEnabled(false);
        }else{
            proceedButton.setEnabled(true);
        }
        return ret;
    }

    private void showAccessibilityToast(){
        // The app short name fills the toast text's placeholder; with an empty name no toast is
        // shown.
        String appName = this.getString(R.string.app_short_name);
        if (!TextUtils.isEmpty(appName)) {
            String str = StringUtils2.formatPlaceholders(this.getString(R.string.toast_accessibility), new String[] { appName });
            ToastUtils.makeText(this.getApplicationContext(), str, 6000).show();
        }
    }

    /**
     * Rows are added in a fixed order: accessibility, app usage, system settings, each permission
     * group, then draw over apps. Call once, after the views are bound, since each call appends
     * further rows.
     */
    public void setupViews(){
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(descriptionText)) {
            descriptionView.setText(descriptionText);
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        if (accessibilityAccess) {
            itemContainer.addView(createItemView("Accessibility"));
        }

        if (usageAccess) {
            // The usage-access trigger is reported with the raw extra, which may be null.
            String reason = launchIntent.getStringExtra("Trigger");
            PermissionUtils.reportUsageAccessTrigger(this.getApplicationContext(), reason);
            itemContainer.addView(createItemView("App Usage"));
        }

        if(modifySystemSettings){
            itemContainer.addView(createItemView("Modify System Settings"));
        }
        if (permissionGroups != null) {
            for(String perm:permissionGroups){
                itemContainer.addView(createItemView(perm));
            }
        }

        if(drawOverApps){
            itemContainer.addView(createItemView("Draw Over Apps"));
        }

        if(!TextUtils.isEmpty(summaryText)){
            summaryView.setText(summaryText);
            summaryView.setVisibility(View.VISIBLE);
        }
        else{
            summaryView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Row ids come from itemIds: 1 is accessibility and 2 is draw over apps; clicks on the
        // other rows do nothing.
        switch(v.getId()){
            case 1:
                showAccessibilityToast();
                com.zenrivio.monitor.AccessibilityGuide.getInstance(this.getApplicationContext()).launch(true,null);
                break;
            case 2:
                // Overlay settings open only while the permission is missing; when the user comes
                // back, onStart runs the check again.
                if(!PermissionUtils.canDrawOverlays(this)){
                    Intent localIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                    // The package: URI points the settings screen at this app.
                    localIntent.setData(Uri.parse("package:"+this.getPackageName()));
                    startActivityForResult(localIntent, 101);
                    ToastUtils.makeText(this,this.getString(R.string.draw_over_apps_tip),1).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, hence this comes ahead of
        // setContentView.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        super.onCreate(savedInstanceState);

        launchIntent = getIntent();
        String[] permissions = launchIntent.getStringArrayExtra("permissions");
        if (permissions != null) {
            // Only permissions not yet granted are kept, then grouped so that one row covers
            // several permissions of the same group; the group names become permissionGroups.
            String[] filteredPermissions = PermissionUtils.filterUngrantedPermissions(this, permissions);
            if (filteredPermissions != null) {
                Map<String, ?> groupedPermissions = PermissionUtils.groupByPermissionGroup(filteredPermissions, null);
                permissionGroups = groupedPermissions
                        .keySet().toArray(new String[0]);
            }
        }
        accessibilityAccess = launchIntent.getBooleanExtra("accessiblity_access", false);
        modifySystemSettings = launchIntent.getBooleanExtra("modify_system_settings", false);
        drawOverApps = launchIntent.getBooleanExtra("draw_over_other_apps", false);
        usageAccess = launchIntent.getBooleanExtra("usage_access", false);

        // With no special access requested and no ungranted group left there is nothing to show,
        // so the activity closes without setting a result.
        if (!modifySystemSettings && !drawOverApps && !usageAccess && !accessibilityAccess &&(permissionGroups == null || permissionGroups.length == 0)) {
            finish();
            return;
        }

        titleText = launchIntent.getStringExtra("title");
        summaryText = launchIntent.getStringExtra("summary");
        descriptionText = launchIntent.getStringExtra("description");

        // The layout is set only after the early exit, so the view fields below stay null on that
        // path.
        setContentView(R.layout.permission_guide);

        itemContainer = (ViewGroup) findViewById(R.id.permissions);
        proceedButton = (Button)findViewById(R.id.permission_centerBtn);
        cancelView = (TextView) findViewById(R.id.permission_cancelBtn);
        titleView = (TextView) findViewById(R.id.permission_title);
        descriptionView = (TextView) findViewById(R.id.permission_desc);
        summaryView = (TextView) findViewById(R.id.permission_summary);

        setupViews();

        // Proceed sets RESULT_OK only if a fresh check passes, but finishes either way, so an
        // incomplete grant returns without a result set here.
        if (proceedButton != null) {
            proceedButton.setText(R.string.button_proceed_text);
            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(checkPermissionsGranted()){
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            });
        }
        if (cancelView != null) {
            cancelView.setText(R.string.button_notNow_text);
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        String reason = launchIntent.getStringExtra("Trigger");
        // A missing Trigger extra is reported as an empty string.
        PermissionUtils.reportPermissionGuideTrigger(this.getApplicationContext(), (null != reason) ? reason : "");

        // Paired with unregisterListener in onDestroy.
        MonitorProvider.getInstance(getApplicationContext()).registerListener(policyListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Also runs right after onCreate, so a request that is already fully met when shown (e.g.
        // overlay permission held) finishes with RESULT_OK at once.
        if(checkPermissionsGranted()){
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        MonitorProvider.getInstance(getApplicationContext()).unregisterListener(policyListener);
        super.onDestroy();
    }

    /**
     * Field initializers run with the instance, before onCreate, so the registration there gets a
     * non-null listener.
     */
    private MonitorProvider.MonitorProviderListener policyListener = new MonitorProvider.MonitorProviderListener() {
        @Override
        public void onPolicyChanged(AppMonitorPolicy.MonitorPolicy policy) {
            // FLAG_ACTIVITY_CLEAR_TOP closes activities stacked above an existing target instance
            // in the task instead of stacking another copy on top.
            Intent guideIntent = InternalIntent.get(getApplicationContext() ,"mcafee.intent.action.permission_guide_check_box").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(guideIntent);
        }
    };
}
