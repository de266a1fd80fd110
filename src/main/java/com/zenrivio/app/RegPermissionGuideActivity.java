/*
 * Walks the user through granting permissions for registration before the wrapped "intent" extra
 * is launched. updateViews asks PermissionConfig which permission groups still need checking; if
 * there are none, it launches the wrapped intent and finishes with RESULT_OK, and otherwise it
 * fills in the title, description and one row per group. Continue requests the permissions, and
 * the outcome goes through handlePermissionResult to a listener that either proceeds or redraws
 * the guide in retry mode. Cancel either ends with RESULT_CANCELED or, when no permission is
 * required, runs the same result check with every result false. The activity's result stays
 * RESULT_CANCELED unless a path sets RESULT_OK.
 */
package com.zenrivio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.registration.storage.PermissionConfig;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;

import java.util.HashMap;

public class RegPermissionGuideActivity extends BaseActivity implements ActionBarPluginExclusion {

    /**
     * Map a permission group name to its row label and icon; groups missing from a map keep the
     * layout's default text or image.
     */
    private static final HashMap<String, Integer> LABELS = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> IMAGES = new HashMap<String, Integer>();
    static {
        LABELS.put(Manifest.permission_group.CONTACTS, R.string.permission_contacts);
        LABELS.put(Manifest.permission_group.CAMERA, R.string.permission_camera);
        LABELS.put(Manifest.permission_group.LOCATION, R.string.permission_location);
        LABELS.put(Manifest.permission_group.SMS, R.string.permission_SMS);
        LABELS.put(Manifest.permission_group.STORAGE, R.string.permission_storage);
        LABELS.put(Manifest.permission_group.PHONE, R.string.permission_phone);

        IMAGES.put(Manifest.permission_group.CONTACTS, R.drawable.ic_contacts);
        IMAGES.put(Manifest.permission_group.CAMERA, R.drawable.ic_camera);
        IMAGES.put(Manifest.permission_group.LOCATION, R.drawable.ic_location);
        IMAGES.put(Manifest.permission_group.SMS, R.drawable.ic_sms);
        IMAGES.put(Manifest.permission_group.STORAGE, R.drawable.ic_storage);
        IMAGES.put(Manifest.permission_group.PHONE, R.drawable.ic_phone);
    }

    public static final int DIALOG_ERROR_NO_PERMISSION = 5;
    private Button mStartBtn = null;
    private TextView mCancelView = null;
    private TextView mTitleView = null;
    private TextView mDescView = null;
    private TextView mSummaryView = null;
    private ViewGroup mPermissionsView = null;
    private ViewGroup mPermissionGuideView = null;
    private View mContentView = null;
    private String[] mPermissions;
    private Intent mExtraIntent = null;
    private String mTitle;
    private String mDescription;
    private String mSummary;
    private String mTrigger;
    private GrantPermissionListener mGrantPermissionListener;

    /**
     * The grant/ungrant decision made in handlePermissionResult; onCreate supplies the only
     * implementation.
     */
    private interface GrantPermissionListener {
        void onGrant(int grantedCount);
        void onUnGrant();
    }
    /**
     * INVISIBLE rather than GONE keeps the guide's space in the layout while the system permission
     * prompt is up.
     */
    private void animaHideGuide() {
        mPermissionGuideView.setVisibility(View.INVISIBLE);
    }

    private void animaShowGuide() {
        mPermissionGuideView.setVisibility(View.VISIBLE);

    }

