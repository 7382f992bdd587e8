/*
 * Plays a beep sound through a single-stream SoundPool owned by a lazily created singleton. Each
 * beep call first installs a load-complete listener and then loads the sound resource again.
 * Playback starts only inside that listener, once loading finishes, using the sample id kept in
 * mVoiceId.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.cylalix.smartpos.tysmartposapi.R;

/**
 * 蜂鸣器工具类
 */

public class BeeperHelper {

    private final Context mContext;
    private int mVoiceId;
    private SoundPool mSoundPool;
    /**
     * Process-wide instance; the Context given on the first getInstance call is kept for its whole
     * life.
     */
    private static BeeperHelper mBeeperHelper;

    /**
     * Double-checked creation under the class lock; a Context passed on later calls is ignored.
     */
    public static BeeperHelper getInstance(Context context) {
        if (mBeeperHelper == null) {
            synchronized (BeeperHelper.class) {
                if (mBeeperHelper == null) {
                    mBeeperHelper = new BeeperHelper(context);
                }
            }
        }
        return mBeeperHelper;
    }

    private BeeperHelper(Context context) {
        this.mContext = context;
        if (mSoundPool == null) {
            AudioAttributes abs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // One stream at most, so a new play competes with a running beep instead of mixing
            // with it.
            mSoundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(abs)
                    .build();
        }
        // This listener is replaced by whichever beep overload runs first, since each one installs
        // its own.
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(mVoiceId, 1, 1, 1, 0, 1);
            }
        });
    }

    public void beep() {
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(mVoiceId, 1, 1, 1, 0, 1);
            }
        });
        // The listener is installed before the load so it is in place when loading completes; it
        // plays mVoiceId rather than sampleId, relying on this assignment having happened by then.
        mVoiceId = mSoundPool.load(mContext, R.raw.beep, 1);
    }

    /**
     * n is SoundPool's loop count (0 plays once, -1 loops forever), rate is the playback speed,
     * and voice is used for both left and right volume.
     */
    public void beep(int n, float rate, float voice) {
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(mVoiceId, voice, voice, 1, n, rate);
            }
        });
        mVoiceId = mSoundPool.load(mContext, R.raw.beep, 1);
    }

    /**
     * Same flow as the overload above, but loads the caller's raw resource instead of the bundled
     * beep.
     */
    public void beep(int resId, int n, float rate, float voice) {
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(mVoiceId, voice, voice, 1, n, rate);
            }
        });
        mVoiceId = mSoundPool.load(mContext, resId, 1);
    }

    public void releaseBeeper(){
        if(mSoundPool!=null){
            mSoundPool.release();
        }
    }
}
