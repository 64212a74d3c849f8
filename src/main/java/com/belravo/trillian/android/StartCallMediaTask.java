/*
 * Runs after the token update requested by StartOutgoingCallTask and asks RtcLib to start a video
 * or audio call, unless the call was removed from connections_ meanwhile.
 */
package com.belravo.trillian.android;

class StartCallMediaTask implements Runnable {

    final StartOutgoingCallTask task;
    final AVCallStuff.CallInfo callInfo;

    StartCallMediaTask(final StartOutgoingCallTask _task, final AVCallStuff.CallInfo _callInfo) {
        task = _task;
        callInfo = _callInfo;
    }

    @Override
    public void run() {
        // A call hung up during the wait is not started.
        if (null == task.stuff.GetCallInfoByCallUUID(callInfo.callUUID))
            return;

        if (task.video)
            RtcLib.actionCallVideo(callInfo.callUUID, callInfo.accountName, callInfo.username);
        else
            RtcLib.actionCallAudio(callInfo.callUUID, callInfo.accountName, callInfo.username);
    }
}
