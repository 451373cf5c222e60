package com.velnenor.flix.components;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

/**
 * This class has static methods for helping to:
 *
 * <ul>
 *     <li>Projecting points from a component to another component or to the screen</li>
 *     <li>Projecting points from the screen to a component</li>
 *     <li>Finding intersections between components</li>
 * </ul>
 */
public class ComponentTransform {

    /**
     * Shared scratch buffers avoid allocation per call. Every use is wrapped in synchronized on
     * the buffer itself, because the methods are static and may run on several threads.
     */
    private static float[] TEMP_FLOATS_8 = new float[8];
    private static float[] TEMP_FLOATS_9 = new float[9];
    private static float[] TEMP_FLOATS_2 = new float[2];
    private static RectF TEMP_RECT1 = new RectF();
    private static RectF TEMP_RECT2 = new RectF();
    /**
     * Marks coordinates of a component that has not been drawn. A RectF with all sides at this
     * value is empty.
     */
    private static float NO_VALUE = Float.NEGATIVE_INFINITY;

    private ComponentTransform() {}

    /**
     * Transforms the given rectangle using the given transformation matrix.
     * @param left The left designated parameter in the rectangle before transformation.
     * @param top The top designated parameter in the rectangle before transformation.
     * @param right The right designated parameter in the rectangle before transformation.
     * @param bottom The bottom designated parameter in the rectangle before transformation.
     * @param matrix The transformation matrix to be applied to the rectangle. Will not be modified.
     * @param outPoints An output array where the coordinates of the rectangle
     * corners after transformation will be stored. It needs to be float[8].
     * The corners are ordered:
     * <br> 0,1: top left
     * <br> 2,3: bottom left
     * <br> 4,5: top right
     * <br> 6,7: bottom right
     * <br> There is no guarantee that this is the top left, top right, bottom left or bottom right.
     */
    public static void transformRectangle(float left, float top, float right, float bottom,
            Matrix matrix, float[] outPoints) {
        // Transform four corners of the rectangle
        outPoints[0] = left;
        outPoints[1] = top;
        outPoints[2] = left;
        outPoints[3] = bottom;
        outPoints[4] = right;
        outPoints[5] = top;
        outPoints[6] = right;
        outPoints[7] = bottom;
        transformPoints(outPoints, 0, 4, matrix, outPoints);
    }

    /**
     * Transforms the given point using the given transformation matrix.
     * @param x The x coordinate of the point to be transformed.
     * @param y The y coordinate of the point to be transformed.
     * @param matrix The transformation matrix to be applied to the point.
     * @param outPoints An output array where the point coordinate will be stored.
     * It needs to be float[2].
     */
    public static void transformPoint(float x, float y, Matrix matrix, float[] outPoints) {
        outPoints[0] = x;
        outPoints[1] = y;
        transformPoints(outPoints, 0, 1, matrix, outPoints);
    }


    /**
     * Transform the points in the input array using the given transform matrix.
     * @param inPoints The points to transform
     * @param offset The index where the points start
     * @param count The number of points to transform
     * @param matrix A matrix with the transform to apply on the points
     * @param outPoints The output array
     */
    public static void transformPoints(float[] inPoints, int offset, int count, Matrix matrix,
        float[] outPoints) {
        // The nine values come row-major from getValues: indices 0-2 give x, 3-5 give y and 6-8
        // the perspective term z. Both input and output arrays start at offset. Here count is the
        // number of points, so count 4 gives end = offset + 8. inPoints and outPoints may be the
        // same array, because each x,y pair is read before that same pair is written.
        synchronized (TEMP_FLOATS_9) {
            float[] values = TEMP_FLOATS_9;
            matrix.getValues(values);
            int end = offset + count * 2;
            for (int i = offset; i < end; i += 2) {
                float x = inPoints[i];
                float y = inPoints[i + 1];
                float pointX = values[0] * x + values[1] * y + values[2];
                float pointY = values[3] * x + values[4] * y + values[5];
                float pointZ = values[6] * x + values[7] * y + values[8];
                // A zero z would divide by zero, so the point is kept without the perspective
                // divide. With an affine matrix z is always 1 and the divide changes nothing.
                if (pointZ != 0) {
                    float pointZReciprocal = 1f / pointZ;
                    pointX *= pointZReciprocal;
                    pointY *= pointZReciprocal;
                }
                outPoints[i] = pointX;
                outPoints[i + 1] = pointY;
            }
        }
    }

