package com.velnenor.flix.components.util;

import android.graphics.RectF;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

/**
 * Class containing helper functions to help with component placement.
 * <p>
 * The function place() places a component relative to another component. This
 * is done by choosing a point on each of the two components and passing them into
 * the function. Points are given as fractions of the component size, where
 * {@link #LEFT}/{@link #TOP} is 0, {@link #CENTER} is 0.5 and
 * {@link #RIGHT}/{@link #BOTTOM} is 1. For example, to place the center of
 * component A on the right edge of component B, do the following:<code>
 * <pre>Layouter.place(A, Layouter.CENTER, Layouter.CENTER, B, Layouter.RIGHT, Layouter.CENTER);</pre>
 * </code>
 * <p>
 * The placement is calculated in the coordinate system of the closest common
 * ancestor of the two components.
 * <p>
 * To omit the layouting in a specific dimension, pass in the constant value
 * {@link Layouter#UNCHANGED} as the parameter for that particular dimension.
 */
public class Layouter {

    /**
     * Utility class: Private constructor to inhibit instantiating.
     */
    private Layouter() {
    }

    /**
     * The default edge, same as {@link #EDGE_OUTER}.
     */
    public static final int EDGE_DEFAULT = 0;

    /**
     * Shares the value 0 with EDGE_DEFAULT, so the two are interchangeable wherever an edge is
     * expected.
     */
    public static final int EDGE_OUTER = 0;

    /**
     * @see Component#getPointX(float, int)
     * @see Component#getPointY(float, int)
     */
    public static final int EDGE_OWN = 1;

    /**
     * @see Component#getPointX(float, int)
     * @see Component#getPointY(float, int)
     */
    public static final int EDGE_INNER = 2;

    /**
     * Passing this as a component layouting function parameter will prevent
     * the layouting from being applied to that dimension. This is a convenience
     * construct for NOT layouting an x or y coordinate.
     * @see #place
     * @see #placeX
     * @see #placeY
     */
    public static final float UNCHANGED = Float.MIN_VALUE;

    /**
     * The left x coordinate of an object along the x axis.
     */
    public static final float LEFT = 0.0f;

    /**
     * The right x coordinate of an object along the x axis.
     */
    public static final float RIGHT = 1.0f;

    /**
     * The top y coordinate of an object along the y axis.
     */
    public static final float TOP = 0.0f;

    /**
     * The bottom y coordinate of an object along the y axis.
     */
    public static final float BOTTOM = 1.0f;

    /**
     * The central point of an object.
     */
    public static final float CENTER = 0.5f;

    /**
     * Place the pivot point of this component at a point on another component.
     *
     * @throws IllegalArgumentException
     *         If {@code myComponent} or {@code against} is null.
     */
    public static void place(Component myComponent, Component against, float pointX, float pointY) {
        // Checked here because the pivot point is read from myComponent before delegating. A null
        // against is rejected by the full overload.
        if (myComponent == null) {
            throw new IllegalArgumentException("Component to place must not be null.");
        }
        place(myComponent, myComponent.getPivotPointX(), myComponent.getPivotPointY(), EDGE_DEFAULT,
                against, pointX, pointY, EDGE_DEFAULT);
    }

    /**
     * Same as the four-argument form, but the points on against are measured from againstEdge
     * while myComponent keeps the default edge.
     */
    public static void place(Component myComponent, Component against, float pointX, float pointY,
            int againstEdge) {
        if (myComponent == null) {
            throw new IllegalArgumentException("Component to place must not be null.");
        }
        place(myComponent, myComponent.getPivotPointX(), myComponent.getPivotPointY(), EDGE_DEFAULT,
                against, pointX, pointY, againstEdge);
    }

    /**
     * These shorter overloads only fill in EDGE_DEFAULT for whichever edge is not given.
     */
    public static void place(Component myComponent, float myPointX, float myPointY, Component against,
            float pointX, float pointY) {
        place(myComponent, myPointX, myPointY, EDGE_DEFAULT, against, pointX, pointY, EDGE_DEFAULT);
    }

