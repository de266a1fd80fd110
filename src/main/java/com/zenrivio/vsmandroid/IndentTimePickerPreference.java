/*
 * A time-picker preference whose row gets extra left and right padding and whose summary is shown
 * as HTML. The extra padding is either given by the caller in pixels or read from integer dp
 * resources and converted with the display density. onBindView adds it to the row padding seen the
 * first time any instance is bound, which is kept in static fields shared by all instances.
 * Nothing is added when CommonPhoneUtils reports indentation disabled, and -1 leaves that side
 * unchanged.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;

public class IndentTimePickerPreference extends TimePickerPreference {

    /**
     * -1 means not yet captured. The base padding is taken once, so a recycled row that is already
     * indented does not get the indent added a second time.
     */
    private static int sOriginalLeftPadding = -1;
    private static int sOriginalRightPadding = -1;

    private int mLeftPadding;
    private int mRightPadding;

    /**
     * Paddings are in pixels; -1 leaves that side at the row's own padding.
     */
    public IndentTimePickerPreference(Context context, int leftPadding,
            int rightPadding) {
        super(context);
        mLeftPadding = leftPadding;
        mRightPadding = rightPadding;
    }

    /**
     * The resource values are in dp. Example: 16 dp at density 2.0 gives 32 px, and the int cast
     * truncates any fraction.
     */
    public IndentTimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // convert dp to px
        mLeftPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                resources.getInteger(R.integer.vsm_pref_first_level_left_indent),
                metrics);
        mRightPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                resources.getInteger(R.integer.vsm_pref_first_level_right_indent),
                metrics);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        if (summaryView != null) {
            // The summary text is parsed again as HTML, so markup in the summary string shows as
            // formatting.
            String summary = summaryView.getText().toString();
            summaryView.setText(Html.fromHtml(summary));
        }
        if (sOriginalLeftPadding == -1) {
            sOriginalLeftPadding = view.getPaddingLeft();
        }
        if (sOriginalRightPadding == -1) {
            sOriginalRightPadding = view.getPaddingRight();
        }
        // Each branch sets both sides, so whichever runs last gives the same result. Example: base
        // 10/10 with mLeftPadding 32 and mRightPadding -1 gives left 42, with the right side left
        // as it is.
        if(!CommonPhoneUtils.isIndentDisabled(getContext())) {
            if (mLeftPadding != -1) {
                view.setPadding(sOriginalLeftPadding + mLeftPadding,
                        view.getPaddingTop(),
                        mRightPadding != -1 ? sOriginalRightPadding + mRightPadding
                                : view.getPaddingRight(),
                        view.getPaddingBottom());
            }
            if (mRightPadding != -1) {
                view.setPadding(mLeftPadding != -1 ? sOriginalLeftPadding + mLeftPadding
                        : view.getPaddingLeft(),
                        view.getPaddingTop(),
                        sOriginalRightPadding + mRightPadding,
                        view.getPaddingBottom());
            }
        }
    }

    /**
     * Takes effect the next time the row is bound.
     */
    public void setLeftPadding(int padding) {
        mLeftPadding = padding;
    }

    public void setRightPadding(int padding) {
        mRightPadding = padding;
    }
}