    /**
     * Checks if a 2d point lies inside of a triangle, using barycentric coordinates.
     *
     * @param pX X component of the point.
     * @param pY Y component of the point.
     * @param aX The X-component of point A in the triangle.
     * @param aY The Y-component of point A in the triangle.
     * @param bX The X-component of point B in the triangle.
     * @param bY The Y-component of point B in the triangle.
     * @param cX The X-component of point C in the triangle.
     * @param cY The Y-component of point C in the triangle.
     * @param outCoords The optional coordinates of the point with size 2.
     *            The first value is the position of the point between A and C.
     *            The second value is the position relative to A and B.
     * @return True if the point lies inside the triangle.
     */
    public static boolean projectPointOnTriangle(float pX, float pY, float aX, float aY,
            float bX, float bY, float cX, float cY, float[] outCoords) {
        // v0 runs from A to C and v1 from A to B. So u is the position along AC and v along AB.
        // Example: A=(0,0), B=(0,10), C=(20,0), P=(5,5) gives dot00=400, dot01=0, dot02=100,
        // dot11=100, dot12=50 and a denominator of 40000. That yields u=0.25 and v=0.5, and since
        // u+v=0.75 the point is inside.
        float v0X = cX - aX;
        float v0Y = cY - aY;
        float v1X = bX - aX;
        float v1Y = bY - aY;
        float v2X = pX - aX;
        float v2Y = pY - aY;
        float dot00 = v0X * v0X + v0Y * v0Y;
        float dot01 = v0X * v1X + v0Y * v1Y;
        float dot02 = v0X * v2X + v0Y * v2Y;
        float dot11 = v1X * v1X + v1Y * v1Y;
        float dot12 = v1X * v2X + v1Y * v2Y;
        // If A, B and C are collinear the denominator is 0 and u and v become infinite or NaN.
        // Every comparison below then fails, so false is returned, but outCoords receives those
        // non-finite values.
        float invDenoM = 1 / (dot00 * dot11 - dot01 * dot01);
        float u = (dot11 * dot02 - dot01 * dot12) * invDenoM;
        float v = (dot00 * dot12 - dot01 * dot02) * invDenoM;
        if (outCoords != null) {
            outCoords[0] = u;
            outCoords[1] = v;
        }
        return (u >= 0) && (v >= 0) && (u + v < 1);
    }

    /**
     * Checks if a 2d point lies within a quad spanned by the points A, B and C.
     *
     * For details see {@link #projectPointOnTriangle(float, float, float, float, float, float, float, float, float[])}.
     *
     * @param pX X component of the point.
     * @param pY Y component of the point.
     * @param aX The X-component of point A in the triangle.
     * @param aY The Y-component of point A in the triangle.
     * @param bX The X-component of point B in the triangle.
     * @param bY The Y-component of point B in the triangle.
     * @param cX The X-component of point C in the triangle.
     * @param cY The Y-component of point C in the triangle.
     * @param outCoords The optional rectangle coordinates of the point with size 2.
     *            The coordinates are in range 0.0f-1.0f when true is returned.
     * @return True if the point lies within the quad.
     */
    public static boolean projectPointOnRectangle(float pX, float pY, float aX, float aY,
            float bX, float bY, float cX, float cY, float[] outCoords) {
        // First project onto the first triangle
        float u;
        float v;
        // When outCoords is null the shared scratch array stands in for it, so u and v are copied
        // out before the lock is released. This lock is taken while TEMP_FLOATS_8 is held, so any
        // caller must take TEMP_FLOATS_8 before TEMP_FLOATS_2, never the reverse.
        synchronized (TEMP_FLOATS_2) {
            if (outCoords == null) {
                outCoords = TEMP_FLOATS_2;
            }
            projectPointOnTriangle(pX, pY, aX, aY,
                    bX, bY, cX, cY, outCoords);
            u = outCoords[0];
            v = outCoords[1];
        }
        // The triangle result is ignored. u and v are tested separately, which accepts the whole
        // parallelogram spanned by AB and AC. The far edges (u or v equal to 1) count as outside.
        boolean isOnQuad = (u >= 0) && (v >= 0) && (u < 1) && (v < 1);
        return isOnQuad;
    }