    public static void place(Component myComponent, float myPointX, float myPointY, int myEdge,
            Component against, float pointX, float pointY) {
        place(myComponent, myPointX, myPointY, myEdge, against, pointX, pointY, EDGE_DEFAULT);
    }

    public static void place(Component myComponent, float myPointX, float myPointY, Component against,
            float pointX, float pointY, int againstEdge) {
        place(myComponent, myPointX, myPointY, EDGE_DEFAULT, against, pointX, pointY, againstEdge);
    }

    /**
     * Place a point on this component at a point on another component.
     * <p>
     * Example:<br>
     * <code>Layouter.place(A, LEFT, CENTER, EDGE_DEFAULT, B, RIGHT, CENTER, EDGE_DEFAULT)</code><br>
     * This will place A to the right of B, vertically centered.
     *
     * @param myComponent The component to be placed.
     * @param myPointX The horizontal point on A to align to the point on B.
     * @param myPointY The vertical point on A to align to the point on B.
     * @param myEdge The edge the points on A are measured from.
     * @param against The component to place to.
     * @param pointX The horizontal point on B to align to the point on A.
     * @param pointY The vertical point on B to align to the point on A.
     * @param againstEdge The edge the points on B are measured from.
     *
     * @throws IllegalArgumentException
     *         If {@code myComponent} or {@code against} is null.
     */
    public static void place(Component myComponent, float myPointX, float myPointY,
            int myEdge, Component against, float pointX, float pointY, int againstEdge) {
        if (myComponent == null) {
            throw new IllegalArgumentException("Component to place must not be null.");
        }
        if (against == null) {
            throw new IllegalArgumentException("Component to place against must not be null.");
        }
        // Debug-only check. It only warns about a component without a parent and never stops the
        // placement.
        if (FlixConfiguration.sDebugEnabled) {
            warnPlaceBeforeAddingToParent(myComponent);
        }
        // Both positions are expressed relative to the closest shared ancestor, so placement works
        // between components in different branches. If the two share no ancestor this is null, and
        // null is passed on as the origin.
        final Component commonAncestor = findCommonAncestor(myComponent, against);
        // An axis is laid out only when both the target point and the own point are given. If
        // either is UNCHANGED, the destination stays UNCHANGED and placeAt keeps that coordinate.
        // UNCHANGED is Float.MIN_VALUE, the smallest positive float, compared with !=, so a real
        // point of exactly that value is also left alone.
        final float againstX = (pointX != UNCHANGED && myPointX != UNCHANGED)
                ? against.getWorldX(commonAncestor) + against.getPointX(pointX, againstEdge)
                : UNCHANGED;
        final float againstY = (pointY != UNCHANGED && myPointY != UNCHANGED)
                ? against.getWorldY(commonAncestor) + against.getPointY(pointY, againstEdge)
                : UNCHANGED;
        placeAt(myComponent, myPointX, myPointY, myEdge,
                commonAncestor, againstX, againstY);
    }

    /**
     * Moves component so its chosen point lands on (destX, destY). The destination is in the
     * coordinate system of origin, not the world.
     */
    private static void placeAt(Component component, float pointX, float pointY, int edge,
            Component origin, float destX, float destY) {
        if (component == null) {
            throw new IllegalArgumentException("Component to layout must not be null.");
        }
        // Starts from the current local position so that an UNCHANGED axis is written back as it
        // was.
        float newX = component.getX();
        float newY = component.getY();
        if (destX != UNCHANGED && pointX != UNCHANGED) {
            // The offset of the component's parent as seen from origin: the component's position
            // in origin space minus its own local position.
            final float parentX = component.getWorldX(origin) - component.getX();
            // Example: destX 100, with the component at 30 in origin space and local x 10, gives
            // parentX 20. With the chosen point 5 into the component, newX = 100 - 20 - 5 = 75,
            // which puts the point at 20 + 75 + 5 = 100.
            newX = destX - parentX - component.getPointX(pointX, edge);
        }
        if (destY != UNCHANGED && pointY != UNCHANGED) {
            final float parentY = component.getWorldY(origin) - component.getY();
            newY = destY - parentY - component.getPointY(pointY, edge);
        }
        component.setPosition(newX, newY);
    }

