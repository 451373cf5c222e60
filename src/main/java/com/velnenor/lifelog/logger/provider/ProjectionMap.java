package com.velnenor.lifelog.logger.provider;

import java.util.HashMap;

/**
 * Column map for {@link android.database.sqlite.SQLiteQueryBuilder#setProjectionMap}: each column
 * a provider lets a query request maps to itself. With the builder in strict mode any column not
 * added here is rejected.
 */
public final class ProjectionMap extends HashMap<String, String> {

    private ProjectionMap() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final ProjectionMap mMap = new ProjectionMap();

        private Builder() {
        }

        public Builder add(String column) {
            mMap.put(column, column);
            return this;
        }

        public ProjectionMap build() {
            return mMap;
        }
    }
}
