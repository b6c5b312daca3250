/*
 * Stand-in for the Samsung Health data SDK (see HealthDataStore): holds an answer and hands it to
 * its listener later, on the main looper.
 */
package com.samsung.android.sdk.healthdata;

public class HealthResultHolder<T> {
    public interface ResultListener<T> {
        void onResult(T result);
    }

    private final T mResult;

    HealthResultHolder(T result) {
        mResult = result;
    }

    public void setResultListener(ResultListener<T> listener) {
        HealthDataStore.post(() -> listener.onResult(mResult));
    }
}
