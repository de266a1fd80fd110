/*
 * Shows a warning screen for an intercepted dialer code, built from the extras on the launching
 * intent. The boolean PARAM_USSD_TYPE extra picks either the destructive text or the plain
 * detection text. The PARAM_USSD_DATA string is cleaned and inserted into that text, and the OK
 * button only closes the screen.
 */
package com.zenrivio.dialerprotection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.intel.android.debug.Tracer;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.resources.R;

/**
 * Dialog to warn the users about a detected USSD code.
 */
public class LockedDialer extends BaseActivity {

    /**
     * Defines the parameter name marking the test intent.
     */
    public static final String PARAM_TYPE = "mfe_param_type";
    /**
     * Defines the parameter name for whether the USSD code is destructive.
     */
	
    public static final String PARAM_USSD_TYPE = "ussd_type";
    /**
     * Defines the parameter name for USSD data.
     */
    public static final String PARAM_USSD_DATA = "ussd_data";

    /**
     * Defines the parameter name for USSD action.
     */
    public static final String PARAM_USSD_ACTION = "ussd_action";

    private String mData = "";

    public LockedDialer() {
        super(2147483622);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this call comes ahead
        // of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock);

        try {
            final Intent intent = getIntent();

            final boolean destructiveType = intent.getBooleanExtra(PARAM_USSD_TYPE, false);
            final String reason;

            if (destructiveType) {
                reason = getString(R.string.destructive_detection_text);
            } else {
                reason = getString(R.string.detection_text);
            }

            mData = intent.getStringExtra(PARAM_USSD_DATA);

            // The tel: prefix is dropped, each %23 becomes #, and the result replaces %1 in the
            // text; for example, tel:*123%23 is shown as *123#.
            final String details = reason.replace("%1", mData.replace("%23", "#").replace("tel:", ""));
            final TextView detailsText = (TextView) findViewById(R.id.vsm_details);
            detailsText.setText(details);

            final OnClickListener l = new OnClickListener() {
                public void onClick(final View v) {
                    LockedDialer.this.finish();
                }
            };

            findViewById(R.id.id_lock_ok).setOnClickListener(l);
        } catch (final Throwable tr) {
            // A missing data extra leaves mData null, so the replace throws. Like any other
            // failure here it is only logged, and the layout stays on screen without details or a
            // click listener.
            Tracer.e("LockedDialer", "onCreate()", tr);
        }

        return;
    }
}
