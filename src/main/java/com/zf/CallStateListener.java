/*
 * Follows phone call state: ringing or off-hook sets the in-call flag, pauses the view and tells
 * the sound player a call started; idle clears the flag, resumes the view and tells the player the
 * call finished.
 */
package com.zf;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zf.utils.Logger;

/**
 * Pauses the view and the sound while a phone call is active and resumes them once the call is over.
 */

public class CallStateListener extends PhoneStateListener
{
    private ZView view;
    private ZSoundPlayer soundPlayer;
    private static final String TAG = "PhoneStateListener";
    /**
     * False until the first state callback, so isInCall reports no call before then.
     */
    private boolean inCall = false;


    public CallStateListener(ZView glView, ZSoundPlayer soundPlayer)
    {
        this.soundPlayer = soundPlayer;
        this.view = glView;
    }

    public boolean isInCall()
    {
        return inCall;
    }
    
    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {

        switch (state)
        {
            case TelephonyManager.CALL_STATE_IDLE:
                Logger.log(TAG, "CALL_STATE_IDLE");
                inCall = false;
                view.resumeIfActive();
                soundPlayer.callFinished();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger.log(TAG, "CALL_STATE_OFFHOOK");
                inCall = true;
                view.pauseIfActive();
                soundPlayer.callStarted();
                break;
            // Handled like off-hook, so a call that rings and is then answered pauses the view and
            // signals callStarted twice.
            case TelephonyManager.CALL_STATE_RINGING:
                Logger.log(TAG, "CALL_STATE_RINGING");
                inCall = true;
                view.pauseIfActive();
                soundPlayer.callStarted();
                break;
        }
    }
}
