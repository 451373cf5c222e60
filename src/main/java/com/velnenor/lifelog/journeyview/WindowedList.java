/*
 * A container component that draws and takes input only for the children overlapping a range of
 * offsets along one axis. Children must be ordered by position along that axis, which sort()
 * provides. setWindowBounds finds one overlapping child with a galloping search, starting from the
 * middle of the previous window. It then walks outward to the first and last overlapping children
 * and widens that run by the before and after counts. drawChildren and the touch and hover
 * dispatch visit only that stored index range, and only setWindowBounds recomputes it.
 */
package com.velnenor.lifelog.journeyview;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.Typed;
import com.velnenor.flix.components.input.TouchDispatcher;

import java.util.Collections;
import java.util.Comparator;

public class WindowedList<T extends Component> extends Typed.Component<T> implements TouchDispatcher {
    public static final int NOT_FOUND = -1;
    private static final int NEGATIVE = -1;
    private static final int POSITIVE = 1;
    /**
     * Starting step of the galloping search in findAnyItemInsideWindow.
     */
    private static final int JUMP_LENGTH = 5;

    public static final int DIRECTION_VERTICAL = 0;
    public static final int DIRECTION_HORIZONTAL = 1;

    private float mWindowBoundsMin;
    private float mWindowBoundsMax;

    /**
     * Index range of the children shown, padding included; both are NOT_FOUND when no child
     * overlaps the bounds.
     */
    private int mWindowMinIndex = NOT_FOUND;
    private int mWindowMaxIndex = NOT_FOUND;

    private int mDirection;

    /**
     * Orders by position along the current direction; children at the same position compare as equal.
     */
    private final Comparator<Component> mComparator =
            new Comparator<Component>() {

        @Override
        public int compare(Component lhs, Component rhs) {
            int i;
            if (mDirection == DIRECTION_VERTICAL) {
                i = Float.compare(lhs.getY(), rhs.getY());
            } else {
                i = Float.compare(lhs.getX(), rhs.getX());
            }
            return i;
        }

    };

    private int mAddedItemsBefore;
    private int mAddedItemsAfter;