    /**
     * Returns the deepest component that is c1, c2 or an ancestor of both. If one is an ancestor
     * of the other, that one is returned, and if both are the same it is returned itself. Returns
     * null when the two are in separate trees.
     */
    private static Component findCommonAncestor(Component c1, Component c2) {
        int depth1 = getDepthInTree(c1);
        int depth2 = getDepthInTree(c2);
        // Bring both components up to the same depth before walking up together
        while (depth1 > depth2) {
            c1 = c1.getParent();
            depth1--;
            if (c1 == null) {
                return null;
            }
        }
        while (depth2 > depth1) {
            c2 = c2.getParent();
            depth2--;
            if (c2 == null) {
                return null;
            }
        }
        // At equal depth both walk up in step, so they meet exactly at the first shared ancestor.
        // Reaching the top of either tree without meeting means there is none.
        while (c1 != c2) {
            c1 = c1.getParent();
            c2 = c2.getParent();
            if (c1 == null || c2 == null) {
                return null;
            }
        }
        return c1;
    }

    /**
     * Counts the parents above component, so a component without a parent has depth 0.
     */
    private static int getDepthInTree(Component component) {
        int depth = 0;
        component = component.getParent();
        while (component != null) {
            depth++;
            component = component.getParent();
        }
        return depth;
    }

    /**
     * Place this component's pivot point horizontally at a point on another component.
     * The y coordinate is left unchanged.
     * Example:<br>
     * <code>Layouter.placeX(A, B, RIGHT)</code><br>
     * This will place A:s pivot point at the right side of B.
     *
     * @param myComponent The component to be moved.
     * @param against The component to place to.
     * @param pointX The horizontal point on B to align to the point on A.
     *
     * @throws IllegalArgumentException
     *         If {@code against} is null.
     */
    public static void placeX(Component myComponent, Component against, float pointX) {
        // Uses myComponent's pivot point as the point to place, measured from the default edge.
        placeX(myComponent, myComponent.getPivotPointX(), EDGE_DEFAULT, against, pointX, EDGE_DEFAULT);
    }

    public static void placeX(Component myComponent, Component against, float pointX, int pointXEdge) {
        placeX(myComponent, myComponent.getPivotPointX(), EDGE_DEFAULT, against, pointX, pointXEdge);
    }

    public static void placeX(Component myComponent, float myPointX, Component against, float pointX) {
        placeX(myComponent, myPointX, EDGE_DEFAULT, against, pointX, EDGE_DEFAULT);
    }

    public static void placeX(Component myComponent, float myPointX, int myPointXEdge, Component against, float pointX) {
        placeX(myComponent, myPointX, myPointXEdge, against, pointX, EDGE_DEFAULT);
    }

    public static void placeX(Component myComponent, float myPointX, Component against, float pointX, int pointXEdge) {
        placeX(myComponent, myPointX, EDGE_DEFAULT, against, pointX, pointXEdge);
    }

    public static void placeX(Component myComponent, float myPointX, int myPointXEdge, Component against, float pointX, int pointXEdge) {
        // Passing UNCHANGED for both y points keeps the current y coordinate.
        place(myComponent, myPointX, UNCHANGED, myPointXEdge, against, pointX, UNCHANGED, pointXEdge);
    }

    /**
     * Place this component's pivot point vertically at a point on another component.
     * The x coordinate is left unchanged.
     * Example:<br>
     * <code>Layouter.placeY(A, B, BOTTOM)</code><br>
     * This will place A:s pivot point at the bottom edge of B.
     *
     * @param myComponent The component to be moved.
     * @param against The component to place to.
     * @param pointY The vertical point on B to align to the point on A.
     *
     * @throws IllegalArgumentException
     *         If {@code against} is null.
     */
    public static void placeY(Component myComponent, Component against, float pointY) {
        placeY(myComponent, myComponent.getPivotPointY(), EDGE_DEFAULT, against, pointY, EDGE_DEFAULT);
    }

    public static void placeY(Component myComponent, Component against, float pointY, int pointYEdge) {
        placeY(myComponent, myComponent.getPivotPointY(), EDGE_DEFAULT, against, pointY, pointYEdge);
    }

