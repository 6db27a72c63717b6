/*
 * Starts the login screen in a new task once the device reports boot completed, after a one-second
 * pause.
 */
package com.brilemex.paperless.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brilemex.paperless.activity.LoginActivity;

public class BootBroadcastReceiver extends BroadcastReceiver {
	final String bootAction = "android.intent.action.BOOT_COMPLETED";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("tag","开机自启！"+intent.getAction().toString());
		try {
			// Blocks the receiver's thread for a second before the action check; an interrupt is
			// only printed and the launch still follows.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try
		{
		  if(intent.getAction().equals(bootAction))
		  {
		    Intent mainActivityIntent = new Intent(context, LoginActivity.class);  // 要启动的Activity
		    mainActivityIntent.addCategory(Intent.ACTION_MAIN);
		    mainActivityIntent.addCategory(Intent.ACTION_VIEW);
		    // Required because the start comes from a receiver context, not an activity.
		    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		    context.startActivity(mainActivityIntent);
		  }
		}catch(Exception e)
		{
		  e.printStackTrace();
		}
	}

}
