package com.almezo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.almezo.app.Almezo;
import com.almezo.services.BackgroundService;
import com.almezo.util.Log;

import java.util.Date;

/**
 * On time or timezone changes, stores the new clock offset and validates the time with the
 * server if the offset moved by more than a minute. Any other broadcast starts the background service.
 */
public class AlmezoBroadcastReceiver extends BroadcastReceiver {
	@Override 
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Context myCtx = context;
		if (action.equals(Intent.ACTION_TIME_CHANGED) ||
				action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			long msSinceBoot = SystemClock.elapsedRealtime();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myCtx);
			long oldOffset = prefs.getLong("PREF_MILLISOFFSET", -1);
			// Wall-clock time minus time since boot; it stays steady unless the clock or zone
			// moves, e.g. 1,000,000 - 400,000 = 600,000.
			long newOffset = new Date().getTime() - msSinceBoot;


			// (there is a 60000 ms tolerance on this, because it will actually change by small
			// counts every time we validate the time)
			if (oldOffset == -1 || Math.abs(oldOffset - newOffset) > 60000L) {
			
				// Storing before validating means a second broadcast within the minute tolerance
				// is ignored.
				prefs.edit().putLong("PREF_MILLISOFFSET", newOffset).commit();
				Log.v("BroadcastRec", "ValidateTime");
				Almezo.validateTime(false, true);
			} 
		}
		else {
			// Any other action, such as a boot broadcast, just ensures the service is running;
			// startService on a running service does not create it again.
			Intent startServiceIntent = new Intent(myCtx, BackgroundService.class);
			myCtx.startService(startServiceIntent);
			Log.v("BroadcastRec", "ServiceStart");
		}

	}
}
