package com.velnenor.lifelog.journeyview;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Piecewise linear map between x and y, stored as two parallel lists kept sorted by x. getX and
 * the y lookups also rely on y increasing along the list. Every lookup needs at least two
 * mappings.
 */
public class SegmentedLongMap {

    private final ArrayList<Long> mXs;
    private final ArrayList<Long> mYs;

    /**
     * The segment found last is the starting guess for the next search, so nearby lookups walk
     * only a few steps.
     */
    private int mLastSearchIndexX;
    private int mLastSearchIndexY;

    public SegmentedLongMap() {
        mXs = new ArrayList<Long>();
        mYs = new ArrayList<Long>();
    }

    public SegmentedLongMap(int capacity) {
        mXs = new ArrayList<Long>(capacity);
        mYs = new ArrayList<Long>(capacity);
    }

    /**
     * Inserts a segment with given start and end points. If there are fewer than two mappings the points are simply
     * added. Otherwise the y-values between the start and end of the segment are scaled to fit the new segment
     * length, and all y-values after the segment are shifted by the difference in length.
     */
    public void insertSegment(long startX, long endX, long startY, long endY) {
        // With fewer than two points there is no segment to interpolate, so nothing can be
        // rescaled.
        if (mXs.size() < 2) {
            // We just add the mapping
            addMapping(startX, startY);
            addMapping(endX, endY);
        } else {
            // We now need to remap and add new mappings

            // Previous Y difference
            long prevYDelta = getY(endX) - getY(startX);

            // New Y difference
            long newYDelta = endY - startY;

            // Add/Update values, get the inserted indices
            int indexStart = addMapping(startX, startY);
            int indexEnd = addMapping(endX, endY);

            // Scale all Y-values between the start and end index
            if (prevYDelta > 0) {
                // Example: the old span 100 becomes 150, so the scale is 1.5 and an inner y of
                // startY+40 becomes startY+60.
                double yScale = newYDelta / (double)prevYDelta;
                for (int i = indexStart + 1; i < indexEnd; ++i) {
                    long y = mYs.get(i) - startY;
                    y = Math.round(y * yScale) + startY;
                    mYs.set(i, y);
                }
            }

            // Translate all Y-values above/after the last index
            long yTrans = newYDelta - prevYDelta;
            for (int i = indexEnd + 1; i < mYs.size(); ++i) {
                mYs.set(i, mYs.get(i) + yTrans);
            }
        }
    }

    /**
     * Adds a new mapping (x,y). If the mapping is outside the current range or the x-value does not already exist it is
     * added. Otherwise the existing mapping is overwritten.
     * @return The index of the added mapping
     */
    public int addMapping(long x, long y) {
        int result = 0;

        // Add the value if the new value is outside the current range, creating a new segment
        if (mXs.isEmpty() || x > mXs.get(mXs.size() - 1)) {
            mXs.add(x); // add at end
            mYs.add(y); // add at end
            result = mXs.size() - 1;
        } else if (x < mXs.get(0)) {
            mXs.add(0, x); // add at beginning
            mYs.add(0, y); // add at beginning
            // result is already 0
        } else {

            result = Collections.binarySearch(mXs, x);

            // check if missing value
            if (result < 0) {

                // Index of the mapping with x larger than the current x
                result = -result - 1;
                mXs.add(result, x);
                mYs.add(result, y);
            } else {
                // Just update the existing mapping
                mYs.set(result, y);
            }
        }

        return result;
    }

    /**
     * Removes a mapping based on the x value
     * @param x Value of the mapping to remove
     */
    public void removeMappingByX(long x) {
        int index = mXs.indexOf(x);
        if(index >= 0) {
            removeMapping(index);
        }
    }

    /**
     * Removes a mapping based on the y value
     * @param y Value of the mapping to remove
     */
    public void removeMappingByY(long y) {
        // y values need not be unique. Only the first match is removed.
        int index = mYs.indexOf(y);
        if(index >= 0) {
            removeMapping(index);
        }
    }

