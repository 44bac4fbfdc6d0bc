/*
 * Whatever intent arrives, resets StorageVolumes and then calls AppGlobals.scanFolders with null,
 * in that order.
 */
package com.evsario.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.storage2.StorageVolumes;

public class SdCardBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		StorageVolumes.reset();
		AppGlobals.scanFolders(null);
	}
}
