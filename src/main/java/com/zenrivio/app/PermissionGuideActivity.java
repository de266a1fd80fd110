/*
 * Shows a guide screen listing what the caller still needs the user to grant: runtime permission
 * groups that are not yet granted, plus optional system settings write and draw over other apps
 * access. onCreate reads the request from intent extras, drops permissions already granted, and
 * finishes at once when nothing is left to show. Otherwise it inflates the layout, fills one row
 * per item through fillViews and wires the two buttons. The start button finishes with RESULT_OK,
 * while cancel finishes without setting a result.
 */
package com.zenrivio.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;

import java.util.HashMap;

@SuppressLint("InlinedApi")
public class PermissionGuideActivity extends BaseActivity implements ActionBarPluginExclusion {

	/**
	 * Maps a permission group to the string resource for its row label; a group with no entry gets
	 * no label text.
	 */
	private static final HashMap<String, Integer> LABELS = new HashMap<String, Integer>();
	/**
	 * Distinct group names from the ungranted permissions; null when the intent carried no
	 * permissions array.
	 */
	private String[] mPermissionGroups;
	private boolean mWriteSystemSettings;
	private boolean mDrawOverOtherApps;
	private String mTitle;
	private String mSummary;
	private String mDescription;
	private Button mStartBtn = null;
    private TextView mCancelView = null;
    private TextView mTitleView = null;
    private TextView mDescView = null;
    private TextView mSummaryView = null;
    private ViewGroup mPermissionsView = null;
	private ViewGroup mPermissionGuideView = null;
	private View mContentView = null;
	private Intent mIntent = null;
	private Animation mAnimaShow = null;
	private Animation mAnimaHide = null;

    
    static
    {
        LABELS.put(Manifest.permission_group.CONTACTS,
                R.string.permission_contacts);
        LABELS.put(Manifest.permission_group.CAMERA,
                R.string.permission_camera);
        LABELS.put(Manifest.permission_group.LOCATION,
                R.string.permission_location);
        LABELS.put(Manifest.permission_group.SMS,
                R.string.permission_SMS);
        LABELS.put(Manifest.permission_group.STORAGE,
                R.string.permission_storage);
        LABELS.put(Manifest.permission_group.PHONE,
        		R.string.permission_phone);
    }
    
    /**
     * Maps a permission group to its row icon, with the same keys as LABELS; a group with no entry
     * keeps the item's default image.
     */
    private static final HashMap<String, Integer> IMAGES = new HashMap<String, Integer>();
    static {
        IMAGES.put(Manifest.permission_group.CONTACTS,
                R.drawable.ic_contacts);
        IMAGES.put(Manifest.permission_group.CAMERA,
                R.drawable.ic_camera);
        IMAGES.put(Manifest.permission_group.LOCATION,
                R.drawable.ic_location);
        IMAGES.put(Manifest.permission_group.SMS,
                R.drawable.ic_sms);
        IMAGES.put(Manifest.permission_group.STORAGE,
                R.drawable.ic_storage);
        IMAGES.put(Manifest.permission_group.PHONE,
        		R.drawable.ic_phone);
    }
	
	/**
	 * Inflated against mPermissionsView without attaching, so the row gets that container's layout
	 * params and the caller adds it. A null label or icon leaves the layout's own text or image.
	 */
	private View getItemView(Integer permissionLabel, Integer icon) {
		View layout = LayoutInflater.from(this).inflate(
				R.layout.permission_guide_item, mPermissionsView, false);
        TextView label = (TextView) layout.findViewById(R.id.lable);
        if (permissionLabel != null) {
        	label.setText(permissionLabel);
        }
        ImageView imageView = (ImageView) layout.findViewById(R.id.image);
        if (icon != null) {
        	imageView.setImageResource(icon);
        }
        return layout;
	}
	
