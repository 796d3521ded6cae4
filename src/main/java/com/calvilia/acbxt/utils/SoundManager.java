/*
 * Plays clips loaded from the app's assets through one SoundPool on the music stream, keyed by
 * integers the caller chooses. addSound loads each clip, and play starts a stream at the current
 * music volume and stores its id. setRate, stepRate, pause, resume and stop then act on that
 * stored stream. While setSound has turned sound off, every playback call is skipped.
 */
package com.calvilia.acbxt.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;

public class SoundManager {

	private Context mContext;
	private SoundPool mSoundPool;
	private AudioManager mAudioManager;
	private boolean mSoundEnable = true;
	private boolean playing;
	private int mStreamID;
	private float mRate = 1f;
	private int loopMode = 0;
	/**
	 * When this is zero or more, play uses this index instead of its own argument.
	 */
	private int mPlayIndex = -1;
	/**
	 * Maps the caller's index to the sample id returned by SoundPool.load.
	 */
	private HashMap<Integer, Integer> mSoundPoolMap;

	public SoundManager(Context context) {
		mContext = context;
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public void addSound(int index, String audioName) {
		try {
			// A missing asset is only logged, and the index is then not added to the map.
			mSoundPoolMap.put(index, mSoundPool.load(mContext.getAssets().openFd(audioName), 1));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void play(int index, int loop, float speed) {
		if (mSoundEnable) {
			loopMode = loop;
			mRate = checkRate(speed);
			// The raw music-stream volume level is passed unchanged as both channel volumes.
			float mCurrVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (mPlayIndex < 0) {
				mStreamID = mSoundPool.play(mSoundPoolMap.get(index), mCurrVolume, mCurrVolume, 0, loopMode, mRate);
			} else {
				mStreamID = mSoundPool.play(mSoundPoolMap.get(mPlayIndex), mCurrVolume, mCurrVolume, 0, loopMode, mRate);
			}
			playing = true;
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlayIndex(int index) {
		mPlayIndex = index;
	}

	public void setRate(float speed) {
		if (mSoundEnable) {
			mRate = checkRate(speed);
			mSoundPool.setRate(mStreamID, mRate);
		}
	}

	/**
	 * Clamps the rate to 0.5 to 2, so 3 becomes 2 and 0.2 becomes 0.5.
	 */
	private float checkRate(float speed) {
		if (speed > 2f) {
			speed = 2f;
		} else if (speed < 0.5f) {
			speed = 0.5f;
		}
		return speed;
	}

	/**
	 * Adds the delta to the last stored rate and clamps it, so 1.9 plus 0.3 gives 2.
	 */
	public void stepRate(float rate) {
		if (mSoundEnable) {
			mRate += rate;
			mRate = checkRate(mRate);
			mSoundPool.setRate(mStreamID, mRate);
		}
	}

	public void pause() {
		if (mSoundEnable) {
			mSoundPool.pause(mStreamID);
		}
	}

	public void resume() {
		if (mSoundEnable) {
			// A paused stream (the flag still set) is resumed; after stop, a new stream of sound 1
			// is started with the stored loop and rate.
			if (!playing) {
				play(1, loopMode, mRate);
			} else {
				mSoundPool.resume(mStreamID);
			}
		}
	}

	public void stop() {
		if (mSoundEnable) {
			playing = false;
			mSoundPool.stop(mStreamID);
		}
	}

	public void setSound(boolean allow) {
		mSoundEnable = allow;
	}

	public void release() {
		if (mSoundEnable) {
			playing = false;
			mSoundPool.release();
		}
		mSoundPool.release();
		mSoundPool = null;
		mSoundPoolMap.clear();
		mSoundPoolMap = null;
	}
}