    /**
     * @param points An array with points with format [x,y,x,y,..]
     * @param offset The index where the points start
     * @param count The total number of coordinates to check (i.e. two times the number of points)
     * @param outRect The rect to write the result to
     */
    public static void calculateBoundingRect(float[] points, int offset, int count, RectF outRect) {
        // The bounds start inverted, so the first point sets all four. With count 0 the result
        // stays left=+inf and right=-inf, which is an empty rect.
        float left = Float.POSITIVE_INFINITY;
        float top = Float.POSITIVE_INFINITY;
        float right = Float.NEGATIVE_INFINITY;
        float bottom = Float.NEGATIVE_INFINITY;

        // Unlike transformPoints, count here is the number of coordinates, so 8 means four points.
        int end = offset + count;
        for (int i = offset; i < end; i += 2) {
            float pointX = points[i];
            float pointY = points[i + 1];
            if (pointX < left) {
                left = pointX;
            }
            if (pointX > right) {
                right = pointX;
            }
            if (pointY < top) {
                top = pointY;
            }
            if (pointY > bottom) {
                bottom = pointY;
            }
        }
        outRect.left = left;
        outRect.top = top;
        outRect.right = right;
        outRect.bottom = bottom;
    }

    /**
     * Returns true if the x and y coordinates are within the bounds
     * defined by an array of points.
     * @param x The x-component of the point to check for intersection.
     * @param y The y-component of the point to check for intersection.
     * @param points An array with points with format [x,y,x,y,..]
     * @param offset The index where the points start
     * @param count The total number of coordinates to check (i.e. two times the number of points)
     */
    public static boolean intersectPointWithBoundingRect(float x, float y,
            float[] points, int offset, int count) {
        // With count 0 the bounds stay inverted and every point tests as outside. All four edges
        // count as inside.
        float left = Float.POSITIVE_INFINITY;
        float top = Float.POSITIVE_INFINITY;
        float right = Float.NEGATIVE_INFINITY;
        float bottom = Float.NEGATIVE_INFINITY;

        int end = offset + count;
        for (int i = offset; i < end; i += 2) {
            float pointX = points[i];
            float pointY = points[i + 1];
            if (pointX < left) {
                left = pointX;
            }
            if (pointX > right) {
                right = pointX;
            }
            if (pointY < top) {
                top = pointY;
            }
            if (pointY > bottom) {
                bottom = pointY;
            }
        }

        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Projects the specified screen coordinates onto the components drawn bounds.
     * Takes transform matrix into account. The component must have been drawn at least once.
     *
     * A point can have valid coordinates even if it is outside of the drawn bounds.
     *
     * @param flixComponent The component to project the specified coordinates on.
     * @param screenX the x-component of the point to be projected on the component, in screen coordinates.
     * @param screenY the y-component of the point to be projected on the component, in screen coordinates.
     * @param outCoords The output parameter. Written with the projected coordinates.
     * @return True if point was within the component's bounds, false otherwise.
     *         If the component has not been drawn, the result is always false, and
     *         the output result will be negative infinity.
     */
    public static boolean projectScreenPointOnComponent(Component flixComponent,
            float screenX, float screenY, float[] outCoords) {
        // Mode 1 uses the plain 0..mWidth by 0..mHeight bounds, and outside points are still
        // projected.
        return projectScreenPointOnComponent(flixComponent, 1,
                screenX, screenY, true, outCoords);
    }

    /**
     * Projects the specified screen coordinates onto the component drawn bounds.
     * Takes transform matrix into account. The component must have been drawn at least once.
     *
     * If projectIfOutside is false, the output coordinates are only written when the point
     * is inside of the drawn bounds.
     *
     * @param flixComponent The component to project the specified coordinates on.
     * @param screenX the x-component of the point to be projected on the component, in screen coordinates.
     * @param screenY the y-component of the point to be projected on the component, in screen coordinates.
     * @param projectIfOutside If true, the coordinates will be returned even if point is outside of the drawn bounds.
     * @param outCoords The output parameter. Written with the projected coordinates.
     * @return True if point was within the component's bounds, false otherwise.
     *         If the component has not been drawn, the result is always false, and
     *         the output result will be negative infinity.
     */
    public static boolean projectScreenPointOnComponent(Component flixComponent,
            float screenX, float screenY, boolean projectIfOutside, float[] outCoords) {
        return projectScreenPointOnComponent(flixComponent, 1,
                screenX, screenY, projectIfOutside, outCoords);
    }

    /**
     * Projects the specified screen coordinates onto the component's drawn bounds.
     * If the component has not been drawn, the result is always false.
     *
     * @param flixComponent The component to project the coordinates on.
     * @param visualOrScaledBounds The bounds to use: 1 for the component's size, 0 for the size
     *        including the padding, any other value for the size inside the inner margin.
     * @param screenX the x-component of the specified point on screen, in pixels.
     * @param screenY the y-component of the specified point on screen, in pixels.
     * @param projectIfOutside If true, the coordinates will be returned even if point is outside of
     *        the component's bounds. If false, the coordinates are only written if they
     *        are within the component's bounds.
     * @param outCoords The output parameter. Written with the projected coordinates.
     * @return True if point was within the component's bounds, false otherwise.
     */
    public static boolean projectScreenPointOnComponent(Component flixComponent,
            int visualOrScaledBounds, float screenX, float screenY, boolean projectIfOutside, float[] outCoords) {

        boolean result;
        if (flixComponent.hasBeenDrawn() == false) {
            if (outCoords != null) {
                outCoords[0] = NO_VALUE;
                outCoords[1] = NO_VALUE;
            }
            if (FlixConfiguration.sDebugEnabled) { FlixUsageWarnings.ComponentWarnings.hasNoScreenBounds(flixComponent); }
            result = false;
        } else  {
            float left, top, right, bottom;
            // Example: mWidth 100 with padding left 4 and right 6 gives -4..106 for mode 0. With
            // inner margin left 4 and right 6 it gives 4..94 for any other mode.
            if (visualOrScaledBounds == 1) {
                left = 0;
                top = 0;
                right = flixComponent.mWidth;
                bottom = flixComponent.mHeight;
            } else if (visualOrScaledBounds == 0) {
                RectF padding = flixComponent.getPadding();
                left = -padding.left;
                top = -padding.top;
                right = flixComponent.mWidth + padding.right;
                bottom = flixComponent.mHeight + padding.bottom;
            } else {
                RectF margin = flixComponent.getInnerMargin();
                left = margin.left;
                top = margin.top;
                right = flixComponent.mWidth - margin.right;
                bottom = flixComponent.mHeight - margin.bottom;
            }
            // A null matrix means the component is only offset by mDrawnLeft and mDrawnTop. With a
            // matrix, that matrix alone maps component units to the screen.
            Matrix transformMatrix = flixComponent.getTransformMatrix();
            if (transformMatrix == null) {
                left += flixComponent.mDrawnLeft;
                top += flixComponent.mDrawnTop;
                right += flixComponent.mDrawnLeft;
                bottom += flixComponent.mDrawnTop;

                // The edges count as inside here, while the matrix path excludes the right and
                // bottom edges.
                if (screenX >= left && screenY >= top && screenX <= right && screenY <= bottom) {
                    result = true;
                } else {
                    result = false;
                }

                // Here the output is relative to the chosen bounds' left and top, in component
                // units. With padding or a margin, the origin is therefore shifted from the
                // component's own corner.
                if (outCoords != null && (projectIfOutside || result)) {
                    outCoords[0] = screenX - left;
                    outCoords[1] = screenY - top;
                }
            } else {
                // Held across both the corner transform and the projection, so another thread
                // cannot overwrite floats8 between them.
                synchronized (TEMP_FLOATS_8) {
                    // To speed up the calculation: In case the point is outside of the bounding box,
                    // there is no need to check if it is outside of the forward-facing rectangle.
                    // Check for intersection against bounding box is much less calculation intense.
                    float[] floats8 = TEMP_FLOATS_8;
                    transformRectangle(left, top, right, bottom, transformMatrix, floats8);
                    // The cheap axis-aligned check is skipped only when projected coordinates are
                    // wanted even for outside points. A point outside the box of the transformed
                    // corners cannot be inside the quad.
                    if (projectIfOutside && outCoords != null || intersectPointWithBoundingRect(screenX, screenY, floats8, 0, 8)) {
                        // transformRectangle ordered the corners top-left, bottom-left, top-right.
                        // So A is the origin, AB is the height edge and AC is the width edge. This
                        // makes outCoords[0] a fraction of the width and outCoords[1] a fraction
                        // of the height.
                        result = projectPointOnRectangle(screenX, screenY,
                                floats8[0], floats8[1], floats8[2], floats8[3],
                                floats8[4], floats8[5], outCoords);

                        // Multiplying with the width and height will make the coordinates relative to the
                        // component in the same unit as the component and image.
                        if (outCoords != null && (projectIfOutside || result)) {
                            outCoords[0] *= flixComponent.mWidth;
                            outCoords[1] *= flixComponent.mHeight;
                        }
                    } else {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Projects the full drawn component onto the screen. Each given point is
     * written as x,y to the output array.
     * @param component The component to project onto the screen.
     * @param points An array with space for the points: float[8]
     */
    public static void projectComponentOnScreen(Component component, float[] points) {
        final float notDrawnValue = NO_VALUE;
        // Only the first two entries are written for an undrawn component, and the rest of points
        // keeps its old contents.
        if (component.hasBeenDrawn() == false) {
            points[0] = notDrawnValue;
            points[1] = notDrawnValue;
            if (FlixConfiguration.sDebugEnabled) { FlixUsageWarnings.ComponentWarnings.hasNoScreenBounds(component); }
            return;
        }
        Matrix transformMatrix = component.getTransformMatrix();
        if (transformMatrix == null) {
            // The special case when there is no transform matrix
            float left = component.mDrawnLeft;
            float top = component.mDrawnTop;
            float right = left + component.mWidth;
            float bottom = top + component.mHeight;
            // Same corner order as transformRectangle: top-left, bottom-left, top-right,
            // bottom-right.
            points[0] = left;
            points[1] = top;
            points[2] = left;
            points[3] = bottom;
            points[4] = right;
            points[5] = top;
            points[6] = right;
            points[7] = bottom;
        } else {
            // Use the transform matrix
            transformRectangle(0, 0, component.mWidth, component.mHeight, transformMatrix, points);
        }
    }

    /**
     * Transforms the point on a component into a point on the screen.
     * Takes into account scale, rotation, translation and skew.
     *
     * If the component has not been drawn, the result is negative infinity.
     *
     * @param component The component to use the transformation matrix from.
     * @param localX the x-component of the given local point, relative to the component's width.
     * @param localY the y-component of the given local point, relative to the component's height.
     * @param outCoords The output array. Size 2.
     */
    public static void projectComponentPointOnScreen(Component component,
            float localX, float localY, float[] outCoords) {
        final float notDrawnValue = NO_VALUE;
        if (component.hasBeenDrawn() == false) {
            outCoords[0] = notDrawnValue;
            outCoords[1] = notDrawnValue;
            if (FlixConfiguration.sDebugEnabled) { FlixUsageWarnings.ComponentWarnings.hasNoScreenBounds(component); }
            return;
        }
        Matrix transformMatrix = component.getTransformMatrix();
        if (transformMatrix == null) {
            // localX and localY are fractions of the size. Example: mDrawnLeft 10, mWidth 200 and
            // localX 0.5 give 110.
            outCoords[0] = component.mDrawnLeft + component.mWidth * localX;
            outCoords[1] = component.mDrawnTop + component.mHeight * localY;
        } else {
            // Scaled to component units first, because the matrix maps component units, not
            // fractions.
            localX *= component.mWidth;
            localY *= component.mHeight;
            transformPoint(localX, localY, transformMatrix, outCoords);
        }
    }

    /**
     * Calculates the on-screen rectangle that encloses the given component,
     * taking into account scaling, rotation, translation and skew.
     *
     * The resulting rectangle is the smallest possible with sides parallel
     * with the horizontal and vertical axis that encloses the component.
     *
     * @param component The component to transform and fit a rectangle to
     * @return The calculated rectangle bounds.
     */
    public static RectF calculateComponentBoundingRectOnScreen(Component component) {
        RectF screenBounds = new RectF();
        calculateComponentBoundingRectOnScreen(component, screenBounds);
        return screenBounds;
    }

    /**
     * Calculates the on-screen rectangle that encloses the given component,
     * taking into account scaling, rotation, translation and skew.
     *
     * The resulting rectangle is the smallest possible with sides parallel
     * with the horizontal and vertical axis that encloses the component.
     *
     * If the component has not been drawn, all sides of the given outRect will
     * be set to negative infinity.
     *
     * @param component The component to transform and fit a rectangle to
     * @param outRect A rectangle in which the calculated bounds will be placed.
     */
    public static void calculateComponentBoundingRectOnScreen(Component component, RectF outRect) {
        if (component.hasBeenDrawn() == false) {
            outRect.set(NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE);
            if (FlixConfiguration.sDebugEnabled) { FlixUsageWarnings.ComponentWarnings.hasNoScreenBounds(component); }
            return;
        }
        Matrix transformMatrix = component.getTransformMatrix();
        if (transformMatrix == null) {
            outRect.left = component.mDrawnLeft;
            outRect.top = component.mDrawnTop;
            outRect.right = outRect.left + component.mWidth;
            outRect.bottom = outRect.top + component.mHeight;
        } else {
            // transformRectangle leads into transformPoints, which locks TEMP_FLOATS_9 inside this
            // lock.
            synchronized (TEMP_FLOATS_8) {
                float[] floats8 = TEMP_FLOATS_8;
                transformRectangle(0, 0, component.mWidth, component.mHeight, transformMatrix, floats8);
                // The bounds are taken over all four transformed corners, so rotation or skew
                // gives the enclosing axis-aligned box.
                calculateBoundingRect(floats8, 0, 8, outRect);
            }
        }
    }

    /**
     * Determines if the bounding rectangle of a component intersects with another
     * component's bounding rectangle, when drawn on the screen.
     *
     * @param component1 The first component to check intersection with.
     * @param component2 The second component to check intersection with.
     *
     * @return True if there is an intersection, false otherwise.
     */
    public static boolean intersectComponentWithComponentOnScreen(Component component1, Component component2) {
        boolean result;
        // Locks are always taken in the order TEMP_RECT1, TEMP_RECT2, then TEMP_FLOATS_8 inside
        // the bounding-rect call, then TEMP_FLOATS_9.
        synchronized (TEMP_RECT1) {
            synchronized (TEMP_RECT2) {
                RectF rect1 = TEMP_RECT1;
                RectF rect2 = TEMP_RECT2;
                calculateComponentBoundingRectOnScreen(component1, rect1);
                // An undrawn component gets all sides at negative infinity, which isEmpty reports
                // as empty. A component with zero width or height is also treated as not
                // intersecting.
                if (rect1.isEmpty() == false) {
                    calculateComponentBoundingRectOnScreen(component2, rect2);
                    if (rect2.isEmpty() == false) {
                        // intersect overwrites rect1 with the overlap. That only matters because
                        // rect1 is scratch and is refilled on the next call.
                        result = rect1.intersect(rect2);
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Determines if a component point intersects with another
     * component's bounds, when drawn on the screen.
     *
     * @param component1 The component to check intersection with.
     * @param x The relative x coordinate of the point on component1 to check.
     * @param y The relative y coordinate of the point on component1 to check.
     * @param component2 The component to check intersection with.
     *
     * @return True if the point is within the bounds of component2,
     * false otherwise.
     */
    public static boolean intersectComponentPointWithComponentOnScreen(Component component1, float x, float y,
            Component component2) {
        float projectedX;
        float projectedY;
        // The values are copied and the lock is released before projecting onto component2. That
        // path takes TEMP_FLOATS_8 and then TEMP_FLOATS_2, and holding TEMP_FLOATS_2 here would
        // reverse that order.
        synchronized (TEMP_FLOATS_2) {
            projectComponentPointOnScreen(component1, x, y, TEMP_FLOATS_2);
            projectedX = TEMP_FLOATS_2[0];
            projectedY = TEMP_FLOATS_2[1];
        }
        return projectScreenPointOnComponent(component2, projectedX, projectedY, false, null);
    }

}
