/*
 * Turns a preference category into a clickable help entry that opens a dialog of formatted text.
 * The constructor collects the dialog layout, button label and help source from attributes, and
 * onClick calls showDialog. showDialog builds the dialog once, caches it in mDialog and registers
 * this object for activity-destroy callbacks. onDismiss unregisters it, and onActivityDestroy
 * dismisses a dialog that is still showing. The text comes either from an XML help file through
 * HelpGenerator or from a raw HTML resource, and the save and restore methods carry an open dialog
 * across recreation in SavedState.
 */
package com.zenrivio.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrivio.app.AlertDialog;
import com.zenrivio.help.HelpGenerator;
import com.zenrivio.resources.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class HelpPreferenceCategory extends PreferenceCategory
		implements DialogInterface.OnDismissListener,
			PreferenceManager.OnActivityDestroyListener {

	/**
	 * Application context, kept for HelpGenerator.
	 */
	private Context mContext = null;
	private String mXmlHelpFile = null;
	private String mXmlFeatureId = null;
	/**
	 * 0 means no custom layout, so the builder's plain message area is used instead.
	 */
	private int mDialogLayout = 0;
	/**
	 * Raw resource id of the HTML help, used only when the XML source is incomplete.
	 */
	private int mDialogMessage = 0;
	private CharSequence mPositiveButtonText = null;
	/**
	 * Null until the first showDialog, then created there and reused on every later show.
	 */
	private Dialog mDialog = null;
	
	public HelpPreferenceCategory(Context context) {
        this(context, null);
    }

    public HelpPreferenceCategory(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceHelpCategoryStyle);
    }

	public HelpPreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context.getApplicationContext();
		
		// Only attributes actually present in the set are visited, so a field whose attribute is
		// absent keeps its default above.
		final TypedArray array = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.PreferenceHelpCategory, defStyle, 0));
		int n = array.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = array.getIndex(i);
			if (attr == R.styleable.PreferenceHelpCategory_android_dialogLayout) {
				mDialogLayout = array.getResourceId(attr, 0);
				continue;
			} 
			if (attr == R.styleable.PreferenceHelpCategory_android_positiveButtonText) {
				mPositiveButtonText = array.getText(attr);
				continue;
			} 
			if (attr == R.styleable.PreferenceHelpCategory_help) {
				mDialogMessage = array.getResourceId(attr, 0);
				continue;
			} 
			if (attr == R.styleable.PreferenceHelpCategory_xml_help) {
				mXmlHelpFile = (String)array.getText(attr);
				continue;
			} 
			if (attr == R.styleable.PreferenceHelpCategory_xml_feature_id) {
				mXmlFeatureId = (String)array.getText(attr);
				continue;
			}
		}
		array.recycle();
	}

	/**
	 * XML help needs both the file and the feature id; if either is null, the raw HTML resource is
	 * used.
	 */
	private CharSequence getDialogMesage() {		
		if ((mXmlHelpFile != null) && (mXmlFeatureId != null))
			return getDialogMesageFromXml();
		else
			return getDialogMesageFromHtml();
	}
	
	/**
	 * Reads the raw resource in 256-char chunks into one string and parses it as HTML. If opening
	 * or reading fails, for example while mDialogMessage is still 0, the exception is swallowed
	 * and an empty string is returned.
	 */
	private CharSequence getDialogMesageFromHtml() {
		CharSequence result = "";
		BufferedReader is = null;
		try {
			is = new BufferedReader(new InputStreamReader(getContext().getResources().openRawResource(mDialogMessage)));
			StringBuilder sb = new StringBuilder();
			char[] b = new char[256];
			int n;
			while ((n = is.read(b)) != -1) {
				sb.append(b, 0, n);
			}
			result = Html.fromHtml(sb.toString());
		} catch (Exception e) {
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

    /**
     * Parses the contextual help that HelpGenerator returns for the file and feature id into
     * styled text.
     */
    protected CharSequence getDialogMesageFromXml() {
        HelpGenerator helpGen = new HelpGenerator(mContext);
        return Html.fromHtml(helpGen.getContextualHelp(mXmlHelpFile, mXmlFeatureId));
    }

	/* (non-Javadoc)
	 * @see android.preference.Preference#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		// Reports enabled regardless of setEnabled or dependency state.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.preference.PreferenceManager.OnActivityDestroyListener#onActivityDestroy()
	 */
	@Override
	public void onActivityDestroy() {
		if ((mDialog != null) && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onClick()
	 */
	@Override
	protected void onClick() {
		// Avoids a second show while the dialog is already up.
		if ((mDialog == null) || (!mDialog.isShowing())) {
			showDialog(null);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Pairs with the registration in showDialog, so the listener stays registered only while a
		// dialog is open.
		PreferenceManagerProxy.unregisterOnActivityDestroyListener(getPreferenceManager(), this);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onRestoreInstanceState(android.os.Parcelable)
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Any other state means no dialog was open when the state was saved.
		if ((state == null) || (! (state instanceof SavedState))) {
			super.onRestoreInstanceState(state);
			return;
		}
		
		SavedState s = (SavedState)state;
		super.onRestoreInstanceState(s.getSuperState());
		// Reopens the dialog and restores its saved content.
		showDialog(s.dialogBundle);
	}
	
	/* (non-Javadoc)
	 * @see android.preference.Preference#onSaveInstanceState()
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		
		// Only an open dialog adds state; otherwise the superclass state is returned unchanged.
		if ((mDialog == null) || (!mDialog.isShowing())) return superState;
		
		final SavedState s = new SavedState(superState);
		s.dialogBundle = mDialog.onSaveInstanceState();		
		return s;
	}

	/**
	 * Sets the raw resource of the message to display in the dialog.
	 *
	 * @param dialogMessage the message resource id
	 */
	public void setHelpDialogMsg(int dialogMessage) {
		// Affects only a dialog not built yet: the message is read once when mDialog is created,
		// so a later call does not change a cached dialog.
		mDialogMessage = dialogMessage;
	}
	
	/**
	 * Shows the help dialog.
	 *
	 * @param state Optional instance state to restore on the dialog
	 */
	protected void showDialog(Bundle state) {
		// The layout, message and button are fixed here, the first time the dialog is built.
		if (mDialog == null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());			
			if (mDialogLayout != 0) {				
				final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
				final View view = inflater.inflate(mDialogLayout, null);
				view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
				// Help text is set only if the layout has a view with android.R.id.message that is
				// a TextView; otherwise the inflated view is shown without the text.
				final View messageView = view.findViewById(android.R.id.message);
				if ((messageView != null) && (messageView instanceof TextView)) {
					((TextView)messageView).setText(getDialogMesage());
					((TextView)messageView).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
				}
				builder.setView(view);
			} else {
				builder.setMessage(getDialogMesage());
			}
			
			builder.setPositiveButton(mPositiveButtonText, 1, AlertDialog.DISMISS_ON_CLICK);
			mDialog = builder.create();
			// Requests hardware acceleration and allows the window to lay out into the overscan
			// area.
			mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);
			mDialog.setOnKeyListener(AlertDialog.DISABLE_SEARCH_KEY);
			mDialog.setOnDismissListener(this);
			mDialog.setCanceledOnTouchOutside(false);
		}

		if (state != null) {
			mDialog.onRestoreInstanceState(state);
		}
		// Registered on every show and unregistered in onDismiss, so onActivityDestroy can dismiss
		// a dialog left open when the activity is destroyed.
		PreferenceManagerProxy.registerOnActivityDestroyListener(getPreferenceManager(), this);

		mDialog.show();		
	}
	
	/**
	 * Wraps the superclass state together with the dialog's Bundle; it is created only when a
	 * dialog was showing.
	 */
	private static class SavedState extends BaseSavedState {
		Bundle dialogBundle;

		/**
		 * Reads in the same order writeToParcel writes: superclass fields first, then the bundle.
		 */
		public SavedState(Parcel source) {
			super(source);
			dialogBundle = source.readBundle();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeBundle(dialogBundle);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}
		
		/**
		 * The Parcelable contract needs this so SavedState can be rebuilt from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>() {
		        public SavedState createFromParcel(Parcel in) {
		            return new SavedState(in);
		        }
		
		        public SavedState[] newArray(int size) {
		            return new SavedState[size];
		        }
		   };	
	}
}
