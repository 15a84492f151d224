/*
 * Runs on the IntentService worker thread. For a registration result, registration_id takes
 * precedence over error, and error over unregistered. A received push has its type, message and id
 * copied unchanged.
 */
package ru.brivono;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the c2dm broadcasts that the receivers hand on into one broadcast on
 * CommonUtilities.BROADCAST_ID, with the extras type, message and id that locationService reads.
 */
public class googleIntentService extends IntentService {

	public googleIntentService() {
		super("googleIntentService");
	}

	static void runIntentInService(Context context, Intent intent) {
		// Keeps the intent's action and extras and only points it at this service.
		intent.setClass(context, googleIntentService.class);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Stays null for a registration with none of the three extras and for any other action.
		// Such intents are still broadcast, with an empty message and id.
		String intentType = null;
		String intentString = "";
		String intentId = "";

		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {

			if (intent.getStringExtra("registration_id") != null) {
				intentType = "registered";
				intentString = intent.getStringExtra("registration_id");
			}
			else if (intent.getStringExtra("error") != null) {
				intentType = "error";
				intentString = intent.getStringExtra("error");
			}
			else if (intent.getStringExtra("unregistered") != null) {
				intentType = "unregistered";
			}
		}

		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			intentType = intent.getStringExtra("type");
			intentString = intent.getStringExtra("message");
			intentId = intent.getStringExtra("id");
		}

		Intent RootIntent = new Intent(CommonUtilities.BROADCAST_ID);
		RootIntent.putExtra("type", intentType);
		RootIntent.putExtra("message", intentString);
		RootIntent.putExtra("id", intentId);
		sendBroadcast(RootIntent);
	}
}
