/*
 * Callback pair for a typed server request: a response or an error.
 */
package com.privenex.snotify;

public interface RequestListener<T> {
    public void onComplete(CustomResponse<T> response);
    public void onError(CustomError error);

}