    public WindowedList(Scene scene, Class<T> type) {
        super(scene, type);

        setDirection(DIRECTION_VERTICAL);
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    /**
     * Treats offset as a zero-width window: a child whose max edge equals offset is skipped, while
     * one whose min edge equals it is returned.
     */
    public int getItemAt(float offset) {
        return findAnyItemInsideWindow(getCenterItemInWindow(), offset,
                offset, JUMP_LENGTH);
    }

    public int getFirstItemInWindow() {
        return mWindowMinIndex;
    }

    public int getLastItemInWindow() {
        return mWindowMaxIndex;
    }

    /**
     * The unsigned shift halves the sum without overflow. With no window both indices are -1, so
     * the sum -2 shifts to Integer.MAX_VALUE, and findAnyItemInsideWindow clamps that to the last
     * child.
     */
    private int getCenterItemInWindow() {
        return (mWindowMinIndex + mWindowMaxIndex) >>> 1;
    }

    /**
     * Inclusive at both ends, so a child touching a bound counts as inside, whereas the search
     * treats a max edge equal to the minimum as outside.
     */
    public boolean isInsideWindow(Component item) {
        return getItemMinEdge(item) <= mWindowBoundsMax
                && getItemMaxEdge(item) >= mWindowBoundsMin;
    }

    /**
     * Collections.sort is stable, so children the comparator finds equal keep their current order.
     */
    public void sort() {
        Collections.sort(mChildren, mComparator);
    }

    public void setAddedItemsBefore(int itemCount) {
        mAddedItemsBefore = itemCount;
    }

    public void setAddedItemsAfter(int itemCount) {
        mAddedItemsAfter = itemCount;
    }

    /**
     * The search hit can lie anywhere in the overlapping run, so the two walks below extend it to
     * both ends before padding.
     */
    public void setWindowBounds(float min, float max) {
        mWindowBoundsMin = min;
        mWindowBoundsMax = max;

        int anyItem = findAnyItemInsideWindow(getCenterItemInWindow(), mWindowBoundsMin,
                mWindowBoundsMax, JUMP_LENGTH);

        if (anyItem != NOT_FOUND) {
            int maxItem = getNbrChildren() - 1;

            int currIndex = anyItem;
            // Steps down while the previous child still reaches the minimum bound, with the bound
            // inclusive.
            while (currIndex > 0 && getItemMaxEdge(currIndex - 1) >= mWindowBoundsMin) {
                --currIndex;
            }
            if (getItemMaxEdge(currIndex) < mWindowBoundsMin) {
                ++currIndex;
            }
            int minItem = currIndex;

            currIndex = anyItem;
            // Steps up while the next child still starts at or before the maximum bound.
            while (currIndex < maxItem && getItemMinEdge(currIndex + 1) <= mWindowBoundsMax) {
                ++currIndex;
            }
            if (getItemMinEdge(currIndex) > mWindowBoundsMax) {
                --currIndex;
            }
            maxItem = currIndex;

            // Padding is added after the overlapping run is found and clamped to the child list.
            // Example: run 12..18, 2 before, 3 after, 20 children gives the window 10..19.
            mWindowMinIndex = Math.max(minItem - mAddedItemsBefore, 0);
            mWindowMaxIndex = Math.min(maxItem + mAddedItemsAfter, getNbrChildren() - 1);
        } else {
            mWindowMinIndex = NOT_FOUND;
            mWindowMaxIndex = NOT_FOUND;
        }
    }

    /**
     * Gallops from anyIndex: the step doubles while the probes keep moving the same way and halves
     * after the first overshoot. Example: 100 sorted children, start 50, window over child 10.
     * Child 50 is after, so step 10 to 40, step 20 to 20, then step 40 to -20, clamped to 0. Child
     * 0 is before, so step 20 to 20. Child 20 is after, so step 10 to 10, which overlaps and is
     * returned. Returns NOT_FOUND with no children or when the window lies past either end.
     */
    private int findAnyItemInsideWindow(int anyIndex, float minOffset, float maxOffset,
            int smallestJumpLength) {
        int retVal;
        int maxItemIndex = getNbrChildren() - 1;
        if (maxItemIndex >= 0) {
            int jumpLength = smallestJumpLength;
            int currentIndex = anyIndex;
            if (currentIndex < 0) {
                currentIndex = 0;
            } else if (currentIndex > maxItemIndex) {
                currentIndex = maxItemIndex;
            }
            // The search starts heading down, so a first probe that lies before the window counts
            // as an overshoot and halves the step at once.
            int jumpDirection = NEGATIVE;
            // Never reset, so after the first overshoot each step halves down to 1. A reversal at
            // step 1 means the window falls between two adjacent children.
            boolean badJump = false;
            while (true) {
                if (getItemMaxEdge(currentIndex) <= minOffset) {
                    if (jumpDirection == NEGATIVE) {
                        badJump = true;
                        if (jumpLength == 1) {
                            retVal = NOT_FOUND;
                            break;
                        }
                    }
                    if (currentIndex >= maxItemIndex) {
                        retVal = NOT_FOUND;
                        break;
                    }
                    jumpDirection = POSITIVE;
                } else if (getItemMinEdge(currentIndex) > maxOffset) {
                    if (jumpDirection == POSITIVE) {
                        badJump = true;
                        if (jumpLength == 1) {
                            retVal = NOT_FOUND;
                            break;
                        }
                    }
                    if (currentIndex <= 0) {
                        retVal = NOT_FOUND;
                        break;
                    }
                    jumpDirection = NEGATIVE;
                } else {
                    retVal = currentIndex;
                    break;
                }
                if (badJump) {
                    if (jumpLength > 1) {
                        jumpLength /= 2;
                    }
                } else {
                    jumpLength *= 2;
                }
                currentIndex += jumpLength * jumpDirection;
                if (currentIndex < 0) {
                    currentIndex = 0;
                } else if (currentIndex > maxItemIndex) {
                    currentIndex = maxItemIndex;
                }
            }
        } else {
            retVal = NOT_FOUND;
        }
        return retVal;
    }

    private float getItemMinEdge(int index) {
        return getItemMinEdge(getChild(index));
    }

    /**
     * The min edge is the position plus getPointY or getPointX at 0, and the max edge is the same
     * at 1, both taken along the current direction.
     */
    private float getItemMinEdge(Component item) {
        return mDirection == DIRECTION_VERTICAL ? item.getY() + item.getPointY(0.0F) :
            item.getX() + item.getPointX(0.0F);
    }

    private float getItemMaxEdge(int index) {
        return getItemMaxEdge(getChild(index));
    }

    private float getItemMaxEdge(Component item) {
        return mDirection == DIRECTION_VERTICAL ? item.getY() + item.getPointY(1.0F) :
            item.getX() + item.getPointX(1.0F);
    }

    /**
     * Offers the event to drawn children in the window in ascending index order; the first child
     * that takes it stops the loop.
     */
    @Override
    public boolean onDispatchTouchEvent(MotionEvent ev) {
        if (mWindowMinIndex != -1) {
            for (int i = mWindowMinIndex; i <= mWindowMaxIndex; i++) {
                T child = getChild(i);
                if (child.isDrawn() && getScene().dispatchTouchEventTo(child, ev)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent ev) {
        if (mWindowMinIndex != -1) {
            for (int i = mWindowMinIndex; i <= mWindowMaxIndex; i++) {
                T child = getChild(i);
                if (child.isDrawn() && getScene().dispatchHoverEventTo(child, ev)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void drawChildren(Canvas canvas, float drawLeft, float drawTop, Component.DrawingState ds) {
        // Draws in ascending index order, so later children draw over earlier ones, and children
        // outside the window are not drawn.
        if (mWindowMinIndex != -1) {
            for (int i = mWindowMinIndex; i <= mWindowMaxIndex; i++) {
                getChild(i).draw(canvas, drawLeft, drawTop, ds);
            }
        }
    }

}
