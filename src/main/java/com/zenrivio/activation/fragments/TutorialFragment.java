/*
 * Base for feature tiles that open a help tutorial in a dialog. Subclasses supply the local HTML
 * path and the title, the dialog shows the page in a WebView, and it stays invisible until the
 * page has loaded. Links tapped in the page open in an external viewer, with the provisioning id
 * appended when one is set. Dismissal is forwarded to a single optional listener.
 */
package com.zenrivio.activation.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

public class TutorialFragment extends FeatureFragment implements OnDismissListener {

	/**
	 * Subclasses prepend this to any extra rules when asking HelpGenerator for a page, so every
	 * tutorial shares the dark theme.
	 */
	protected static final String TUTORIAL_BODY_CSS_STYLE = "body{color:#bdbdbd; background-color:#272727;} a{word-break:break-all;} a:link{color: #bdbdbd;} a:visited{color: #bdbdbd;}";

	/**
	 * Shared stateless listener, so one static instance serves every dialog.
	 */
	private static final OnClickListener CLICK_TO_DISMISS = new OnClickListener() {
		@Override
		public void onClick(DialogInterface di, int which) {
			di.dismiss();
		}
	};
	
	private OnDismissListener mOnDismissListener = null;

	/**
	 * The default returns null, and subclasses override it with a file path.
	 */
	protected String getTutorialContentPath() {
		return null;
	}

	protected CharSequence getTutorialTitle() {
		return null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;
		final AlertDialog dlg;
		WebView web;

		builder = new AlertDialog.Builder(getActivity());
		web = new WebView(getActivity());
		web.getSettings().setDefaultTextEncodingName("UTF-8");
		// The path is treated as a local file, so subclasses must return an absolute filesystem
		// path.
		web.loadUrl("file://" + getTutorialContentPath());

		builder.setTitle(getTutorialTitle())
		.setView(web);
		builder.setPositiveButton(R.string.btn_close, 1, CLICK_TO_DISMISS);
		dlg = builder.create();
		dlg.setOnDismissListener(this);
		// This is attached after create so the listener can refer to the final dlg reference.
		web.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				if ((null != dlg) && (null != dlg.getWindow()) && (null != dlg.getWindow().getDecorView())) {
					// The 200 ms delay is added after the load finishes before the hidden decor
					// view is set to VISIBLE.
					if (View.VISIBLE != dlg.getWindow().getDecorView().getVisibility()) {
						// Reveal the dialog once the page content has loaded
						UiThreadUtils.postDelayed(new Runnable() {
							@Override
							public void run() {
								dlg.getWindow().getDecorView().setVisibility(View.VISIBLE);
							}
						}, 200L);
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (null != url) {
					boolean isPIDEmpty = true;
					String pid = Product.getString(view.getContext(), "provisioning_id");
					if ((null != pid) && !("".equals(pid))) {
						isPIDEmpty = false;
					}
					
					// A non-empty pid is added as a query parameter. For example, with pid 42,
					// "page?b=1" becomes "page?b=1&pid=42" and "page" becomes "page?pid=42".
					if (!isPIDEmpty) {
						pid = "pid=" + pid;
						if (url.contains("?")) {
							url += "&" + pid;
						} else {
							url += "?" + pid;
						}
					}
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					// Returning true keeps the WebView from loading the link itself, because the
					// ACTION_VIEW intent handles it.
					return true;
				}
				return false;
			}
		});
		builder.setOnCreateListener(new AlertDialog.OnCreateListener() {
			@Override
			public void onCreateDialog(AlertDialog dlg) {
				// Keep the dialog hidden until the page has finished loading
				if ((null != dlg) && (null != dlg.getWindow()) && (null != dlg.getWindow().getDecorView())) {
					// This starts the decor view INVISIBLE so the empty dialog is not shown before
					// onPageFinished reveals it.
					dlg.getWindow().getDecorView().setVisibility(View.INVISIBLE);
				}
			}
		});
		return dlg;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		OnDismissListener listener;
		synchronized (this) {
			// The listener is copied under the lock and called outside it, so the callback runs
			// without this monitor held.
			listener = mOnDismissListener;
		}
		
		if (null != listener) {
			listener.onDismiss(dialog);
		}
	}

	public void setOnDismissListener(OnDismissListener listener) {
		synchronized (this) {
			mOnDismissListener = listener;
		}
	}
	
	@Override
	public boolean takeAction() {
		// An enabled feature opens the tutorial dialog. A disabled one starts mAttrDisabledAction
		// unless isMSSBOn is set. Both disabled paths report the action as handled.
		if (isFeatureEnable()) {
			return showDialog(1);
		} else {
			if (!(ConfigManager.getInstance(getActivity()).isMSSBOn())) {
				startActivity(mAttrDisabledAction);
			}
		}
		
		return true;
	}
}