	/**
	 * Needs the views found in onCreate, so it must run after setContentView. Rows are added in a
	 * fixed order: permission groups first, then system settings write, then draw over other apps.
	 * Calling it again would append the rows a second time.
	 */
	public void fillViews() {
		// A null or empty title hides its view instead of showing blank text.
		if (!TextUtils.isEmpty(mTitle)) {
			mTitleView.setText(mTitle);
			mTitleView.setVisibility(View.VISIBLE);
		} else {
			mTitleView.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(mDescription)) {
			mDescView.setText(mDescription);
			mDescView.setVisibility(View.VISIBLE);
		} else {
			mDescView.setVisibility(View.GONE);
		}
		
		if (mPermissionGroups != null) {
			for (String groupPermission : mPermissionGroups) {
				Integer label = LABELS.get(groupPermission);
				Integer icon = IMAGES.get(groupPermission);
				View layout = getItemView(label, icon);
				mPermissionsView.addView(layout);
			}
		}
		
		if (mWriteSystemSettings) {
			View layout = getItemView(R.string.permission_write_system_settings, R.drawable.ic_settings);
			mPermissionsView.addView(layout);
		}
		
		if (mDrawOverOtherApps) {
			View layout = getItemView(R.string.ws_lock_permit_draw_over, R.drawable.ic_settings);
			mPermissionsView.addView(layout);
		}
		
		if (!TextUtils.isEmpty(mSummary)) {
			mSummaryView.setText(mSummary);
			mSummaryView.setVisibility(View.VISIBLE);
		} else {
			mSummaryView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Must come before content is set, because Android rejects window features requested after
	    // that.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mIntent = getIntent();
		String[] permissions = mIntent.getStringArrayExtra("permissions");
		if (permissions != null) {
			// Only permissions the app does not hold yet are kept; if this call returns null, no
			// groups are listed.
			permissions = PermissionUtil.getUngrantedPermissions(this, permissions);
			if (permissions != null) {
				// The keys of the group map become the list, so several permissions in one group
				// give a single row.
				mPermissionGroups = PermissionUtil.mapToGroupPermissions(permissions, null).keySet()
						.toArray(new String[0]);
			}
		}
		mWriteSystemSettings = mIntent.getBooleanExtra("modify_system_settings", false);
		mDrawOverOtherApps = mIntent.getBooleanExtra("draw_over_other_apps", false);
		// With nothing left to ask, the activity finishes before any view is set up, so fillViews
		// never runs with null views.
		if (!mWriteSystemSettings && !mDrawOverOtherApps &&  (mPermissionGroups == null || mPermissionGroups.length == 0)) {
			finish();
			return;
		}
		
		mTitle = mIntent.getStringExtra("title");
		mSummary = mIntent.getStringExtra("summary");
		mDescription = mIntent.getStringExtra("description");
		
        setContentView(R.layout.permission_guide);
        mAnimaShow = AnimationUtils.loadAnimation(this, R.anim.popup_bottom_in);
        mAnimaHide = AnimationUtils.loadAnimation(this, R.anim.popup_bottom_out);   
		mPermissionsView = (ViewGroup)findViewById(R.id.permissions);
		
		mStartBtn = (Button) findViewById(R.id.permission_centerBtn);
	        
	        mCancelView = (TextView) findViewById(R.id.permission_cancelBtn);
	        mTitleView = (TextView) findViewById(R.id.permission_title);
	        mDescView = (TextView) findViewById(R.id.permission_desc);
	        mSummaryView = (TextView) findViewById(R.id.permission_summary);
	        mContentView = findViewById(R.id.permission_guide_content_view);
	    	mPermissionGuideView  = (ViewGroup) findViewById(R.id.permission_guide);

	        fillViews();
	        
	        // Each control is optional in the layout, and a missing one is simply not wired.
	        if (mStartBtn != null) {
	            mStartBtn.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	// RESULT_OK tells the caller the user chose to continue; the cancel
	                	// handler below leaves the default result.
	                	PermissionGuideActivity.this.setResult(RESULT_OK);
	                    finish();
	                }
	            });
	        }
	        
	        if (mCancelView != null) {
	            // Sets underline as the only paint flag on the cancel text.
	            mCancelView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
	            mCancelView.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    finish();
	                }
	            });
	        }
	        
	        String trigger = mIntent.getStringExtra("Trigger");
	        // The screen report always receives a non-null trigger.
	        if (trigger == null) trigger = "";
	        PermissionUtil.sendScreenReport(getApplicationContext(), trigger);
	}
}
