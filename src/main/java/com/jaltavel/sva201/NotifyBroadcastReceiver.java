/*
 * Receives broadcasts without acting on them, since onReceive has an empty body.
 */
package com.jaltavel.sva201;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotifyBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
