/*
 * Keeps a sliding time window of accelerometer events together with the magnitude of each one and
 * a running sum of those magnitudes. From these it computes a trimmed variance that callers use to
 * judge movement. add appends an event, drops the oldest entries until the window spans less than
 * the capacity, and reports whether any entry was dropped, which marks a window as full. Every
 * method synchronizes on the instance.
 */
package com.velnenor.lifelog.logger.motion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("nls")
public class AccelerationBuffer {

    /**
     * A variance can never be negative, so -1 cannot be mistaken for a real result.
     */
    public static final double INVALID_VARIANCE = -1;

    /**
     * Windows with fewer samples than this are rejected. Four extremes are trimmed, so at least
     * six values remain.
     */
    private static final int COUNT_SKIP_VECTORS = 10;

    private LinkedList<AccelerationEvent> mValues;
    private LinkedList<Double> mVectors;
    /**
     * Always equals the sum of mVectors, because add and clear update the two together.
     */
    private double mSum;
    private long mCapacity;

    public AccelerationBuffer(long capacity) {
        mValues = new LinkedList<AccelerationEvent>();
        mVectors = new LinkedList<Double>();
        mCapacity = capacity;
    }

    public boolean add(AccelerationEvent event) {

        synchronized (this) {

            boolean isMax = false;

            mValues.offer(event);

            double vector = calcVector(event);
            mSum += vector;
            mVectors.offer(vector);

            // Compares the new event with the head of the list. With a capacity of 5e9, a head at
            // 0 and a new event at 5.2e9, the elapsed time reaches the capacity, so the head is
            // dropped and the check repeats with the next entry.
            while (isFull(event)) {

                mValues.poll();
                Double removed = mVectors.poll();
                // poll returns null on an empty list; zero is used so the sum stays unchanged.
                if (removed == null) {
                    removed = 0D;
                }

                mSum -= removed;

                isMax = true;
            }

            return isMax;
        }
    }

    /**
     * Euclidean magnitude of the three axes.
     */
    private double calcVector(AccelerationEvent event) {
        float x = event.getX();
        float y = event.getY();
        float z = event.getZ();
        return Math.sqrt(x * x + y * y + z * z);
    }

    private boolean isFull(AccelerationEvent current) {

        synchronized (this) {

            AccelerationEvent head = mValues.peek();

            long start = 0;
            if (head != null) {
                start = head.getTimestamp();
            }

            long elapsed = current.getTimestamp() - start;

            return elapsed >= mCapacity;
        }
    }

    public AccelerationEvent get(int index) {
        synchronized (this) {
            return mValues.get(index);
        }
    }

    /**
     * Sorts a copy of the magnitudes and drops the two largest and the two smallest. The mean is
     * the running sum minus those four, divided by the count left; the result is the population
     * variance of the remaining values. Example: for 1 to 10, it removes 1, 2, 9 and 10, giving a
     * mean of 33/6 = 5.5 and a variance of 17.5/6 ≈ 2.92.
     */
    public double getFilteredVariance() {

        synchronized (this) {

            List<Double> distances = new ArrayList<Double>(mVectors);

            Collections.sort(distances);
            int size = distances.size();

            if (size < COUNT_SKIP_VECTORS) {
                return INVALID_VARIANCE;
            }

            Double max1st = distances.get(size - 1);
            Double max2nd = distances.get(size - 2);

            Double min1st = distances.get(0);
            Double min2nd = distances.get(1);

            // remove(Object) deletes only the first equal element, so a repeated extreme loses one
            // copy per call.
            distances.remove(max1st);
            distances.remove(max2nd);

            distances.remove(min1st);
            distances.remove(min2nd);
            size = distances.size();

            double max = max2nd + max1st;
            double min = min1st + min2nd;

            double sum = mSum - (min + max);
            double avg = sum / size;

            double variance = 0;
            for (double distance : distances) {
                variance += (distance - avg) * (distance - avg);
            }
            variance /= size;

            return variance;
        }
    }

    public int size() {
        synchronized (this) {
            return mValues.size();
        }
    }

    public void clear() {
        synchronized (this) {
            mValues.clear();
            mVectors.clear();
            mSum = 0.0f;
        }
    }
}
