/*
 * Registers itself with the license manager in initialize and calls updateComponent at that point
 * and on each license change. clearUserData does nothing.
 */
package com.zenrivio.mc;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.component.Component;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;

public class MCComponent implements Component, LicenseObserver
{
  private Context mContext;

  public MCComponent(final Context context, final AttributeSet attrs) {
    // Keeps the application context rather than the context passed in.
    mContext = context.getApplicationContext();
  }

  private void updateComponent() {
   
  }

  @Override
  public void clearUserData() {
  }

  @Override
  public void initialize() {
    new LicenseManagerDelegate(mContext).registerLicenseObserver(this);
    updateComponent();
  }

  @Override
  public void onLicenseChanged() {
    updateComponent();
  }

}
