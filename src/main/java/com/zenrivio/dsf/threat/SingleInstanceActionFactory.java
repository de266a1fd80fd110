/*
 * Keeps registered actions indexed by content type, then action type, then an integer slot id, and
 * serves them back by type. registerAction files one action under every content type it supports.
 * The getAction variants return the lowest-slot action or the one after a given action, and
 * getActions returns all of them in slot order. Lookups that fail return null rather than
 * throwing.
 */
package com.zenrivio.dsf.threat;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleInstanceActionFactory implements ActionFactoryIF {

	/**
	 * Nested as content type, then action type, then slot id; SparseArray keeps the slots in
	 * ascending id order.
	 */
	private final Map<String,Map<String,SparseArray<Action>>> mContentActions = new HashMap<String, Map<String,SparseArray<Action>>>();
	private final Context mContext;
	
	public SingleInstanceActionFactory(final Context context) {
		if(context != null) {
			mContext = context.getApplicationContext();
		} else {
			mContext = null;
		}
	}
	
	/**
	 * Returns the action in the next slot after previousAction, found by identity, for the same
	 * content and action type. For example, with actions in slots 5 and 10, passing the slot-5
	 * action yields the slot-10 one. Any exception, such as an unknown type, yields null.
	 */
	@Override
	public Action getAction(Action previousAction, String contentType)
	{
		Action action = null;
		try
		{
			SparseArray<Action> actionList = mContentActions.get(contentType).get(previousAction.getActionType());
			int pos = actionList.indexOfValue(previousAction);
			action = actionList.valueAt(pos + 1);
		}
		catch(Exception ex)
		{
		}
		return action;
	}
	
	/**
	 * Lowest-slot action for the pair, or null when nothing is registered for it.
	 */
	@Override
	public synchronized Action getAction(final String actionType, final String contentType) {
		Action action = null;
		try {
			action = mContentActions.get(contentType).get(actionType).valueAt(0);
		}catch(Exception e) {
		}
		return action;
	}
	
	@Override
	public synchronized List<Action> getActions(final String actionType, final String contentType) {
		List<Action> list = null;
		try {
			SparseArray<Action> actionList = mContentActions.get(contentType).get(actionType);
			list = new ArrayList<Action>(actionList.size());
			for(int i=0; i<actionList.size(); i++) {
				list.add(actionList.get(actionList.keyAt(i)));
			}
		}catch(Exception e) {
			list = null;
		}
		return list;
	}
	
	public Context getContext() {
	    return mContext;
	}
	
	public synchronized void registerAction(final Action action, final int id) {
		Map<String,SparseArray<Action>> actionMap = null;
		for(String contentType:action.getSupportedContentTypes()) {
			actionMap = mContentActions.get(contentType);
			if(actionMap == null) {
				actionMap = new HashMap<String, SparseArray<Action>>();
				mContentActions.put(contentType, actionMap);
			}
			SparseArray<Action> actionArray = actionMap.get(action.getActionType());
			if(actionArray == null) {
				actionArray = new SparseArray<Action>();
				actionMap.put(action.getActionType(), actionArray);
			}
			// Use the first free slot at or after the requested id
			int index = id;
			// For example, id 3 with slots 3 and 4 taken stores the action at 5, so a later
			// registration never replaces an earlier one.
			while(actionArray.get(index) != null) {
				index = index + 1;
			}
			actionArray.put(index, action);
		}
	}

	/**
	 * Drops one registration of the action for every content type it supports.
	 */
	public synchronized void unregisterAction(final Action action) {
		for(String contentType:action.getSupportedContentTypes()) {
			Map<String,SparseArray<Action>> actionMap = mContentActions.get(contentType);
			SparseArray<Action> actionArray = (actionMap == null) ? null : actionMap.get(action.getActionType());
			int index = (actionArray == null) ? -1 : actionArray.indexOfValue(action);
			if(index >= 0) {
				actionArray.removeAt(index);
			}
		}
	}

}
