/*
 * Stand-in for the Samsung Health data SDK and the health app behind it, which no registry serves.
 * It keeps the phone's state in memory, where a run or a test sets it, and answers later on the
 * main looper, never inside the call, as the real service does.
 */
package com.samsung.android.sdk.healthdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HealthDataStore {
    /** Whether the health app is on the phone; connecting fails when it is not. */
    public static boolean healthAppInstalled = true;
    /** Data types whose read permission the user grants when asked. */
    public static final Set<String> userGrants = new HashSet<>();
    /** Data types whose read permission has been granted; a grant is remembered. */
    public static final Set<String> granted = new HashSet<>();
    /** The rows of each data type. */
    public static final Map<String, List<HealthData>> rows = new HashMap<>();

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    private final ConnectionListener mListener;
    private boolean mConnected;

    public HealthDataStore(Context context, ConnectionListener listener) {
        mListener = listener;
    }

    public void connectService() {
        post(() -> {
            mConnected = healthAppInstalled;
            if (mConnected) {
                mListener.onConnected();
            } else {
                mListener.onConnectionFailed(new HealthConnectionErrorResult());
            }
        });
    }

    public void disconnectService() {
        mConnected = false;
    }

    void checkConnected() {
        if (!mConnected) {
            throw new IllegalStateException("The health data service is not connected");
        }
    }

    static List<HealthData> rowsOf(String dataType) {
        return rows.getOrDefault(dataType, new ArrayList<>());
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
