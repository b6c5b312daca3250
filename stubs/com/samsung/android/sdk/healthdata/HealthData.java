/*
 * Stand-in for the Samsung Health data SDK (see HealthDataStore): one row of a data type.
 */
package com.samsung.android.sdk.healthdata;

import java.util.Map;

public class HealthData {
    private final Map<String, Object> mValues;

    public HealthData(Map<String, Object> values) {
        mValues = values;
    }

    Object get(String property) {
        return mValues.get(property);
    }

    public int getInt(String property) {
        Object value = mValues.get(property);
        return (value == null) ? 0 : ((Number) value).intValue();
    }
}
