/*
 * Keeps one flag current for code that polls it. The flag is seeded when the receiver is built,
 * then overwritten by each headset broadcast the receiver is registered for.
 */
package com.mf.mpos.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Tracks whether something is plugged into the headset jack: plugged starts from the AudioManager and
 * then follows the "state" extra of each Intent.ACTION_HEADSET_PLUG (1 plugged, 0 unplugged).
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
	public boolean plugged;

	public HeadsetPlugReceiver(AudioManager am) {
		plugged = am.isWiredHeadsetOn();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			// A broadcast without a state extra counts as unplugged, since the default is 0.
			plugged = intent.getIntExtra("state", 0) == 1;
		}
	}
}
