/*
 * Downloads fileUrl into fileLocal on the AsyncTask thread pool and reports the result through
 * success or error on the UI thread.
 */
package com.teltetec.utils;

import android.os.AsyncTask;

import java.io.File;

/**
 * 下载任务
 */
public abstract class DownloadTask {
	protected String 	fileUrl;
	protected File		fileLocal;
		
	public DownloadTask(String url, File fileLocal) {
		fileUrl = url;
		this.fileLocal = fileLocal;
	}
	
	public void execute() {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}	
	
	public void cancel() {
		task.cancel(true);
	}
	
	/**
	 * There is one AsyncTask per instance, so execute can be called only once; after cancel,
	 * onPostExecute is skipped and neither callback runs.
	 */
	private AsyncTask<Integer, Integer, Boolean>task = new AsyncTask<Integer, Integer, Boolean>() {		
		@Override
		protected Boolean doInBackground(Integer... params) {
			return Util.downloadFile(fileUrl, fileLocal);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result)
				success();
			else
				error();
		}
	};
	
	/**
	 * 下载成功后调用，UI线程中执行
	 */
	public abstract void success();
	
	/**
	 * 下载错误后调用，UI线程中执行
	 */
	public abstract void error();	
}
