package com.velnenor.flix.components;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.velnenor.flix.components.modifiers.ComponentModifier;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The base component of a scene. Handles the component hierarchy, layout, position, size,
 * pivot point, scaling, rotation, alpha, culling, clipping and drawing of itself and its children.
 * <p/>
 * The pivot point of a component specifies which part of the component's bounds that is
 * positioned at the location determined by the X and Y coordinate. For example, a component with
 * width/height 50x50, coordinates 100,100 and a pivot point of 0.5,0.5 will occupy the bounds
 * (75,75,125,125).
 * <p/>
 * Children are drawn in the order of the child list, or sorted by their order (see
 * {@link #setOrder(float)}) when ordering is enabled.
 * <p/>
 * Components are animated through modifiers, see
 * {@link com.velnenor.flix.components.modifiers.ComponentModifier}.
 */
@SuppressLint("WrongCall")
public class Component implements Iterable<Component> {

    /**
     * Half of one alpha step in the 0-255 range, as a normalized alpha.
     */
    public static final float ARGB_PRECISION = 0.0019607844F;

    /**
     * Factor converting an alpha in the 0-255 range to a normalized alpha.
     */
    public static final float ARGB_TO_FLOAT = 0.003921569F;

    /**
     * Factor converting a normalized alpha to the 0-255 range.
     */
    public static final float FLOAT_TO_ARGB = 255.0F;

    protected static final boolean AUTO_PREPARE_FOR_DRAWING = false;

    protected static final boolean DRAW_ONLY_ON_INTEGER_POSITIONS = false;

    /**
     * Drawn position of a component that has not been drawn.
     */
    protected static final int NO_POSITION = Integer.MIN_VALUE;

    /**
     * Constant to use for no change in value.
     */
    public static final float UNCHANGED = 1E-45f;

    /**
     * Pivot point value for the left edge.
     */
    public static final float LEFT = 0.0f;

    /**
     * Pivot point value for the top edge.
     */
    public static final float TOP = 0.0f;

    /**
     * Pivot point value for the right edge.
     */
    public static final float RIGHT = 1.0f;

    /**
     * Pivot point value for the bottom edge.
     */
    public static final float BOTTOM = 1.0f;

    /**
     * Pivot point value for the center.
     */
    public static final float CENTER = 0.5f;

    /**
     * Constant for no value, e.g. no id.
     */
    public static final int NONE = -1;

    /**
     * Default camera projection.
     *
     * @see #setCameraProjection(int)
     */
    public static final int PROJECTION_DEFAULT = 0;

    /**
     * 2D projection for the camera projection method as described in {@link #setCameraProjection(int)}.
     *
     * @see #setCameraProjection(int)
     */
    public static final int PROJECTION_2D = 2;

    /**
     * 3D projection for the camera projection method as described in {@link #setCameraProjection(int)}.
     *
     * @see #setCameraProjection(int)
     */
    public static final int PROJECTION_3D = 3;

    /**
     * Edge type for the outer bounds, including padding.
     */
    public static final int EDGE_OUTER = 0;

    /**
     * Edge type for the own bounds, excluding padding.
     */
    public static final int EDGE_OWN = 1;

    /**
     * Edge type for the own bounds minus the inner margin.
     */
    public static final int EDGE_INNER = 2;

    protected Paint mPaint;
    protected Component mParent;
    protected Scene mScene;
    protected boolean mAddedToScene;
    protected Paint mBackgroundPaint;

    protected float mWidth;
    protected float mHeight;
    /**
     * Padding lies outside the own size and the inner margin inside it. Both stay null until first
     * used.
     */
    protected RectF mPadding;
    protected RectF mInnerMargin;

    protected float mX;
    protected float mY;
    protected float mZ;

    /**
     * Pivot values are fractions of the outer size (0 is left/top, 1 is right/bottom); they are
     * not range checked.
     */
    protected float mPivotX;
    protected float mPivotY;
    protected float mPivotZ;
    protected float mScalingX;
    protected float mScalingY;
    protected float mRotationX;
    protected float mRotationY;
    protected float mRotationZ;
    protected float mAlpha;
    protected float mOrder;
    /**
     * Screen corner of the own area from the last draw. NO_POSITION until the first draw and again
     * after removal from the scene.
     */
    protected float mDrawnLeft;
    protected float mDrawnTop;

    protected HashMap<Object, Object> mProperties;
    protected ArrayList<Component> mChildren;
    /**
     * Scratch array for sorted drawing; its entries are nulled after each use.
     */
    protected Component[] mSorted;
    protected int mId = -1;
    protected String mName;
    protected ArrayList<LayoutHandler> mLayoutHandlers;
    protected ArrayList<ComponentModifier> mModifiers;

    protected ComponentDebug mDebug;
    protected ComponentListeners mComponentListeners;
    protected ComponentIterator<Component> mFastIterator;

    protected RectF mCullingArea;
    protected boolean mCullingEnabled;
    protected boolean mUserSetCullingArea;
    protected boolean mVisibleOnScreen;
    protected boolean mChildOrderingEnabled;
    protected boolean mCulled;
    protected boolean mPreciseCulling;
    protected boolean mDrawOnSubPixels;
    protected boolean mClippingEnabled;
    /**
     * mSetToVisible is the own flag; mVisible is the effective value, which also requires every
     * ancestor to be visible.
     */
    protected boolean mSetToVisible;
    protected boolean mVisible;
    protected boolean mTransparent;
    protected boolean mHighQuality;
    protected boolean mPreparedForDrawing;
    protected boolean mKeepTransformMatrix;
    protected Matrix mTransformMatrix;
    protected Camera mCamera3d;
    protected int mProjection;
    /**
     * Set by culling areas and 3D projection so that drawChildren builds a new drawing state for
     * the descendants.
     */
    protected boolean mAffectsDrawingState;
    protected boolean mFlipWhenMirrored;
    protected boolean mLayoutMirrored;
    protected boolean mPreventLayoutMirroring;

    /**
     * Cached flags that let draw() skip transforms.
     */
    protected boolean mRotated;
    protected boolean mScaled;

    /**
     * Defaults: centred pivot, unit scale and full alpha. mTransparent starts true and the
     * component is not prepared, so nothing of its own is drawn until a paint is set or
     * prepareForDrawing() is called.
     */
    public Component(Scene scene) {
        mScene = scene;
        mSetToVisible = true;
        mVisible = true;
        mPivotX = 0.5f;
        mPivotY = 0.5f;
        mScalingX = 1.0f;
        mScalingY = 1.0f;
        mAlpha = 1.0f;
        mTransparent = true;
        mDrawOnSubPixels = true;
        // Integer.MIN_VALUE (-2^31) converts exactly to float, so the comparison in hasBeenDrawn()
        // is exact. This value marks a component that has not been drawn.
        mDrawnLeft = NO_POSITION;
        mDrawnTop = NO_POSITION;
    }

    /**
     * @return the scene.
     */
    public final Scene getScene() {
        return mScene;
    }

    /**
     * Sets the public name of the component. e.g. used for find methods.
     *
     * @param name the name of the component.
     * @return this component; needed for method chaining.
     */
    public Component setName(String name) {
        mName = name;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyNameChanged(this, name);
        }
        return this;
    }

    /**
     * @return the public name of the component.
     */
    public final String getName() {
        return mName;
    }

    /**
     * Sets the public id of the component. e.g. used for find methods.
     *
     * @param id any id.
     * @return this component; needed for method chaining.
     */
    public Component setId(int id) {
        mId = id;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyIdChanged(this, id);
        }
        return this;
    }

    /**
     * @return the public id of the component.
     */
    public final int getId() {
        return mId;
    }

    /**
     * Sets a property, identified by the property object. A simple property is just an Object used
     * as a tag for finding a component that we're interested of.
     *
     * @param property the property identifier.
     * @see #hasProperty(Object)
     * @see #getProperty(Object)
     * @see #removeProperty(Object)
     * @see #findByProperty(Object)
     * @see #findAncestorByProperty(Object)
     */
    public void setProperty(Object property) {
        // Stores a null value; hasProperty() still reports true for this key.
        setProperty(property, null);
    }

    /**
     * Sets a property, identified by the property object and with a value.
     *
     * @param property the property identifier.
     * @param value    the value that the property should have.
     */
    public void setProperty(Object property, Object value) {
        if (mProperties == null) {
            mProperties = new HashMap<>();
        }
        mProperties.put(property, value);
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyPropertySet(this, property, value);
        }
    }

    /**
     * Sets a Weak Reference property, identified by the property object and with a value.
     *
     * @param property The property identifier.
     * @param value    The value that the property should have.
     */
    public void setWeakProperty(Object property, Object value) {
        // Only the value is held weakly; the key stays strongly referenced in the map.
        setProperty(property, new WeakReference<>(value));
    }

    /**
     * Gets a property, identified by the property object.
     *
     * @param property The property identifier.
     * @return The value of the property, or <code>null</code> if never set.
     * @see #hasProperty(Object)
     * @see #setProperty(Object)
     * @see #removeProperty(Object)
     * @see #findByProperty(Object)
     * @see #findAncestorByProperty(Object)
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(Object property) {
        return mProperties != null ? (T) getRefValue(mProperties.get(property)) : null;
    }

    /**
     * Returns a property, identified by the property object.
     *
     * @param property The property identifier.
     * @param def      The default value to return in case the property has not been set.
     * @return The property value or def, if the component does not have the given property.
     * @see #hasProperty(Object)
     * @see #setProperty(Object)
     * @see #removeProperty(Object)
     * @see #findByProperty(Object)
     * @see #findAncestorByProperty(Object)
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(Object property, T def) {
        // A key that is present returns its stored value rather than def, even when that value is
        // null or a weak referent that has been collected.
        return (mProperties != null && mProperties.containsKey(property)) ? this.<T>getProperty(
                property) : def;
    }

    /**
     * This is a typesafe convenience method for {@link #getProperty(Object)} for class instances.
     *
     * @param type The class to look for.
     * @return The matching object or null.
     */
    public <T> T getProperty(Class<T> type) {
        // The key is the Class object itself.
        return this.<T>getProperty((Object) type);
    }

    /**
     * Returns <code>true</code> if this component has a set property.
     *
     * @param property the property identifier.
     * @return <code>true</code> if this component has the property.
     * @see #setProperty(Object)
     * @see #getProperty(Object)
     * @see #removeProperty(Object)
     * @see #findByProperty(Object)
     * @see #findAncestorByProperty(Object)
     */
    public boolean hasProperty(Object property) {
        return mProperties != null && mProperties.containsKey(property);
    }

    /**
     * Removes a property.
     *
     * @param property the property identifier.
     * @return the old property value.
     * @see #setProperty(Object)
     * @see #getProperty(Object)
     * @see #hasProperty(Object)
     * @see #findByProperty(Object)
     * @see #findAncestorByProperty(Object)
     */
    @SuppressWarnings("unchecked")
    public <T> T removeProperty(Object property) {
        T old = null;
        if (mProperties != null && mProperties.containsKey(property)) {
            // Returns the unwrapped referent. Listeners are notified only when the key existed.
            old = (T) getRefValue(mProperties.remove(property));
            if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
                mComponentListeners.notifyPropertyRemoved(this, property, old);
            }
        }
        return old;
    }

    private Object getRefValue(Object value) {
        return value instanceof WeakReference<?> ? ((WeakReference<?>) value).get() : value;
    }

    /**
     * Adds a child component to this component, at the beginning of the child list, so it is drawn
     * below the other children components.
     *
     * @param child the child component.
     * @return the index at which the child was added (only useful for some subclasses).
     * @see #addChildAfter(Component, Component)
     * @see #addChildBefore(Component, Component)
     * @see #addChildAt(int, Component)
     */
    public int addChildFirst(Component child) {
        return addChildAt(0, child);
    }


    /**
     * Adds a child component to this component, in the child list so that it is drawn below the
     * specified component.
     *
     * @param before the child before the child to be added in the child list.
     * @param child  the child component.
     * @return the index at which the child was added (only useful for some subclasses).
     * @throws IllegalArgumentException if the before component is null.
     * @see #addChildFirst(Component)
     * @see #addChildAfter(Component, Component)
     * @see #addChild(Component)
     * @see #addChildAt(int, Component)
     * @see #setOrder(float)
     */
    public int addChildBefore(Component before, Component child) {
        if (before == null) {
            throw new IllegalArgumentException("Component 'before' must not be null." + print());
        }
        if (mChildren != null) {
            int index = mChildren.indexOf(before);
            if (index != -1) {
                addChildAt(index, child);
                return index;
            }
        }
        throw new IllegalStateException("Component 'before' is not a child. Before: " + before.toShortString() + ". "
                + print());
    }

    /**
     * Adds a child component to this component, in the child list so that it is drawn on top of the
     * specified component.
     *
     * @param after the child after the child to be added in the child list.
     * @param child the child component.
     * @return the index at which the child was added (only useful for some subclasses).
     * @throws IllegalArgumentException if the after component is null.
     * @see #addChildFirst(Component)
     * @see #addChildBefore(Component, Component)
     * @see #addChild(Component)
     * @see #addChildAt(int, Component)
     * @see #setOrder(float)
     */
    public int addChildAfter(Component after, Component child) {
        if (after == null) {
            throw new IllegalArgumentException("Component 'after' must not be null. " + print());
        }
        if (mChildren != null) {
            int index = mChildren.indexOf(after);
            if (index != -1) {
                // Inserting at index + 1 places the child directly above 'after' in drawing order
                // while ordering is disabled.
                addChildAt(index + 1, child);
                return index + 1;
            }
        }
        throw new IllegalStateException("Component 'after' is not a child. After: " + after.toShortString() + ". "
                + print());
    }

    /**
     * Adds a child component at a specific index in the child list.
     *
     * @param index the index at which the child is to be inserted.
     * @param child the child component.
     * @return the index at which the child was added (only useful for some subclasses).
     */
    public int addChildAt(int index, Component child) {
        // A component can have only one parent and must be removed before it is added elsewhere.
        // An invalid index fails in ArrayList.add before any callback runs.
        if (child == null) {
            throw new IllegalArgumentException("Cannot add a null child. " + print());
        }
        if (child.mParent != null) {
            throw new IllegalStateException("Component already has a parent. " + child.print());
        }
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.illegalHierarchyModification(this);
        }
        if (mChildren == null) {
            mChildren = new ArrayList<>(6);
        }
        mChildren.add(index, child);
        childAdded(index, child);
        return index;
    }

    /**
     * Add a child component to the end of the child list.
     *
     * @param child the child component.
     * @return the index at which the child was added (only useful for some subclasses).
     */
    public int addChild(Component child) {
        if (child == null) {
            throw new IllegalArgumentException("Cannot add a null child. " + print());
        }
        if (child.mParent != null) {
            throw new IllegalStateException("Component already has a parent. " + child.print());
        }
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.illegalHierarchyModification(this);
        }
        if (mChildren == null) {
            mChildren = new ArrayList<>(6);
        }
        mChildren.add(child);
        int index = mChildren.size() - 1;
        childAdded(index, child);
        return index;
    }

    /**
     * Removes a child component at a specific index.
     *
     * @param index the index of the component to be removed.
     * @return the removed component.
     * @throws IndexOutOfBoundsException if the index is out of range (index < 0 || index >=
     *                                   size()).
     */
    public Component removeChildAt(int index) {
        assertHasChildren();
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.illegalHierarchyModification(this);
        }
        Component child = mChildren.remove(index);
        childRemoved(index, child);
        return child;
    }

    /**
     * Removes a specific child component.
     *
     * @param child the component to be removed.
     * @return the index of the removed child, or -1 if the child was not found.
     */
    public int removeChild(Component child) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.illegalHierarchyModification(this);
        }
        if (mChildren != null && child != null) {
            int index = mChildren.indexOf(child);
            if (index != -1) {
                mChildren.remove(index);
                childRemoved(index, child);
                return index;
            }
        }
        return -1;
    }

    /**
     * Removes and returns the first child component.
     *
     * @return the removed child.
     * @throws IndexOutOfBoundsException if this component has no children.
     */
    public Component removeFirstChild() {
        return removeChildAt(0);
    }

    /**
     * Removes and returns the last child component.
     *
     * @return the removed child.
     * @throws IndexOutOfBoundsException if this component has no children.
     */
    public Component removeLastChild() {
        return removeChildAt(getNbrChildren() - 1);
    }

    /**
     * Replace a specific child with a specific component.
     *
     * @param replace   the component to be replaced.
     * @param with      the component to replace with.
     * @return <code>true</code> if the replaced component was found; <code>false</code> the replaced
     * child was not found.
     */
    public boolean replaceChild(Component replace, Component with) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.illegalHierarchyModification(this);
        }
        if (mChildren != null) {
            int index = mChildren.indexOf(replace);
            if (index != -1) {
                replaceChildAt(index, with);
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces a component with another component.
     *
     * @param index the index at which the component is to be replaced.
     * @param with  the replacement component.
     * @return the replaced component.
     */
    public Component replaceChildAt(int index, Component with) {
        // Removal callbacks for the old child fire before the addition callbacks for the new one,
        // both at the same index.
        assertHasChildren();
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.illegalHierarchyModification(this);
        }
        Component replaced = mChildren.set(index, with);
        childRemoved(index, replaced);
        childAdded(index, with);
        return replaced;
    }

    /**
     * Clears all children (removes references).
     *
     * @see #clearAllDescendants()
     * @see #removeFromScene()
     */
    public void clear() {
        clear(false, false);
    }

    /**
     * Clears all children and their descendants (removes references).
     *
     * @see #clear()
     * @see #removeFromScene()
     */
    public void clearAllDescendants() {
        clear(true, false);
    }

    /**
     * Removes from the end, so each index passed to childRemoved is the child's current index and
     * nothing shifts. With disableFurther the scene reference is dropped as well. Afterwards
     * mChildren is null, so child getters throw IllegalStateException.
     */
    protected void clear(boolean removeDescendants, boolean disableFurther) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.illegalHierarchyModification(this);
        }
        if (mChildren != null) {
            for (int i = mChildren.size() - 1; i >= 0; i--) {
                Component child = mChildren.remove(i);
                childRemoved(i, child);
                if (disableFurther) {
                    child.mScene = null;
                }
                if (removeDescendants) {
                    child.clear(removeDescendants, disableFurther);
                }
            }
            mChildren = null;
        }
    }

    /**
     * Removes the component from its parent and scene.
     *
     * @return <code>true</code> if the component was removed.
     * @see #clear()
     * @see #clearAllDescendants()
     */
    public boolean removeFromScene() {
        // Only detaches from the parent. A component without a parent is left as is, and false is
        // returned.
        boolean removed = false;
        if (mParent != null) {
            mParent.removeChild(this);
            removed = true;
        }
        return removed;
    }

    /**
     * The parent reference is set before any callback, so hooks and listeners already see the new
     * relation, and the child is already in the list. Order: hierarchy listeners up the ancestors,
     * this component's onChildAdded, the child's onAddedTo, then this component's listeners.
     */
    protected final void childAdded(int index, Component child) {
        child.mParent = this;
        componentAdded(child, this);
        onChildAdded(child);
        child.onAddedTo(this);
        if (mComponentListeners != null && mComponentListeners.mNbrComponentListeners != 0) {
            mComponentListeners.notifyAddedTo(child, this);
        }
    }

    /**
     * Same order as childAdded. The child has already left the list and has no parent when the
     * callbacks run.
     */
    protected final void childRemoved(int index, Component child) {
        child.mParent = null;
        componentRemoved(child, this);
        onChildRemoved(child);
        child.onRemovedFrom(this);
        if (mComponentListeners != null && mComponentListeners.mNbrComponentListeners != 0) {
            mComponentListeners.notifyRemovedFrom(child, this);
        }
    }

    /**
     * State flags are updated before the hook and the listeners, so both see the component as
     * added.
     */
    protected final void addedToScene(Scene scene) {
        mAddedToScene = true;
        checkVisibilityChanged();
        checkCullingChanged();
        checkVisibilityOnScreenChanged();
        onAddedToScene(scene);
        if (mComponentListeners != null && mComponentListeners.mNbrComponentListeners != 0) {
            mComponentListeners.notifyAddedToScene(this, scene);
        }
    }

    /**
     * The drawn position is reset first, so hasBeenDrawn() is false and the component stops
     * counting as visible on screen until it is drawn again.
     */
    protected final void removedFromScene(Scene scene) {
        mAddedToScene = false;
        mDrawnLeft = NO_POSITION;
        mDrawnTop = NO_POSITION;
        checkVisibilityChanged();
        checkCullingChanged();
        checkVisibilityOnScreenChanged();
        onRemovedFromScene(scene);
        if (mComponentListeners != null && mComponentListeners.mNbrComponentListeners != 0) {
            mComponentListeners.notifyRemovedFromScene(this, scene);
        }
    }

    /**
     * Bubbles up to the root, so hierarchy listeners on any ancestor hear about every change among
     * its descendants. addedTo stays the direct parent.
     */
    protected final void componentAdded(Component component, Component addedTo) {
        if (mComponentListeners != null && mComponentListeners.mNbrHierarchyChangeListeners != 0) {
            mComponentListeners.notifyComponentAdded(component, addedTo);
        }
        if (mParent != null) {
            mParent.componentAdded(component, addedTo);
        }
    }

    protected final void componentRemoved(Component component, Component removedFrom) {
        if (mComponentListeners != null && mComponentListeners.mNbrHierarchyChangeListeners != 0) {
            mComponentListeners.notifyComponentRemoved(component, removedFrom);
        }
        if (mParent != null) {
            mParent.componentRemoved(component, removedFrom);
        }
    }

    /**
     * Returns a child component of this component.
     *
     * @param index the index of the child component.
     * @return the child component.
     * @throws IndexOutOfBoundsException if the index is out of range (index < 0 || index >=
     *                                   size()).
     */
    public Component getChild(int index) {
        assertHasChildren();
        return mChildren.get(index);
    }

    /**
     * Returns the first child component of this component.
     *
     * @return the first child component.
     * @throws IndexOutOfBoundsException if this component has no children.
     */
    public Component getFirstChild() {
        return getChild(0);
    }

    /**
     * Returns the last child component of this component.
     *
     * @return the last child component.
     * @throws IndexOutOfBoundsException if this component has no children.
     */
    public Component getLastChild() {
        return getChild(getNbrChildren() - 1);
    }

    /**
     * Returns the index of a specific child component.
     *
     * @param child the child component to get index for.
     * @return the index of the child component, or -1 if the child cannot be found.
     */
    public int getChildIndex(Component child) {
        return mChildren != null ? mChildren.indexOf(child) : -1;
    }

    /**
     * @return the index to the parent's children, or -1 if component has no parent.
     */
    public int getIndexInParent() {
        return mParent != null ? mParent.getChildIndex(this) : -1;
    }

    /**
     * Finds a component among the descendants of this component, searching the children first and
     * then recursively. This component itself is not checked.
     *
     * @param name the public name to search for.
     * @return the first component found with a matching name, or null if no match found.
     * @see #setName(String)
     */
    public <T extends Component> T findByName(String name) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.usingFindInBackgroundThread(this);
        }
        // All direct children are checked before descending. Below that, subtrees are searched in
        // child order, so a deep match under an earlier child wins over a shallower one under a
        // later child. This component itself is never matched, and a null name returns null.
        if (name != null) {
            int n = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < n; i++) {
                @SuppressWarnings("unchecked")
                T component = (T) mChildren.get(i);
                if (name.equals(component.mName)) {
                    return component;
                }
            }
            for (int i = 0; i < n; i++) {
                T component = mChildren.get(i).<T>findByName(name);
                if (component != null) {
                    return component;
                }
            }
        }
        return null;
    }

    /**
     * type only fixes T. No instance check is made, so a component of another class surfaces as a
     * ClassCastException where the result is assigned.
     */
    public <T extends Component> T findByName(String name, Class<T> type) {
        return findByName(name);
    }

    /**
     * Finds an ancestor component of this component, starting with this component's parent, and
     * searching recursively.
     *
     * @param name the public name to search for.
     * @return the first component found with a matching name, or null if no match found.
     * @see #setName(String)
     */
    public <T extends Component> T findAncestorByName(String name) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.usingFindInBackgroundThread(this);
        }
        if (name != null) {
            // Walks from the nearest ancestor upward, so the closest match is returned.
            Component parent = mParent;
            while (parent != null) {
                @SuppressWarnings("unchecked")
                T component = (T) parent;
                if (name.equals(component.mName)) {
                    return component;
                }
                parent = parent.mParent;
            }
        }
        return null;
    }

    /**
     * Finds a component among the descendants of this component, searching the children first and
     * then recursively. This component itself is not checked.
     *
     * @param id the public id to search for.
     * @return the first component found with a matching id, or null if no match found.
     * @see #setId(int)
     */
    public <T extends Component> T findById(int id) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.usingFindInBackgroundThread(this);
        }
        // NONE is also the default id, so components without an id never match.
        if (id != NONE) {
            int n = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < n; i++) {
                @SuppressWarnings("unchecked")
                T component = (T) mChildren.get(i);
                if (id == component.mId) {
                    return component;
                }
            }
            for (int i = 0; i < n; i++) {
                T component = mChildren.get(i).<T>findById(id);
                if (component != null) {
                    return component;
                }
            }
        }
        return null;
    }

    public <T extends Component> T findById(int id, Class<T> type) {
        return findById(id);
    }

    /**
     * Finds an ancestor component of this component, starting with this component's parent, and
     * searching recursively.
     *
     * @param id the public id to search for.
     * @return the first component found with a matching id, or null if no match found.
     * @see #setId(int)
     */
    public <T extends Component> T findAncestorById(int id) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.usingFindInBackgroundThread(this);
        }
        if (id != NONE) {
            Component parent = mParent;
            while (parent != null) {
                @SuppressWarnings("unchecked")
                T component = (T) parent;
                if (id == component.mId) {
                    return component;
                }
                parent = parent.mParent;
            }
        }
        return null;
    }

    /**
     * Finds a component among the descendants of this component with a property that matches the
     * property object, searching the children first and then recursively. This component itself is
     * not checked.
     *
     * @param property the property to search for.
     * @return the first component found with the property, or null if no match found.
     * @see #setProperty(Object)
     */
    public <T extends Component> T findByProperty(Object property) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.usingFindInBackgroundThread(this);
        }
        if (property != null) {
            int n = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < n; i++) {
                @SuppressWarnings("unchecked")
                T component = (T) mChildren.get(i);
                if (component.hasProperty(property)) {
                    return component;
                }
            }
            for (int i = 0; i < n; i++) {
                T component = mChildren.get(i).<T>findByProperty(property);
                if (component != null) {
                    return component;
                }
            }
        }
        return null;
    }

    public <T extends Component> T findByProperty(Object property, Class<T> type) {
        return findByProperty(property);
    }

    /**
     * Finds an ancestor component of this component, starting with this component's parent, and
     * searching recursively.
     *
     * @param property the property to search for.
     * @return the first component found with the property, or null if no match found.
     * @see #setProperty(Object)
     */
    public <T extends Component> T findAncestorByProperty(Object property) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.usingFindInBackgroundThread(this);
        }
        if (property != null) {
            Component parent = mParent;
            while (parent != null) {
                @SuppressWarnings("unchecked")
                T component = (T) parent;
                if (component.hasProperty(property)) {
                    return component;
                }
                parent = parent.mParent;
            }
        }
        return null;
    }

    /**
     * Finds a component among the descendants of this component.
     *
     * @param type the desired component class.
     * @return the first component found with the specified componentClass <strong>exactly</strong>,
     * or null if no match found. Use {@link #findByClass(Class, boolean)} with includeSubclasses =
     * true to include subclasses.
     * @see #findAncestorByClass(Class)
     */
    public <T extends Component> T findByClass(Class<T> type) {
        return findByClass(type, false);
    }

    /**
     * Finds an ancestor component of this component, starting with this component's parent, and
     * searching recursively.
     *
     * @param type the desired component class.
     * @return the first component found with the specified componentClass <strong>exactly</strong>,
     * or null if no match found. Use {@link #findAncestorByClass(Class, boolean)} with
     * includeSubclasses = true to include subclasses.
     * @see #findByClass(Class)
     */
    public <T extends Component> T findAncestorByClass(Class<T> type) {
        return findAncestorByClass(type, false);
    }

    /**
     * Finds a component among the descendants of this component, searching the children first and
     * then recursively. This component itself is not checked.
     *
     * @param type              the desired component class.
     * @param includeSubclasses if <code>true</code> then the method searches for a component with a
     *                          class that instance of the component class rather than exactly the
     *                          component class.
     * @return the first matching component found, or null if no match found.
     * @see #findAncestorByClass(Class, boolean)
     */
    @SuppressWarnings("unchecked")
    public <T extends Component> T findByClass(Class<T> type, boolean includeSubclasses) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.usingFindInBackgroundThread(this);
        }
        if (type != null) {
            int n = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < n; i++) {
                T component = (T) mChildren.get(i);
                // Exact class comparison unless includeSubclasses is set.
                if (includeSubclasses ? type.isInstance(component) : component.getClass() == type) {
                    return component;
                }
            }
            for (int i = 0; i < n; i++) {
                T component = mChildren.get(i).<T>findByClass(type, includeSubclasses);
                if (component != null) {
                    return component;
                }
            }
        }
        return null;
    }

    /**
     * Finds an ancestor component of this component, starting with this component's parent, and
     * searching recursively.
     *
     * @param type              the desired component class.
     * @param includeSubclasses if <code>true</code> then the method searches for a component with a
     *                          class that instance of the component class rather than exactly the
     *                          component class.
     * @return the first matching component found, or null if no match found.
     * @see #findByClass(Class, boolean)
     */
    @SuppressWarnings("unchecked")
    public <T extends Component> T findAncestorByClass(Class<T> type, boolean includeSubclasses) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.usingFindInBackgroundThread(this);
        }
        if (type != null) {
            Component parent = mParent;
            while (parent != null) {
                T component = (T) parent;
                if (includeSubclasses ? type.isInstance(component) : component.getClass() == type) {
                    return component;
                }
                parent = parent.mParent;
            }
        }
        return null;
    }

    /**
     * @return <code>true</code> if this component contains children.
     */
    public boolean hasChildren() {
        return mChildren != null && !mChildren.isEmpty();
    }

    /**
     * Returns the number of children. This is the number of components you can "index" starting
     * from 0 up to (but not including) the returned number.
     *
     * @return Number of direct children.
     */
    public int getNbrChildren() {
        return mChildren != null ? mChildren.size() : 0;
    }

    /**
     * @return the parent, or <code>null</code> if this component has no parent.
     * @see #getChild(int)
     * @see #getFirstChild()
     * @see #getLastChild()
     * @see #getChildIndex(Component)
     */
    public final Component getParent() {
        return mParent;
    }

    /**
     * Returns <code>true</code> if the child component is a child of this component.
     *
     * @param child the component to check.
     * @return <code>true</code> if the child component is a child of this component.
     */
    public boolean hasChild(Component child) {
        // Decided by the parent reference alone, without searching the list.
        return child.mParent == this;
    }

    /**
     * Returns <code>true</code> if the component is a descendant of this component.
     *
     * @param descendant the component to check.
     * @return <code>true</code> if the component is a descendant of this component.
     */
    public boolean hasDescendant(Component descendant) {
        return descendant.isDescendantOf(this);
    }

    /**
     * Returns <code>true</code> if this component is an ancestor of component.
     *
     * @param descendant the component to check.
     * @return <code>true</code> if this component is an ancestor of component.
     */
    public boolean isAncestorOf(Component descendant) {
        return descendant.isDescendantOf(this);
    }

    /**
     * Returns <code>true</code> if component is an descendant of another component.
     *
     * @param ancestor the other component to check.
     * @return <code>true</code> if this component is a descendant of ancestor.
     */
    public boolean isDescendantOf(Component ancestor) {
        Component parent = mParent;
        while (parent != null) {
            if (parent == ancestor) {
                return true;
            }
            parent = parent.mParent;
        }
        return false;
    }

    /**
     * @return a sorted copy of the children, or null if there are no children.
     */
    public List<Component> getChildrenSorted() {
        List<Component> list = null;
        if (mChildren != null) {
            // Copies the sorted children and then clears the scratch array. Returns null without a
            // child list and an empty list when all children were removed.
            sortChildren();
            Component[] children = mSorted;
            int n = mChildren.size();
            list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(children[i]);
            }
            Arrays.fill(mSorted, null);
        }
        return list;
    }

    /**
     * @return if this component has been added to the scene.
     */
    public boolean isAddedToScene() {
        return mAddedToScene;
    }

    /**
     * Lays out this component, using its current size as width/height.
     *
     * @see #layout(float, float)
     */
    public void layout() {
        layout(mWidth, mHeight);
    }

    /**
     * Lays out this component to its parent, using the parent's width/height.
     *
     * @see #layoutTo(Component)
     */
    public void layoutToParent() {
        Component parent = getParent();
        if (parent == null) {
            throw new IllegalStateException("Trying to layout to parent size, but component has no parent." +
                    print());
        }
        layoutTo(parent);
    }

    /**
     * Lays out this component to another component.
     *
     * @param component the component to use as reference.
     * @see #layout(float, float)
     */
    public void layoutTo(Component component) {
        layout(component.getWidth(), component.getHeight());
    }

    /**
     * Lays out this component with a specific width and height.
     *
     * @param width     the new width.
     * @param height    the new height.
     * @see #layout()
     * @see #setSize(float, float)
     */
    public void layout(float width, float height) {
        // onLayout runs first, then the handlers in the order they were added. The size is only
        // passed on, not set.
        onLayout(width, height);
        int n = mLayoutHandlers != null ? mLayoutHandlers.size() : 0;
        for (int i = 0; i < n; i++) {
            mLayoutHandlers.get(i).onLayout(this, width, height);
        }
    }

    /**
     * Adds a layout handler to this component which is notified whenever a layout pass occurs.
     *
     * @param handler the handler.
     * @see #removeLayoutHandler(LayoutHandler)
     * @see #clearLayoutHandlers()
     */
    public void addLayoutHandler(LayoutHandler handler) {
        if (mLayoutHandlers == null) {
            mLayoutHandlers = new ArrayList<>(2);
        }
        mLayoutHandlers.add(handler);
    }

    /**
     * Removes a layout handler from this component.
     *
     * @param handler the handler to remove.
     * @see #addLayoutHandler(LayoutHandler)
     * @see #clearLayoutHandlers()
     */
    public boolean removeLayoutHandler(LayoutHandler handler) {
        return mLayoutHandlers != null ? mLayoutHandlers.remove(handler) : false;
    }

    /**
     * Removes all layout handlers from this component.
     *
     * @see #addLayoutHandler(LayoutHandler)
     * @see #removeLayoutHandler(LayoutHandler)
     */
    public void clearLayoutHandlers() {
        if (mLayoutHandlers != null) {
            mLayoutHandlers.clear();
        }
    }

    /**
     * Sets the new position for the component. Note that the position determines where the pivot
     * point of the component is located.
     *
     * @param x the new x position.
     * @param y the new y position.
     * @see #setPosition(float, float, float)
     * @see #setX(float)
     * @see #setY(float)
     * @see #setZ(float)
     * @see #setWorldPosition(float, float)
     */
    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * Sets the new position for the component at a specific pivot point.
     *
     * @param x      the new x position.
     * @param y      the new y position.
     * @param pivotX pivot point (x, using the component's coordinate system).
     * @param pivotY pivot point (y, using the component's coordinate system).
     */
    public void setPosition(float x, float y, float pivotX, float pivotY) {
        // Moves the position so the given pivot point lands at x/y; the component's own pivot
        // stays unchanged. Example: width 50, pivot 0.5, setPosition(100, 100, 0, 0) gives mX 125,
        // so the left edge sits at 100.
        mX = x - ((pivotX - mPivotX) * getWidth());
        mY = y - ((pivotY - mPivotY) * getHeight());
    }

    /**
     * Sets the new position for the component at a specific pivot point and type.
     *
     * @param x      the new x position.
     * @param y      the new y position.
     * @param pivotX pivot point (x, using the component's coordinate system/edge).
     * @param pivotY pivot point (y, using the component's coordinate system/edge).
     * @param edge   the edge type.
     * @see #EDGE_OUTER
     * @see #EDGE_INNER
     * @see #EDGE_OWN
     */
    public void setPosition(float x, float y, float pivotX, float pivotY, int edge) {
        mX = x - ((pivotX - mPivotX) * getWidth(edge));
        mY = y - ((pivotY - mPivotY) * getHeight(edge));
    }

    /**
     * Sets the 3D position for the component.
     *
     * @param x the new x position.
     * @param y the new y position.
     * @param z the new z position.
     * @see #setPosition(float, float)
     * @see #setX(float)
     * @see #setY(float)
     * @see #setZ(float)
     */
    public void setPosition(float x, float y, float z) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, x, y, z);
        }
        mX = x;
        mY = y;
        mZ = z;
    }

    /**
     * Sets the X position of the pivot point.
     *
     * @param x the new x position.
     * @see #getX()
     * @see #setPosition(float, float)
     */
    public void setX(float x) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, x);
        }
        mX = x;
    }

    /**
     * Sets the X position for the component at a specific pivot point.
     *
     * @param x      the new x position.
     * @param pivotX pivot point (x, using the component's coordinate system).
     * @see #setX(float)
     * @see #setPosition(float, float, float, float)
     */
    public void setX(float x, float pivotX) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, x);
        }
        mX = x - ((pivotX - mPivotX) * getWidth());
    }

    /**
     * Sets the Y position of the pivot point.
     *
     * @param y the new y position.
     * @see #getY()
     * @see #setPosition(float, float)
     */
    public void setY(float y) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, y);
        }
        mY = y;
    }

    /**
     * Sets the Y position for the component at a specific pivot point
     *
     * @param y      the new y position.
     * @param pivotY pivot point (y, using the component's coordinate system).
     * @see #setY(float)
     * @see #setPosition(float, float, float, float)
     */
    public void setY(float y, float pivotY) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, y);
        }
        mY = y - ((pivotY - mPivotY) * getHeight());
    }

    /**
     * Sets the Z position of the pivot point
     *
     * @param z the new z position.
     * @see #getZ()
     * @see #setPosition(float, float, float)
     */
    public void setZ(float z) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, z);
        }
        mZ = z;
    }

    /**
     * Moves this component with a relative offset.
     *
     * @param dx the x movement offset.
     * @param dy the y movement offset.
     * @see #moveChildren(float, float)
     * @see #moveX(float)
     * @see #moveY(float)
     * @see #moveZ(float)
     */
    public void move(float dx, float dy) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, dx, dy);
        }
        mX += dx;
        mY += dy;
    }

    /**
     * Moves this component on the X axis.
     *
     * @param dx the x movement offset.
     */
    public void moveX(float dx) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, dx);
        }
        mX += dx;
    }

    /**
     * Moves this component on the Y axis.
     *
     * @param dy the y movement offset.
     */
    public void moveY(float dy) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, dy);
        }
        mY += dy;
    }

    /**
     * Moves this component on the Z axis.
     *
     * @param dz the z movement offset.
     */
    public void moveZ(float dz) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, dz);
        }
        mZ += dz;
    }

    /**
     * Moves all children of this component with a relative offset.
     *
     * @param dx the x movement offset.
     * @param dy the y movement offset.
     * @see #move(float, float)
     * @see #moveChildrenZ(float)
     */
    public void moveChildren(float dx, float dy) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, dx, dy);
        }
        int n = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < n; i++) {
            mChildren.get(i).move(dx, dy);
        }
    }

    /**
     * Moves all children of this component relative z offset.
     *
     * @param dz the z movement offset.
     * @see #moveChildren(float, float)
     */
    public void moveChildrenZ(float dz) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, dz);
        }
        int n = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < n; i++) {
            mChildren.get(i).moveZ(dz);
        }
    }

    /**
     * Returns the X component coordinate.
     *
     * @return the X coordinate in the coordinate system of the component.
     * @see #getPointX(float, int)
     * @see #getPointY(float, int)
     * @see #getWorldX()
     * @see #getWorldY()
     */
    public float getX() {
        return mX;
    }

    /**
     * Returns the Y component coordinate.
     *
     * @return the Y coordinate in the coordinate system of the component.
     * @see #getPointX(float, int)
     * @see #getPointY(float, int)
     * @see #getWorldX()
     * @see #getWorldY()
     */
    public float getY() {
        return mY;
    }

    /**
     * Returns the Z component coordinate.
     *
     * @return the Z coordinate in the coordinate system of the component.
     * @see #getWorldZ()
     */
    public float getZ() {
        return mZ;
    }

    /**
     * Returns the local x coordinate of a certain point of the component, relative to
     * {@link #getX()}.
     *
     * @param pivot point {@link #LEFT}, {@link #TOP}, {@link #CENTER}, {@link #RIGHT}, {@link #BOTTOM}
     * @return local x coordinate of a certain point of the component.
     * @see #getX()
     * @see #getY()
     * @see #getPointX(float, int)
     * @see #getPointY(float, int)
     * @see #getWorldX()
     * @see #getWorldY()
     */
    public float getPointX(float pivot) {
        // Example: width 50, own pivot 0.5, RIGHT gives 25 and LEFT gives -25.
        return (pivot - mPivotX) * getWidth();
    }

    /**
     * Returns the local y coordinate of a certain point of the component, relative to
     * {@link #getY()}.
     *
     * @param pivot point {@link #LEFT}, {@link #TOP}, {@link #CENTER}, {@link #RIGHT}, {@link #BOTTOM}
     * @return local y coordinate of a certain point of the component.
     * @see #getX()
     * @see #getY()
     * @see #getPointX(float, int)
     * @see #getPointY(float, int)
     * @see #getWorldX()
     * @see #getWorldY()
     */
    public float getPointY(float pivot) {
        return (pivot - mPivotY) * getHeight();
    }

    /**
     * Returns the local x coordinate of a certain point of the component for the given
     * measuring edge. E.g. using EDGE_INNER will return the x coordinate for a point based on the
     * inner margin.
     * <p>
     * The local x position uses {@link #getX()} as origin
     * </p>
     *
     * @param pivot pivot point {@link #LEFT}, {@link #TOP}, {@link #CENTER}, {@link #RIGHT}, {@link #BOTTOM}
     * @param edge  the edge type {@link #EDGE_OUTER}, {@link #EDGE_OWN}, {@link #EDGE_INNER}
     * @return the local x coordinate (according to the edge type) of a pivot point of the
     * component.
     * @see #getX()
     * @see #getY()
     * @see #getPointX(float)
     * @see #getPointY(float)
     * @see #getPointY(float, int)
     * @see #getWorldX()
     * @see #getWorldY()
     */
    public float getPointX(float pivot, int edge) {
        // x is the outer left edge relative to the position. Example: own width 50, padding 10 on
        // each side, inner margin 5, pivot 0.5: x = -35. EDGE_OWN with pivot 0 gives -25, and
        // EDGE_INNER with pivot 0 gives -20. Unknown edge types fall back to the outer edge.
        float x = -mPivotX * getWidth();
        switch (edge) {
            case EDGE_OUTER:
                return getPointX(pivot);
            case EDGE_OWN:
                return x + (mPadding != null ? mPadding.left : 0) + pivot * mWidth;
            case EDGE_INNER:
                return x + (mPadding != null ? mPadding.left : 0) + (mInnerMargin != null ? mInnerMargin.left
                        : 0) + pivot * getWidth(EDGE_INNER);
        }
        return getPointX(pivot);
    }

    /**
     * Returns the local y coordinate of a certain point of the component for the given
     * measuring edge. E.g. using EDGE_INNER will return the y coordinate for a point based on the
     * inner margin.
     * <p>
     * The local y position uses {@link #getY()} as origin
     * </p>
     *
     * @param pivot pivot point {@link #LEFT}, {@link #TOP}, {@link #CENTER}, {@link #RIGHT}, {@link #BOTTOM}
     * @param edge  the edge type {@link #EDGE_OUTER}, {@link #EDGE_OWN}, {@link #EDGE_INNER}
     * @return the local y coordinate (according to the edge type) of a pivot point vector of the
     * component.
     * @see #getX()
     * @see #getY()
     * @see #getPointX(float)
     * @see #getPointY(float)
     * @see #getPointX(float, int)
     * @see #getWorldX()
     * @see #getWorldY()
     */
    public float getPointY(float pivot, int edge) {
        float y = -mPivotY * getHeight();
        switch (edge) {
            case EDGE_OUTER:
                return getPointY(pivot);
            case EDGE_OWN:
                return y + (mPadding != null ? mPadding.top : 0) + pivot * mHeight;
            case EDGE_INNER:
                return y + (mPadding != null ? mPadding.top : 0) + (mInnerMargin != null ? mInnerMargin.top
                        : 0) + pivot * getHeight(EDGE_INNER);
        }
        return getPointY(pivot);
    }

    /**
     * Sets the absolute position of the pivot point.
     *
     * @param x the new x position.
     * @param y the new y position.
     * @see #setWorldX(float)
     * @see #setWorldY(float)
     * @see #setPosition(float, float)
     * @see #getWorldX()
     * @see #getWorldY()
     */
    public void setWorldPosition(float x, float y) {
        setWorldX(x);
        setWorldY(y);
    }

    /**
     * Sets the absolute position of a pivot point.
     *
     * @param x      the new x position.
     * @param y      the new y position.
     * @param pivotX pivot point (x, using the component's coordinate system).
     * @param pivotY pivot point (y, using the component's coordinate system).
     * @see #setWorldX(float)
     * @see #setWorldY(float)
     * @see #setPosition(float, float)
     * @see #getWorldX()
     * @see #getWorldY()
     */
    public void setWorldPosition(float x, float y, float pivotX, float pivotY) {
        setWorldX(x, pivotX);
        setWorldY(y, pivotY);
    }

    /**
     * Sets the absolute x-position.
     *
     * @param x the new absolute x position.
     * @see #getWorldX()
     * @see #setX(float)
     * @see #setWorldPosition(float, float)
     * @see #setWorldX(float, float)
     */
    public void setWorldX(float x) {
        // getWorldX() - mX is the sum of all ancestor positions. Example: with ancestors at 30 in
        // total, setWorldX(100) sets mX to 70.
        mX = x - (getWorldX() - mX);
    }

    /**
     * Sets the absolute x-position for a pivot point.
     *
     * @param x      the new absolute x position.
     * @param pivotX pivot point (x, using the component's coordinate system).
     * @see #getWorldX()
     * @see #setWorldX(float)
     * @see #setWorldPosition(float, float, float, float)
     */
    public void setWorldX(float x, float pivotX) {
        // Additionally shifts the position so the given pivot lands at x, as in setPosition with
        // pivots.
        mX = x - (getWorldX() - mX) - (((pivotX - mPivotX)) * getWidth());
    }

    /**
     * Sets the absolute y-position.
     *
     * @param y the new absolute y position.
     * @see #getWorldY()
     * @see #setY(float)
     * @see #setWorldPosition(float, float)
     */
    public void setWorldY(float y) {
        mY = y - (getWorldY() - mY);
    }

    /**
     * Sets the absolute y-position for a pivot point.
     *
     * @param y      the new absolute y position.
     * @param pivotY pivot point (y, using the component's coordinate system).
     * @see #getWorldY()
     * @see #setWorldY(float)
     * @see #setWorldPosition(float, float, float, float)
     */
    public void setWorldY(float y, float pivotY) {
        mY = y - (getWorldY() - mY) - (((pivotY - mPivotY)) * getHeight());
    }

    /**
     * @return the absolute X position of the pivot point.
     * @see #setWorldX(float)
     * @see #setWorldX(float, float)
     */
    public float getWorldX() {
        return getWorldX(null);
    }

    /**
     * @return the absolute Y position of the pivot point.
     * @see #setWorldY(float)
     * @see #setWorldY(float, float)
     */
    public float getWorldY() {
        return getWorldY(null);
    }

    /**
     * @return the absolute Z position of the pivot point.
     */
    public float getWorldZ() {
        return getWorldZ(null);
    }

    /**
     * @param root relative component. Pass null for world position.
     * @return the absolute X position of the pivot point, relative to a root component.
     * @see #setWorldPosition(float, float)
     * @see #setWorldX(float, float)
     * @see #setWorldX(float)
     * @see #getWorldY(Component)
     */
    public float getWorldX(Component root) {
        // Sums positions from this component up to, but not including, root, so root == this gives
        // 0. If root is not an ancestor, the walk reaches the top and returns the full world
        // position. Only translations are summed; ancestors' scaling and rotation are not applied.
        float x = 0;
        Component component = this;
        while (component != root) {
            if (component != null) {
                x += component.mX;
                component = component.mParent;
            } else {
                if (FlixConfiguration.sDebugEnabled) {
                    FlixUsageWarnings.ComponentWarnings.notAnAncestor(root, this);
                }
                break;
            }
        }
        return x;
    }

    /**
     * @param root relative component. Pass null for world position.
     * @return the absolute Y position of the pivot point, relative to a root component.
     * @see #setWorldPosition(float, float)
     * @see #setWorldY(float, float)
     * @see #setWorldY(float)
     * @see #getWorldX(Component)
     */
    public float getWorldY(Component root) {
        float y = 0;
        Component component = this;
        while (component != root) {
            if (component != null) {
                y += component.mY;
                component = component.mParent;
            } else {
                if (FlixConfiguration.sDebugEnabled) {
                    FlixUsageWarnings.ComponentWarnings.notAnAncestor(root, this);
                }
                break;
            }
        }
        return y;
    }

    /**
     * @param root relative component. Pass null for world position.
     * @return the absolute Z position of the pivot point, relative to a root component.
     * @see #getWorldZ()
     * @see #setPosition(float, float, float)
     * @see #setZ(float)
     */
    public float getWorldZ(Component root) {
        float z = 0;
        Component component = this;
        while (component != root) {
            if (component != null) {
                z += component.mZ;
                component = component.mParent;
            } else {
                if (FlixConfiguration.sDebugEnabled) {
                    FlixUsageWarnings.ComponentWarnings.notAnAncestor(root, this);
                }
                break;
            }
        }
        return z;
    }

    /**
     * Sets the width and height of the component.
     *
     * @param width  the new width.
     * @param height the new height.
     * @see #setWidth(float)
     * @see #setHeight(float)
     * @see #getWidth()
     * @see #getHeight()
     * @see #setSize(float)
     */
    public void setSize(float width, float height) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, width, height);
        }
        // Listeners hear only real changes, judged by exact float comparison.
        if (width != mWidth || height != mHeight) {
            mWidth = width;
            mHeight = height;
            if (mComponentListeners != null && mComponentListeners.mNbrBoundsChangeListeners != 0) {
                mComponentListeners.notifySizeChanged(this, width, height);
            }
        }
    }

    /**
     * Sets the width of the component.
     *
     * @param width the new width.
     * @see #setSize(float, float)
     * @see #setHeight(float)
     * @see #getWidth()
     * @see #getHeight()
     * @see #setSize(float)
     */
    public void setWidth(float width) {
        setSize(width, mHeight);
    }

    /**
     * Sets the height of the component.
     *
     * @param height the new height.
     * @see #setSize(float, float)
     * @see #setWidth(float)
     * @see #getWidth()
     * @see #getHeight()
     * @see #setSize(float)
     */
    public void setHeight(float height) {
        setSize(mWidth, height);
    }

    /**
     * Sets the width and height of the component from density independent pixels.
     *
     * @param width  the new width in dp.
     * @param height the new height in dp.
     * @see #setSize(float, float)
     * @see #setWidth(float)
     * @see #setHeight(float)
     * @see #getWidth()
     * @see #getHeight()
     */
    public void setSizeDp(float width, float height) {
        assertContext();
        DisplayMetrics dm = mScene.getContext().getResources().getDisplayMetrics();
        // Example: at a display density of 2.0, 10 dp becomes 20 px. Throws IllegalStateException
        // without a scene that has a context.
        width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, dm);
        height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, dm);
        setSize(width, height);
    }

    /**
     * Sets the size which is retrieved from resources for width and height dimensions.
     *
     * @param width  the resource id for a width dimension.
     * @param height the resource id for a height dimension.
     */
    public void setSizeDimen(int width, int height) {
        assertContext();
        Resources resources = mScene.getContext().getResources();
        setSize(resources.getDimension(width), resources.getDimension(height));
    }

    /**
     * Sets the size to the bounds of the children.
     *
     * @see #setSizeToChildren(boolean)
     * @see #setSizeToChildren(boolean, boolean)
     * @see #setSizeToFitHeight(float)
     * @see #setSizeToFitWidth(float)
     * @see #setSizeToFit(float, float, boolean)
     */
    public void setSizeToChildren() {
        setSizeToChildren(false);
    }

    /**
     * Sets the size to the bounds of the children.
     *
     * @param withDescendants if <code>true</code> measures all descendants and not only children
     *                        (useful if a group component is a child).
     * @see #setSizeToChildren()
     * @see #setSizeToChildren(boolean, boolean)
     * @see #setSizeToFitHeight(float)
     * @see #setSizeToFitWidth(float)
     * @see #setSizeToFit(float, float, boolean)
     */
    public void setSizeToChildren(boolean withDescendants) {
        setSizeToChildren(withDescendants, false);
    }

    /**
     * Sets the size to the bounds of the children.
     *
     * @param withDescendants if <code>true</code> measures all descendants and not only children
     *                        (useful if a group component is a child).
     * @param withInvisible   if <code>false</code> only measures visible children.
     * @see #setSizeToChildren()
     * @see #setSizeToChildren(boolean)
     * @see #setSizeToFitHeight(float)
     * @see #setSizeToFitWidth(float)
     * @see #setSizeToFit(float, float, boolean)
     */
    public void setSizeToChildren(boolean withDescendants, boolean withInvisible) {
        // The size becomes the width and height of the measured child bounds; the position is left
        // unchanged. Without children the size becomes 0x0.
        if (hasChildren()) {
            RectF bounds = measureBounds(false, true, withDescendants, withInvisible);
            setSize(bounds.width(), bounds.height());
        } else {
            setSize(0, 0);
        }
    }

    /**
     * Sets the size to the bounds of the parent component.
     *
     * @see #setSizeTo(Component)
     * @see #setSizeToParent(boolean)
     * @see #setSizeToFitHeight(float)
     * @see #setSizeToFitWidth(float)
     * @see #setSizeToFit(float, float, boolean)
     */
    public void setSizeToParent() {
        setSizeToParent(false);
    }

    /**
     * Sets the size to the bounds of the parent component and optionally copies the inner margin
     * and padding.
     *
     * @param copyMarginAndPadding if <code>true</code> copies the inner margin and padding of the
     *                             parent.
     * @see #setSizeToParent()
     * @see #setSizeTo(Component)
     * @see #setSizeToFitHeight(float)
     * @see #setSizeToFitWidth(float)
     * @see #setSizeToFit(float, float, boolean)
     */
    public void setSizeToParent(boolean copyMarginAndPadding) {
        Component parent = getParent();
        if (parent == null) {
            throw new IllegalStateException("Trying to set size to parent, but component has no parent." +
                    print());
        }
        setSizeTo(parent);
        if (copyMarginAndPadding) {
            // Copies the parent's values into this component's own rects.
            setInnerMargin(parent.getInnerMargin());
            setPadding(parent.getPadding());
        }
    }

    /**
     * Sets the size to the bounds of another component.
     *
     * @param component the component to set this component's size to.
     * @see #setSizeToParent()
     * @see #setSizeToFitHeight(float)
     * @see #setSizeToFitWidth(float)
     * @see #setSizeToFit(float, float, boolean)
     */
    public void setSizeTo(Component component) {
        setSizeTo(component, true, false, false, false);
    }

    /**
     * Sets the size to the bounds of another component.
     *
     * @param withChild       include the component's dimensions.
     * @param withChildren    if <code>true</code> measures the children.
     * @param withDescendants if <code>true</code> measures all descendants and not only children.
     * @param withInvisible   if <code>false</code> only measures visible children.
     * @see #setSizeToParent()
     * @see #setSizeToFitHeight(float)
     * @see #setSizeToFitWidth(float)
     * @see #setSizeToFit(float, float, boolean)
     */
    public void setSizeTo(Component component, boolean withChild, boolean withChildren, boolean withDescendants,
                          boolean withInvisible) {
        if (component == null) {
            throw new IllegalStateException("Trying to set size to null component." + print());
        }
        // withChild only matters when children or descendants are measured; otherwise the plain
        // outer size is copied.
        if (withChildren || withDescendants) {
            RectF bounds = component.measureBounds(withChild, withChildren, withDescendants, withInvisible);
            setSize(bounds.width(), bounds.height());
        } else {
            setSize(component.getWidth(), component.getHeight());
        }
    }

    /**
     * Sets the size to a specific pixel size.
     *
     * @param size the size.
     * @see #setSizeDp(float, float)
     * @see #getWidth()
     * @see #getHeight()
     * @see #setWidth(float)
     * @see #setHeight(float)
     * @see #setScaling(float, float)
     */
    public void setSize(float size) {
        setSize(size, size);
    }

    /**
     * Sets the width of the component and adjusts the height proportionally.
     *
     * @param width the new width.
     * @see #getWidth()
     * @see #setWidth(float)
     * @see #getHeight()
     * @see #setHeight(float)
     * @see #setSize(float, float)
     * @see #setSizeToFit(float, float, boolean)
     * @see #setSizeToFitHeight(float)
     */
    public void setSizeToFitWidth(float width) {
        // The infinite height leaves the width as the limiting side.
        setSizeToFit(width, Float.POSITIVE_INFINITY, false);
    }

    /**
     * Sets the height of the component and adjusts the width proportionally.
     *
     * @param height the new height.
     * @see #getWidth()
     * @see #setWidth(float)
     * @see #getHeight()
     * @see #setHeight(float)
     * @see #setSize(float, float)
     * @see #setSizeToFit(float, float, boolean)
     * @see #setSizeToFitWidth(float)
     */
    public void setSizeToFitHeight(float height) {
        setSizeToFit(Float.POSITIVE_INFINITY, height, false);
    }

    /**
     * Calculates the optimal size to fit  a certain size.
     *
     * @param width    the maximum desired width.
     * @param height   the maximum desired height.
     * @param fillMode if <code>true</code> calculates the size to fill the rectangle and probably
     *                 exceed one dimension.
     * @see #getWidth()
     * @see #setWidth(float)
     * @see #getHeight()
     * @see #setHeight(float)
     * @see #setSize(float, float)
     * @see #setSizeToFitWidth(float)
     * @see #setSizeToFitHeight(float)
     */
    public void setSizeToFit(float width, float height, boolean fillMode) {
        // Scales the own size, without padding, by a single factor so the aspect ratio stays. With
        // a zero size, or a factor that is negative, infinite or NaN, nothing changes.
        if (mWidth == 0 || mHeight == 0) {
            return;
        }
        float sx = width / mWidth;
        float sy = height / mHeight;
        // Example: 200x100 fitted to 100 by infinity gives sx 0.5 and sy infinity. Fit mode takes
        // 0.5, giving 100x50. Fill mode would take infinity and return unchanged.
        float scaling = fillMode ? Math.max(sx, sy) : Math.min(sx, sy);
        if (scaling < 0 || Float.isInfinite(scaling) || Float.isNaN(scaling)) {
            return;
        }
        setSize(mWidth * scaling, mHeight * scaling);
    }

    /**
     * Returns the width including padding, without taking scaling etc. into account. To get the
     * transformed width use {@link #getTransformedWidth()}.
     *
     * @return the width of the component's bounds.
     * @see #getTransformedWidth()
     * @see #getHeight()
     */
    public final float getWidth() {
        // Outer width: the own width plus left and right padding.
        return mPadding != null ? mWidth + mPadding.left + mPadding.right : mWidth;
    }

    /**
     * Returns the height including padding, without taking scaling etc. into account. To get the
     * transformed height use {@link #getTransformedHeight()}.
     *
     * @return the height of the component's bounds.
     * @see #getTransformedHeight()
     * @see #getWidth()
     */
    public final float getHeight() {
        return mPadding != null ? mHeight + mPadding.top + mPadding.bottom : mHeight;
    }

    /**
     * Returns the width according to the passed in edge type.
     *
     * @param edge one of the edge types {@link #EDGE_OUTER}, {@link #EDGE_OWN}, {@link #EDGE_INNER}
     * @return the width according to the passed in edge type.
     */
    public float getWidth(int edge) {
        // The own size is the core: padding lies outside it and the inner margin inside it.
        // EDGE_INNER creates the inner margin rect on first use.
        switch (edge) {
            case EDGE_OUTER:
                return getWidth();
            case EDGE_OWN:
                return mWidth;
            case EDGE_INNER:
                RectF innerMargin = getInnerMargin();
                return mWidth - innerMargin.left - innerMargin.right;
        }
        return getWidth();
    }

    /**
     * Returns the height according to the passed in edge type.
     *
     * @param edge one of the edge types {@link #EDGE_OUTER}, {@link #EDGE_OWN}, {@link #EDGE_INNER}
     * @return the height according to the passed in edge type.
     */
    public float getHeight(int edge) {
        switch (edge) {
            case EDGE_OUTER:
                return getHeight();
            case EDGE_OWN:
                return mHeight;
            case EDGE_INNER:
                RectF innerMargin = getInnerMargin();
                return mHeight - innerMargin.top - innerMargin.bottom;
        }
        return getHeight();
    }

    /**
     * Returns the width scaled by the x scaling.
     *
     * @return the width of the component's bounds when scaling would have been applied.
     * @see #getWidth()
     */
    public final float getTransformedWidth() {
        return getWidth() * mScalingX;
    }

    /**
     * Returns the height scaled by the y scaling.
     *
     * @return the height of the component's bounds when scaling would have been applied.
     * @see #getHeight()
     */
    public final float getTransformedHeight() {
        return getHeight() * mScalingY;
    }

    /**
     * Sets the visibility of the component.
     *
     * @param visible if <code>true</code> then the component is visible (default: <code>true</code>
     *                ).
     * @see #isVisible()
     * @see #isVisibleOnScreen()
     * @see #getAlpha()
     */
    public void setVisible(boolean visible) {
        // Only a change of the own flag triggers propagation.
        if (visible != mSetToVisible) {
            mSetToVisible = visible;
            checkVisibilityChanged();
        }
    }

    /**
     * @return <code>true</code> if the component has been set to visible.
     * @see #setVisible(boolean)
     * @see #isVisible()
     * @see #isVisibleOnScreen()
     */
    public final boolean isSetToVisible() {
        return mSetToVisible;
    }

    /**
     * @return <code>true</code> if the component has been set to visible and the parent is
     * visible (i.e. its hierarchy is not hidden by parent components that are <em>set as</em>
     * invisible).
     * @see #setVisible(boolean)
     * @see #isSetToVisible()
     * @see #isVisibleOnScreen()
     */
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Returns an indication if the component is visible on screen, i.e. added to the scene,
     * visible, not culled and drawn.
     *
     * @return <code>true</code> if component is visible on screen.
     * @see #setVisible(boolean)
     * @see #isSetToVisible()
     * @see #isVisible()
     * @see #isCulled()
     */
    public boolean isVisibleOnScreen() {
        return mVisibleOnScreen;
    }

    /**
     * Effective visibility is the own flag AND the parent's effective visibility; without a parent
     * it is the own flag alone.
     */
    protected final void checkVisibilityChanged() {
        boolean value = mParent != null ? (mSetToVisible && mParent.mVisible) : mSetToVisible;
        if (value != mVisible) {
            visibilityChanged(value);
        }
    }

    /**
     * Only children whose effective visibility changes are visited, and their subtrees follow the
     * same rule.
     */
    protected final void visibilityChanged(boolean visible) {
        mVisible = visible;
        checkVisibilityOnScreenChanged();
        int n = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < n; i++) {
            Component component = mChildren.get(i);
            boolean childVisible = visible && component.mSetToVisible;
            if (childVisible != component.mVisible) {
                component.visibilityChanged(childVisible);
            }
        }
    }

    /**
     * Sets the order of the component.
     *
     * @param order the new order.
     * @see #getOrder()
     * @see #setAlpha(float)
     */
    public final void setOrder(float order) {
        // Affects drawing only when the parent's ordering is enabled. Sorting happens at draw
        // time, so nothing is re-sorted here.
        mOrder = order;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyOrderSet(this, order);
        }
    }

    /**
     * @return the order of the component.
     * @see #setOrder(float)
     * @see #addChildAfter(Component, Component)
     * @see #addChildBefore(Component, Component)
     * @see #addChildFirst(Component)
     */
    public final float getOrder() {
        return mOrder;
    }

    /**
     * Enables/disables drawing order by sorting the children via their {@link #getOrder()}.
     *
     * @param enabled if <code>true</code> then the children are sorted by their order before being
     *                drawn.
     * @see #setOrder(float)
     */
    public void setOrderingEnabled(boolean enabled) {
        mChildOrderingEnabled = enabled;
    }

    /**
     * Sets whether a component should be culled or not at the time of drawing.
     *
     * @param enabled if <code>true</code> then the component can be culled and not drawn.
     * @see #setCullingArea(float, float, float, float)
     */
    public void setCullingEnabled(boolean enabled) {
        // Only allows draw() to test this component. The area it is tested against comes from an
        // ancestor through the drawing state.
        this.mCullingEnabled = enabled;
    }

    /**
     * Culls all children of the component to the culling area.
     *
     * @param cull <code>true</code> to enable descendant culling and set a culling area, or false
     *             to disable descendant culling and remove the culling area.
     */
    public void setCullDescendants(boolean cull) {
        // The empty area is filled on each draw from the drawn bounds, unless a user area has been
        // set.
        if (cull) {
            if (mCullingArea == null) {
                mCullingArea = new RectF();
            }
            mAffectsDrawingState = true;
        } else {
            mCullingArea = null;
        }
    }

    /**
     * All four conditions must hold. hasBeenDrawn() is false until the first draw and again after
     * removal from the scene.
     */
    protected final void checkVisibilityOnScreenChanged() {
        boolean value = mAddedToScene && mVisible && !mCulled && hasBeenDrawn();
        if (value != mVisibleOnScreen) {
            visibilityOnScreenChanged(value);
        }
    }

    protected final void visibilityOnScreenChanged(boolean visibleOnScreen) {
        mVisibleOnScreen = visibleOnScreen;
        if (mComponentListeners != null && mComponentListeners.mNbrVisibilityChangeListeners != 0) {
            mComponentListeners.notifyVisibilityChanged(this, mVisibleOnScreen);
        }
    }

    /**
     * A component starts with its parent's culled state; a component without a parent is never
     * culled here.
     */
    protected final void checkCullingChanged() {
        boolean value = mParent != null ? mParent.mCulled : false;
        if (value != mCulled) {
            cullingChanged(value);
            dispatchCullingChanged(value);
        }
    }

    protected final void cullingChanged(boolean culled) {
        mCulled = culled;
        checkVisibilityOnScreenChanged();
    }

    /**
     * Culling flows to every descendant. Unculling is applied only to descendants without their
     * own culling, because those with culling enabled test themselves again when drawn.
     */
    protected final void dispatchCullingChanged(boolean culled) {
        int n = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < n; i++) {
            Component child = mChildren.get(i);
            if (culled || !child.mCullingEnabled) {
                child.cullingChanged(culled);
            }
            child.dispatchCullingChanged(culled);
        }
    }


    /**
     * Sets the culling area for the component. Descendants are culled against this area when
     * drawn.
     *
     * @param left   the left edge in drawn coordinates, see {@link #getDrawnLeft()}.
     * @param top    the top edge in drawn coordinates, see {@link #getDrawnTop()}.
     * @param right  the right edge in drawn coordinates.
     * @param bottom the bottom edge in drawn coordinates.
     */
    public void setCullingArea(float left, float top, float right, float bottom) {
        mUserSetCullingArea = true;
        if (mCullingArea == null) {
            mCullingArea = new RectF();
        }
        mCullingArea.set(left, top, right, bottom);
        mAffectsDrawingState = true;
    }

    /**
     * Sets the culling area for the component.
     * <p>
     * Calls {@link #setCullingArea(float, float, float, float)} with
     * {@link android.graphics.RectF#left}, {@link android.graphics.RectF#top}, {@link android.graphics.RectF#right} and {@link android.graphics.RectF#bottom}.
     * </p>
     *
     * @param area The rectangle to use as culling area.
     */
    public void setCullingArea(RectF area) {
        setCullingArea(area.left, area.top, area.right, area.bottom);
    }

    /**
     * Makes the culling area follow the drawn bounds of the component again, instead of the area
     * set by the user.
     *
     * @see #setCullingArea(float, float, float, float)
     */
    public void resetCullingArea() {
        // The rect is kept; from now on drawChildren overwrites it with the drawn bounds on each
        // draw.
        mUserSetCullingArea = false;
    }

    /**
     * Returns the culling area
     *
     * @return The culling rectangle, or null if no culling area has been set.
     */
    public final RectF getCullingArea() {
        return mCullingArea;
    }

    /**
     * Returns an indication whether the component is culled or not during previous draw.
     *
     * @return <code>true</code> if this component is culled according to the culling area.
     * @see #setCullingEnabled(boolean)
     * @see #setVisible(boolean)
     */
    public final boolean isCulled() {
        return mCulled;
    }

    /**
     * Sets whether a component is allowed to clip children to its own bounds.
     *
     * @param enabled if <code>true</code> then the component clips its children to its own bounds
     *                (default: <code>false</code>).
     * @see #setCullingEnabled(boolean)
     */
    public void setClippingEnabled(boolean enabled) {
        if (enabled) {
            // On the untransformed path clipping is set up only for components that draw
            // themselves, so enabling it prepares the component.
            prepareForDrawing();
        }
        mClippingEnabled = enabled;
    }

    /**
     * Returns if clipping is currently enabled.
     *
     * @return true if currently clipping is enabled.
     * @see #setClippingEnabled(boolean)
     */
    public boolean isClippingEnabled() {
        return mClippingEnabled;
    }

    /**
     * Sets the transparency of the component.
     *
     * @param alpha the new alpha [0.0 - 1.0].
     * @see #getAlpha()
     * @see #setVisible(boolean)
     * @see #isSetToVisible()
     * @see #isVisible()
     * @see #isVisibleOnScreen()
     * @see #setOrder(float)
     */
    public final void setAlpha(float alpha) {
        // Clamped to [0, 1] before it is stored and applied.
        if (alpha > 1.0f) {
            alpha = 1.0f;
        } else if (alpha < 0) {
            alpha = 0.0f;
        }
        mAlpha = alpha;
        updateAlpha(alpha);
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyAlphaChanged(this, alpha);
        }
    }

    /**
     * Updates the paint with the appropriate alpha value.
     *
     * @param alpha the new alpha [0.0 - 1.0].
     */
    protected void updateAlpha(float alpha) {
        if (mPaint != null) {
            // Values within half a step of 0 or 1 snap to 0 or 255; values in between are rounded,
            // e.g. 0.5 gives 128. mTransparent is true only in the zero case and is not touched
            // when there is no paint. drawSelf also calls this for temporary combined alphas.
            if (alpha < ARGB_PRECISION) {
                mPaint.setAlpha(0);
                mTransparent = true;
            } else if (alpha > 1.0f - ARGB_PRECISION) {
                mPaint.setAlpha(255);
                mTransparent = false;
            } else {
                mPaint.setAlpha((int) (alpha * FLOAT_TO_ARGB + 0.5));
                mTransparent = false;
            }
        }
    }

    /**
     * @return the alpha.
     * @see #setAlpha(float)
     * @see #setVisible(boolean)
     * @see #isSetToVisible()
     * @see #isVisible()
     * @see #isVisibleOnScreen()
     * @see #setOrder(float)
     */
    public final float getAlpha() {
        return mAlpha;
    }

    /**
     * Sets the background color of the component.
     *
     * @param argb the color [0 - 0xffffffff].
     * @see #prepareForDrawing()
     * @see #setBackgroundColorRgb(int)
     * @see #getBackgroundColor()
     */
    public void setBackgroundColor(int argb) {
        // A transparent color only clears the color of an existing background paint and does not
        // prepare the component. Any other color prepares it, because the background is drawn from
        // drawSelf. The background also needs the own alpha to be above half a step.
        if (argb == Color.TRANSPARENT) {
            if (mBackgroundPaint != null) {
                mBackgroundPaint.setColor(Color.TRANSPARENT);
            }
        } else {
            prepareForDrawing();
            if (mBackgroundPaint == null) {
                mBackgroundPaint = new Paint();
            }
            mBackgroundPaint.setColor(argb);
            if (FlixConfiguration.sDebugEnabled && mBackgroundPaint.getAlpha() == 0) {
                FlixUsageWarnings.ComponentWarnings.backgroundColorAlphaZero(this,
                        mBackgroundPaint.getColor());
            }
        }
    }

    /**
     * Sets the background color of the component as fully opaque, ignoring the alpha component.
     *
     * @param rgb the color, alpha component ignored.
     * @see #prepareForDrawing()
     * @see #setBackgroundColor(int)
     * @see #getBackgroundColor()
     */
    public void setBackgroundColorRgb(int rgb) {
        // Example: 0x336699 becomes 0xFF336699.
        setBackgroundColor(0xFF000000 | rgb);
    }

    /**
     * @return the current background color.
     * @see #setBackgroundColor(int)
     */
    public int getBackgroundColor() {
        return mBackgroundPaint != null ? mBackgroundPaint.getColor() : Color.TRANSPARENT;
    }

    /**
     * Sets the paint for the component.
     *
     * @param paint the paint.
     * @see #getPaint()
     * @see #prepareForDrawing()
     * @see #setBackgroundColor(int)
     * @see #getBackgroundColor()
     * @see #setBackgroundColorRgb(int)
     */
    public void setPaint(Paint paint) {
        mPaint = paint;
        // Being prepared follows the presence of a paint. Reapplying the alpha brings the new
        // paint's alpha and mTransparent in line with the own alpha.
        mPreparedForDrawing = paint != null;

        // Applies the current alpha to the new paint
        setAlpha(mAlpha);
    }

    /**
     * Returns the set paint.
     *
     * @return the paint.
     * @see #setPaint(Paint)
     */
    public final Paint getPaint() {
        return mPaint;
    }

    /**
     * Sets the pivot point of the component.
     *
     * @param pivotX pivot point x (normalized, using the component's coordinate system).
     * @param pivotY pivot point y (normalized, using the component's coordinate system).
     * @see #setPivotPointZ(float)
     * @see #getPivotPointX()
     * @see #getPivotPointY()
     */
    public void setPivotPoint(float pivotX, float pivotY) {
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    /**
     * Sets the pivot point for the component, optionally keeping its world position.
     *
     * @param pivotX            Pivot point x (normalized to 0-1, using the component's coordinate
     *                          system)
     * @param pivotY            Pivot point y (normalized to 0-1, using the component's coordinate
     *                          system)
     * @param keepWorldPosition if true, the component will not move when changing the pivot point.
     */
    public void setPivotPoint(float pivotX, float pivotY, boolean keepWorldPosition) {
        if (keepWorldPosition) {
            // Moving by the pivot change keeps the bounds in place. Example: width 50 at x 100,
            // pivot 0.5 to 0: x becomes 75 and the left edge stays at 75.
            move((pivotX - mPivotX) * getWidth(), (pivotY - mPivotY) * getHeight());
        }
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    /**
     * Sets the Z pivot point of the component, used by the 3D camera transform (see also
     * {@link #setCameraProjection(int)}).
     *
     * @param z the new Z pivot point.
     * @see #setPivotPoint(float, float)
     * @see #getPivotPointX()
     * @see #getPivotPointY()
     */
    public void setPivotPointZ(float z) {
        mPivotZ = z;
    }

    /**
     * @return the pivot point for the X axis.
     * @see #setPivotPoint(float, float)
     * @see #getPivotPointY()
     */
    public final float getPivotPointX() {
        return mPivotX;
    }

    /**
     * @return the pivot point for the Y axis.
     * @see #setPivotPoint(float, float)
     * @see #getPivotPointX()
     */
    public final float getPivotPointY() {
        return mPivotY;
    }

    /**
     * Snaps the pivot point to the closest pixel of the component's bounds.
     *
     * @see #setScaling(float, float)
     * @see #setRotation(float)
     */
    public final void snapPivotPointToPixel() {
        // Example: width 51 with pivot 0.5 gives 25.5, which rounds to 26, so the pivot becomes
        // 26/51. A zero width gives a NaN pivot.
        float x = mPivotX * getWidth();
        float y = mPivotY * getHeight();
        x = Math.round(x);
        y = Math.round(y);
        setPivotPoint(x / getWidth(), y / getHeight());
    }

    /**
     * Converts an absolute x position to a normalized pivot point on the x-axis. Useful when using
     * absolute pixel values to set pivot x value.
     *
     * @param x The absolute x position in pixels.
     * @return The normalized x pivot point in the range [0-1].
     */
    public final float convertPxToPivotX(float x) {
        // Example: width 200 and x 50 give 0.25. A zero width gives an infinite or NaN pivot.
        float pivotX = x / getWidth();
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, pivotX);
        }
        return pivotX;
    }

    /**
     * Converts an absolute y position to a normalized pivot point on the y-axis. Useful when using
     * absolute pixel values to set pivot y value.
     *
     * @param y The absolute y position in pixels.
     * @return The normalized y pivot point in the range [0-1].
     */
    public final float convertPxToPivotY(float y) {
        float pivotY = y / getHeight();
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, pivotY);
        }
        return pivotY;
    }

    /**
     * Converts a normalised pivot point on the x-axis [0-1] to absolute position in pixels.
     *
     * @param x normalized pivot x coordinate.
     * @return absolute position in pixels based on the current width of the component.
     */
    public final float convertPivotToPxX(float x) {
        float posX = x * getWidth();
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, posX);
        }
        return posX;
    }

    /**
     * Converts a normalised pivot point on the y-axis [0-1] to absolute position in pixels.
     *
     * @param y normalized pivot y coordinate.
     * @return absolute position in pixels based on the current height of the component.
     */
    public final float convertPivotToPxY(float y) {
        float posY = y * getHeight();
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, posY);
        }
        return posY;
    }

    /**
     * Sets the scaling for a component with an uniformed scale for both the x and y axis.
     *
     * @param scale the scale for both x and y axis.
     * @see #setScaling(float, float)
     * @see #setSize(float, float)
     * @see #setSize(float)
     */
    public void setScaling(float scale) {
        setScaling(scale, scale);
    }

    /**
     * Sets the scaling for a component.
     *
     * @param sx the scale on the x axis.
     * @param sy the scale on the y axis.
     * @see #getScalingX()
     * @see #getScalingY()
     * @see #getScaling()
     * @see #setScaling(float)
     * @see #setScalingToSize(float, float)
     * @see #setScalingToFit(float, float, boolean)
     * @see #setRotation(float)
     * @see #setSize(float, float)
     * @see #setSize(float)
     */
    public void setScaling(float sx, float sy) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, sx, sy);
        }
        mScalingX = sx;
        mScalingY = sy;
        // Cached so draw() can skip the transform. Any value other than 1, negative included,
        // counts as scaled.
        mScaled = (sx != 1.f || sy != 1.f);
    }

    /**
     * Scales a component to a desired width and height.
     *
     * @param width  the desired width.
     * @param height the desired height.
     * @see #setScaling(float, float)
     * @see #setScalingToFit(float, float, boolean)
     * @see #getWidth()
     * @see #setWidth(float)
     * @see #getHeight()
     * @see #setHeight(float)
     * @see #setSize(float, float)
     */
    public void setScalingToSize(float width, float height) {
        float currentWidth = getWidth();
        float currentHeight = getHeight();
        if (currentWidth == 0 || currentHeight == 0) {
            return;
        }
        setScaling(width / currentWidth, height / currentHeight);
    }

    /**
     * Sets the scaling of the component and adjusts the scaling proportionally to fit a desired
     * width.
     *
     * @param width the new width.
     * @see #getWidth()
     * @see #setWidth(float)
     * @see #getHeight()
     * @see #setHeight(float)
     * @see #setSize(float, float)
     * @see #setScalingToFit(float, float, boolean)
     */
    public void setScalingToFitWidth(float width) {
        setScalingToFit(width, Float.POSITIVE_INFINITY, false);
    }

    /**
     * Sets the scaling of the component and adjusts the scaling proportionally to fit a desired
     * height.
     *
     * @param height the new height.
     * @see #getWidth()
     * @see #setWidth(float)
     * @see #getHeight()
     * @see #setHeight(float)
     * @see #setSize(float, float)
     * @see #setScalingToFit(float, float, boolean)
     */
    public void setScalingToFitHeight(float height) {
        setScalingToFit(Float.POSITIVE_INFINITY, height, false);
    }

    /**
     * Calculates the optimal scaling to fit  a certain size.
     *
     * @param width    the maximum desired width.
     * @param height   the maximum desired height.
     * @param fillMode if <code>true</code> calculates the scaling to fill the rectangle and probably
     *                 exceed one dimension.
     * @see #getWidth()
     * @see #setWidth(float)
     * @see #getHeight()
     * @see #setHeight(float)
     * @see #setSize(float, float)
     * @see #setScalingToFitWidth(float)
     * @see #setScalingToFitHeight(float)
     */
    public void setScalingToFit(float width, float height, boolean fillMode) {
        // Uses the outer size including padding, unlike setSizeToFit. Example: an outer size of
        // 100x50 fitted to 50x50 gives scaling 0.5.
        float currentWidth = getWidth();
        float currentHeight = getHeight();
        if (currentWidth == 0 || currentHeight == 0) {
            return;
        }
        float sx = width / currentWidth;
        float sy = height / currentHeight;
        float scaling = fillMode ? Math.max(sx, sy) : Math.min(sx, sy);
        setScaling(scaling);
    }

    /**
     * Returns the x-scaling of the component.
     *
     * @return the x scaling.
     * @see #setScaling(float, float)
     * @see #getScaling()
     */
    public final float getScalingX() {
        return mScalingX;
    }

    /**
     * Returns the y-scaling of the component.
     *
     * @return the y scaling.
     * @see #setScaling(float, float)
     * @see #getScaling()
     */
    public final float getScalingY() {
        return mScalingY;
    }

    /**
     * Returns <strong>uniform</strong> scaling of a component. Note: if using scaling individually
     * for x and y axis this method only returns the scaling for the x axis.
     *
     * @return uniform scaling.
     * @see #setScaling(float, float)
     * @see #setScaling(float)
     * @see #getScalingX()
     * @see #getScalingY()
     */
    public final float getScaling() {
        return getScalingX();
    }

    /**
     * Sets the rotation of the component.
     *
     * @param degrees the new rotation.
     * @see #getRotation()
     */
    public void setRotation(float degrees) {
        // A 2D rotation clears any X and Y rotation.
        mRotationX = 0;
        mRotationY = 0;
        mRotationZ = degrees;
        mRotated = degrees != 0;
    }

    /**
     * @return the 2D rotation.
     * @see #setRotation(float)
     */
    public final float getRotation() {
        return mRotationZ;
    }

    /**
     * Sets the 3D rotation for a component, in degrees (see also {@link #setCameraProjection(int)}).
     *
     * @param x The rotation of the x axis.
     * @param y The rotation of the y axis.
     * @param z The rotation of the z axis.
     * @see #getRotationX()
     * @see #getRotationY()
     * @see #getRotationZ()
     * @see #setRotation(float)
     */
    public void setRotation(float x, float y, float z) {
        mRotationX = x;
        mRotationY = y;
        mRotationZ = z;
        mRotated = (z != 0 || y != 0 || x != 0);
    }

    /**
     * Returns the rotation around the X axis. See also {@link #setRotation(float, float, float)}.
     *
     * @return the x rotation.
     */
    public final float getRotationX() {
        return mRotationX;
    }

    /**
     * Returns the rotation around the Y axis. See also {@link #setRotation(float, float, float)}.
     *
     * @return the y rotation.
     */
    public final float getRotationY() {
        return mRotationY;
    }

    /**
     * Returns the rotation around the z axis. See also {@link #setRotation(float, float, float)}.
     *
     * @return the z rotation.
     * @see #getRotation()
     */
    public final float getRotationZ() {
        return mRotationZ;
    }

    /**
     * Sets the padding of the component.
     *
     * @param size the padding size.
     * @see #getPadding()
     * @see #getInnerMargin()
     * @see #setPadding(float, float, float, float)
     * @see #setInnerMargin(float)
     */
    public void setPadding(float size) {
        setPadding(size, size, size, size);
    }

    /**
     * Sets the padding of the component.
     *
     * @param padding the un-mirrored padding.
     * @see #getPadding()
     * @see #getInnerMargin()
     * @see #setPadding(float, float, float, float)
     * @see #setInnerMargin(RectF)
     */
    public void setPadding(Rect padding) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings
                    .assertLegalValues(this, padding.left, padding.top, padding.right, padding.bottom);
        }
        getPadding().set(padding);
    }

    /**
     * Sets the padding of the component
     *
     * @param padding the un-mirrored padding.
     * @see #getPadding()
     * @see #getInnerMargin()
     * @see #setPadding(float, float, float, float)
     * @see #setInnerMargin(RectF)
     */
    public void setPadding(RectF padding) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings
                    .assertLegalValues(this, padding.left, padding.top, padding.right, padding.bottom);
        }
        getPadding().set(padding);
    }

    /**
     * Sets the padding of the component.
     *
     * @param left   the un-mirrored padding on the left.
     * @param top    the padding on the top.
     * @param right  the un-mirrored padding on the right.
     * @param bottom the padding on the bottom.
     * @see #getPadding()
     * @see #getInnerMargin()
     * @see #setPadding(float, float, float, float)
     * @see #setInnerMargin(float, float, float, float)
     */
    public void setPadding(float left, float top, float right, float bottom) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, left, top, right, bottom);
        }
        getPadding().set(left, top, right, bottom);
    }

    /**
     * @return the padding.
     * @see #setPadding(float, float, float, float)
     * @see #setInnerMargin(float)
     */
    public final RectF getPadding() {
        if (mPadding == null) {
            mPadding = new RectF();
        }
        return mPadding;
    }

    /**
     * Sets the inner margin of the component.
     *
     * @param size the margin size.
     * @see #getPadding()
     * @see #getInnerMargin()
     * @see #setPadding(float, float, float, float)
     * @see #setInnerMargin(float, float, float, float)
     */
    public void setInnerMargin(float size) {
        setInnerMargin(size, size, size, size);
    }

    /**
     * Sets the inner margin of the component.
     *
     * @param margin the un-mirrored inner margin.
     * @see #getPadding()
     * @see #getInnerMargin()
     * @see #setPadding(float, float, float, float)
     * @see #setInnerMargin(float, float, float, float)
     */
    public void setInnerMargin(Rect margin) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings
                    .assertLegalValues(this, margin.left, margin.top, margin.right, margin.bottom);
        }
        getInnerMargin().set(margin);
    }

    /**
     * Sets the inner margin of the component.
     *
     * @param margin the un-mirrored inner margin.
     * @see #getPadding()
     * @see #getInnerMargin()
     * @see #setPadding(float, float, float, float)
     * @see #setInnerMargin(float, float, float, float)
     */
    public void setInnerMargin(RectF margin) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings
                    .assertLegalValues(this, margin.left, margin.top, margin.right, margin.bottom);
        }
        getInnerMargin().set(margin);
    }

    /**
     * Sets the inner margin of the component.
     *
     * @param left   the un-mirrored margin on the left.
     * @param top    the margin on the top.
     * @param right  the un-mirrored margin on the right.
     * @param bottom the margin on the bottom.
     * @see #getPadding()
     * @see #getInnerMargin()
     * @see #setPadding(float, float, float, float)
     * @see #setInnerMargin(float, float, float, float)
     */
    public void setInnerMargin(float left, float top, float right, float bottom) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, left, top, right, bottom);
        }
        getInnerMargin().set(left, top, right, bottom);
    }

    /**
     * @return the inner margins.
     * @see #setPadding(float, float, float, float)
     * @see #setInnerMargin(float)
     */
    public final RectF getInnerMargin() {
        if (mInnerMargin == null) {
            mInnerMargin = new RectF();
        }
        return mInnerMargin;
    }

    /**
     * Adds a modifier to the component.
     *
     * @param modifier the modifier.
     * @see #clearModifiers()
     * @see #removeModifier(ComponentModifier)
     * @see #removeModifier(Class)
     * @see #getModifier(Class)
     */
    public void addModifier(ComponentModifier modifier) {
        if (mModifiers == null) {
            mModifiers = new ArrayList<>(2);
        }
        mModifiers.add(modifier);
        modifier.addTo(this);
    }

    /**
     * Removes a modifier from the component.
     *
     * @param modifier the modifier.
     * @return if removed.
     * @see #addModifier(ComponentModifier)
     * @see #clearModifiers()
     * @see #removeModifier(Class)
     * @see #getModifier(Class)
     */
    public boolean removeModifier(ComponentModifier modifier) {
        boolean removed = false;
        if (mModifiers != null) {
            removed = mModifiers.remove(modifier);
            modifier.removeFrom(this);
        }
        return removed;
    }

    /**
     * Removes a modifier from the component based on the modifier class.
     *
     * @param modifierClass the modifier class to remove.
     * @return the removed modifier, or null if no matching modifier was found and removed.
     * @see #addModifier(ComponentModifier)
     * @see #clearModifiers()
     * @see #removeModifier(ComponentModifier)
     * @see #getModifier(Class)
     */
    @SuppressWarnings("unchecked")
    public <T extends ComponentModifier> T removeModifier(Class<T> modifierClass) {
        T found = getModifier(modifierClass);
        if (found != null) {
            removeModifier(found);
        }
        return found;
    }

    /**
     * Finds an added modifier of a specific modifier class.
     *
     * @param modifierClass the modifier class to find.
     * @return the modifier, or null if none found.
     * @see #addModifier(ComponentModifier)
     * @see #clearModifiers()
     * @see #removeModifier(Class)
     */
    @SuppressWarnings("unchecked")
    public <T extends ComponentModifier> T getModifier(Class<T> modifierClass) {
        T found = null;
        int n = mModifiers != null ? mModifiers.size() : 0;
        for (int i = 0; i < n; i++) {
            T modifier = (T) mModifiers.get(i);
            if (modifierClass == modifier.getClass()) {
                found = modifier;
                break;
            }
        }
        return found;
    }

    /**
     * Removes all modifiers.
     *
     * @see #addModifier(ComponentModifier)
     * @see #removeModifier(ComponentModifier)
     * @see #removeModifier(Class)
     * @see #getModifier(Class)
     */
    public void clearModifiers() {
        int n = mModifiers != null ? mModifiers.size() : 0;
        for (int i = 0; i < n; i++) {
            ComponentModifier modifier = mModifiers.remove(0);
            modifier.removeFrom(this);
        }
    }

    /**
     * Mirrors (recursively) the layout of the component and all its descendants, horizontally,
     * including position, padding and pivot point. This is typically used for layouts which shall
     * be laid out from right to left. Customized layouts may need to use
     * {@link #setPreventLayoutMirroring(boolean)} for exceptions.
     * <p>
     * If the component is already mirrored, the operation is skipped.
     * </p>
     */
    public void mirrorLayoutIfNeeded() {
        if (!isLayoutMirrored()) {
            mirrorLayout();
        }
    }

    /**
     * Mirrors (recursively) the layout of the component and all its descendants, horizontally,
     * including position, padding and pivot point. This is typically used for layouts which shall
     * be laid out from right to left. Customized layouts may need to use
     * {@link #setPreventLayoutMirroring(boolean)} for exceptions.
     */
    public void mirrorLayout() {
        // The component itself is not moved; its children are mirrored around its origin, and each
        // recurses. The flip uses the absolute value, so mirroring again keeps a negative x
        // scaling instead of toggling it. mLayoutMirrored is set only here, on components that do
        // not prevent mirroring.
        if (!isPreventingLayoutMirroring()) {
            mLayoutMirrored = true;
            if (mFlipWhenMirrored) {
                setScaling(-Math.abs(getScalingX()), getScalingY());
            }
            int n = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < n; i++) {
                mirrorComponent(mChildren.get(i));
            }
        }
    }

    protected static void mirrorComponent(Component comp) {
        if (!comp.isPreventingLayoutMirroring()) {
            // Negating x mirrors around the parent's origin, and the pivot 1 - p keeps the same
            // edge at the mirrored spot. Example: x 40 with pivot 0 (left edge at 40) becomes x
            // -40 with pivot 1 (right edge at -40).
            comp.setPosition(-comp.mX, comp.mY);
            comp.setPivotPoint(1F - comp.mPivotX, comp.mPivotY);
            RectF padding = comp.mPadding;
            if (padding != null) {
                float left = padding.left;
                float right = padding.right;
                comp.setPadding(right, padding.top, left, padding.bottom);
            }
            comp.mirrorLayout();
        }
    }

    /**
     * Set whether or not this component should (horizontally) flip its drawing when the layout is
     * {@link #mirrorLayoutIfNeeded() mirrored}.
     *
     * @param flip true to enable flipping when mirrored, false to disable.
     */
    public void setFlipWhenMirrored(boolean flip) {
        mFlipWhenMirrored = flip;
    }


    /**
     * Returns whether the layout of the component has been mirrored or not, which essentially means
     * that the layout goes from right to left instead of left to right.
     *
     * @return true if the component's layout has been mirrored, false otherwise.
     * @see #mirrorLayoutIfNeeded()
     * @see #mirrorLayout()
     */
    public boolean isLayoutMirrored() {
        return mLayoutMirrored;
    }

    /**
     * Set whether or not mirroring the layout <em>containing</em> this component should affect this
     * particular component.
     */
    public void setPreventLayoutMirroring(boolean preventMirroring) {
        mPreventLayoutMirroring = preventMirroring;
    }

    /**
     * Shortcut for
     * {@link #setPreventLayoutMirroring(boolean)} for all direct children to this component.
     *
     * @see #setPreventLayoutMirroring(boolean)
     */
    public void setPreventLayoutMirroringOnChildren(boolean preventMirroring) {
        int n = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < n; i++) {
            mChildren.get(i).setPreventLayoutMirroring(preventMirroring);
        }
    }

    /**
     * Returns whether mirroring the layout <em>containing</em> this component should affect this
     * particular component or not. See {@link #setPreventLayoutMirroring(boolean)} for further
     * details.
     *
     * @return true if this component should not be affected by mirroring the layout
     * <em>containing</em> this component, false otherwise.
     * @see #mirrorLayoutIfNeeded()
     * @see #mirrorLayout()
     */
    public boolean isPreventingLayoutMirroring() {
        return mPreventLayoutMirroring;
    }


    /**
     * Measures the bounds of the children and descendants based on position and size. Rotation and
     * scaling are not taken into account.
     *
     * @return the bounds in the parent's coordinate space. Caller owns the reference.
     * @see #measureBounds(android.graphics.RectF)
     * @see #measureBounds(boolean, boolean, boolean, android.graphics.RectF)
     */
    public RectF measureBounds() {
        return measureBounds(null);
    }

    /**
     * Measures the bounds of the children and descendants based on position and size.
     *
     * @param out the output for the bounds in the parent's coordinate space.
     * @return the bounds.
     * @see #measureBounds()
     * @see #measureBounds(boolean, boolean, boolean, android.graphics.RectF)
     */
    public RectF measureBounds(RectF out) {
        return measureBounds(false, true, true, false, out, -mX, -mY);
    }

    /**
     * Measures bounds in the parent's coordinate space.
     *
     * @param includeSelf        if <code>true</code> includes the component itself in the bounds
     *                           measurements.
     * @param includeChildren    if <code>true</code> includes children in the bounds
     *                           measurements.
     * @param includeDescendants if <code>true</code> includes descendants in the bounds
     *                           measurements.
     * @return the bounds. Caller owns the reference.
     * @see #measureBounds(boolean, boolean, boolean, RectF)
     * @see #measureBounds()
     */
    public RectF measureBounds(boolean includeSelf, boolean includeChildren,
                               boolean includeDescendants) {
        return measureBounds(includeSelf, includeChildren, includeDescendants, false, null, -mX, -mY);
    }

    /**
     * Measures bounds in the parent's coordinate space.
     *
     * @param includeSelf        if <code>true</code> includes the component itself in the bounds
     *                           measurements.
     * @param includeChildren    if <code>true</code> includes children in the bounds
     *                           measurements.
     * @param includeDescendants if <code>true</code> includes descendants in the bounds
     *                           measurements.
     * @param out                the out rect with the bounds.
     * @return the bounds.
     * @see #measureBounds(boolean, boolean, boolean)
     * @see #measureBounds()
     */
    public RectF measureBounds(boolean includeSelf, boolean includeChildren, boolean includeDescendants, RectF out) {
        return measureBounds(includeSelf, includeChildren, includeDescendants, false, out, -mX, -mY);
    }

    /**
     * Measures bounds in the parent's coordinate space.
     *
     * @param includeSelf        if <code>true</code> includes the component itself in the bounds
     *                           measurements.
     * @param includeChildren    if <code>true</code> includes children in the bounds
     *                           measurements.
     * @param includeDescendants if <code>true</code> includes descendants in the bounds
     *                           measurements.
     * @param includeInvisible   if <code>true</code> includes invisible components in the bounds
     *                           measurements.
     * @return the bounds. Caller owns the reference.
     */
    public RectF measureBounds(boolean includeSelf, boolean includeChildren, boolean includeDescendants,
                               boolean includeInvisible) {
        return measureBounds(includeSelf, includeChildren, includeDescendants, includeInvisible, null, -mX, -mY);
    }

    /**
     * Measures bounds in the parent's coordinate space.
     *
     * @param includeSelf        if <code>true</code> includes the component itself in the bounds
     *                           measurements.
     * @param includeChildren    if <code>true</code> includes children in the bounds
     *                           measurements.
     * @param includeDescendants if <code>true</code> includes descendants in the bounds
     *                           measurements.
     * @param includeInvisible   if <code>true</code> includes invisible components in the bounds
     *                           measurements.
     * @param out                the out rect with the bounds.
     * @return the bounds.
     */
    public RectF measureBounds(boolean includeSelf, boolean includeChildren, boolean includeDescendants,
                               boolean includeInvisible, RectF out) {
        return measureBounds(includeSelf, includeChildren, includeDescendants, includeInvisible, out, -mX, -mY);
    }

    /**
     * wx/wy hold the summed positions of the ancestors above the component being measured. The
     * public overloads pass -mX/-mY so this component's own position cancels out and becomes the
     * origin. Rotation and scaling are ignored. Example: with wx = -mX, a child at x 20 with width
     * 10 and pivot 0.5 spans 15 to 25.
     */
    protected RectF measureBounds(boolean includeSelf, boolean includeChildren, boolean includeDescendants,
                                  boolean includeInvisible, RectF out, float wx, float wy) {
        if (out == null) {
            out = new RectF();
        }
        RectF measured = out;
        float l = 0;
        float t = 0;
        float r = 0;
        float b = 0;
        if (includeSelf) {
            l = wx + mX + getPointX(LEFT);
            t = wy + mY + getPointY(TOP);
            r = wx + mX + getPointX(RIGHT);
            b = wy + mY + getPointY(BOTTOM);
        } else {
            // Infinite start values let the first counted child set every edge. If no child
            // counts, the check below turns them into an empty rect at 0.
            l = Float.POSITIVE_INFINITY;
            t = Float.POSITIVE_INFINITY;
            r = Float.NEGATIVE_INFINITY;
            b = Float.NEGATIVE_INFINITY;
        }
        if (includeChildren) {
            wx += mX;
            wy += mY;
            int n = mChildren != null ? mChildren.size() : 0;

            for (int i = 0; i < n; i++) {
                Component component = mChildren.get(i);
                // Tests each child's own visibility flag, not the visibility inherited from
                // ancestors.
                if (includeInvisible || component.mSetToVisible) {
                    float cl, ct, cr, cb;
                    // The child subtree is measured into the same output rect and read back right
                    // away. It is overwritten with the final result by out.set below.
                    if (includeDescendants && component.mChildren != null && component.mChildren.size() != 0) {
                        component.measureBounds(true, true, true, includeInvisible, measured, wx, wy);
                        cl = measured.left;
                        ct = measured.top;
                        cr = measured.right;
                        cb = measured.bottom;
                    } else {
                        cl = wx + component.mX + component.getPointX(LEFT);
                        ct = wy + component.mY + component.getPointY(TOP);
                        cr = wx + component.mX + component.getPointX(RIGHT);
                        cb = wy + component.mY + component.getPointY(BOTTOM);
                    }
                    if (cl < l) {
                        l = cl;
                    }
                    if (ct < t) {
                        t = ct;
                    }
                    if (cr > r) {
                        r = cr;
                    }
                    if (cb > b) {
                        b = cb;
                    }
                }
            }
            // Check that there were children to calculate bounds for, else
            // return an empty bounds
            if (l == Float.POSITIVE_INFINITY) {
                l = t = r = b = 0;
            }
        }
        out.set(l, t, r, b);
        return out;
    }

    /**
     * Creates a bitmap of the component drawing, sized to the transformed size of the component.
     *
     * @return the newly created bitmap or null if the component's bounds are 0.
     * @see #createBitmap(int)
     * @see #createBitmap(Bitmap)
     * @see #createBitmap(Bitmap, int)
     */
    public Bitmap createBitmap() {
        return createBitmap(null, 0);
    }

    /**
     * Creates a bitmap of the component drawing, sized to the transformed size of the component.
     *
     * @param padding the amount of transparent padding that should be added on all sides of the
     *                bitmap.
     * @return the newly created bitmap or null if the component's bounds are 0.
     * @see #createBitmap()
     * @see #createBitmap(Bitmap)
     * @see #createBitmap(Bitmap, int)
     */
    public Bitmap createBitmap(int padding) {
        return createBitmap(null, padding);
    }

    /**
     * Creates a bitmap of the component drawing.
     *
     * @param bitmap       pass null to create a new bitmap, or pass a bitmap to reuse.
     * @return the bitmap or null if the component's bounds are 0 and no bitmap was passed.
     * @see #createBitmap()
     * @see #createBitmap(int)
     * @see #createBitmap(Bitmap, int)
     */
    public Bitmap createBitmap(Bitmap bitmap) {
        return createBitmap(bitmap, 0);
    }

    /**
     * Creates a bitmap from the component drawing. A passed bitmap is cleared before drawing.
     *
     * @param bitmap  pass null to create a new bitmap, or pass a bitmap to reuse.
     * @param padding the amount of transparent padding that should be added on the right,
     *                bottom,
     *                top and left side of the bitmap.
     * @return the bitmap or null if the component's bounds are 0 and no bitmap was passed.
     * @see #createBitmap()
     * @see #createBitmap(int)
     * @see #createBitmap(Bitmap)
     */
    public Bitmap createBitmap(Bitmap bitmap, int padding) {
        // Example: width 10.2 at scaling 1 with padding 2 gives ceil 11 + 4 = 15. The absolute
        // value keeps a negative (mirrored) scaling from giving a negative size. A passed bitmap
        // is erased but not resized, and it is returned undrawn when the size is zero.
        int w = ((int) Math.abs(Math.ceil(getTransformedWidth()))) + padding * 2;
        int h = ((int) Math.abs(Math.ceil(getTransformedHeight()))) + padding * 2;
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        if (w <= 0 || h <= 0) {
            return bitmap;
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Pivot 0,0 places the top-left corner at (padding, padding).
        drawAt(canvas, padding, padding, 0, 0);
        return bitmap;
    }

    /**
     * Returns an indication if the component has been previously drawn.
     *
     * @return <code>true</code> if the component has been drawn in the scene.
     * @see #getDrawnLeft()
     * @see #getDrawnTop()
     * @see #drawAt(Canvas, float, float, float, float)
     * @see #draw(Canvas)
     */
    public boolean hasBeenDrawn() {
        return mDrawnLeft != NO_POSITION;
    }

    /**
     * Returns an indication if the component is currently drawn and not hidden/culled.
     *
     * @return <code>true</code> if the component currently drawn in the scene.
     * @see #getDrawnLeft()
     * @see #getDrawnTop()
     * @see #drawAt(Canvas, float, float, float, float)
     * @see #draw(Canvas)
     * @see #isVisibleOnScreen()
     */
    public boolean isDrawn() {
        return hasBeenDrawn() && isVisible() && !isCulled();
    }

    /**
     * Returns the drawn position of the component's left edge in screen coordinates.
     * <p>
     * Returns {@link #NO_POSITION} if the component has not been drawn (check via
     * {@link #hasBeenDrawn()}).
     * </p>
     *
     * @return the absolute position.
     */
    public final float getDrawnLeft() {
        return mDrawnLeft;
    }

    /**
     * Returns the drawn position of the component's top edge in screen coordinates.
     * <p>
     * Returns {@link #NO_POSITION} if the component has not been drawn (check via
     * {@link #hasBeenDrawn()}).
     * </p>
     *
     * @return the absolute position.
     */
    public final float getDrawnTop() {
        return mDrawnTop;
    }

    /**
     * Manually draws the component at a particular position.
     *
     * @param canvas the canvas.
     * @param x      the X position.
     * @param y      the Y position.
     */
    public final void drawAt(Canvas canvas, float x, float y) {
        if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, x, y);
        }
        // The position is replaced only for this draw. x/y are in the canvas's current space,
        // because draw(Canvas) uses zero offsets.
        float ox = mX;
        float oy = mY;
        mX = x;
        mY = y;
        draw(canvas);
        mX = ox;
        mY = oy;
    }

    /**
     * Manually draws the component at a particular position with pivot positioning.
     *
     * @param canvas the canvas.
     * @param x      the X position.
     * @param y      the Y position.
     * @param pivotX pivot point (x, using the component's coordinate system).
     * @param pivotY pivot point (y, using the component's coordinate system).
     */
    public final void drawAt(Canvas canvas, float x, float y, float pivotX, float pivotY) {
        // Corrects by the transformed size so the given pivot point lands at x/y. Example:
        // transformed width 100, own pivot 0.5, pivotX 0: the component is drawn at x + 50,
        // putting its left edge at x.
        drawAt(canvas, x - (pivotX - mPivotX) * getTransformedWidth(),
                y - (pivotY - mPivotY) * getTransformedHeight());
    }

    /**
     * Manually draws the component, also when it is not visible. The visibility is restored
     * afterwards.
     *
     * @param canvas the canvas.
     */
    public final void draw(Canvas canvas) {
        // Forces visibility for this one draw. setVisible(true) updates the subtree, and mVisible
        // is set directly because a hidden ancestor would keep it false. Afterwards the own flag
        // is restored and mVisible is set back to false.
        boolean isVisible = mVisible;
        boolean isSetToVisible = mSetToVisible;
        if (!isVisible) {
            setVisible(true);
            mVisible = true;
        }
        // A state that is not derived from the ancestors, so their alpha, camera and culling area
        // do not apply.
        DrawingState state = DrawingState.obtain();
        draw(canvas, 0, 0, state);
        DrawingState.recycle(state);
        if (!isVisible) {
            setVisible(isSetToVisible);
            mVisible = false;
        }
    }

    /**
     * Renders a component (invoked from within a Scene's draw-method).
     *
     * @param canvas       the draw canvas.
     * @param offsetX      the x draw offset (in world coordinates).
     * @param offsetY      the y draw offset (in world coordinates).
     * @param drawingState render state (shared, used internally).
     */
    public void draw(Canvas canvas, float offsetX, float offsetY, DrawingState drawingState) {
        // Only the own flag is checked here. A hidden ancestor has already stopped before drawing
        // its children, and draw(Canvas) forces this flag on for manual drawing.
        if (!mSetToVisible) {
            return;
        }
        float drawX = mX;
        float drawY = mY;

        // pivotX/pivotY are the offset from the position to the top-left corner of the own area,
        // which lies inside the padding. Example: own width 50, padding 10 on both sides, pivot
        // 0.5: the outer width is 70, so pivotX = -35 + 10 = -25.
        float pivotX;
        float pivotY;
        if (mPadding != null) {
            pivotX = -mPivotX * getWidth() + mPadding.left;
            pivotY = -mPivotY * getHeight() + mPadding.top;
        } else {
            pivotX = -mPivotX * mWidth;
            pivotY = -mPivotY * mHeight;
        }

        // If rendering is not allowed on sub pixels the component is snapped to whole pixels
        if (!mDrawOnSubPixels) {
            // Removes the fractional part of the world position so the component lands on a whole
            // pixel. A fraction below 0.5 is subtracted, and a larger one is replaced by the
            // fraction minus one, so 10.2 snaps to 10 and 10.7 snaps to 11. The int cast truncates
            // toward zero, so for a negative position the fraction is negative and always below
            // 0.5; -3.7 therefore becomes -3.
            float subX = offsetX + drawX;
            float subY = offsetY + drawY;
            subX -= (int) subX;
            subY -= (int) subY;
            subX = subX < 0.5f ? subX : subX - 1;
            subY = subY < 0.5f ? subY : subY - 1;
            drawX -= subX;
            drawY -= subY;
            // Rounds the pivot offset half away from zero so the drawn corner is also a whole
            // pixel, e.g. -12.5 becomes -13 and 12.5 becomes 13.
            pivotX = (int) (pivotX < 0 ? pivotX - 0.5f : pivotX + 0.5f);
            pivotY = (int) (pivotY < 0 ? pivotY - 0.5f : pivotY + 0.5f);
        }

        // Absolute draw position
        float worldX = offsetX + drawX;
        float worldY = offsetY + drawY;
        // Drawn left/top are the screen coordinates of the own area's corner. Culling,
        // hasBeenDrawn() and the descendant culling area all read them. They are stored before the
        // culling test, so a component that is culled below still records where it would have been
        // drawn.
        mDrawnLeft = worldX + pivotX;
        mDrawnTop = worldY + pivotY;

        // Performs culling test
        if (mCullingEnabled || mCulled) {
            // A component already marked culled is tested again even when its own culling is
            // disabled, so it can leave the culled state once it is back inside the area. The
            // precise test needs a transform matrix, which exists only after drawSelf ran with
            // setKeepUpdatedTransformMatrix(true). Otherwise the test uses the untransformed own
            // size, without padding, scaling or rotation.
            if (mTransformMatrix != null && mPreciseCulling) {
                // Culls against the transformed bounds on screen
                RectF boundingRect = drawingState.mTemps.mRect;
                ComponentTransform.calculateComponentBoundingRectOnScreen(Component.this,
                        boundingRect);
                if (cull(boundingRect.left, boundingRect.top, boundingRect.right, boundingRect.bottom,
                        drawingState.mCullingArea)) {
                    return;
                }
            } else {
                if (cull(mDrawnLeft, mDrawnTop, mDrawnLeft + mWidth, mDrawnTop + mHeight, drawingState.mCullingArea)) {
                    return;
                }
            }
        }

        if (!mVisibleOnScreen) {
            checkVisibilityOnScreenChanged();
            // Re-draws after visibility listeners have been notified
            if (mVisibleOnScreen && mComponentListeners != null &&
                    mComponentListeners.mNbrVisibilityChangeListeners != 0) {
                // checkVisibilityOnScreenChanged has already set mVisibleOnScreen, so this nested
                // call skips the block above and the re-draw happens at most once.
                draw(canvas, offsetX, offsetY, drawingState);
                return;
            }
        }
        onPreDraw();

        // Different rendering depending on supported projection
        Camera camera3d = drawingState.mCamera3d;
        // The camera comes from the drawing state, i.e. from an ancestor with PROJECTION_3D (see
        // DrawingState.createFrom). A component's own mCamera3d is therefore used by its
        // descendants, never by the component itself.
        if (camera3d != null) {

            // Setup matrix for 3D rendering
            Matrix m = drawingState.mTemps.mMatrix;
            // The camera state is saved here and restored after this component; in the 3D child
            // case it is restored only after the children, so they inherit this translation and
            // rotation.
            camera3d.save();
            if (mPivotZ == 0) {
                camera3d.translate(drawX, -drawY, mZ);
                if (mRotated) {
                    if (mRotationZ != 0) {
                        camera3d.rotateZ(mRotationZ);
                    }
                    if (mRotationY != 0) {
                        camera3d.rotateY(-mRotationY);
                    }
                    if (mRotationX != 0) {
                        camera3d.rotateX(mRotationX);
                    }
                }
            } else {
                // Offsets the depth by the Z pivot point as rotated around the x and y axes
                float cos = (float) (Math.cos(mRotationX * (Math.PI / 180.0)) *
                        Math.sin((-90f - mRotationY) * (Math.PI / 180.0)));
                // sin(-90° - ry) equals -cos(ry), so the factor above is -cos(rx)·cos(ry). With no
                // rotation the depth becomes mZ + 1.4·mPivotZ, and at 90° around either axis the
                // extra offset drops to zero.
                camera3d.translate(drawX, -drawY, mZ - 1.4f * mPivotZ * cos);
                if (mRotated) {
                    if (mRotationZ != 0) {
                        camera3d.rotateZ(mRotationZ);
                    }
                    if (mRotationY != 0) {
                        camera3d.rotateY(-mRotationY);
                    }
                    if (mRotationX != 0) {
                        camera3d.rotateX(mRotationX);
                    }
                }
                // Applied after the rotations, this translation moves along the rotated Z axis,
                // which is what makes the Z pivot act as the centre of rotation.
                camera3d.translate(0, 0, mPivotZ);
            }
            // Pre-multiplying means points get the pivot offset first, then the scaling, then the
            // camera transform, so scaling and rotation both happen around the pivot point.
            camera3d.getMatrix(m);
            if (mScaled) {
                m.preScale(mScalingX, mScalingY);
            }
            m.preTranslate(pivotX, pivotY);
            if (Build.VERSION.SDK_INT >= 21) {
                canvas.save();
            } else {
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
            }
            canvas.concat(m);

            if (mPreparedForDrawing || mKeepTransformMatrix) {
                drawSelf(canvas, drawingState);
            }

            // Draws the children
            if (mProjection == PROJECTION_2D) {
                // With PROJECTION_2D the camera state is popped at once and the children are drawn
                // flat onto the already projected canvas. Clearing the state's camera makes them
                // take the 2D paths. It is put back afterwards so later siblings still receive it.
                camera3d.restore();
                if (mChildren != null) {
                    if (mClippingEnabled) {
                        setupClipping(canvas);
                    }
                    canvas.translate(-pivotX, -pivotY);
                    drawingState.mCamera3d = null;
                    drawChildren(canvas, worldX, worldY, drawingState);
                    drawingState.mCamera3d = camera3d;
                    if (mClippingEnabled) {
                        canvas.restore();
                    }
                }
                canvas.restore();
            } else {
                if (FlixConfiguration.sDebugEnabled && mClippingEnabled) {
                    FlixUsageWarnings.ComponentWarnings.clippingNotSupportedIn3d(this);
                }
                // In the 3D case the canvas is restored before the children, while the camera
                // still holds this component's translation and rotation. The children are
                // therefore projected through the same camera relative to this component. Clipping
                // and this component's scaling do not carry over to them.
                canvas.restore();
                if (mChildren != null) {
                    if (FlixConfiguration.sDebugEnabled && mScaled) {
                        FlixUsageWarnings.ComponentWarnings.scalingChildrenNotSupportedIn3d(this);
                    }
                    drawChildren(canvas, worldX, worldY, drawingState);
                }
                camera3d.restore();
            }
        } else if (mScaled || mRotationZ != 0) {
            // Draws a component that is rotated and/or scaled by creating a transform.
            if (FlixConfiguration.sDebugEnabled && (mZ != 0 || mRotationX != 0 || mRotationY != 0)) {
                FlixUsageWarnings.ComponentWarnings.projectionShouldBe3d(this);
            }

            // Set up new Matrix
            Matrix m = drawingState.mTemps.mMatrix;
            // Transform order is pivot offset, scaling, rotation, then position, so scaling and
            // rotation take place around the pivot point. Example: a 50-wide component with pivot
            // 0.5 is shifted by -25 before it is scaled.
            m.setTranslate(pivotX, pivotY);
            if (mScaled) {
                m.postScale(mScalingX, mScalingY);
            }
            if (mRotated) {
                // Negated because Matrix rotations with positive angles turn clockwise in canvas
                // coordinates; this way positive degrees turn the component counterclockwise on
                // screen.
                m.postRotate(-mRotationZ);
            }
            m.postTranslate(drawX, drawY);
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.concat(m);
            if (mClippingEnabled) {
                setupClipping(canvas);
            }

            if (mPreparedForDrawing || mKeepTransformMatrix) {
                drawSelf(canvas, drawingState);
            }
            if (mChildren != null) {
                // The canvas currently sits at the own area's corner. Stepping back by the pivot
                // offset puts the children's origin at this component's position.
                canvas.translate(-pivotX, -pivotY);
                drawChildren(canvas, worldX, worldY, drawingState);
            }
            if (mClippingEnabled) {
                canvas.restore();
            }
            canvas.restore();
        } else {
            // Draws a normal component
            if (FlixConfiguration.sDebugEnabled && (mZ != 0 || mRotationX != 0 || mRotationY != 0)) {
                FlixUsageWarnings.ComponentWarnings.projectionShouldBe3d(this);
            }
            // Every translate in this branch is undone by hand rather than with save/restore, so
            // each one must stay paired. After the children only -drawX/-drawY remain, because
            // -pivot was already applied before them.
            if (mPreparedForDrawing || mKeepTransformMatrix) {
                canvas.translate(drawX + pivotX, drawY + pivotY);
                if (mClippingEnabled) {
                    setupClipping(canvas);
                }
                drawSelf(canvas, drawingState);
                if (mChildren != null) {
                    canvas.translate(-pivotX, -pivotY);
                    drawChildren(canvas, worldX, worldY, drawingState);
                    canvas.translate(-drawX, -drawY);
                } else {
                    canvas.translate(-pivotX - drawX, -pivotY - drawY);
                }
                if (mClippingEnabled) {
                    canvas.restore();
                }
            } else if (mChildren != null) {
                // When the component does not draw itself, clipping and the pivot offset do not
                // apply. The children are only shifted by the position, and the translate is
                // skipped when that position is zero.
                if (drawX != 0 || drawY != 0) {
                    canvas.translate(drawX, drawY);
                    drawChildren(canvas, worldX, worldY, drawingState);
                    canvas.translate(-drawX, -drawY);
                } else {
                    drawChildren(canvas, worldX, worldY, drawingState);
                }
            }
        }
    }

    /**
     * Draws the component itself.
     *
     * @param canvas the draw canvas.
     * @param drawingState render state (shared, used internally).
     */
    protected void drawSelf(Canvas canvas, DrawingState drawingState) {
        // The matrix is copied from the canvas after all transforms of draw() have been applied.
        // This copy is what getTransformMatrix() and precise culling read.
        if (mKeepTransformMatrix) {
            if (mTransformMatrix == null) {
                mTransformMatrix = new Matrix();
            }
            canvas.getMatrix(mTransformMatrix);
        }
        // mTransparent is true while there is no paint or the own alpha is under half an alpha
        // step. Such a component draws neither background nor content, though the debug rendering
        // below still runs.
        if (!mTransparent) {
            // With an inherited alpha below 1, the combined alpha is applied to the paint for this
            // draw only, and the own alpha is put back afterwards. Example: own 0.8 under an
            // inherited 0.5 draws at 0.4, i.e. paint alpha 102.
            if (drawingState.mAlpha < 1.f - ARGB_PRECISION) {
                float a = getAlpha();
                a *= drawingState.mAlpha;
                // A combined alpha under half a step would round to 0, so nothing is drawn.
                if (a >= ARGB_PRECISION) {
                    updateAlpha(a);
                    // A zero color skips a cleared background; the full-alpha branch below draws
                    // whenever a background paint exists.
                    if (mBackgroundPaint != null && mBackgroundPaint.getColor() != 0) {
                        drawBackground(canvas, a);
                    }
                    onDraw(canvas);
                    updateAlpha(getAlpha());
                }
            } else {
                if (mBackgroundPaint != null) {
                    drawBackground(canvas, getAlpha());
                }
                onDraw(canvas);
            }
        }

        // Draw any extra component debug information
        if (FlixConfiguration.sDebugEnabled) {
            if (ComponentDebug.sDebugRenderAllBorders
                    || (mDebug != null && mDebug.isRenderingBorders())) {
                ComponentDebug.renderDebug(this, canvas);
            }
            if (mDebug != null && mDebug.isRenderingCullingArea()) {
                ComponentDebug.renderCullingArea(this, canvas);
            }
        }
    }

    /**
     * Draws the background color, combining its alpha with the given alpha.
     *
     * @param canvas the draw canvas.
     * @param alpha  the alpha to apply to the background color.
     */
    protected void drawBackground(Canvas canvas, float alpha) {
        // The background's own alpha is multiplied in and restored afterwards. Example: background
        // alpha 200 at alpha 0.5 draws with 100. A result of 0 draws nothing.
        if (alpha < 1 - ARGB_PRECISION) {
            int backgroundAlpha = mBackgroundPaint.getAlpha();
            int color = (int) (backgroundAlpha * alpha + 0.5);
            if (color > 0) {
                mBackgroundPaint.setAlpha(color);
                // Drawn at (0,0) with the own size, i.e. inside the padding, because the canvas
                // already sits at the own area's corner.
                canvas.drawRect(0f, 0f, mWidth, mHeight, mBackgroundPaint);
                mBackgroundPaint.setAlpha(backgroundAlpha);
            }
        } else {
            canvas.drawRect(0f, 0f, mWidth, mHeight, mBackgroundPaint);
        }
    }

    /**
     * Draws all children, optionally in the order set by {@link #setOrder(float)}.
     *
     * @param canvas the draw canvas.
     * @param offsetX    the x draw offset (in world coordinates).
     * @param offsetY    the y draw offset (in world coordinates).
     * @param drawingState the actual draw state (shared, used internally).
     * @see #onDraw(Canvas)
     */
    protected void drawChildren(Canvas canvas, float offsetX, float offsetY, DrawingState drawingState) {
        // A new state is needed only when this component changes what its descendants inherit: a
        // culling area, a camera or an alpha below 1. Otherwise the children share the incoming
        // state.
        if (mAffectsDrawingState || mAlpha != 1.f) {
            // Only calculate the new state if needed, else the current drawing state is used
            if (!mUserSetCullingArea && mCullingArea != null) {
                // Without a user-set area, the culling area follows this component's own bounds as
                // drawn just before, in screen coordinates.
                mCullingArea.set(mDrawnLeft, mDrawnTop, mDrawnLeft + mWidth, mDrawnTop + mHeight);
            }
            drawingState = drawingState.createFrom(this);
        }
        if (mChildOrderingEnabled) {
            // Sorting runs on every draw. mSorted is nulled afterwards so it keeps no references
            // between frames.
            sortChildren();
            int n = mChildren.size();
            Component[] children = mSorted;
            for (int i = 0; i < n; i++) {
                children[i].draw(canvas, offsetX, offsetY, drawingState);
            }
            Arrays.fill(mSorted, null);
        } else {
            ArrayList<Component> children = mChildren;
            // n is read once, so children added during this loop are first drawn on the next
            // frame.
            int n = children.size();
            for (int i = 0; i < n; i++) {
                children.get(i).draw(canvas, offsetX, offsetY, drawingState);
            }
        }
    }

    private void setupClipping(Canvas canvas) {
        // Clips from the current origin, so callers translate to the own area's corner first. The
        // matching canvas.restore() calls are in draw().
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        // Clips to the own size [width, height]
        canvas.clipRect(0.f, 0.f, mWidth, mHeight);
    }

    /**
     * Returns true only when the rectangle lies completely outside the area; touching an edge is
     * not culled, and a null area never culls. The culled state, and its spread to descendants,
     * change only while the scene is drawing.
     */
    protected boolean cull(float left, float top, float right, float bottom,
                           RectF cullingArea) {
        boolean newCull = cullingArea != null && (left > cullingArea.right || top > cullingArea.bottom
                || right < cullingArea.left || bottom < cullingArea.top);
        if (newCull != mCulled && mScene.isDrawingScene()) {
            cullingChanged(newCull);
            dispatchCullingChanged(newCull);
        }
        return newCull;
    }

    /**
     * Insertion sort into mSorted, leaving mChildren untouched. Children with equal order keep
     * their child-list order.
     */
    protected void sortChildren() {
        // Insertion sort of the children by their order
        ArrayList<Component> children = mChildren;
        final int n = children.size();
        int j = 0;
        Component current = null;
        // The array is reallocated when it is too small or more than four times the child count.
        // For example, 40 slots for 8 children trigger a new array of 8.
        if (mSorted == null || mSorted.length < n || mSorted.length > n * 4) {
            mSorted = new Component[n];
        }
        // When mSorted has spare room, toArray writes null right after the last child, and the
        // slots beyond hold null from the previous Arrays.fill.
        Component[] sorted = mChildren.toArray(mSorted);
        for (int i = 1; i < n; i++) {
            current = sorted[i];
            float currentOrder = current.mOrder;
            j = i - 1;
            // The strict comparisons leave a child behind any earlier child of equal order, which
            // keeps the sort stable.
            if (currentOrder < sorted[i - 1].mOrder) {
                sorted[i] = sorted[j];
                j--;
                while (j >= 0 && !(currentOrder >= sorted[j].mOrder)) {
                    sorted[j + 1] = sorted[j];
                    j--;
                }
                sorted[j + 1] = current;
            }
        }
    }

    /**
     * Invoked when the component is laid out.
     *
     * @param width  the updated width.
     * @param height the updated height.
     * @see #layout()
     */
    protected void onLayout(float width, float height) {
    }

    /**
     * @see #onRemovedFrom(Component)
     */
    protected void onAddedTo(Component parent) {
    }

    /**
     * @see #onAddedTo(Component)
     */
    protected void onRemovedFrom(Component parent) {
    }

    /**
     * @see #onRemovedFromScene(Scene)
     */
    protected void onAddedToScene(Scene scene) {
    }

    /**
     * @see #onAddedToScene(Scene)
     */
    protected void onRemovedFromScene(Scene scene) {
    }

    /**
     * @see #onChildRemoved(Component)
     */
    protected void onChildAdded(Component child) {
    }

    /**
     * @see #onChildAdded(Component)
     */
    protected void onChildRemoved(Component child) {
    }

    /**
     * Invoked on component before canvas is transformed.
     *
     * @see #draw(Canvas, float, float, Component.DrawingState)
     * @see #onDraw(Canvas)
     */
    protected void onPreDraw() {
    }

    /**
     * Draws the component itself.
     * <p>
     * Note that the coordinate system has already been translated and that <code>(0,0)</code>
     * represents the top-left corner of the component, inside the padding.
     * </p>
     *
     * @param canvas the draw canvas.
     */
    protected void onDraw(Canvas canvas) {
    }

    @Override
    public String toString() {
        int n = mChildren != null ? mChildren.size() : 0;
        String cullingArea = null;
        String drawnLeft = null;
        String drawnTop = null;
        String screen = null;
        if (hasBeenDrawn()) {
            cullingArea = String.valueOf(mCulled);
            drawnLeft = String.valueOf(mDrawnLeft);
            drawnTop = String.valueOf(mDrawnTop);
            screen = String.valueOf(mVisibleOnScreen);
        } else {
            cullingArea = "<never drawn>";
            drawnLeft = "<never drawn>";
            drawnTop = "<never drawn>";
            screen = "<never drawn>";
        }
        String scene;
        if (mScene != null) {
            // "(added)" is appended when the scene is an ancestor of this component.
            scene = isDescendantOf(mScene) ? (mScene.toShortString() + "(added)")
                    : mScene.toShortString();
        } else {
            scene = "<none>";
        }
        String parent = mParent != null ? mParent.toShortString() : "<none>";
        String index = mParent != null ? ", child=" + getIndexInParent() : "";
        return toShortString() +
                " [x=" + mX +
                ", y=" + mY +
                ", w=" + mWidth +
                ", h=" + mHeight +
                ", visible=" + mVisible +
                ", onscreen=" + screen +
                ", culled=" + cullingArea +
                ", alpha=" + mAlpha +
                ", wx=" + getWorldX() +
                ", wy=" + getWorldY() +
                ", drawnleft=" + drawnLeft +
                ", drawntop=" + drawnTop +
                ", children=" + n +
                ", scene=" + scene +
                ", parent=" + parent + index +
                "]";
    }

    /**
     * @return a detailed description of the component's state.
     */
    public String toLongString() {
        int n = mChildren != null ? mChildren.size() : 0;
        String cullingArea = null;
        String drawnLeft = null;
        String drawnTop = null;
        String screen = null;
        String bounds = null;
        if (hasBeenDrawn()) {
            cullingArea = String.valueOf(mCulled);
            drawnLeft = String.valueOf(mDrawnLeft);
            drawnTop = String.valueOf(mDrawnTop);
            screen = String.valueOf(mVisibleOnScreen);
            if (mKeepTransformMatrix) {
                bounds = String.valueOf(ComponentTransform.calculateComponentBoundingRectOnScreen(this));
            } else {
                bounds = "<disabled>";
            }
        } else {
            cullingArea = "<never drawn>";
            drawnLeft = "<never drawn>";
            drawnTop = "<never drawn>";
            screen = "<never drawn>";
            bounds = "<never drawn>";
        }
        String scene;
        if (mScene != null) {
            scene = isDescendantOf(mScene) ? (mScene.toShortString() + "(added)")
                    : mScene.toShortString();
        } else {
            scene = "<none>";
        }
        String parent = mParent != null ? mParent.toShortString() : "<none>";
        String index = mParent != null ? ", child=" + getIndexInParent() : "";
        return toShortString() +
                " [x=" + mX +
                ", y=" + mY +
                ", z=" + mZ +
                ", w=" + mWidth +
                ", h=" + mHeight +
                ", bounds=(" + (mX + getPointX(LEFT)) + ", " + (mY + getPointY(TOP)) + ", " + (mX + getPointX(RIGHT))
                + ", " + (mY + getPointY(BOTTOM)) +
                "), visible=" + mVisible +
                ", onscreen=" + screen +
                ", culled=" + cullingArea +
                ", alpha=" + mAlpha +
                ", worldx=" + getWorldX() +
                ", worldy=" + getWorldY() +
                ", worldz=" + getWorldZ() +
                ", worldbounds=(" + (getWorldX() + getPointX(LEFT)) + ", " + (getWorldY() + getPointY(TOP)) + ", "
                + (getWorldX() + getPointX(RIGHT)) + ", " +
                (getWorldY() + getPointY(BOTTOM)) +
                "), scalingx=" + mScalingX +
                ", scalingy=" + mScalingY +
                ", drawnleft=" + drawnLeft +
                ", drawntop=" + drawnTop +
                ", screenbounds=" + bounds +
                ", clipping=" + mClippingEnabled +
                ", order=" + mOrder +
                ", children=" + n +
                ", scene=" + scene +
                ", parent=" + parent + index +
                "]";
    }

    /**
     * @return the simple class name and hash code, preceded by the name if set.
     */
    public String toShortString() {
        // Example: "Button@1a2b3c", or "ok (Button@1a2b3c)" once the name "ok" is set.
        String name = getClass().getName();
        int index = name.lastIndexOf('.');
        if (index != -1) {
            name = name.substring(index + 1);
        }
        name += '@' + Integer.toHexString(hashCode());
        if (mName != null) {
            name = mName + " (" + name + ")";
        }
        return name;
    }

    /**
     * Sets the way that a camera projects the component. {@link #PROJECTION_3D} creates a 3D camera
     * for this component.
     *
     * @param projection one of {@link #PROJECTION_2D}, {@link #PROJECTION_3D} or
     *                   {@link #PROJECTION_DEFAULT} (default).
     */
    public void setCameraProjection(int projection) {
        // Acts only on a change. PROJECTION_3D creates a fresh camera at the default perspective;
        // any other value drops the camera.
        if (projection != mProjection) {
            mProjection = projection;
            if (projection == PROJECTION_3D) {
                mCamera3d = new Camera();
                setCameraPerspective(1.f);
                // Without this, drawChildren would pass the incoming state on, and the descendants
                // would never receive the camera.
                mAffectsDrawingState = true;
            } else {
                mCamera3d = null;
            }
        }
    }

    /**
     * Sets the perspective factor to use when projecting the component.
     * <p>
     * The default value is <b>1.0</b>. Note that <b>values smaller than 0.00001f</b> will
     * be limited to 0.00001f.
     * </p>
     *
     * @param factor Projection perspective factor.
     */
    public void setCameraPerspective(float factor) {
        // Without a camera or below API 12 nothing changes. The camera distance is the base
        // divided by the factor, so a larger factor moves the camera closer. The clamp keeps that
        // division finite.
        if (mCamera3d != null && Build.VERSION.SDK_INT >= 12) {
            float density = 6200f;
            if (hasContext()) {
                // Camera distance scales according to the density of the display
                DisplayMetrics dm = mScene.getContext().getResources().getDisplayMetrics();
                density *= dm.density / dm.densityDpi;
            }

            // Limits the factor to avoid dividing by zero
            if (factor < 0.00001f) {
                factor = 0.00001f;
            }
            mCamera3d.setLocation(0, 0, density / (factor));
        }
    }

    /**
     * Returns the appropriate scaling for the perspective of a child component at a certain z
     * depth.
     *
     * @param z distance from Camera.
     * @return perspective scale
     */
    public float getCameraPerspectiveScaling(float z) {
        float perspectiveScale = 1f;
        if (mCamera3d != null) {
            // Translates a temporary depth and reads only the X scale; the camera state is
            // restored, so drawing is not affected. Returns 1 without a camera.
            Matrix matrix = new Matrix();
            mCamera3d.save();
            mCamera3d.translate(0, 0, z);
            mCamera3d.getMatrix(matrix);
            mCamera3d.restore();
            float[] floats = new float[9];
            matrix.getValues(floats);
            perspectiveScale = floats[Matrix.MSCALE_X];
        }
        return perspectiveScale;
    }

    /**
     * Finds the closest component, starting with this component, that contains a camera.
     *
     * @return the camera component, or null if no camera found.
     */
    public Component findCameraComponent() {
        // Starts with this component itself.
        Component component = this;
        while (component != null) {
            if (component.mCamera3d != null) {
                return component;
            }
            component = component.mParent;
        }
        return null;
    }

    /**
     * Sets to use high quality rendering.
     */
    public void setHighQuality(boolean enabled) {
        mHighQuality = enabled;
    }

    /**
     * Returns if high quality is on or off.
     *
     * @return if high quality is enabled.
     */
    public boolean isHighQuality() {
        return mHighQuality;
    }

    /**
     * Sets the component to draw on sub pixels.
     *
     * @param enabled if component draws on sub pixels.
     */
    public void setDrawOnSubpixels(boolean enabled) {
        mDrawOnSubPixels = enabled;
    }

    /**
     * Prepares this component for drawing. Creates a paint with anti-aliasing and bitmap filtering
     * if there is no paint.
     *
     * @see #isPreparedForDrawing()
     */
    public void prepareForDrawing() {
        // Own content is drawn only once a paint exists (mTransparent false), so a paint is
        // created here. An existing paint is kept.
        mPreparedForDrawing = true;
        if (mPaint == null) {
            if (Build.VERSION.SDK_INT >= 11) {
                setPaint(new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            } else {
                setPaint(new Paint());
            }
        }
    }

    /**
     * Returns an indication whether the component is prepared for drawing.
     *
     * @return <code>true</code> if this component is prepared for drawing.
     * @see #prepareForDrawing()
     */
    public boolean isPreparedForDrawing() {
        return mPreparedForDrawing;
    }

    /**
     * @return the listeners of this component, created on first use.
     */
    public ComponentListeners getListeners() {
        if (mComponentListeners == null) {
            mComponentListeners = new ComponentListeners();
        }
        return mComponentListeners;
    }

    /**
     * @return the debug helper of this component, created on first use.
     */
    public ComponentDebug getDebug() {
        if (mDebug == null) {
            mDebug = new ComponentDebug(this);
            // Prepared so that drawSelf runs and the debug borders can be rendered.
            if (!isPreparedForDrawing()) {
                prepareForDrawing();
            }
        }
        return mDebug;
    }

    /**
     * Set whether or not the transformation matrix of the canvas should be stored when the
     * component is drawn (by default disabled).
     *
     * @see #getTransformMatrix()
     */
    public void setKeepUpdatedTransformMatrix(boolean keep) {
        mKeepTransformMatrix = keep;
    }

    /**
     * Returns the transformation matrix of the canvas from the last time the component was drawn.
     * Returns null if {@link #setKeepUpdatedTransformMatrix(boolean)} has not been called with
     * true or if the component has not been drawn since.
     *
     * @see #setKeepUpdatedTransformMatrix(boolean)
     */
    public Matrix getTransformMatrix() {
        return mTransformMatrix;
    }

    /**
     * Enables/disables whether component should use fast iterator or not.
     *
     * @param fast if <code>true</code> uses fast iteration (default: <code>false</code>). Note: The
     *             component must ensure that it is <strong>never</strong> iterated inside another
     *             iteration nor through a recursive method, since the same iterator instance is
     *             used for every iteration.
     */
    public void setFastIteration(boolean fast) {
        if (fast) {
            if (mFastIterator == null) {
                mFastIterator = new ComponentIterator<>();
            }
        } else {
            mFastIterator = null;
        }
    }

    /**
     * Returns a new iterator over the children, typed to the given component type.
     *
     * @see #setFastIteration(boolean)
     */
    public <T extends Component> ComponentIterator<T> iterator(Class<T> type) {
        // Always a new iterator; the class argument only fixes T.
        return new ComponentIterator<>();
    }

    /**
     * Returns an iterator over the children, reusing the fast iterator if enabled.
     *
     * @see #setFastIteration(boolean)
     */
    @SuppressWarnings("unchecked")
    @Override
    public Iterator<Component> iterator() {
        // The shared fast iterator is reset on every call, so an earlier loop that uses it
        // continues from the new position. Nested loops over one component must not both use it.
        ComponentIterator<Component> iterator = mFastIterator;
        if (iterator != null) {
            iterator.reset();
        } else {
            iterator = new ComponentIterator<>();
        }
        return iterator;
    }

    protected boolean hasContext() {
        return mScene != null && mScene.getContext() != null;
    }

    /**
     * A child list that was never created or was cleared throws IllegalStateException here; an
     * existing but empty list throws IndexOutOfBoundsException in the list call instead.
     */
    protected void assertHasChildren() {
        if (mChildren == null) {
            throw new IllegalStateException("Component has no children." + print());
        }
    }

    protected void assertContext() {
        if (!hasContext()) {
            throw new IllegalStateException("A Scene with a Context must be provided." + print());
        }
    }

    protected String print() {
        return " Component: " + this;
    }

    /**
     * Per-draw state passed down the tree: the combined alpha, the nearest camera and the nearest
     * culling area. States are linked through mNext and act as a stack indexed by depth. The
     * children of a component use the next state, which is overwritten for every component that
     * needs one, so siblings at the same depth reuse one object; each subtree is finished before
     * its next sibling starts.
     */
    public static class DrawingState {
        /**
         * A pool shared across threads, always accessed under its own lock. obtain() creates a new
         * state when the pool is empty.
         */
        private static final List<DrawingState> sPool = new ArrayList<>();

        protected float mAlpha = 1.0f;
        protected Camera mCamera3d;
        protected RectF mCullingArea;
        /**
         * Scratch matrix and rect shared by the whole chain. Their contents are only valid until
         * the next component draws, so they must be consumed before recursing.
         */
        protected Temps mTemps;
        protected DrawingState mNext;

        public DrawingState() {
            mTemps = new Temps();
        }

        private DrawingState(Temps temps) {
            mTemps = temps;
        }

        /**
         * Preallocates count further states in the chain, all sharing this state's temps.
         */
        public DrawingState(int count) {
            this();
            DrawingState current = this;
            DrawingState next = null;
            for (int i = 0; i < count; i++) {
                next = new DrawingState(mTemps);
                current.mNext = next;
                current = next;
            }
        }

        public final DrawingState createFrom(Component component) {
            DrawingState next = this.mNext;
            if (next == null) {
                next = new DrawingState(mTemps);
                mNext = next;
            }
            // An outer camera wins over the component's own, so the outermost 3D component
            // projects its whole subtree. The component's own culling area replaces the inherited
            // one. Alpha multiplies, e.g. a component at 0.5 under an inherited 0.8 gives its
            // children 0.4.
            next.mCamera3d = mCamera3d == null ? component.mCamera3d : mCamera3d;
            next.mCullingArea = component.mCullingArea != null ? component.mCullingArea : mCullingArea;
            next.mAlpha = component.mAlpha * mAlpha;
            return next;
        }

        public final void clear() {
            mCamera3d = null;
            mCullingArea = null;
        }

        public static final DrawingState obtain() {
            synchronized (sPool) {
                int last = sPool.size() - 1;
                if (last >= 0) {
                    return sPool.remove(last);
                }
            }
            return new DrawingState();
        }

        public static final void recycle(DrawingState state) {
            synchronized (sPool) {
                sPool.add(state);
            }
        }

        protected static class Temps {
            protected Matrix mMatrix = new Matrix();
            protected RectF mRect = new RectF();
        }
    }

    /**
     * Interface for listening to layout events.
     */
    public interface LayoutHandler {

        /**
         * Used for when component is to be laid out.
         *
         * @param component the component to be laid out.
         * @param width     the new width.
         * @param height    the new height.
         */
        void onLayout(Component component, float width, float height);
    }

    /**
     * Interface for components that contain text.
     */
    public interface TextComponent {

        /**
         * @return the text of the component.
         */
        CharSequence getText();
    }

    /**
     * Interface for components that display bitmaps.
     */
    public interface BitmapComponent {

        /**
         * @return the bitmap of the component.
         */
        Bitmap getBitmap();
    }

    /**
     * The size is captured at creation or reset, so children added later are not visited. remove()
     * keeps the index and size in step.
     */
    protected class ComponentIterator<T> implements Iterable<T>, Iterator<T> {

        private int mSize;
        private int mIndex;

        public ComponentIterator() {
            mSize = mChildren != null ? mChildren.size() : 0;
        }

        public void reset() {
            mIndex = 0;
            mSize = mChildren != null ? mChildren.size() : 0;
        }

        @Override
        public boolean hasNext() {
            return mIndex < mSize;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T next() {
            return (T) mChildren.get(mIndex++);
        }

        @Override
        public void remove() {
            // Removes the child last returned by next()
            mIndex--;
            // Calling remove() before next() passes index -1 here, which throws. The full removal
            // callbacks of removeChildAt fire.
            removeChildAt(mIndex);
            mSize--;
        }

        /**
         * Returns itself so the iterator can drive a for-each loop.
         */
        @Override
        public Iterator<T> iterator() {
            return this;
        }
    }
}
