/*
 * Shows a dialog while doInBackground runs on a new thread, then closes the dialog and calls
 * onPostExecute on the handler's thread. Background code changes the text through setMessage. Both
 * dialog changes go through handler messages because they start on the worker thread.
 */
package com.teltetec.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

public abstract class RunnableDialog {
	protected Context context;
	private AlertDialog dialog;
	private Thread thread;
	
	public void show(Context context, String message, boolean bCancelable) {
		this.context = context;
		
		dialog = new AlertDialog.Builder(context)
				.setMessage(message)
				.setCancelable(bCancelable)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						dismiss();
					}
				})
				.show();
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				doInBackground();
				// Finishing work and pressing Cancel both call dismiss(); only the first one counts.
				dismiss();
			}
		});
		thread.start();
	}
	
	/**
	 * Setting thread to null under the lock means the close message and the interrupt happen once.
	 * Cancelling still runs onPostExecute, and doInBackground is told to stop only through the
	 * interrupt flag.
	 */
	public synchronized void dismiss() {
		if (thread != null) {
			handler.sendEmptyMessage(1);
			thread.interrupt();
			thread = null;
		}
	}
	
	public void setMessage(String text) {
		handler.sendMessage(2, text);
	}
	
	public void onPostExecute() {
		
	}
	
	public abstract void doInBackground();
	
	private EventHandler handler = new EventHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				dialog.dismiss();
				onPostExecute();
				break;
			case 2:
				String text = (String)msg.obj;
				dialog.setMessage(text);
				break;
			}
		}
	};
}
