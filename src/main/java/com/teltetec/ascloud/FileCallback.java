/*
 * Reports a finished file, or a failure without any detail.
 */
package com.teltetec.ascloud;

import java.io.File;

public interface FileCallback {
    void success(File file);
    void error();
}
