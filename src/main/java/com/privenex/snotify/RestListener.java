/*
 * Callback pair for a request whose result is the raw response string.
 */
package com.privenex.snotify;

public interface RestListener {
    public void onComplete(String response);
    public void onError(CustomError error);
}
