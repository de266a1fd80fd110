/*
 * Shows the PIN prompt for a locked app, with that app's icon and label taken from the launching
 * intent. The package name and optional resolve info come from extras, both in onCreate and in
 * onNewIntent, which reuses the same instance for another app. A verified PIN unlocks the package
 * through AppLockFacade and sets mbUnlocked. Leaving the screen without unlocking triggers a
 * recheck on pause, and cancel goes to the home screen.
 */
package com.zenrivio.applock.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.applock.AppLockFacade;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.pinmanager.AskPinActivity;
import com.zenrivio.resources.R;
import com.zenrivio.utils.AppIconHelper;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.StringUtils2;

public class AppLocked extends AskPinActivity {
    
    static class ViewHolder {
        TextView text;
        ImageView image;
    }
    
    ViewHolder mView = null;
    LayoutInflater mInflater;
    String mAppName = null;
    Drawable mAppIcon = null;
    /**
     * True only after onPinVerified; onCreate and onNewIntent clear it for each new target.
     */
    boolean mbUnlocked = false;
    
    public static final String TAG = "AppLocked";
    public static final String INTENT_EXTRA_PKG_NAME = "com.zenrivio.pinmanager.MainMenuPinActivity.pkgName";
    public static final String INTENT_EXTRA_RESOLVEINFO = "com.zenrivio.applock.resolveinfo";
    
    @Override
    public void onCancelled() {
        onCancelPinEntry();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflater, holder, app name and icon are all set before the parent's onCreate.
        // getContentView returns null while mView is null, and it reads the name and icon.
        mInflater = LayoutInflater.from(this);
        mView = new ViewHolder();
        setCancelButtonEnabled(true);
        setSubmitButtonText(getString(R.string.al_btn_enter));
        final Intent intent = getIntent();
        mPackageName = intent.getStringExtra(INTENT_EXTRA_PKG_NAME);
        loadAppInfo(intent);
        mbUnlocked = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
      super.onDestroy();
      // After this, getContentView returns null instead of inflating.
      mView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!mbUnlocked) {
            // still locked and not finishing: check the lock again
            if (!isFinishing()) {
                AppLockFacade.getInstance(AppLocked.this).recheck();
            }
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // Reloads the name and icon for the new package and clears the unlocked flag, so a PIN
        // verified for an earlier app does not carry over.
        mPackageName = intent.getStringExtra(INTENT_EXTRA_PKG_NAME);
        loadAppInfo(intent);
        mbUnlocked = false;
        super.onNewIntent(intent);
    }

    @Override
    public AlertDialog forgotPinPopup() {
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        String message = getString(R.string.ws_send_reset_pin_message_for_locked_app);
        // Stays empty when the config call throws UseConfigSpecificMethod, and that empty value
        // then fills the placeholder.
        String url = "";
        try {
            url = ConfigManager.getInstance(this).getConfig(
                    ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
        } catch (UseConfigSpecificMethod e) {
            // ignore
        }
        String[] values = new String[1];
        values[0] = url;
        message = StringUtils2.formatPlaceholders(message, values);
        b.setTitle(R.string.forgot_pin).setMessage(message).setBtnPaneOrientation(0)
        .setNegativeButton(R.string.btn_close, 1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return b.create();
    }

    @Override
    public View getContentView() {
        View view = null;
        
        if(mView != null) {
            // Inflated without a parent, and the holder is stored as the view's tag.
            view = mInflater.inflate(R.layout.applock_askpin, null);
            mView.image = (ImageView) view.findViewById(R.id.al_appicon);
            mView.image.setImageDrawable(mAppIcon);
            
            mView.text = (TextView) view.findViewById(R.id.al_title);
            mView.text.setText(getString(R.string.al_title, mAppName));
            view.setTag(mView);
        }
        return view;
    }
    
    void loadAppInfo(Intent intent) {
        
        final PackageManager pm = getPackageManager();
        // The label comes from the resolve info extra when present, otherwise from the installed
        // package; if neither gives one, mAppName is left as it was. The icon is always looked up
        // by package name.
        ResolveInfo info = intent.getParcelableExtra(INTENT_EXTRA_RESOLVEINFO);
        if (null != info) {
            mAppName = info.loadLabel(pm).toString();
        } else {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(mPackageName,
                        PackageManager.GET_ACTIVITIES);
                if (null != packageInfo) {
                    mAppName = packageInfo.applicationInfo.loadLabel(pm)
                            .toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // log only; the app name stays unset
                Logger.error(TAG, "Exception", e);
            }
        }
        mAppIcon = AppIconHelper.getAppIcon(getApplicationContext(), mPackageName);
    }

    @Override
    public void onPinVerified() {
        // Marks the package unlocked, and setting mbUnlocked stops onPause from asking for a
        // recheck.
        AppLockFacade.getInstance(AppLocked.this).unlock(mPackageName);
        mbUnlocked = true;
    }

    private void onCancelPinEntry() {
        // Sends the user to the home screen instead of returning to the locked app.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }
}
