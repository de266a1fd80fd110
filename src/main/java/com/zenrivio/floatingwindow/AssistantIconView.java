/*
 * Plain assistant icon that ignores license changes. It keeps table dividers in step with which
 * icons are visible and sends widget usage events tagged with the current status colour.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;

public class AssistantIconView extends AbstractBaseAssistantView {

	public AssistantIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AssistantIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AssistantIconView(Context context) {
		super(context);
	}
	
	/**
	 * Treats children at even indexes as items and odd indexes as the dividers between them; a
	 * divider shows only when the item after it is visible and some earlier item is. For items A,
	 * B, C at 0, 2, 4 with B gone, divider 1 goes GONE at i=2 and divider 3 goes VISIBLE at i=4. A
	 * TableRow with no visible item is itself hidden.
	 */
	private void refreshDivider(ViewParent parent) {
		boolean isTableRowVisible = false;
		if (parent instanceof TableLayout || parent instanceof TableRow) {
			ViewGroup viewGroup = (ViewGroup) parent;
			int count = viewGroup.getChildCount();
			boolean hasPrevView = false;
			boolean hasNextView;
			for (int i = 0; i < count; i+=2) {
				hasNextView = viewGroup.getChildAt(i).getVisibility() != View.GONE;
				if (i != 0) {
					if (hasPrevView && hasNextView) {
						viewGroup.getChildAt(i-1).setVisibility(View.VISIBLE);
					} else {
						viewGroup.getChildAt(i-1).setVisibility(View.GONE);
					}
				}
				if (hasNextView) {
					isTableRowVisible = true;
					hasPrevView = true;
				}
			}
			if (parent instanceof TableRow) {
				if (!isTableRowVisible) {
					viewGroup.setVisibility(View.GONE);
				} else {
					viewGroup.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	protected void refreshTableRowDivider() {
		ViewParent parent = getParent();
		if (parent instanceof TableRow) {
			refreshDivider(parent);
			// The second pass over the TableLayout treats whole rows as items, so it must follow
			// the row pass, which may have just hidden this row.
			refreshDivider(parent.getParent());
		}
	}
	
	protected void reportEventWidgetAction(String label) {
		ReportManager rm = new ReportManagerDelegate(getContext());
		// Nothing is sent when the report manager is unavailable.
		if (rm.isAvailable()) {
			Report report = ReportBuilder.build("event");
			report.putField("event", "widget_acted_upon");
			report.putField("category", "Widget");
			report.putField("action", "Widget Action");
			report.putField("feature", "Convenience");
			report.putField("label", label);
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");
			report.putField("desired", "true");

			//Get status
			StatusManager.Status status = StatusManager.getInstance(getContext()).getStatus();
			// Any other status leaves the &cd11 field unset.
			if (status == StatusManager.Status.Safe) {
				report.putField("&cd11", "Green");
			} else if (status == StatusManager.Status.Risk) {
				report.putField("&cd11", "Red");
			} else if (status == StatusManager.Status.Reminding) {
				report.putField("&cd11", "Orange");
			}

			rm.report(report);
		}
	}

	@Override
	public void onLicenseChanged() {
	}
}
