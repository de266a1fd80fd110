/*
 * Floating-window icon that frees memory when tapped and shows current memory use, following the
 * cleanup state published by ProcessKiller. A tap asks ProcessKiller to clean unless a clean is
 * already running or finishing, shows a toast with the count it returns, and closes the memory
 * details window if that window is showing. It then marks the action done when a relayout handler
 * exists, sends reports and counts toward a share prompt. onCreate registers for ProcessKiller
 * state and status-monitor id 1, and onDestroy undoes both. During Cleaning the icon animates; at
 * CleanFinishPre the view waits 800 ms, resets the icon and label, and tells ProcessKiller to
 * finish.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.assistant.storage.AssistantSettings;
import com.zenrivio.assistant.utils.ShareSessionUtils;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.floatingwindow.AbsFeatureIconView;
import com.zenrivio.floatingwindow.DetailsWindowManager;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.floatingwindow.StatusMonitor;
import com.zenrivio.floatingwindow.StatusMonitorManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.share.manager.ShareUtils;

public class CleanMemoryView extends AbsFeatureIconView implements
		StatusMonitor.StatusObserver {

	private final String TAG = "CleanMemoryView";
	/**
	 * When an animation using this listener ends, the label is refreshed on the UI thread, and
	 * that refresh is skipped if the view has no context.
	 */
	private Animation.AnimationListener mAnimListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation anim) {
			UiThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (CleanMemoryView.this.getContext() != null) {
						CleanMemoryView.this.updateMemoryStatus();
					}
				}
			});
		}

		@Override
		public void onAnimationRepeat(Animation anim) {
		}

		@Override
		public void onAnimationStart(Animation anim) {
		}
	};

	/**
	 * Forwards every state change to updateUIState, which posts all visible work to the UI thread,
	 * so this listener may be called from any thread.
	 */
	private ProcessKiller.CleanUpListener mCleanUpListener = new ProcessKiller.CleanUpListener() {

		@Override
		public void onStateChange(ProcessKiller.CleanMemState state, ProcessKiller.StateParam param) {
			updateUIState(state);
		}

	};

	private Animation mUpdateAnim;

	public CleanMemoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.assistant_cleanmem_view,
				this);
		mUpdateAnim = AnimationUtils.loadAnimation(context,
				R.anim.mem_percent_update);
		mUpdateAnim.setAnimationListener(mAnimListener);

		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				cleanMemory();
				if (mRelayoutHandler != null) {
					mRelayoutHandler.setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
				}
				// 处理分享弹窗
				handleSharePopup();
			}

		});

	}

	private void cleanMemory() {
		Context context = getContext();
		if (context != null) {
			ProcessKiller.CleanMemState state = ProcessKiller.getInstance(context).getState();
			// A tap during Cleaning or CleanFinishPre starts no second clean and shows no toast,
			// yet both reports below are still sent.
			if (ProcessKiller.CleanMemState.Cleaning != state
					&& ProcessKiller.CleanMemState.CleanFinishPre != state) {
				int cleared = ProcessKiller.getInstance(context).cleanMemory();
				String msg = context
						.getString(R.string.assistant_no_memory_cleanup);
				// A count of zero or less keeps the no-cleanup message; a positive count such as 5
				// is formatted into the cleanup string.
				if (cleared > 0) {
					msg = context.getString(
							R.string.assistant_memory_cleanup, cleared);
				}
				ToastUtils.makeText(context, msg, 1).show();

				// 如果当前在详情也关闭
				if (TextUtils.equals(DetailsWindowManager.getInstance(context)
						.getViewName(),
						DetailsWindowManagerImpl.VIEW_NAME_MEM)) {
					finish();
				}
			}
		}
		reportEventWidgetAction("Memory Cleanup");
		// 触发上报
		reportEventMemoryClean();
	}

	@Override
	protected String getFeatureURI() {
		return getContext().getString(R.string.feature_mc);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The view is synced with ProcessKiller's current state before listening, so a clean
		// already under way still shows its animation.
		updateUIState(ProcessKiller.getInstance(getContext()).getState());
		ProcessKiller.getInstance(getContext()).regCleanUpListener(
				mCleanUpListener);
		// The id 1 and this view must match the unregister call in onDestroy, or the observer
		// stays registered.
		StatusMonitorManager.getInstance(getContext()).registerStatusObserver(
				1, this);
		Logger.debug(TAG, "add ob");
		updateMemoryStatus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ProcessKiller.getInstance(getContext()).unregCleanUpListener(
				mCleanUpListener);
		StatusMonitorManager.getInstance(getContext())
				.unRegisterStatusObserver(
						1, this);
		Logger.debug(TAG, "remove ob");

		// onStatusChange always posts this same runnable instance, so this removes any refresh
		// still queued after teardown.
		UiThreadUtils.removeFromUiThread(mUpdateRunnable);

	}

	private void reportEventMemoryClean() {
		// A new delegate is created for each report, and nothing is sent when it says it is
		// unavailable.
		ReportManager mAnsReportMgr = new ReportManagerDelegate(getContext());
		if (mAnsReportMgr.isAvailable()) {
			int usedMem = ProcessKiller.getInstance(getContext())
					.getUsedMemPercent();
			// Integer division buckets the percent to tens, e.g. 67 becomes 60; this bucket is
			// sent as both the label and the &cd18 field.
			int usedMemValue = usedMem / 10 * 10;

			Report report = ReportBuilder.build("event");
			report.putField("event", "widget_memory_clean");
			report.putField("category", "Memory");
			report.putField("action", "Clean Memory");
			report.putField("feature", "Performance");
			report.putField("screen", "Widget - Low Memory");
			report.putField("trigger", "Widget");
			report.putField("label", String.valueOf(usedMemValue));
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");
			report.putField("desired", "true");

			report.putField("&cd18", String.valueOf(usedMemValue));

			mAnsReportMgr.report(report);
		}

	}

	private void handleSharePopup() {

		ShareManager shareManager = ShareManager.getInstance(getContext());
		// Adds 1 to the count stored under the third widget share key and gets back the resulting
		// count.
		long count = shareManager.increaseTriggerCount(
				ShareSessionUtils.SHARE_KEYS_SHOW_IN_WIDGET[2], 1L);

		// 判断是否需要分享触发分享
		if (ShareUtils.shouldTriggerShare(count)) {
			// When ShareUtils accepts the count, the matching widget share URI is saved as
			// last_safe_uri; no popup is shown from here.
			AssistantSettings.setString(getContext(),
					"last_safe_uri",
					ShareSessionUtils.SHARE_URI_SHOW_IN_WIDGET[2]);
		}

	}

	private void showAnim(boolean show) {
		ImageView img = (ImageView) findViewById(R.id.clean_mem);
		if (show) {
			img.setImageResource(R.drawable.assistant_anmi_cleanmem);
			AnimationDrawable anim = (AnimationDrawable) img.getDrawable();
			anim.start();
		} else {
			// When stopping, the ImageView may hold a plain drawable rather than an
			// AnimationDrawable, so the cast can throw. That case is logged, and the static image
			// is set either way.
			try {
				AnimationDrawable anim = (AnimationDrawable) img.getDrawable();
				anim.stop();
			} catch (ClassCastException e) {
				Logger.debug(TAG, "the animation is stopped currently!");
			}
			img.setImageResource(R.drawable.cleanmem6);
		}
	}

	private void updateMemoryStatus() {
		Context context = getContext();
		if (context != null) {
			TextView lableText = (TextView) findViewById(R.id.lable);
			String text = context
					.getString(
							R.string.assistant_cleanup_label_freed,
							ProcessKiller.getInstance(context)
									.getUsedMemPercent());
			lableText.setText(text);
		}
	}

	private void updateUIState(ProcessKiller.CleanMemState state) {

		// Only Cleaning and CleanFinishPre change the view; every other state is ignored here.
		if (ProcessKiller.CleanMemState.Cleaning == state) {
			UiThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (CleanMemoryView.this.getContext() != null) {
						showAnim(true);
						TextView lableText = (TextView) findViewById(R.id.lable);
						lableText
								.setText(R.string.assistant_cleanup_label_freeing);
					}
				}
			});
		} else if (ProcessKiller.CleanMemState.CleanFinishPre == state) {
			// After the 800 ms delay, and only if the view still has a context, the icon and label
			// are reset before finishCleanMemory is called.
			UiThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Context context = getContext();
					if (context != null) {

						showAnim(false);
						updateMemoryStatus();
						ProcessKiller.getInstance(context)
								.finishCleanMemory();
					}

				}
			}, 800L);

		}
	}

	@Override
	public void onStatusChange(int status) {
		// The status value is not used; any change just queues a label refresh.
		UiThreadUtils.postOnUiThread(mUpdateRunnable);
	}

	private Runnable mUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			if (CleanMemoryView.this.getContext() != null) {
				CleanMemoryView.this.updateMemoryStatus();
			}
		}
	};
}
