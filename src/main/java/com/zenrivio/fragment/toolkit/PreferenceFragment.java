package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.intel.android.util.SnapshotList;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.PreferenceFragmentEx;
import com.zenrivio.preference.FeaturePreference;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.lang.ref.WeakReference;

public class PreferenceFragment extends PreferenceFragmentEx implements
		CapabilityInflatable, CapabilityNamed {
	private static final String TAG = "PreferenceFragment"; 
	
	protected String mAttrName = "";
	protected int mAttrLayout = 0;
	protected int mAttrPreferences = 0;
	protected CharSequence mAttrTitle = null;
	/** Set by subclasses in onInitializeAttributes; stand for mAttrName, mAttrPreferences, mAttrTitle. */
	protected String settingsId = null;
	protected int preferencesResId = 0;
	protected CharSequence title = null;
	private boolean mHasInitializedAttributes = false;
	private boolean mHasAddPreferences = false;
	private final SnapshotList<WeakReference> mDetachObserver =
			new SnapshotList<WeakReference>(1);

	/**
	 * getIndexCount covers only attributes present in the XML, so fields set by
	 * onInitializeAttributes remain as defaults unless the XML overrides them.
	 */
	public void onInflate2(Context context, AttributeSet attrs,
			Bundle savedInstanceState) {
		
		// Must run before parsing so that XML values override subclass defaults, not the reverse.
		makesureAttributesInitialized(context);
		TypedArray ta =
				TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.PreferenceFragment));
		
		int count = ta.getIndexCount();  
		for(int i = 0; i < count; ++i) {  
		    int styleableId = ta.getIndex(i);  
		    
            if (styleableId == R.styleable.PreferenceFragment_name) {
				mAttrName = ta.getString(styleableId);
            } else if (styleableId == R.styleable.PreferenceFragment_layout) {
				mAttrLayout = ta.getResourceId(styleableId, 0);
            } else if (styleableId == R.styleable.PreferenceFragment_prefTitle) {
				mAttrTitle = ta.getString(styleableId);
            } else if (styleableId == R.styleable.PreferenceFragment_prefXml) {
				mAttrPreferences = ta.getResourceId(styleableId, 0);
			}
		}  
		
		ta.recycle();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		makesureAttributesInitialized(activity);
	}
	
	/**
	 * onInitializeAttributes runs once, from whichever of onInflate2 or onAttach comes first.
	 */
	private void makesureAttributesInitialized(Context context) {
		if (!mHasInitializedAttributes) {
			onInitializeAttributes(context);
			if (settingsId != null)
				mAttrName = settingsId;
			if (preferencesResId != 0)
				mAttrPreferences = preferencesResId;
			if (title != null)
				mAttrTitle = title;
			mHasInitializedAttributes = true;
		}
	}

	protected void onInitializeAttributes(Context context) {
	}

	/**
	 * Called once the preferences XML has been added, before the screen is bound.
	 */
	protected void onPreferencesCreated(Bundle savedInstanceState) {
	}

	/**
	 * Adds the preferences XML at most once. A value of 0 means no XML. On failure the flag stays
	 * false, so a later call tries again.
	 */
	protected void onCreatePreferences(Bundle savedInstanceState) {
		if (mHasAddPreferences)
			return;
		
		if (mAttrPreferences != 0) {
			try {
				addPreferencesFromResource(mAttrPreferences);
				mHasAddPreferences = true;
				onPreferencesCreated(savedInstanceState);
			} catch (Exception e) {
				Logger.warn(TAG, "addPreferencesFromResource()", e);
			}
		}
	}
	
	/*============= BEGIN of android.app.Fragment ================*/
	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root,
			Bundle savedInstanceState) {
		View view = null;
		if (mAttrLayout != 0)
			view = inflater.inflate(mAttrLayout, root, false);
		else
			view = super.onCreateView(inflater, root, savedInstanceState);
		
		// With no title attribute the title view is hidden.
		View title = view.findViewById(R.id.title);
		if (title != null && title instanceof TextView) {
			if (mAttrTitle != null)
				((TextView)title).setText(mAttrTitle);
			else
				title.setVisibility(View.GONE);
		}
		sendReport(getName());
		return view;
	}
	/*============= END of android.app.Fragment ================*/

	/*============= BEGIN of android.preference.PreferenceFragment ================*/
	/* (non-Javadoc)
	 * @see android.preference.PreferenceFragment#setPreferenceScreen(android.preference.PreferenceScreen)
	 */
	@Override
	public void setPreferenceScreen(PreferenceScreen rootPreference) {
		// i advances only when nothing was removed, because removal shifts later items down.
		// Example: removing item 1 of 3 makes the old item 2 the new item 1. Only top-level
		// preferences are checked.
		for (int i = 0; i < rootPreference.getPreferenceCount();) {
			Preference pref = rootPreference.getPreference(i);
			
			if (pref instanceof FeaturePreference) {
				FeaturePreference featurePref = (FeaturePreference) pref;
				if (!featurePref.isFeatureVisible()) {
					rootPreference.removePreference(pref);
					continue;
				}
			}
			
			++i;
		}
		
		super.setPreferenceScreen(rootPreference);
	}
	
	/* (non-Javadoc)
	 * @see android.preference.PreferenceFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Preferences are added before super, so the screen exists when the base fragment binds it
		// and restores its saved state. Dialogs are restored afterwards.
		onCreatePreferences(savedInstanceState);
		super.onActivityCreated(savedInstanceState);
		
		if (savedInstanceState != null) {
			restoreManagedDialogs(savedInstanceState);
		}
	}
	/*============= END of android.preference.PreferenceFragment ================*/
  
	public void onInflate(Activity activity, AttributeSet attrs,
			Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		onInflate2(activity, attrs, savedInstanceState);
	}

	@Override
	public String getName() {
		return mAttrName;
	}
	
	/*============= BEGIN of CapabilityDetachable ==============*/
	public void setOnDetachObserver(OnDetachObserver l) {
		mDetachObserver.add(new WeakReference(l));
	}

	public void onDetach() {
		super.onDetach();
		
		// Observers are held weakly; cleared references are skipped.
		for (WeakReference ref : mDetachObserver.getSnapshot()) {
			OnDetachObserver l = (OnDetachObserver) ref.get();
			if (l != null)
				l.OnDetach(new FragmentHolder(this));
		}
	}
	/*============= END of CapabilityDetachable ==============*/

	/*============= BEGIN of Dialog ==============*/
	private static final String SAVED_DIALOGS_TAG = "mfe:savedDialogs";
	private static final String SAVED_DIALOG_IDS_KEY = "mfe:savedDialogIds";
	private static final String SAVED_DIALOG_KEY_PREFIX = "mfe:dialog_";

	private SparseArray<Dialog> mDialogs;

	/**
	 * Called each time a managed dialog is about to be shown or restored.
	 * By default it sets the hosting activity as the dialog's owner.
	 * 
	 * @param id The id of the dialog that is being prepared.
	 * @param dialog The dialog being prepared.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		dialog.setOwnerActivity(getActivity());
	}

	/**
	 * Show the dialog with the given id, creating it through
	 * {@link #onCreateDialog(int)} if it does not exist yet.
	 * 
	 * @return Returns true if the Dialog was shown; false is returned if it
	 *         is not created because {@link #onCreateDialog(int)} returned null.
	 * 
	 * @see #dismissDialog(int)
	 * @see #removeDialog(int)
	 */
	public final boolean showDialog(int id) {
		if (mDialogs == null) {
			mDialogs = new SparseArray<Dialog>();
		}

		// Dialogs are cached by id. Showing the same id again reuses the instance and only
		// prepares it again.
		Dialog dialog = mDialogs.get(id);
		if (dialog == null) {
			dialog = onCreateDialog(id);
			if (dialog == null)
				return false;
			mDialogs.put(id, dialog);
		}

		onPrepareDialog(id, dialog);
		dialog.show();

		return true;
	}

	/**
	 * Dismiss the dialog with the given id. No op if not such a dialog exists.
	 * If the dialog is shown, hide it. If the dialog is not showing, it still
	 * be kept and can show via {@link #showDialog}.
	 * 
	 * @param id
	 */
	public final void dismissDialog(int id) {
		if (mDialogs == null) {
			return;
		}

		Dialog dialog = mDialogs.get(id);
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Remove the dialog with the given id. No op if not such a dialog exists.
	 * If the dialog is shown, dismiss it before remove. If the dialog is not
	 * showing, just remove it.
	 * 
	 * @param id
	 */
	public final void removeDialog(int id) {
		if (mDialogs == null) {
			return;
		}

		final Dialog dialog = mDialogs.get(id);
		if (dialog != null) {
			// Dismissed before removal, so a showing dialog doesn't outlive its entry.
			dialog.dismiss();
			mDialogs.remove(id);
		}
	}

	/**
	 * Create a dialog with the given id. The id will be kept (and be used in
	 * {@link #onPrepareDialog(int, Dialog)}).
	 * 
	 * @param id
	 * @return Return the new created dialog or null if not created. If not
	 *         created, the dialog with the id will not showed.
	 * 
	 * @see #onPrepareDialog(int, Dialog)
	 * @see #showDialog(int)
	 */
	protected Dialog onCreateDialog(int id) {
		return null;
	}

	/**
	 * Save all appropriate state from the dialogs.
	 */
	private void saveManagedDialogs(Bundle outState) {
		// Layout: one bundle under SAVED_DIALOGS_TAG holding the id list plus each dialog's state
		// under its key, e.g. id 3 gives "mfe:dialog_3". Nothing is written when there are no
		// dialogs.
		if (mDialogs == null)
			return;

        final int numDialogs = mDialogs.size();
        if (numDialogs == 0)
            return;
        
        Bundle dialogState = new Bundle();

		int[] ids = new int[mDialogs.size()];
        for (int i = 0; i < numDialogs; ++i) {
            final int key = mDialogs.keyAt(i);
            ids[i] = key;
            final Dialog dialog = mDialogs.valueAt(i);
            dialogState.putBundle(savedDialogKeyFor(key), dialog.onSaveInstanceState());
        }

        dialogState.putIntArray(SAVED_DIALOG_IDS_KEY, ids);
		outState.putBundle(SAVED_DIALOGS_TAG, dialogState);
	}

	/**
	 * Restore the state of the dialogs.
	 */
	private void restoreManagedDialogs(Bundle savedInstanceState) {
		final Bundle dialogs = savedInstanceState.getBundle(SAVED_DIALOGS_TAG);
        if (dialogs == null)
            return;

        // saveManagedDialogs always writes this array together with the bundle.
        final int[] ids = dialogs.getIntArray(SAVED_DIALOG_IDS_KEY);
        final int numDialogs = ids.length;
        mDialogs = new SparseArray<Dialog>(numDialogs);
        for (int i = 0; i < numDialogs; ++i) {
            Integer dialogId = ids[i];
            Bundle dialogState = dialogs.getBundle(savedDialogKeyFor(dialogId));
            if (dialogState != null) {
            	// Dialogs are rebuilt through onCreateDialog. An id for which it now returns null
            	// is dropped.
            	final Dialog dialog = onCreateDialog(dialogId);
				if (dialog == null)
					continue;
				
            	mDialogs.put(dialogId, dialog);
            	
            	onPrepareDialog(dialogId, dialog);

                // Saved state is applied after onPrepareDialog, so it overrides what preparation
                // set.
                dialog.onRestoreInstanceState(dialogState);
            }
        }
	}

	private static String savedDialogKeyFor(int key) {
		return SAVED_DIALOG_KEY_PREFIX + key;
	}

	/* (non-Javadoc)
	 * @see android.preference.PreferenceFragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Only dismisses showing dialogs; the map itself is kept.
        if (mDialogs != null) {
            final int numDialogs = mDialogs.size();
            for (int i = 0; i < numDialogs; ++i) {
                final Dialog dialog = mDialogs.valueAt(i);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
	}
	/*============= END of Dialog ==============*/
	
	/*============= BEGIN of OnSaveInstanceState ============*/
	/* (non-Javadoc)
	 * @see android.preference.PreferenceFragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Dialog state is written into the same bundle, after the base fragment's state.
		saveManagedDialogs(outState);
	}
	/*============= END of OnSaveInstanceState ============*/
	
	private void sendReport(String Key) {
		// Each known screen name maps to one fixed report label. Unknown names, empty names and
		// "sd" send nothing.
		if (TextUtils.isEmpty(Key))
			return;
		if (Key.equals("general")) {
			ReportBuilder.reportScreen(getActivity(),
					"Settings - General", "General", null,
					Boolean.TRUE, null);
			Logger.debug("REPORT",
					"Settings - General");
		} else if (Key.equals("vsm")) {
			ReportBuilder.reportScreen(getActivity(),
					"Settings - Security Scan", "General", null,
					Boolean.TRUE, null);
			Logger.debug("REPORT",
					"Settings - Security Scan");
		} else if (Key.equals("ap")) {
			ReportBuilder.reportScreen(getActivity(),
					"Settings - Privacy", "General", null,
					Boolean.TRUE, null);
			Logger.debug("REPORT",
					"Settings - Privacy");
		} else if (Key.equals("so")) {
			ReportBuilder.reportScreen(getActivity(),
					"Settings - Performance", "General", null,
					Boolean.TRUE, null);
			Logger.debug("REPORT",
					"Settings - Performance");
		} else if (Key.equals("lock")) {
			ReportBuilder.reportScreen(getActivity(),
					"Settings - Find Device", "General", null,
					Boolean.TRUE, null);
			Logger.debug("REPORT",
					"Settings - Find Device");
		} else if (Key.equals("backup")) {
			ReportBuilder.reportScreen(getActivity(),
					"Settings - Backup", "General", null,
					Boolean.TRUE, null);
			Logger.debug("REPORT",
					"Settings - Backup");
		} else if (Key.equals("csf")) {
			ReportBuilder.reportScreen(getActivity(),
					"Settings - Call Block", "General", null,
					Boolean.TRUE, null);
			Logger.debug("REPORT",
					"Settings - Call Block");
		}else if (Key.equals("sd")) {
			// the device security screen is not reported
		} else if (Key.equals("sa|wp")) {
			ReportBuilder.reportScreen(getActivity(),
					"Settings - Web Security", "General", null,
					Boolean.TRUE, null);
			Logger.debug("REPORT",
					"Settings - Web Security");
		} else if (Key.equals("assistant")) {
			ReportBuilder.reportScreen(getActivity(),
					"Settings - Widget", "General", null,
					Boolean.TRUE, null);
			Logger.debug("REPORT",
					"Settings - Widget");
		}else if (Key.equals("mms_wearable")) {
			ReportBuilder.reportScreen(getActivity(),
					"Settings - Wearable", "General", null,
					Boolean.TRUE, null);
			Logger.debug("REPORT",
					"Settings - Wearable");
		}
	}
}