    public static void placeY(Component myComponent, float myPointY, Component against, float pointY) {
        placeY(myComponent, myPointY, EDGE_DEFAULT, against, pointY, EDGE_DEFAULT);
    }

    public static void placeY(Component myComponent, float myPointY, int myPointYEdge, Component against, float pointY) {
        placeY(myComponent, myPointY, myPointYEdge, against, pointY, EDGE_DEFAULT);
    }

    public static void placeY(Component myComponent, float myPointY, Component against, float pointY, int pointYEdge) {
        placeY(myComponent, myPointY, EDGE_DEFAULT, against, pointY, pointYEdge);
    }

    public static void placeY(Component myComponent, float myPointY, int myPointYEdge, Component against, float pointY, int pointYEdge) {
        // Passing UNCHANGED for both x points keeps the current x coordinate.
        place(myComponent, UNCHANGED, myPointY, myPointYEdge, against, UNCHANGED, pointY, pointYEdge);
    }

    /**
     * Place this component at a specified position between two components along the x axis.
     * Example:<br>
     * <code>Layouter.placeBetweenX(0.75f, A, CENTER, B, CENTER, C, CENTER)</code><br>
     * This will place A horizontally between B and C, 75% towards C.
     *
     * @param positionBetweenAB The relative position between the points on {@code a} (0) and
     *                          {@code b} (1). Values outside 0..1 are allowed.
     * @param myComponent The component to be placed.
     * @param myPointX The horizontal point on the component to place.
     * @param a The first component.
     * @param aPointX The horizontal point on the first component.
     * @param b The second component.
     * @param bPointX The horizontal point on the second component.
     */
    public static void placeBetweenX(float positionBetweenAB, Component myComponent, float myPointX,
            Component a, float aPointX, Component b, float bPointX) {
        placeBetweenX(positionBetweenAB, myComponent, myPointX, EDGE_DEFAULT, a, aPointX, EDGE_DEFAULT, b, bPointX, EDGE_DEFAULT);
    }

    public static void placeBetweenX(Component myComponent, float myPointX, Component a, float aPointX, Component b, float bPointX) {
        // Without a position, the component goes to the midpoint (CENTER, 0.5) between the two
        // points.
        placeBetweenX(CENTER, myComponent, myPointX, a, aPointX, b, bPointX);
    }

    public static void placeBetweenX(float positionBetweenAB, Component myComponent, float myPointX, int myPointXEdge,
            Component a, float aPointX, int aPointXEdge, Component b, float bPointX, int bPointXEdge) {
        if (FlixConfiguration.sDebugEnabled) {
            warnPlaceBeforeAddingToParent(myComponent);
        }
        // Unlike place(), these positions are taken in world coordinates rather than relative to a
        // common ancestor.
        final float aPointXWorld = a.getWorldX() + a.getPointX(aPointX, aPointXEdge);
        // Linear interpolation between the two points. With a's point at 100, b's at 200 and
        // positionBetweenAB 0.75, destX is 100 + 100 * 0.75 = 175. Values below 0 or above 1
        // extrapolate beyond a or b.
        final float destX = aPointXWorld + (b.getWorldX() + b.getPointX(bPointX, bPointXEdge) - aPointXWorld) * positionBetweenAB;
        // UNCHANGED as the y point and y destination leaves the y coordinate untouched.
        placeAt(myComponent, myPointX, UNCHANGED, myPointXEdge, destX, UNCHANGED);
    }

    /**
     * Place this component at a specified position between two components along the y axis.
     * Example:<br>
     * <code>Layouter.placeBetweenY(0.25f, A, CENTER, B, CENTER, C, CENTER)</code><br>
     * This will place A vertically between B and C, 25% towards C.
     *
     * @param positionBetweenAB The relative position between the points on {@code a} (0) and
     *                          {@code b} (1). Values outside 0..1 are allowed.
     * @param myComponent The component to be placed.
     * @param myPointY The vertical point on the component to place.
     * @param a The first component.
     * @param aPointY The vertical point on the first component.
     * @param b The second component.
     * @param bPointY The vertical point on the second component.
     */
    public static void placeBetweenY(float positionBetweenAB, Component myComponent, float myPointY,
            Component a, float aPointY, Component b, float bPointY) {
        placeBetweenY(positionBetweenAB, myComponent, myPointY, EDGE_DEFAULT, a, aPointY, EDGE_DEFAULT, b, bPointY, EDGE_DEFAULT);
    }

