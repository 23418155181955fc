/*
 * Wraps an Android Handler so that subclasses receive messages in handleMessage, while the inner
 * Handler holds the subclass only weakly. A queued message therefore does not keep the subclass
 * alive, and any message that arrives after it has been collected is dropped.
 */
package com.teltetec.utils;

import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class EventHandler {
	private static class Handler extends android.os.Handler {
		WeakReference<EventHandler>reference;
		
		public Handler(EventHandler h) {
			reference = new WeakReference<EventHandler>(h);
		}
		
		@Override
		public void handleMessage(Message msg) {
			EventHandler h = reference.get();
			if (h != null)
				h.handleMessage(msg);
		}
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public abstract void handleMessage(Message msg);
	
	/**
	 * Binds to the Looper of the constructing thread, so an EventHandler must be built on a thread
	 * that has one, and its messages are handled there.
	 */
	private Handler handler = new Handler(this);
	
	public boolean sendMessage(Message msg) {
		return handler.sendMessage(msg);
	}
	
	public boolean sendMessage(int what, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		return handler.sendMessage(msg);
	}
	
	public boolean sendEmptyMessage(int what) {
		return handler.sendEmptyMessage(what);
	}
	
	public void removeMessages(int what) {
		handler.removeMessages(what);
	}
	
	public boolean sendMessageDelayed(Message msg, long delayMillis) {
		return handler.sendMessageDelayed(msg, delayMillis);
	}
	
	public boolean sendEmptyMessageDelayed(int what, long delayMillis) {
		return handler.sendEmptyMessageDelayed(what, delayMillis);
	}
}
