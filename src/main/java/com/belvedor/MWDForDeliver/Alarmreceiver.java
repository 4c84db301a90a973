/*
 * Forwards the repeating TIME_CHECK_RUN alarm broadcast to OrderNoticeService as a start command
 * carrying the same action, so the service can reopen a dropped socket; broadcasts with any other
 * action are ignored.
 */
package com.belvedor.MWDForDeliver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvedor.util.HJAppConfig;

/**
 * The repeating check: hands TIME_CHECK_RUN on to the notice service, which reopens a dropped
 * connection.
 */
public class Alarmreceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (HJAppConfig.TIME_CHECK_RUN.equals(intent.getAction())) {
			Intent service = new Intent(context, OrderNoticeService.class);
			service.setAction(HJAppConfig.TIME_CHECK_RUN);
			context.startService(service);
		}
	}
}