    public static void placeBetweenY(Component myComponent, float myPointY, Component a, float aPointY, Component b, float bPointY) {
        placeBetweenY(CENTER, myComponent, myPointY, a, aPointY, b, bPointY);
    }

    public static void placeBetweenY(float positionBetweenAB, Component myComponent, float myPointY, int myPointYEdge,
            Component a, float aPointY, int aPointYEdge, Component b, float bPointY, int bPointYEdge) {
        if (FlixConfiguration.sDebugEnabled) {
            warnPlaceBeforeAddingToParent(myComponent);
        }
        final float aPointYWorld = a.getWorldY() + a.getPointY(aPointY, aPointYEdge);
        final float destY = aPointYWorld + (b.getWorldY() + b.getPointY(bPointY, bPointYEdge) - aPointYWorld) * positionBetweenAB;
        placeAt(myComponent, UNCHANGED, myPointY, myPointYEdge, UNCHANGED, destY);
    }

    /**
     * Place the pivot point of a component at a certain position in the world.
     *
     * @param component The component to be moved.
     * @param destX The x coordinate in the world to move the pivot point to.
     * @param destY The y coordinate in the world to move the pivot point to.
     */
    public static void placeAt(Component component, float destX, float destY) {
        // Places the pivot point, measured from the default edge.
        placeAt(component, component.getPivotPointX(), component.getPivotPointY(), EDGE_DEFAULT, destX, destY);
    }

    /**
     * Place a point on a component at a certain position in the world.
     * Example:<br>
     * <code>Layouter.placeAt(A, RIGHT, CENTER, 10, 20)</code><br>
     * This will move A so that the middle of its right edge is at
     * world position (10, 20).
     *
     * @param component The component to be moved.
     * @param pointX The horizontal point on the component to align to the point in the world.
     * @param pointY The vertical point on the component to align to the point in the world.
     * @param destX The x coordinate in the world to move the point to.
     * @param destY The y coordinate in the world to move the point to.
     *
     * @throws IllegalArgumentException
     *         If {@code component} is null.
     */
    public static void placeAt(Component component, float pointX, float pointY, float destX, float destY) {
        placeAt(component, pointX, pointY, EDGE_DEFAULT, destX, destY);
    }

    /**
     * See {@link #place(Component, float, float, int, Component, float, float, int)}
     */
    public static void placeAt(Component component, float pointX, float pointY, int pointEdge, float destX, float destY) {
        // Same computation as the private placeAt, but the destination is in world coordinates, so
        // the parent offset is taken from the world root.
        if (component == null) {
            throw new IllegalArgumentException("Component to layout must not be null.");
        }
        float newX = component.getX();
        float newY = component.getY();
        if (destX != UNCHANGED && pointX != UNCHANGED) {
            final float parentX = component.getWorldX() - component.getX();
            newX = destX - parentX - component.getPointX(pointX, pointEdge);
        }
        if (destY != UNCHANGED && pointY != UNCHANGED) {
            final float parentY = component.getWorldY() - component.getY();
            newY = destY - parentY - component.getPointY(pointY, pointEdge);
        }
        component.setPosition(newX, newY);
    }

    /**
     * Place the visible descendants of the component given a selected point for the parent and descendants.
     * @param descendantsPointX The x coordinate on a virtual bounding box around the visible descendants.
     * @param descendantsPointY The y coordinate on a virtual bounding box around the visible descendants.
     * @param myComponent The component that will be used as origo for the descendants.
     * @param myPointX The x coordinate that will be used as origo for the descendant's virtual bounding box.
     * @param myPointY The y coordinate that will be used as origo for the descendant's virtual bounding box.
     * @param includeDescendants The descendants should be considered when calculating the bounding box around the visible descendants.
     *
     * @throws IllegalArgumentException
     *         If {@code myComponent} is null.
     */
    public static void placeChildren(float descendantsPointX, float descendantsPointY, Component myComponent,
            float myPointX, float myPointY, boolean includeDescendants) {
        placeChildren(descendantsPointX, descendantsPointY, myComponent, myPointX, myPointY, EDGE_DEFAULT, includeDescendants, false);
    }

