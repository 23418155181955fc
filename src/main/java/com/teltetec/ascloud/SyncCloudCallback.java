/*
 * Turns the asynchronous callback into a blocking one: success and error both enqueue their
 * result, and takeMsg waits for it.
 */
package com.teltetec.ascloud;

import java.util.concurrent.LinkedBlockingQueue;

public class SyncCloudCallback implements CloudCallback {
    private LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    @Override
    public void success(CloudMsg acMsg) {
        queue.add(acMsg);
    }

    @Override
    public void error(CloudException e) {
        queue.add(e);
    }

    /**
     * Each call consumes one queued result and rethrows it if it is an error.
     */
    CloudMsg takeMsg() throws InterruptedException, CloudException {
        Object o = queue.take();
        if (o instanceof CloudException) throw (CloudException) o;
        else return (CloudMsg) o;
    }
}