    private void fillViews() {

        if(!TextUtils.isEmpty(mTitle)){
            mTitleView.setText(mTitle);
            mTitleView.setVisibility(View.VISIBLE);
        }else{
            mTitleView.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(mDescription)){
            mDescView.setText(mDescription);
            mDescView.setVisibility(View.VISIBLE);
        }else{
            mDescView.setVisibility(View.GONE);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // Cleared first because updateViews can run again on retry, which would otherwise stack
        // duplicate rows.
        mPermissionsView.removeAllViews();
        for(String permission : mPermissions){

            Integer label = LABELS.get(permission);
            Integer icon = IMAGES.get(permission);

            View view = inflater.inflate(R.layout.permission_guide_item, mPermissionsView, false);
            mPermissionsView.addView(view);

            TextView labelView = (TextView)view.findViewById(R.id.lable);
            if(label != null){
                labelView.setText(label);
            }

            ImageView iconView = (ImageView)view.findViewById(R.id.image);
            if(icon != null){
                iconView.setImageResource(icon);
            }

        }

        if(!TextUtils.isEmpty(mSummary)){
            mSummaryView.setText(mSummary);
            mSummaryView.setVisibility(View.VISIBLE);
        }else{
            mSummaryView.setVisibility(View.GONE);
        }
    }

    /**
     * allPermissions/allGrantResult decide the outcome and permissions/grantResult are only
     * reported, while permissions.length becomes the count passed to onGrant.
     */
    private void handlePermissionResult(GrantPermissionListener listener,
            String[] allPermissions, boolean[] allGrantResult,
			String[] permissions, boolean[] grantResult) {

		PermissionUtil.sendEventReport(this.getApplicationContext(), "Registration", permissions, grantResult);
		
        boolean isGrant = true;

        // Only required permissions can block, and the loop stops at the shorter array; e.g. [A
        // required, B optional] with [true, false] still grants, while [false, true] calls
        // onUnGrant.
        for(int i=0; i<allPermissions.length && i<allGrantResult.length; i++){
            if(PermissionConfig.getPermissionConfig(allPermissions[i]).isRequired(this)){
                if(!allGrantResult[i]){
                    isGrant = false;
                }
            }
        }

        if(listener != null){
            if(isGrant){
                listener.onGrant(permissions.length);
            }else{
                listener.onUnGrant();
            }
        }
    }

    /**
     * The full permission list is requested, not only the ungranted ones; the pre-request report
     * sends the ungranted subset with null results.
     */
    private void requestRegPermissions(final GrantPermissionListener listener){

        final String[] permissions = PermissionConfig.getPermissions2Check(this);
		PermissionUtil.sendEventReport(this.getApplicationContext(),
				"Registration",
				PermissionUtil.getUngrantedPermissions(this.getApplicationContext(), permissions),
				null);

        requestPermissions(permissions,
            new PermissionResult() {
                // The callback forwards both the full request/result pair and the granted pair
                // unchanged.
                public void onRequestPermissionsResult(String[] permissions, boolean[] grantResults,
						String[] grantedPermissions, boolean[] grantedResults) {
                    handlePermissionResult(listener, permissions, grantResults,
							grantedPermissions, grantedResults);
                }
            });
    }

    private void updateViews(boolean isRetry){
        // Reloaded on every call, so a retry lists only the groups that still need checking.
        mPermissions = PermissionConfig.getPermissionGroups2Check(this);
        // With nothing left to ask, the flow goes straight to the wrapped intent with RESULT_OK.
        if (mPermissions == null || mPermissions.length == 0) {
            startActivity(mExtraIntent);
            setResult(Activity.RESULT_OK,  getIntent());
            finish();
            return;
        }

        // On retry, mTrigger keeps its first-pass value; only the title and description change.
        if(isRetry){
            mTitle = getString(R.string.ws_activation_permission_retry_title);

            if(mPermissions.length > 1){
                mDescription = getString(R.string.ws_activation_permission_retry_description);
            }else{
                mDescription = getString(R.string.ws_activation_permission_retry_description_one);
            }

        }else{
            mTitle = getString(R.string.ws_activation_permission_title);

            String[] permissions = PermissionConfig.getRequiredPermissions2Check(this);
            // Any still-required permission selects the mandatory wording and the "Force
            // Registration" trigger; otherwise the text reads as optional.
            if(permissions.length > 0){
                mTrigger = "Force Registration";

                if(mPermissions.length > 1){
                    mDescription = getString(R.string.ws_activation_permission_description_mandatory);
                }else{
                    mDescription = getString(R.string.ws_activation_permission_description_mandatory_one);
                }
            }else{
                mTrigger = "Frictionless FTUE";

                if(mPermissions.length > 1){
                    mDescription = getString(R.string.ws_activation_permission_description);
                }else{
                    mDescription = getString(R.string.ws_activation_permission_description_one);
                }
            }
        }

        mPermissionGuideView.setVisibility(View.VISIBLE);
        // Listeners are set again on each call, replacing the earlier ones instead of adding to
        // them.
        if(mStartBtn != null){
            mStartBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    requestRegPermissions(mGrantPermissionListener);
                    animaHideGuide();
                }

            });                    	
        }

        if(mCancelView != null){
            mCancelView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            mCancelView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                	try {
                    String[] requiredPermissions = PermissionConfig.getRequiredPermissions2Check(RegPermissionGuideActivity.this);
                    // While a required permission remains, cancelling ends the flow with
                    // RESULT_CANCELED.
                    if(requiredPermissions.length > 0){
                        setResult(Activity.RESULT_CANCELED, getIntent());
                        finish();
                    }else{
                        //Service items in this category aren't require, So if user cancel them,
                        //we can continue the logic as the user grant them.
                        String[] permissions = PermissionConfig.getPermissions2Check(RegPermissionGuideActivity.this);
                        // A new boolean array is all false, so the outcome rests only on
                        // isRequired; if no listed permission's config reports required, onGrant
                        // runs with a count of 0.
                        handlePermissionResult(mGrantPermissionListener, permissions, new boolean[permissions.length], new String[0], new boolean[0]);
                    }
                	} catch (Exception ex) {
                		Logger.error("RegPermissionGuideActivity", "error", ex);
                		setResult(Activity.RESULT_CANCELED, getIntent());
    					finish();	
                	}
                }
            });
        }

        animaShowGuide();
        fillViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before the content is set, which happens later in setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Set first, so leaving by back or by an error counts as cancelled unless RESULT_OK is set
        // later.
        setResult(Activity.RESULT_CANCELED, getIntent());

        // On recreation from saved state, the activity relaunches its own intent with CLEAR_TOP
        // and SINGLE_TOP.
        if(savedInstanceState != null){
            Intent intent = getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        mExtraIntent = getIntent().getParcelableExtra("intent");

        setContentView(R.layout.permission_guide);
        mPermissionsView = (ViewGroup)findViewById(R.id.permissions);

        mStartBtn = (Button)findViewById(R.id.permission_centerBtn);
        mStartBtn.setText(R.string.ws_btn_continue_free);
        mCancelView = (TextView)findViewById(R.id.permission_cancelBtn);

        mTitleView = (TextView)findViewById(R.id.permission_title);
        mDescView = (TextView)findViewById(R.id.permission_desc);
        mSummaryView = (TextView)findViewById(R.id.permission_summary);

        mContentView = findViewById(R.id.permission_guide_content_view);
        mPermissionGuideView = (ViewGroup)findViewById(R.id.permission_guide);

        // The empty click listeners make these views clickable, so taps on them are consumed and
        // do not reach the views behind them.
        if(mContentView != null){
            mContentView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                }
            });
        }

        if(mPermissionGuideView != null){
            mPermissionGuideView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                }
            });
        }

        mGrantPermissionListener = new GrantPermissionListener() {

            @Override
            public void onGrant(int grantedCount) {
                startActivity(mExtraIntent);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }

            @Override
            public void onUnGrant() {
                // A refusal redraws the guide in retry mode, so the user can ask again or cancel.
                updateViews(true);
            }
        };

        // Must run before the first screen report, since it sets mTrigger, which stays null if
        // updateViews finishes early.
        updateViews(false);
        
        // Sends two screen reports: one with this screen's own trigger and one with the "Trigger"
        // extra of the wrapped intent, each replaced by an empty string when null.
        PermissionUtil.sendScreenReport(this.getApplicationContext(), mTrigger != null ? mTrigger : "");
        String trigger = mExtraIntent.getStringExtra("Trigger");
        PermissionUtil.sendScreenReport(this.getApplicationContext(), trigger != null ? trigger : "");
    }
}
