/*
 * Shows the page of power-consuming apps, with a summary of how much time could be gained.
 * onViewCreated binds the views, shows the zero-minute summary and reports the screen view, using
 * the trigger source passed in the arguments. Between onResume and onPause the page observes
 * HogAppViewServer. onHogAppsChanged posts each view update through View.post; appCount decides
 * whether the list title and hint or the no-app text is shown, and extendTimeMinute picks the
 * summary, image and hint text.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.utils.UIUtils;
import com.zenrivio.batteryoptimizer.observer.HogAppViewServer;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

public class BOHogAppsPage extends SubPaneFragment implements HogAppViewServer.HogAppViewObserver {
    private final String TAG = "BOHogAppsPage";

    private TextView mTvTotalExtendTime;

    private TextView mNoAppHint;
    private View mLlHogAppsTitle;
    private View mLlHogAppsHint;

    private ImageView mIvHintImage;
    private TextView mTvHintText;

    private TextView mTvSortTips;

    /**
     * Argument key whose string value is sent as the trigger source in the screen report.
     */
    public static String FRAGMENT_SOURCE = "fragment source";

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.fragment_hog_apps_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTvTotalExtendTime = (TextView) view.findViewById(R.id.pageSummary);
        // Zero minutes selects rank_sort_tips7 until the first observer update arrives.
        mTvTotalExtendTime.setText(descTotalExtendTimeString(0));

        mIvHintImage = (ImageView) view.findViewById(R.id.iv_hint_image);
        mTvHintText = (TextView) view.findViewById(R.id.tv_hint_text);

        mLlHogAppsTitle = view.findViewById(R.id.ll_hog_apps_title);
        mLlHogAppsHint = view.findViewById(R.id.ll_hog_apps_hint);
        mNoAppHint = (TextView) view.findViewById(R.id.tv_no_app_hint);

        mTvSortTips = (TextView) view.findViewById(R.id.pageTitle);
        mTvSortTips.setText(R.string.rank_sort_tips1);

        // Reporting needs the activity's application context, so it is skipped when the fragment
        // is detached.
        if (getActivity() != null) {
            Bundle bundle = this.getArguments();
            String triggerSource = null;
            if (bundle != null) {
                triggerSource = bundle.getString(FRAGMENT_SOURCE);
            }
            ReportBuilder.reportScreen(getActivity().getApplicationContext(), 
            		"Performance - Battery - Power Consuming Apps" , 
                    "Performance" , triggerSource , Boolean.TRUE, null);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "screen trigger: " + triggerSource);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Updates are received only while the page is resumed; onPause removes the observer.
        HogAppViewServer.getInstance().attachObserver(this);
    }

    @Override
    public void onPause() {

        super.onPause();
        HogAppViewServer.getInstance().deleteObserver(this);
    }

    /**
     * Zero or negative minutes give rank_sort_tips7. For 45 minutes, UIUtils.min2String(45) is put
     * into rank_sort_tips5, and that text is then put into rank_sort_tips2.
     */
    private String descTotalExtendTimeString(int min) {

        String descHtml;
        if (min <= 0) {
            descHtml = getString(R.string.rank_sort_tips7);
        } else {
            String timeString = UIUtils.min2String(min);
            String desc1 = getString(R.string.rank_sort_tips5);
            descHtml = String.format(desc1, timeString);
            descHtml = String.format(getString(R.string.rank_sort_tips2), descHtml);
        }
        return descHtml;
    }

    /**
     * The image source is parsed as an integer drawable id, so a non-numeric source throws
     * NumberFormatException. The drawable is sized to its intrinsic width and height.
     */
    public Html.ImageGetter getImageGetterInstance() {

        Html.ImageGetter getter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {

                int id;
                id = Integer.parseInt(source);

                Resources res = getResources();
                Drawable d = res.getDrawable(id);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        };
        return getter;
    }

    /**
     * Every runnable is posted to its view and checks getActivity before changing anything, so
     * updates arriving after detach are dropped.
     */
    @Override
    public void onHogAppsChanged(final int extendTimeMinute, final int appCount) {

        // No apps: the title and hint rows are hidden and the no-app text is shown; otherwise the
        // reverse.
        if (appCount == 0) {
            mLlHogAppsTitle.post(new Runnable() {
                public void run() {
                    if (null != getActivity())
                        mLlHogAppsTitle.setVisibility(View.GONE);
                }
            });
            mLlHogAppsHint.post(new Runnable() {
                public void run() {
                    if (null != getActivity())
                        mLlHogAppsHint.setVisibility(View.GONE);
                }
            });
            mNoAppHint.post(new Runnable() {
                public void run() {
                    if (null != getActivity())
                        mNoAppHint.setVisibility(View.VISIBLE);
                }
            });

        } else {
            mLlHogAppsHint.post(new Runnable() {
                public void run() {
                    if (null != getActivity())
                        mLlHogAppsHint.setVisibility(View.VISIBLE);
                }
            });
            mLlHogAppsTitle.post(new Runnable() {
                public void run() {
                    if (null != getActivity())
                        mLlHogAppsTitle.setVisibility(View.VISIBLE);
                }
            });
            mNoAppHint.post(new Runnable() {
                public void run() {
                    if (null != getActivity())
                        mNoAppHint.setVisibility(View.GONE);
                }
            });
        }

        // The summary is formatted inside the runnable, because descTotalExtendTimeString calls
        // getString, which needs an attached fragment.
        mTvTotalExtendTime.post(new Runnable() {
            public void run() {
                if (null != getActivity()) {
                    Logger.debug("observer", "observer update text");
                    String extendTimeDesc = descTotalExtendTimeString(extendTimeMinute);
                    mTvTotalExtendTime.setText(extendTimeDesc);
                }
            }
        });

        mIvHintImage.post(new Runnable() {
            public void run() {
                if (null != getActivity()) {
                    // Same rule as the summary: zero or negative minutes give the gray image, more
                    // gives the blue one.
                    if (extendTimeMinute <= 0) {
                        mIvHintImage.setImageResource(R.drawable.hint_image_gray);
                    }
                    else {
                        mIvHintImage.setImageResource(R.drawable.hint_image_blue);
                    }
                }
            }
        });
        mTvHintText.post(new Runnable() {
            public void run() {
                if (null != getActivity()) {
                    // Zero or negative minutes give rank_sort_tips6, otherwise rank_sort_tips3.
                    if (extendTimeMinute <= 0) {
                        mTvHintText.setText(R.string.rank_sort_tips6);
                    }
                    else {
                        mTvHintText.setText(R.string.rank_sort_tips3);
                    }
                }
            }
        });
    }
}
