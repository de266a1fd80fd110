package com.zenrivio.fragment.toolkit;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.FragmentEx;

/**
 * Keeps dialogs by int id, created through onCreateDialog, and carries their saved state across
 * fragment recreation.
 */
public class DialogicFragment extends FragmentEx {
	private static final String TAG = "DialogicFragment";

	private static final String SAVED_DIALOG_IDS_KEY = "mfe:savedDialogIds";
	private static final String SAVED_DIALOGS_TAG = "mfe:savedDialogs";
	private static final String SAVED_DIALOG_KEY_PREFIX = "mfe:dialog_";

	private SparseArray<Dialog> mDialogs;

	private void restoreManagedDialogs(final Bundle savedInstanceState) {
		// A missing bundle means no dialogs were saved (see saveManagedDialogs). An id whose
		// dialog cannot be recreated is dropped. Preparation runs before restore, so the restored
		// state wins.
		Bundle dialogsBundle = savedInstanceState.getBundle(SAVED_DIALOGS_TAG);
		if (dialogsBundle != null) {
			final int[] dialogIds = dialogsBundle
					.getIntArray(SAVED_DIALOG_IDS_KEY);
			final int numDialogs = dialogIds.length;
			mDialogs = new SparseArray<Dialog>(numDialogs);
			for (int i = 0; i < numDialogs; i++) {
				Integer dialogId = dialogIds[i];
				Bundle dialogState = dialogsBundle
						.getBundle(savedDialogKeyFor(dialogId));
				if (dialogState != null) {
					// Recreate and prepare the dialog, then restore its saved state
					Dialog dialog = onCreateDialog(dialogId);
					if (dialog != null) {
						mDialogs.put(dialogId, dialog);
						onPrepareDialog(dialogId, dialog);
						dialog.onRestoreInstanceState(dialogState);
					}
				}
			}
		}
	}

	private void saveManagedDialogs(final Bundle outState) {
		if (mDialogs == null) {
			return;
		}
		final int count = mDialogs.size();
		// Nothing is written for an empty set, so restore sees no bundle at all.
		if (count == 0) {
			return;
		}

		Bundle dialogsBundle = new Bundle();
		int[] dialogIds = new int[mDialogs.size()];
		for (int i = 0; i < count; ++i) {
			int dialogId = mDialogs.keyAt(i);
			dialogIds[i] = dialogId;
			Dialog dialog = mDialogs.valueAt(i);
			// Each state goes under a per-id key. For example, id 5 is stored under
			// "mfe:dialog_5", and the ids are listed separately in an int array.
			dialogsBundle.putBundle(savedDialogKeyFor(dialogId),
					dialog.onSaveInstanceState());
		}

		dialogsBundle.putIntArray(SAVED_DIALOG_IDS_KEY, dialogIds);

		outState.putBundle(SAVED_DIALOGS_TAG, dialogsBundle);
	}

	private static String savedDialogKeyFor(int key) {
		return SAVED_DIALOG_KEY_PREFIX + key;
	}

	/**
	 * Dismiss the given dialog.
	 *
	 * @param id
	 *            The id of the dialog.
	 */
	public final void dismissDialog(int id) {
		// Only warns. The call still proceeds off the UI thread.
		if (Logger.isLoggable(TAG, Log.WARN)) {
			if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
				Logger.warn(TAG, "dismissDialog() is invoked in non-UI thread.", new Exception("Stack trace"));
			}
		}

		if (mDialogs == null) {
			return;
		}

		Dialog dialog = mDialogs.get(id);
		if (dialog != null) {
			// The dialog stays cached, unlike removeDialog, so a later showDialog reuses it.
			dialog.dismiss();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			restoreManagedDialogs(savedInstanceState);
		}
	}

	/**
	 * This method will be invoked when a dialog is asked to be created.
	 *
	 * @param id
	 *            The id of the dialog to be created.
	 */
	protected Dialog onCreateDialog(int id) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Showing dialogs are dismissed, but their entries are kept in the map.
		if (mDialogs != null) {
			final int count = mDialogs.size();
			for (int i = 0; i < count; ++i) {
				Dialog dialog = mDialogs.valueAt(i);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
	}

	/**
	 * This method will be invoked before a dialog is shown or restored.
	 *
	 * @param id
	 *            The id of the dialog.
	 * @param dialog
	 *            The dialog to be prepared.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Sets the owner on every show and restore. Overrides should call super to keep this.
		dialog.setOwnerActivity(getActivity());
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		saveManagedDialogs(outState);
	}

	/**
	 * Remove the given dialog.
	 *
	 * @param id
	 *            The id of the dialog.
	 */
	public final void removeDialog(int id) {
		if (Logger.isLoggable(TAG, Log.WARN)) {
			if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
				Logger.warn(TAG, "removeDialog() is invoked in non-UI thread.", new Exception("Stack trace"));
			}
		}

		if (mDialogs == null) {
			return;
		}

		Dialog dialog = mDialogs.get(id);
		if (dialog != null) {
			dialog.dismiss();
			mDialogs.remove(id);
		}
	}

	/**
	 * Show the given dialog, creating it first if needed.
	 *
	 * @param id
	 *            The id of the dialog.
	 */
	public final boolean showDialog(int id) {
		if (Logger.isLoggable(TAG, Log.WARN)) {
			if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
				Logger.warn(TAG, "showDialog() is invoked in non-UI thread.", new Exception("Stack trace"));
			}
		}

		if (mDialogs == null) {
			mDialogs = new SparseArray<Dialog>();
		}

		Dialog dialog = mDialogs.get(id);
		if (dialog == null) {
			// Created once per id and then cached. onPrepareDialog still runs on every show.
			dialog = onCreateDialog(id);
			if (dialog != null) {
				mDialogs.put(id, dialog);
			}
		}

		if (dialog == null) {
			// Nothing is cached when onCreateDialog returns null, so the next call tries to create
			// it again.
			return false;
		}

		onPrepareDialog(id, dialog);
		dialog.show();
		return true;
	}

}
