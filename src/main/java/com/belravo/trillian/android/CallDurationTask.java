/*
 * Timer task run every second by CallInfo.startDurationTimer: while the call stays in the
 * connected group it formats the time since startMillis and posts it to the call's listeners on
 * ActivityQueue. Once the state leaves that group it calls notifyStateChanged, which cancels the
 * timer and so ends the ticks.
 */
package com.belravo.trillian.android;

import java.util.Locale;
import java.util.TimerTask;

class CallDurationTask extends TimerTask {

    /**
     * owner receives the notifications and call is the one whose state is checked;
     * startDurationTimer passes the same CallInfo for both.
     */
    final AVCallStuff.CallInfo owner;
    final AVCallStuff.CallInfo call;
    final long startMillis;

    CallDurationTask(final AVCallStuff.CallInfo _owner, final AVCallStuff.CallInfo _call, final long _startMillis) {
        owner = _owner;
        call = _call;
        startMillis = _startMillis;
    }

    @Override
    public void run() {
        AVCallStuff.CallState state = call.state;

        if (state != AVCallStuff.CallState.kConnected && state != AVCallStuff.CallState.kConnectedHeldByLocal && state != AVCallStuff.CallState.kConnectedHeldByRemote) {
            owner.notifyStateChanged();
            return;
        }

        // Whole seconds since connection; e.g. 3725 s shows 1:02:05 and 65 s shows 1:05, with
        // hours only when non-zero.
        long duration = (System.currentTimeMillis() - startMillis) / 1000L;
        long hours = duration / 3600L;
        long minutes = duration % 3600L / 60L;
        long seconds = duration % 60L;

        String du = hours > 0L ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
        final CallDurationTask self = this;
        final String durationText = du;

        ActivityQueue.getInstance().post(
                () -> {
                    self.owner.notifyListeners(self.call, durationText);
                }
        );
    }
}
