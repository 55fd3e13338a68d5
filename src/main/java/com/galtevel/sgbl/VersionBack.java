/*
 * Callbacks Version uses to report retries and successful completion.
 */
package com.galtevel.sgbl;

public interface VersionBack {
    public void onProcess(String p);
    public void onComplete(String msg);
    public void onError(String err);
}
