/*
 * Stand-in for the Samsung Health data SDK (see HealthDataStore): read permissions of data types,
 * held in HealthDataStore's state.
 */
package com.samsung.android.sdk.healthdata;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HealthPermissionManager {
    public enum PermissionType { READ, WRITE }

    public static class PermissionKey {
        private final String mDataType;
        private final PermissionType mType;

        public PermissionKey(String dataType, PermissionType type) {
            mDataType = dataType;
            mType = type;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof PermissionKey) && mDataType.equals(((PermissionKey) o).mDataType)
                    && (mType == ((PermissionKey) o).mType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mDataType, mType);
        }
    }

    public static class PermissionResult {
        private final Map<PermissionKey, Boolean> mResultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap) {
            mResultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return mResultMap;
        }
    }

    private final HealthDataStore mStore;

    public HealthPermissionManager(HealthDataStore store) {
        mStore = store;
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        mStore.checkConnected();
        Map<PermissionKey, Boolean> result = new HashMap<>();
        for (PermissionKey key : keys) {
            result.put(key, (key.mType == PermissionType.READ) && HealthDataStore.granted.contains(key.mDataType));
        }
        return result;
    }

    /** The user answers each key: read permissions in HealthDataStore.userGrants are granted. */
    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
        // No permission screen is shown and the activity argument is not used, unlike the Samsung
        // Health SDK, which shows its own permission popup over that activity.
        mStore.checkConnected();
        for (PermissionKey key : keys) {
            if ((key.mType == PermissionType.READ) && HealthDataStore.userGrants.contains(key.mDataType)) {
                HealthDataStore.granted.add(key.mDataType);
            }
        }
        return new HealthResultHolder<>(new PermissionResult(isPermissionAcquired(keys)));
    }
}
