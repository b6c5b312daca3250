/*
 * Stand-in for the Samsung Health data SDK (see HealthDataStore): reads the rows of a data type
 * that match a filter.
 */
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class HealthDataResolver {
    public static class Filter {
        private final Predicate<HealthData> mTest;

        private Filter(Predicate<HealthData> test) {
            mTest = test;
        }

        public static Filter eq(String property, Object value) {
            return new Filter(data -> {
                Object actual = data.get(property);
                if ((actual instanceof Number) && (value instanceof Number)) {
                    return ((Number) actual).doubleValue() == ((Number) value).doubleValue();
                }
                return Objects.equals(actual, value);
            });
        }

        public static Filter and(Filter first, Filter... others) {
            Predicate<HealthData> test = first.mTest;
            for (Filter other : others) {
                test = test.and(other.mTest);
            }
            return new Filter(test);
        }
    }

    public static class ReadRequest {
        private final String mDataType;
        private final Filter mFilter;

        private ReadRequest(String dataType, Filter filter) {
            mDataType = dataType;
            mFilter = filter;
        }

        public static class Builder {
            private String mDataType;
            private Filter mFilter = new Filter(data -> true);

            public Builder setDataType(String dataType) {
                mDataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                mFilter = filter;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(mDataType, mFilter);
            }
        }
    }

    public static class ReadResult implements Iterable<HealthData> {
        private final List<HealthData> mRows;
        private boolean mClosed;

        private ReadResult(List<HealthData> rows) {
            mRows = rows;
        }

        @Override
        public Iterator<HealthData> iterator() {
            if (mClosed) {
                throw new IllegalStateException("The result is closed");
            }
            return mRows.iterator();
        }

        public void close() {
            mClosed = true;
        }
    }

    private final HealthDataStore mStore;

    /**
     * The handler argument is ignored in this stub, whereas in the Samsung Health SDK it is the
     * thread on which read results are delivered.
     */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
        mStore = store;
    }

    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        mStore.checkConnected();
        List<HealthData> matched = new ArrayList<>();
        for (HealthData data : HealthDataStore.rowsOf(request.mDataType)) {
            if (request.mFilter.mTest.test(data)) {
                matched.add(data);
            }
        }
        return new HealthResultHolder<>(new ReadResult(matched));
    }
}
