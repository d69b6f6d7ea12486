/*
 * Broadcast receiver whose onReceive does nothing, so any delivered intent has no effect.
 */
package com.ixlerel.dev14664.app746455;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