    /**
     * Removes the mapping with given index
     */
    public void removeMapping(int index) {
        mXs.remove(index);
        mYs.remove(index);
    }

    /**
     * The number of mappings (data points)
     * @return Number of mappings
     */
    public int size() {
        return mXs.size();
    }

    /**
     * Given an x value returns an interpolated y value
     * @return a Y value corresponding to the given x value
     */
    public long getY(long x) {
        int index = getMappingIndexX(x, mLastSearchIndexX);

        // x outside the mapped range extrapolates from the end segment (t < 0 or t > 1). Example:
        // segment (0,0)-(10,100) with x = 4 gives t = 0.4 and y = 40.
        double t = ((double)(x - mXs.get(index))) / (mXs.get(index + 1) - mXs.get(index));

        return Math.round(mYs.get(index) + ((mYs.get(index + 1) - mYs.get(index))) * t);
    }

    /**
     * Given an y value returns an interpolated x value
     * @return an X value corresponding to the given y value
     */
    public long getX(long y) {
        int index = getMappingIndexY(y, mLastSearchIndexY);

        // Adjacent y values must differ, or the divisor is zero.
        double t = ((double)(y - mYs.get(index))) / (mYs.get(index + 1) - mYs.get(index));

        return Math.round(mXs.get(index) + ((mXs.get(index + 1) - mXs.get(index))) * t);
    }

    /**
     * Returns true if a mapping exist with given x value
     * @return True if x value is mapped
     */
    public boolean hasMappingX(long x) {
        return mXs.contains(x);
    }

    /**
     * Returns true if a mapping exist with given y value
     * @return True if y value is mapped
     */
    public boolean hasMappingY(long y) {
        return mYs.contains(y);
    }

    /**
     * Returns the next mapped x value that is lower than or equal to x
     * @return Previous mapped x value
     */
    public long getPrevMappingX(long x) {
        int index = getMappingIndexX(x, mLastSearchIndexX);
        return mXs.get(index);
    }

    /**
     * Returns the next mapped x value that is larger than or equal to x. In the
     * earliest map the second x value is considered mapped
     * @return Next mapped x value
     */
    public long getNextMappingX(long x) {
        int index = getMappingIndexX(x, mLastSearchIndexX);
        return mXs.get(index + 1);
    }

    /**
     * Returns the next mapped y value that is lower than or equal to y
     * @return Previous mapped y value
     */
    public long getPrevMappingY(long y) {
        int index = getMappingIndexY(y, mLastSearchIndexY);
        return mYs.get(index);
    }

    /**
     * Returns the next mapped y value that is larger than or equal to y. In the
     * earliest map the second y value is considered mapped
     * @return Next mapped y value
     */
    public long getNextMappingY(long y) {
        int index = getMappingIndexY(y, mLastSearchIndexY);
        return mYs.get(index + 1);
    }

    /**
     * Returns i for the segment [i, i+1], kept within 0..size-2, so values beyond either end map
     * to the end segments. Needs at least two mappings.
     */
    private int getMappingIndexX(long x, int guess) {
        int size = mXs.size();
        // Assure current index is within scope
        if (guess >= size - 1) {
            guess = size - 2;
        }

        // search downwards
        while (guess > 0 && x < mXs.get(guess)) {
            guess--;
        }

        // search upwards
        while (guess < size - 2 && x > mXs.get(guess+1)) {
            guess++;
        }

        mLastSearchIndexX = guess;

        return guess;
    }

    private int getMappingIndexY(long y, int guess) {
        int size = mYs.size();
        // Assure current index is within scope
        if (guess >= size - 1) {
            guess = size - 2;
        }

        // search downwards
        while (guess > 0 && y < mYs.get(guess)) {
            guess--;
        }

        // search upwards
        while (guess < size - 2 && y > mYs.get(guess+1)) {
            guess++;
        }

        mLastSearchIndexY = guess;

        return guess;
    }

}
