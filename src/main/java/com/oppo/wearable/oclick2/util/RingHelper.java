/*
 * Plays a bundled alert sound once on the alarm stream while holding transient audio focus,
 * raising the alarm volume for the duration and restoring it afterward. start stops any earlier
 * playback, saves the current alarm volume, takes focus, sets the volume and prepares a new
 * player, and the prepared callback then starts it. Completion, any focus loss and an explicit
 * stop all go through stop, which restores the volume, gives up focus and releases the player.
 * mMediaLock serialises these steps against the prepared callback.
 */
package com.oppo.wearable.oclick2.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import oppo.wearable.support.util.LogUtil;

public class RingHelper {
    private static final String TAG = "RingHelper";
    
    private static final int DEFAULT_VOLUME_LEVEL = 11;
    
    /**
     * Overwritten on each start with the alarm volume in effect beforehand, and read back by
     * resetVolume.
     */
    private int mOldVolume = DEFAULT_VOLUME_LEVEL;
    
    private MediaPlayer mPlayer;
    private Object mMediaLock = new Object();
    
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {

                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Even a duckable loss stops the alert rather than lowering its volume.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        LogUtil.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                        stop();
                        break;
                    default:
                        LogUtil.d(TAG, "Unknown audio focus change code");
                    }
                }
            };
    private MediaPlayer.OnPreparedListener mPreparedListener =
            new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            synchronized (mMediaLock) {
                
                LogUtil.d(TAG, "---> E onPrepared()");
                // Skips starting when stop has already cleared the player or it is already
                // playing.
                if (null != mPlayer && !mPlayer.isPlaying()) {
                    startAlert();
                }
            }
        }
    };
    
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            LogUtil.d(TAG, "onCompletion");
            stop();
        }
    };
    private Context mContext;
    private AudioManager mAudioManager;
    
    public RingHelper(Context context) {
        this.mContext = context;
        mAudioManager =
                (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }
    
    public void start() {
        // Stopping the previous player first restores its saved volume before a new one is saved,
        // so a second start does not record the raised level 11 as the old volume.
        if (null != mPlayer) {
            stop();
        }
        synchronized (mMediaLock) {
            setVolumeForPlay();
            preparePlayer();
        }
    }
    
    private void preparePlayer() {
        AssetFileDescriptor fd = null;
        try {
            fd = mContext.getAssets().openFd("alert_ring.ogg");
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(fd.getFileDescriptor(),
                    fd.getStartOffset(), fd.getLength());
            mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mPlayer.setVolume(1, 1);
            mPlayer.setOnCompletionListener(mCompletionListener);
            mPlayer.setOnPreparedListener(mPreparedListener);
            mPlayer.setLooping(false);
            // IO and state errors are only printed, so start returns normally even when no sound
            // will play.
            mPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            // The descriptor is closed whether setup succeeded or failed.
            if (null != fd) {
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void setVolumeForPlay() {
        mOldVolume =
                mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        mAudioManager.requestAudioFocus(mAudioFocusListener,
                AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                DEFAULT_VOLUME_LEVEL, 0);
    }
    
    public void stop() {
        if (null != mPlayer) {
            synchronized (mMediaLock) {
                resetVolume();
                mAudioManager.abandonAudioFocus(mAudioFocusListener);
                stopAlert();
            }
        }
    }
    
    private void resetVolume() {
        int currentVolume =
                mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        
        LogUtil.d(TAG, "resetVolume " + " mOldVolume " + mOldVolume
                + " currentVolume : " + currentVolume);
        // Restores the old volume only if the user hasn't changed it during the alert. The alert's
        // volume was capped at the stream's maximum.
        if (currentVolume == Math.min(DEFAULT_VOLUME_LEVEL,
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM))) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                    mOldVolume, 0);
        }
    }
    
    private void startAlert() {
        mPlayer.start();
    }
    
    private void stopAlert() {
        if (null != mPlayer) {
            mPlayer.stop();
            mPlayer.release();
        }
        // Clearing the reference makes later stop calls no-ops and lets start tell that nothing is
        // playing.
        mPlayer = null;
    }
}
