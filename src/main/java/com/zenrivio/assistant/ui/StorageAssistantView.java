/*
 * An assistant icon view that shows internal storage usage as a percent label. Tapping it opens
 * the storage cleanup screen when both external storage permissions are held. Otherwise it asks
 * the relayout handler to switch to the storage permission view.
 */
package com.zenrivio.assistant.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.floatingwindow.AbsFeatureIconView;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.resources.R;
import com.zenrivio.sc.utils.InternalStorageUsage;
import com.zenrivio.utils.PermissionUtil;

public class StorageAssistantView extends AbsFeatureIconView  {
    private static final String TAG = "StorageAssistantView";
    public StorageAssistantView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.assistant_storage_view, this);
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both read and write permissions are required. If either is missing, the
                // permission view is shown when a relayout handler exists; with no handler the tap
                // does nothing.
                if (PermissionUtil.hasSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                        && PermissionUtil.hasSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					intent.setAction("com.zenrivio.assistant.ui.SCMainActivity");
					// The action is marked done before the activity starts and this view finishes.
					if (mRelayoutHandler != null) {
					mRelayoutHandler.setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
					}
					startActivityAndFinish(getContext(), intent);
					reportEventWidgetAction("Storage Cleanup");
                }else if(mRelayoutHandler != null){
                    mRelayoutHandler.switchView(DetailsWindowManagerImpl.VIEW_NAME_STORAGE_PERMISSION);
                }

            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getContext();
        if (context != null) {
            TextView textView = ((TextView) this.findViewById(R.id.lable));
            // The percentage is read once, on create, and the label is not refreshed while the
            // view is shown.
            int storageUsedPercentage = InternalStorageUsage.getUsagePercentage(context);
            textView.setText(context.getString(R.string.assistant_storage_label_percent, storageUsedPercentage));
        }
    }

    @Override
    protected String getFeatureURI() {
        Context ctx = getContext();
        // Returns an empty URI when no context is attached.
        String featureURI = (ctx != null) ? ctx.getString(R.string.feature_sc) : "";
        return featureURI;
    }

}
