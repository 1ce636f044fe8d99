/*
 * Callback that receives a decoded watch message together with an Android Context.
 */
package com.cymenex.pebble;

import android.content.Context;

public interface InMessageListener {
  public void onMessageReceived(Context c, InMessage msg);
}
