/*
 * Fills a security report entry with two lifetime totals read from StateManager: memory freed and
 * threats removed. onInitializeAttributes sets the layout; after the base class inflates it,
 * onCreateView writes both values into their text views and skips any view that is missing.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.utils.format.SizeFormatter;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

public class MetricsReportFragment extends SecurityReportEntryFragment {

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.metrics_report_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        TextView memoryFreed = (TextView)view.findViewById(R.id.txt_total_memory_freed);
        showMemoryFreed(memoryFreed);

        TextView threadsRemoved = (TextView) view.findViewById(R.id.txt_total_threats_removed);
        showThreatsRemoved(threadsRemoved);
        return view;
    }

    private void showMemoryFreed(TextView textview) {
        StateManager wsStorage = StateManager.getInstance(getActivity());
        if((textview != null) && (wsStorage != null)) {
            long memessage = wsStorage.getTotalMemoryFreed();
            String sizeTxt ;
            // Zero is written as a literal "0 MB". Otherwise the stored figure, taken as
            // megabytes, is converted to bytes for SizeFormatter, so 3 becomes 3 * 1024 * 1024 =
            // 3145728 bytes.
            if (memessage == 0) {
                sizeTxt = "0 MB";
            } else {
                sizeTxt = SizeFormatter.formatSize(getActivity(), memessage * 1024 * 1024);
            }
            textview.setText(sizeTxt);
        }
    }

    private void showThreatsRemoved(TextView textview) {
        StateManager wsStorage = StateManager.getInstance(getActivity());
        if((textview != null) && (wsStorage != null)) {
            // The empty-string prefix turns the count into text, so setText shows the number
            // itself.
            textview.setText("" + wsStorage.getTotalThreatsRemoved());
        }
    }
}