    public static void placeChildren(float descendantsPointX, float descendantsPointY, Component myComponent,
            float myPointX, float myPointY, int myPointEdge, boolean includeDescendants) {
        placeChildren(descendantsPointX, descendantsPointY, myComponent, myPointX, myPointY, myPointEdge, includeDescendants, false);
    }

    private static void placeChildren(float descendantsPointX, float descendantsPointY, Component myComponent,
            float myPointX, float myPointY, int myPointEdge, boolean includeDescendants, boolean includeInvisible) {
        assertNotNull("myComponent", myComponent);
        // A component with no children is left as is, since there is nothing to measure or move.
        if (myComponent.hasChildren()) {
            // Measure bounds
            final RectF descBounds = myComponent.measureBounds(false, true, includeDescendants, includeInvisible);

            // An UNCHANGED axis keeps a zero offset, so moveChildren does not shift the children
            // along it.
            float x = 0.0f;
            if (descendantsPointX != UNCHANGED && myPointX != UNCHANGED) {
                // Shifts the children so the chosen point of their bounding box meets the chosen
                // point on myComponent. Example: bounds left 10 and width 40 with
                // descendantsPointX 0.5 put the box point at 30. With myComponent's point at 50, x
                // = -10 - 20 + 50 = 20, and moving by 20 brings the box point to 50.
                x = -descBounds.left - descendantsPointX * descBounds.width() + myComponent.getPointX(myPointX, myPointEdge);
            }

            float y = 0.0f;
            if (descendantsPointY != UNCHANGED && myPointY != UNCHANGED) {
                y = -descBounds.top - descendantsPointY * descBounds.height() + myComponent.getPointY(myPointY, myPointEdge);
            }

            myComponent.moveChildren(x, y);
        }
    }

    /**
     * Measure the distance between two points on two separate components on the x axis.
     *
     * @param a The first component  from which to measure
     * @param aPointX The horizontal point on A.
     * @param b The second component from which to measure
     * @param bPointX The horizontal point on B.
     * @return The distance between the two points
     *
     * @throws IllegalArgumentException
     *         If {@code a} or {@code b} is null.
     */
    public static float measureBetweenX(Component a, float aPointX, Component b, float bPointX) {
        return measureBetweenX(a, aPointX, EDGE_DEFAULT, b, bPointX, EDGE_DEFAULT);
    }

    public static float measureBetweenX(Component a, float aPointX, int aPointXEdge, Component b, float bPointX, int bPointXEdge) {
        assertNotNull("a", a);
        assertNotNull("b", b);
        // Signed result: positive when b's point lies at a larger world x than a's, negative when
        // smaller.
        return (b.getWorldX() + b.getPointX(bPointX, bPointXEdge)) - (a.getWorldX() + a.getPointX(aPointX, aPointXEdge));
    }

    /**
     * Measure the distance between two points on two separate components on the y axis.
     *
     * @param a The first component  from which to measure
     * @param aPointY The vertical point on A.
     * @param b The second component from which to measure
     * @param bPointY The vertical point on B.
     * @return The distance between the two points
     *
     * @throws IllegalArgumentException
     *         If {@code a} or {@code b} is null.
     */
    public static float measureBetweenY(Component a, float aPointY, Component b, float bPointY) {
        return measureBetweenY(a, aPointY, EDGE_DEFAULT, b, bPointY, EDGE_DEFAULT);
    }

    public static float measureBetweenY(Component a, float aPointY, int aPointYEdge, Component b, float bPointY, int bPointYEdge) {
        assertNotNull("a", a);
        assertNotNull("b", b);
        // Signed result: positive when b's point lies at a larger world y than a's, negative when
        // smaller.
        return (b.getWorldY() + b.getPointY(bPointY, bPointYEdge)) - (a.getWorldY() + a.getPointY(aPointY, aPointYEdge));
    }

