/*
 * Builds a platform NotificationChannel from an id, a display name and an importance level by
 * passing them to its constructor.
 */
package com.belravo.trillian.android;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }//createChannel
}//NotificationChannelFactory
