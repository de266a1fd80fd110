/*
 * Shows the security report page: a fixed title, a summary line holding the report's start time
 * formatted by DateUtils2, and a button back to the main screen. onInitializeAttributes records
 * the context, feature id and layout. onViewCreated fills in the texts and wires the button, which
 * opens the main screen with the home_screen action and then finishes this page.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.DateUtils2;

public class SecurityReportFragment extends SubPaneFragment {
    private Context context;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView label = view.findViewById(R.id.pageTitle);
        label.setText(R.string.menu_security_report);
        long lastReportTime =
                StateManager.getInstance(getContext()).getSecurityReportStartTime();
        final String formattedTime =
                DateUtils2.formatDateTime(getContext(), lastReportTime);
        label = view.findViewById(R.id.pageSummary);
        // The formatted start time fills the placeholder in the security_report_summary string.
        label.setText("" + getResources().getString(R.string.security_report_summary, formattedTime));

        Button control = view.findViewById(R.id.btn_to_main_menu);
        // The button is optional in the layout; when it is absent, no handler is set.
        if (control != null) {
            control.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // context comes from onInitializeAttributes, so this handler relies on that
                    // having run first.
                    Intent intent =
                            new Intent(InternalIntent.get(context, "mcafee.intent.action.mainscreen"));
                    intent.putExtra("main_screen_action", "home_screen");
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        this.context = context;
        mAttrFeature = context.getString(R.string.feature_ar);
        mAttrLayout = R.layout.security_report;
    }
}
