/*
 * Call-blocking feature entry that asks for the component's runtime permissions and shows a guide
 * screen first when some are missing. onRequestPermission collects the permissions, which are none
 * on devices without telephony, and filters them down to the ungranted ones. If any remain, it
 * starts the guide activity for a result; if none remain, it requests straight away. After the
 * guide, only an OK result routed through onActivityResult leads to the actual request. The title
 * string also depends on the platform level.
 */
package com.zenrivio.csf.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import com.intel.android.log.Logger;
import com.zenrivio.csf.CSFComponent;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;

 public class CSFFeatureFragment
   extends FeatureFragment
 {
   /**
    * Request code that ties the guide activity's result back to onActivityResult.
    */
   private static final int REQ_CODE_SHOW_PERMISSION_TIP = 123;
   
   
   private boolean hasTelephonyFeature(Context ctx)
   {
     TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
     PackageManager pm = ctx.getPackageManager();
     // Telephony counts as absent only when the phone type is 0 and the package manager is null or
     // does not report the telephony feature; either sign of telephony alone keeps the result
     // true.
     if ((tm.getPhoneType() == 0) && ((pm == null) || (!pm.hasSystemFeature("android.hardware.telephony")))) {
       return false;
     }
     return true;
   }
   
   private boolean showPermissionTipPopup(String[] permissions) {
     boolean bool;
     // Null or empty input starts nothing and returns false, which makes onRequestPermission
     // request directly.
     if ((permissions != null) && (permissions.length != 0)) {
       Bundle bundle = new Bundle();
       bundle.putString("title", getString(R.string.csf_permission_tutorial_title));
       // Chooses the plural or the single-permission description by the number of ungranted
       // permissions.
       if (permissions.length > 1) {
         bundle.putString("description", getString(R.string.csf_permission_tutorial_desc));
       } else {
         bundle.putString("description", getString(R.string.csf_permission_tutorial_desc_one));
       }
       bundle.putStringArray("permissions", permissions);
       bundle.putString("Trigger", "Block Calls");
       Intent intent = new Intent("mcafee.intent.action.permission_guide");
       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       intent.putExtras(bundle);
       startActivityForResult(intent, REQ_CODE_SHOW_PERMISSION_TIP);
       bool = true;
     } else {
       bool = false;
     }
     return bool;
   }
   
   public String[] getPermissions()
   {
     String[] result = null;
     
      // Returns null when the fragment is detached or the device lacks telephony, so callers must
      // accept null.
      if (getActivity() != null) {
         Context ctx = getActivity().getApplicationContext();
         if (hasTelephonyFeature(ctx)) {
          result = CSFComponent.getPermissions(ctx);
         }
      }
    
      return result;
   }
   

   @Override
	public String getTrigger() {
		 
			return "Block Calls";
	
	}
   public void onActivityCreated(Bundle savedInstanceState)
   {
     super.onActivityCreated(savedInstanceState);
     setBackgroundResource(R.drawable.bg_entry_last);
   }
   
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
     super.onActivityResult(requestCode, resultCode, data);
     // Other request codes and non-OK results are ignored; a failing request is logged rather than
     // thrown.
     if ((requestCode == REQ_CODE_SHOW_PERMISSION_TIP) && (resultCode == Activity.RESULT_OK)) {
       try {
         requestPermission();
       } catch (Exception e) {
         Logger.log(TAG, "request permission failed", e);
       }
     }
   }
   
   protected void onInitializeAttributes(Context ctx)
   {
     super.onInitializeAttributes(ctx);
     // Below API level 19 the plain module name is used; from 19 on, the with_no_sms variant is
     // used.
     if (Build.VERSION.SDK_INT < 19) {
       mAttrTitle = ctx.getString(R.string.csf_module_name);
     } else {
       mAttrTitle = ctx.getString(R.string.csf_module_name_with_no_sms);
     }
   }
 
   protected void onRequestPermission() {
     String[] permissions = getPermissions();
     FragmentActivity activity = getActivity();
     // With no activity nothing happens; requestPermission runs only when the popup was not shown,
     // meaning no ungranted permissions were found.
     if ((activity != null) && (!showPermissionTipPopup(PermissionUtil.getUngrantedPermissions(activity, permissions)))) {
       requestPermission();
     }
   }
   
   private static final String TAG = "CSFFeatureFragment";
 }
