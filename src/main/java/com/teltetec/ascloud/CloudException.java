/*
 * Carries a numeric error code with its text; getMessage returns that stored text, and CloudMsg
 * uses code -1 for JSON failures.
 */
package com.teltetec.ascloud;

public class CloudException extends Exception {
    public int error = 0;
    public String msg = "";
    public CloudException(int error,String msg){
        this.error=error;
        this.msg=msg;
    }
    public int getErrorCode(){
        return error;
    }
    public String getMessage(){
        return msg;
    }
}
