/*
 * Places an outgoing call once permissions are granted: it refuses when a call is already active
 * or outgoing calls are blocked, creates the CallInfo with a random callUUID, adds it to
 * connections_, and on O and later hands it to telecom. It then opens the call screen, updates the
 * notification and starts ringback, while StartCallMediaTask starts the RtcLib call only after the
 * requested token update.
 */
package com.belravo.trillian.android;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.TelecomManager;

import java.util.UUID;

class StartOutgoingCallTask implements Runnable {

    final AVCallStuff stuff;
    final String username;
    final boolean video;

    StartOutgoingCallTask(final AVCallStuff _stuff, final String _username, final boolean _video) {
        stuff = _stuff;
        username = _username;
        video = _video;
    }

    @Override
    public void run() {
        // One call at a time: a new outgoing call is dropped silently while another exists.
        if (stuff.HasActiveCall())
            return;

        if (StringUtils.isOutgoingCallBlocked()) {
            ActivityQueue.showTitledDialog(ResourceIds4.callNotAvailableTitle, ResourceIds4.callNotAvailableMessage, null, null);
            return;
        }

        AVCallStuff.CallInfo callInfo = new AVCallStuff.CallInfo();
        // Added before placeCall so AVCallIntegrationService finds it by username.
        stuff.connections_.add(callInfo);
        callInfo.callUUID = UUID.randomUUID().toString();
        callInfo.username = username;
        callInfo.accountName = TrillianAPI.GetInstance().GetAstraAccountName();
        callInfo.isIncoming = false;
        callInfo.remoteVideoMuted = !video;
        callInfo.avCallSupported = stuff.IsAVCallSupportedFor(username, "ASTRA", false, true);
        callInfo.localVideoMuted = !video;
        callInfo.audioRoute = stuff.GetBestInitialAudioRoute(callInfo.callUUID, video);
        callInfo.clEntry = AVCallStuff.GetCLEntry(username);

        callInfo.state = AVCallStuff.CallState.kConnectingOutgoing;
        // Unlike incoming calls, localVideoMuteNotified starts true here.
        callInfo.localVideoMuteNotified = true;
        stuff.UpdatePowerLock(callInfo);

        if (AVCallStuff.IsSelfManagedConnectionSupported()) {
            TelecomManager manager = stuff.GetTelecomManager();
            Bundle bundle = new Bundle();
            bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, stuff.GetPhoneAccountHandle());
            // The address goes both into the extras and into the placed URI.
            bundle.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.parse(AVCallStuff.SCHEMA + "://" + username));
            Uri uri = Uri.parse(AVCallStuff.SCHEMA + "://" + username);
            manager.placeCall(uri, bundle);
        }

        AVCallScreenActivity.launch(callInfo.callUUID);
        TrillianNotificationManager.updateCallNotification(callInfo);

        stuff.StartOutgoingRinging(callInfo);
        // The app's active-call state is refreshed only after 2000 ms.
        ActivityQueue.getInstance().postDelayed(2000L, () -> TrillianApplication.getInstance().updateActiveCallState(stuff.HasActiveCall()));
        FadeAnimation.getInstance().requestTokenUpdate(true, new StartCallMediaTask(this, callInfo));
    }
}
