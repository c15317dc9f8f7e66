/*
 * Callback interface reporting success and a code when asynchronous work ends.
 */
package com.talmeza.android.arch;

/**
 * Completion callback of an asynchronous job: whether it succeeded and a result or error code.
 */
public interface RwPromise {

    void onComplete(boolean isSuccess, int code);

}
