/*
 * Sends the app's service broadcast action with "type" and "message" extras through
 * sendBroadcastMessage; onReceive takes no action on incoming broadcasts.
 */
package ru.brivono;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiReceiver extends BroadcastReceiver { 
	public void sendBroadcastMessage(Context con, String intentType, String intentString) {
		Intent RootIntent = new Intent(CommonUtilities.S_BROADCAST_ID);
		RootIntent.putExtra("type", intentType);
		RootIntent.putExtra("message", intentString);
		con.sendBroadcast(RootIntent);
	}
	
	@Override 
	public void onReceive(Context con, Intent intent) {
	}
}