    public static float measureBetweenXY(Component a, float aPointX, float aPointY, Component b, float bPointX, float bPointY) {
        return measureBetweenXY(a, aPointX, aPointY, EDGE_DEFAULT, b, bPointX, bPointY, EDGE_DEFAULT);
    }

    public static float measureBetweenXY(Component a, float aPointX, float aPointY, int aPointEdge, Component b, float bPointX, float bPointY, int bPointEdge) {
        assertNotNull("a", a);
        assertNotNull("b", b);

        final float aX = a.getWorldX() + a.getPointX(aPointX, aPointEdge);
        final float aY = a.getWorldY() + a.getPointY(aPointY, aPointEdge);
        final float bX = b.getWorldX() + b.getPointX(bPointX, bPointEdge);
        final float bY = b.getWorldY() + b.getPointY(bPointY, bPointEdge);

        final float distX = bX - aX;
        final float distY = bY - aY;
        // Euclidean distance, never negative. A difference of 3 in x and 4 in y gives 5.
        return (float) Math.sqrt(distX * distX + distY * distY);
    }

    /**
     * Adjust this component's size to not be larger than what is required to
     * fit the direct children bounds.
     * @param myComponent The component to change size of.
     */
    public static void envelopChildren(Component myComponent) {
        envelopChildren(myComponent, false, false);
    }

    /**
     * Adjust this component's size to not be larger than what is required to
     * fit the specified amount of children bounds.
     * @param myComponent The component to change size of.
     * @param includeDescendants If true, also include descendants bound.
     */
    public static void envelopChildren(Component myComponent, boolean includeDescendants) {
        envelopChildren(myComponent, includeDescendants, false);
    }

    /**
     * Adjust this component's size to not be larger than what is required to
     * fit the specified amount of children bounds.
     * @param myComponent The component to change size of.
     * @param includeDescendants If true, also include descendants bound.
     * @param includeInvisible Invisible descendants should be included.
     */
    public static void envelopChildren(Component myComponent, boolean includeDescendants, boolean includeInvisible) {
        // Sizing must come first, because placeChildren reads points on myComponent, and those
        // depend on its new size.
        myComponent.setSizeToChildren(includeDescendants, includeInvisible);
        // Centers the children's bounding box on the component's own center (EDGE_OWN), so the
        // enveloped children sit centered in the resized component.
        placeChildren(CENTER, CENTER, myComponent,
                CENTER, CENTER, EDGE_OWN,
                includeDescendants, includeInvisible);
    }

    /**
     * Adjust this component's size to not be larger than what is required to
     * fit the descendants bounds.
     * @param myComponent The component to change size of.
     */
    public static void envelopDescendants(Component myComponent) {
        envelopChildren(myComponent, true);
    }

    /**
     * Adjust this component's size and position to perfectly fit on top
     * of the passed in component. Only this component's size will be
     * changed to match the other's.
     * @param to The component to size against.
     * @param myComponent The component to size.
     */
    public static void setBoundsTo(Component to, Component myComponent) {
        setBoundsTo(to, myComponent, true, false, false, false);
    }

    /**
     * Adjust this component's size to match another's.
     * this component and its children will be moved to be on top of
     * the to component.
     * @param to The component to size against.
     * @param myComponent The component to size.
     * @param includeComponent If true, include the component in the measuring of size.
     * @param includeChildren If true, include direct child bounds in the measuring of size.
     * @param includeDescendants If true, include descendant bounds in the measuring of size.
     */
    public static void setBoundsTo(Component to, Component myComponent,
            boolean includeComponent, boolean includeChildren, boolean includeDescendants) {
        setBoundsTo(to, myComponent, includeComponent, includeChildren, includeDescendants, false);
    }

