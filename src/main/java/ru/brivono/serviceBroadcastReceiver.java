/*
 * Hands each received intent to googleIntentService.runIntentInService and then reports RESULT_OK
 * with null result data and extras.
 */
package ru.brivono;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class serviceBroadcastReceiver extends BroadcastReceiver {

	@Override
    public final void onReceive(Context context, Intent intent) {
        googleIntentService.runIntentInService(context, intent);
        setResult(Activity.RESULT_OK, null, null);
    }
}
