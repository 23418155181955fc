/*
 * Tracks registered MediaPlayers and pauses them during phone calls. When a call rings, each
 * playing player is paused and remembered; when the phone returns to idle, only the remembered
 * players still in the pool are restarted.
 */
package com.teltetec.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.teltetec.aswear.ASWear;

import java.util.LinkedList;

public class MediaPlayerMgr {
	
	private LinkedList<MediaPlayer> pool = new LinkedList<MediaPlayer>();
	
	private LinkedList<MediaPlayer> paused = new LinkedList<MediaPlayer>();
	
	private TelephonyManager manager = (TelephonyManager)ASWear.AppContext.getSystemService(Context.TELEPHONY_SERVICE);
	
	public MediaPlayerMgr() {
		manager.listen(new CallStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	public void add(MediaPlayer player) {
		pool.add(player);
	}
	
	/**
	 * Removing the player from pool before releasing it keeps a later call-state change from
	 * touching a released player.
	 */
	public void release(MediaPlayer player) {
		if (player != null) {
			pool.remove(player);
			player.release();
		}
	}
	
	public void releaseAll() {
		for(MediaPlayer player : pool) {
			player.release();
		}
		pool.clear();
	}
	
	private class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				for(MediaPlayer player : pool) {
					if (player.isPlaying()) {
						player.pause();
						paused.add(player);
					}
				}
				break;
			// OFFHOOK is not handled, so players stay paused through an answered call until it
			// ends; clearing paused also drops any player released in the meantime.
			case TelephonyManager.CALL_STATE_IDLE:			
				for(MediaPlayer player : pool) {
					if (paused.remove(player))
						player.start();
				}
				paused.clear();
				break;
			}
		}
	}
}
