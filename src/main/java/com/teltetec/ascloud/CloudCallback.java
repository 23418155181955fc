/*
 * Receives the asynchronous result of a server request: either a reply message or an error.
 */
package com.teltetec.ascloud;

public interface CloudCallback {
    //服务器请求异步返回
    void success(CloudMsg acMsg);
    void error(CloudException e);
}
