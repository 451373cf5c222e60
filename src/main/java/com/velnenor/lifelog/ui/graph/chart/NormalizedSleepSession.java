/*
 * Immutable snapshot of one sleep session for the chart: a date, start and end values, their
 * preformatted text, a smart-band flag and the array of sleep segments. It can only be made
 * through Builder, whose setters return the builder so calls can be chained before build. Fields
 * not set keep Java defaults (0, null, false), except segments, which must be set or build fails.
 */
package com.velnenor.lifelog.ui.graph.chart;

import com.velnenor.lifelog.ui.graph.SleepSegment;

import java.util.List;

class NormalizedSleepSession {
    public final long date;
    public final long start;
    public final long end;
    public final String formattedStart;
    public final String formattedEnd;
    public final boolean hasSmartBandData;
    public final SleepSegment[] segments;

    private NormalizedSleepSession(Builder builder) {
        this.date = builder.date;
        this.start = builder.start;
        this.end = builder.end;
        this.formattedStart = builder.formattedStart;
        this.formattedEnd = builder.formattedEnd;
        this.hasSmartBandData = builder.hasSmartBandData;

        // Segments are the only required value; build throws IllegalStateException here when
        // setSegments was never called.
        if (builder.segments == null) {
            throw new IllegalStateException("Session was created without segments");
        }
        // The array is stored as given, so later changes by the caller to the same array show up
        // in this session.
        this.segments = builder.segments;
    }

    public static class Builder {
        private long date;
        private long start;
        private long end;
        private SleepSegment[] segments;
        private boolean hasSmartBandData;
        private String formattedStart;
        private String formattedEnd;

        public Builder() {
            // The smart-band flag defaults to false unless hasSmartBandData is called.
            hasSmartBandData = false;
        }

        public Builder hasSmartBandData(boolean hasSmartBandData) {
            this.hasSmartBandData = hasSmartBandData;
            return this;
        }

        public Builder setFormattedStart(String formattedStart) {
            this.formattedStart = formattedStart;
            return this;
        }

        public Builder setFormattedEnd(String formattedEnd) {
            this.formattedEnd = formattedEnd;
            return this;
        }

        public Builder setDate(long date) {
            this.date = date;
            return this;
        }

        public Builder setStart(long start) {
            this.start = start;
            return this;
        }

        public Builder setEnd(long end) {
            this.end = end;
            return this;
        }

        /**
         * Keeps the caller's array reference; passing null here makes build fail.
         */
        public Builder setSegments(SleepSegment[] segments) {
            this.segments = segments;
            return this;
        }

        /**
         * Copies the list into a new array sized to it; a null list throws NullPointerException at
         * the size call.
         */
        public Builder setSegments(List<SleepSegment> segments) {
            this.segments = segments.toArray(new SleepSegment[segments.size()]);
            return this;
        }

        public NormalizedSleepSession build() {
            return new NormalizedSleepSession(this);
        }
    }
}