    /**
     * Adjust this component's size to match another's.
     * this component and its children will be moved to be on top of
     * the to component.
     * @param to The component to size against.
     * @param myComponent The component to size.
     * @param includeComponent If true, include the component in the measuring of size.
     * @param includeChildren If true, include direct child bounds in the measuring of size.
     * @param includeDescendants If true, include descendant bounds in the measuring of size.
     * @param includeInvisible Invisible descendants should be included.
     */
    public static void setBoundsTo(Component to, Component myComponent,
            boolean includeComponent, boolean includeChildren, boolean includeDescendants, boolean includeInvisible) {
        // Sizes first, so the centering below uses the new size.
        myComponent.setSizeTo(to, includeComponent, includeChildren, includeDescendants, includeInvisible);
        // Aligns the centers of the two components; once the sizes match, their bounds coincide.
        place(myComponent, CENTER, CENTER, to, CENTER, CENTER);
        // When to is inside myComponent, the placement above moved to as well. The children are
        // then shifted by the difference of the two world positions, which puts to's world origin
        // onto myComponent's.
        if (to.isDescendantOf(myComponent)) {
            final float oldWorldX = myComponent.getWorldX();
            final float oldWorldY = myComponent.getWorldY();
            final float worldX = to.getWorldX();
            final float worldY = to.getWorldY();
            myComponent.moveChildren(oldWorldX - worldX, oldWorldY - worldY);
        }
    }

    /**
     * Snap a component to the nearest pixel.
     * <p>No sub-pixel translation will be performed.
     *
     * @param component The component to snap to pixel position.
     */
    public static void snapToPixel(Component component) {
        // World position of the component's point 0 on each axis, which is the position that gets
        // snapped.
        final float x = component.getWorldX() + component.getPointX(0.0f);
        final float y = component.getWorldY() + component.getPointY(0.0f);
        // Math.round moves to the nearest whole coordinate: 10.6 moves by 0.4 to 11, and 10.4 by
        // -0.4 to 10. Exact halves go up, so 10.5 goes to 11 and -10.5 to -10.
        component.move(Math.round(x) - x, Math.round(y) - y);
    }

    /**
     * Snap a component to a pixel, choosing the pixel by flooring its position
     * after adding an offset.
     *
     * @param component The component to snap to pixel position.
     * @param dx The offset in the x direction added before flooring.
     * @param dy The offset in the y direction added before flooring.
     */
    public static void snapToPixel(Component component, float dx, float dy) {
        final float x = component.getWorldX() + component.getPointX(0.0f);
        final float y = component.getWorldY() + component.getPointY(0.0f);
        // Floors after adding the offset. With dx 0.5 this rounds to nearest (10.6 + 0.5 floors to
        // 11). With dx 0 it always snaps toward smaller values, so 10.9 goes to 10.
        final float destX = (float) Math.floor(x + dx);
        final float destY = (float) Math.floor(y + dy);
        component.move(destX - x, destY - y);
    }

    /**
     * Snap all descendants of a component to the nearest pixel.
     * @param component The parent component.
     */
    public static void snapDescendantsToPixel(Component component) {
        final int nbrChildren = component.getNbrChildren();
        // The child count is read once, and children are visited by index.
        for (int i = 0; i < nbrChildren; i++) {
            final Component child = component.getChild(i);
            // A child is snapped before its own descendants, because moving it also moves them in
            // world space; snapping them first would be undone. The component passed in is not
            // snapped itself.
            snapToPixel(child);
            snapDescendantsToPixel(child);
        }
    }

    /**
     * Currently does nothing.
     */
    public static void changeCoordinateSystem(Component component, Component toParent) {
    }

    /**
     * Currently does nothing.
     */
    public static void changeCoordinateSystem(Component component, Component fromParent, Component toParent) {
    }

    /**
     * Turns a null argument into an IllegalArgumentException that names the parameter.
     */
    private static void assertNotNull(String objName, Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("Parameter '" + objName + "' must not be null");
        }
    }

    /**
     * Positions are computed through the parent chain, so placing a component that has no parent
     * is reported as a usage warning.
     */
    private static void warnPlaceBeforeAddingToParent(Component component) {
        if (component.getParent() == null) {
            FlixUsageWarnings.LayoutWarnings.placeBeforeAddingToParent(component);
        }
    }
}
