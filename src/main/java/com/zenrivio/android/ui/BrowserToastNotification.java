package com.zenrivio.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;

/**
 * Shows a one-off toast naming the product, then finishes at once, so the activity never stays on
 * screen.
 */
public class BrowserToastNotification  extends BaseActivity {

    public BrowserToastNotification() {
        super(2147483622);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            // The toast gets the application context rather than this activity, which is finished
            // straight after show().
            Context context = getApplicationContext();
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.sa_browser_toast_layout,
                    (ViewGroup) findViewById(R.id.toast_layout_root));

            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(getString(R.string.sa_browser_notification, Product.getString(this, "product_name")));

            Toast toast = new Toast(context);
            // Spans the full width at the bottom, raised 8 pixels from the edge.
            toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 8);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();

            finish();
        }
    }
}
