/*
 * Bundles any number of activity plugins behind a single plugin, forwarding each callback to the
 * children in the order they were added. Callbacks without a result reach every child.
 * onCreateOptionsMenu and onPrepareOptionsMenu also reach every child and return true if at least
 * one child did. onCustomBackPressed and onMenuItemSelected stop at the first child that returns
 * true, so later children never receive that event. A group with no children does nothing and
 * returns false from every boolean callback.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.LinkedList;

/**
 * Represents a group of {@link ActivityPlugin ActivityPlugins}.
 */
class ActivityPluginGroup implements ActivityPlugin {
	/**
	 * Insertion order is the call order for every callback. Null entries never enter the list, so
	 * the loops need no null checks.
	 */
	private final LinkedList<ActivityPlugin> mChildren = new LinkedList<ActivityPlugin>();

	/**
	 * Adds an {@link ActivityPlugin}.
	 * 
	 * @param plugIn
	 *            Instance of {@link ActivityPlugin}.
	 */
	public void addItem(ActivityPlugin plugIn) {
		// A null plugin, for example from a factory that produced none, is silently dropped.
		if (plugIn != null) {
			mChildren.add(plugIn);
		}
	}

	@Override
	public void onApplyThemeResource(Activity activity, Resources.Theme theme,
			int resid, boolean first) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onApplyThemeResource(activity, theme, resid, first);
		}
	}

	@Override
	public void onConfigurationChanged(Activity activity, Configuration newConfig) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onConfigurationChanged(activity, newConfig);
		}
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onCreate(activity, savedInstanceState);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
		boolean flag = false;
		for (final ActivityPlugin plugIn : mChildren) {
			// The non-short-circuit OR keeps calling later children after one returns true, so
			// each can still add its menu items. Results of false, true, false give true.
			flag |= plugIn.onCreateOptionsMenu(activity, menu);
		}
		return flag;
	}

	@Override
	public boolean onCustomBackPressed() {
		for (final ActivityPlugin plugIn : mChildren) {
			// The first child that handles the back press wins, and the children after it are
			// skipped.
			if (plugIn.onCustomBackPressed()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDestroy(Activity activity) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onDestroy(activity);
		}
	}

	@Override
	public void onLowMemory(Activity activity) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onLowMemory(activity);
		}
	}

	@Override
	public boolean onMenuItemSelected(Activity activity,
			int featureId, MenuItem item) {
		for (final ActivityPlugin plugIn : mChildren) {
			// Same first-match rule as for back presses: once a child handles the item, the
			// remaining children are not asked.
			if (plugIn.onMenuItemSelected(activity, featureId, item)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onNewIntent(Activity activity, Intent intent) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onNewIntent(activity, intent);
		}
	}

	@Override
	public void onOptionsMenuClosed(Activity activity, Menu menu) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onOptionsMenuClosed(activity, menu);
		}
	}

	@Override
	public void onPause(Activity activity) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onPause(activity);
		}
	}

	@Override
	public void onPostCreate(Activity activity, Bundle savedInstanceState) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onPostCreate(activity, savedInstanceState);
		}
	}

	@Override
	public void onPostResume(Activity activity) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onPostResume(activity);
		}
	}

	@Override
	public void onPreCreate(Activity activity, Bundle savedInstanceState) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onPreCreate(activity, savedInstanceState);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Activity activity, Menu menu) {
		boolean flag = false;
		for (final ActivityPlugin plugIn : mChildren) {
			// As with menu creation, every child prepares the menu, and the result is true if any
			// child returned true.
			flag |= plugIn.onPrepareOptionsMenu(activity, menu);
		}
		return flag;
	}

	@Override
	public void onRestart(Activity activity) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onRestart(activity);
		}
	}

	@Override
	public void onRestoreInstanceState(Activity activity, Bundle state) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onRestoreInstanceState(activity, state);
		}
	}

	@Override
	public void onResume(Activity activity) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onResume(activity);
		}
	}

	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) {
		// All children write into the same Bundle, so a later child storing the same key
		// overwrites an earlier child's value.
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onSaveInstanceState(activity, outState);
		}
	}

	@Override
	public void onStart(Activity activity) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onStart(activity);
		}
	}

	@Override
	public void onStop(Activity activity) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onStop(activity);
		}
	}

	@Override
	public void onTitleChanged(Activity activity, CharSequence title,int color) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onTitleChanged(activity, title, color);
		}
	}

	@Override
	public void onUserInteraction(Activity activity) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onUserInteraction(activity);
		}
	}

	@Override
	public void onUserLeaveHint(Activity activity) {
		for (final ActivityPlugin plugIn : mChildren) {
			plugIn.onUserLeaveHint(activity);
		}
	}

}
