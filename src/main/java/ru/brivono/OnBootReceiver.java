/*
 * Starts locationService whenever this receiver gets a broadcast; onReceive ignores the intent's
 * action and extras.
 */
package ru.brivono;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver 
{ 
  @Override 
  public void onReceive(Context context, Intent intent)
  { 
    Intent myIntent = new Intent(context, locationService.class); 
    context.startService(myIntent); 
  } 
}
