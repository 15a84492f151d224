/*
 * Forwards each received broadcast, intent unchanged, to googleIntentService.runIntentInService,
 * then sets the result code to RESULT_OK without data or extras.
 */
package ru.brivono;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class googleBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        googleIntentService.runIntentInService(context, intent);
        setResult(Activity.RESULT_OK, null, null);
    }
}
