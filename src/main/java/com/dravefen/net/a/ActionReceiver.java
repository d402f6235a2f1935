/*
 * Wraps a BroadcastReceiver that registers itself on its stored context, using an IntentFilter
 * built from whatever action strings the subclass returns from getActions.
 */
package com.dravefen.net.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class ActionReceiver extends BroadcastReceiver {

	Context mContext;
	abstract public String[] getActions();
	public ActionReceiver(Context context) {
		mContext = context;
	}

	public IntentFilter createIntentFilter() {
		IntentFilter selfFilter = new IntentFilter();
		for (String action: getActions()) {
			selfFilter.addAction(action);
		}
		return selfFilter;
	}

	public void register() {
		mContext.registerReceiver(this, createIntentFilter());
	}

	/**
	 * Uses the same context as register, which must have run first with this instance.
	 */
	public void unregister() {
		mContext.unregisterReceiver(this);
	}

	
}
