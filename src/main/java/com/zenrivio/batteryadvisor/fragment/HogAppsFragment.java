/*
 * Inflates a hog-apps pane and sizes its main container to 80% of the display width. onCreateView
 * reads the display width into a field before inflating, and onViewCreated, which runs afterwards,
 * applies it to the container's layout params. The "more" icon gets a click listener with an empty
 * body.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.R;

public class HogAppsFragment extends SubPaneFragment {
    private LinearLayout mLlHogAppsMain;
    private ImageView mIvMore;

    private int width;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Width in pixels, stored so that onViewCreated can size the container after inflation.
        width = wm.getDefaultDisplay().getWidth();

        return inflater.inflate(R.layout.fragment_hog_apps_main, container, false);
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLlHogAppsMain = (LinearLayout) view.findViewById(R.id.ll_hog_apps_main);
        ViewGroup.LayoutParams params =  mLlHogAppsMain.getLayoutParams();

        // 80% of the display width, truncated by the cast: 1080 px gives 864.
        params.width = (int)(width * 0.8);
        mLlHogAppsMain.setLayoutParams(params);
        mIvMore = (ImageView) view.findViewById(R.id.iv_hog_apps_more);
        mIvMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }
}
