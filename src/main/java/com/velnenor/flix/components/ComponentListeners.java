/*
 * Keeps one lazily created list per listener kind for a component and fans notifications out to
 * them. Adding a listener that is already held does nothing, and each add or remove writes the
 * kind's new size into its public counter. Every notify method iterates a snapshot array, so
 * listeners may add or remove listeners during a notification; additions made meanwhile are heard
 * only from the next notification. Hierarchy notifications also walk the added or removed subtree
 * for Recursive listeners, in preorder on add and in reverse postorder on remove.
 */
package com.velnenor.flix.components;

import java.util.ArrayList;

/**
 * The listeners of one component, created on first use by {@link Component#getListeners()}.
 * The public counters let the component skip the notification calls while no listener of a kind
 * is registered.
 */
public class ComponentListeners {

    /**
     * Changes of the size of a component.
     */
    public interface BoundsChangeListener {
        void onSizeChanged(Component component, float width, float height);
    }

    /**
     * Changes of whether a component is visible on screen.
     */
    public interface VisibilityChangeListener {
        void onVisibilityChanged(Component component, boolean visibleOnScreen);
    }

    /**
     * Components added to or removed from this component or any of its descendants.
     */
    public interface HierarchyChangeListener {
        void onComponentAdded(Component component, Component parent);

        void onComponentRemoved(Component component, Component parent);

        /**
         * A hierarchy listener that also hears about every descendant of a component that is
         * added or removed, parent first. Removal reports the descendants before the component.
         */
        abstract class Recursive implements HierarchyChangeListener {
        }
    }

    /**
     * Changes of the attributes of a component.
     */
    public interface ChangeListener {
        void onNameChanged(Component component, String name);

        void onIdChanged(Component component, int id);

        void onPropertySet(Component component, Object property, Object value);

        void onPropertyRemoved(Component component, Object property, Object oldValue);

        void onOrderSet(Component component, float order);

        void onAlphaChanged(Component component, float alpha);

        /** Empty implementations, to override the needed callbacks only. */
        abstract class Adapter implements ChangeListener {
            @Override public void onNameChanged(Component component, String name) { }
            @Override public void onIdChanged(Component component, int id) { }
            @Override public void onPropertySet(Component component, Object property, Object value) { }
            @Override public void onPropertyRemoved(Component component, Object property, Object oldValue) { }
            @Override public void onOrderSet(Component component, float order) { }
            @Override public void onAlphaChanged(Component component, float alpha) { }
        }
    }

    /**
     * A child added to or removed from this component, and this component added to or removed
     * from a scene.
     */
    public interface ComponentListener {
        void onAddedTo(Component child, Component parent);

        void onRemovedFrom(Component child, Component parent);

        void onAddedToScene(Component component, Scene scene);

        void onRemovedFromScene(Component component, Scene scene);
    }

    /**
     * Each counter is set from its list's size after every add and remove, so it reads 0 until the
     * first add and after the last removal.
     */
    public int mNbrBoundsChangeListeners;
    public int mNbrVisibilityChangeListeners;
    public int mNbrHierarchyChangeListeners;
    public int mNbrChangeListeners;
    public int mNbrComponentListeners;

    /**
     * Null until the first listener of that kind is added; removal never sets a list back to null.
     */
    protected ArrayList<BoundsChangeListener> mBoundsChangeListeners;
    protected ArrayList<VisibilityChangeListener> mVisibilityChangeListeners;
    protected ArrayList<HierarchyChangeListener> mHierarchyChangeListeners;
    protected ArrayList<ChangeListener> mChangeListeners;
    protected ArrayList<ComponentListener> mComponentListeners;

    public void addListener(BoundsChangeListener listener) {
        mBoundsChangeListeners = add(mBoundsChangeListeners, listener);
        mNbrBoundsChangeListeners = mBoundsChangeListeners.size();
    }

    public void removeListener(BoundsChangeListener listener) {
        // Removing before any add finds a null list and just reports 0.
        mNbrBoundsChangeListeners = remove(mBoundsChangeListeners, listener);
    }

    public void addListener(VisibilityChangeListener listener) {
        mVisibilityChangeListeners = add(mVisibilityChangeListeners, listener);
        mNbrVisibilityChangeListeners = mVisibilityChangeListeners.size();
    }

    public void removeListener(VisibilityChangeListener listener) {
        mNbrVisibilityChangeListeners = remove(mVisibilityChangeListeners, listener);
    }

    public void addListener(HierarchyChangeListener listener) {
        mHierarchyChangeListeners = add(mHierarchyChangeListeners, listener);
        mNbrHierarchyChangeListeners = mHierarchyChangeListeners.size();
    }

    public void removeListener(HierarchyChangeListener listener) {
        mNbrHierarchyChangeListeners = remove(mHierarchyChangeListeners, listener);
    }

    public void addListener(ChangeListener listener) {
        mChangeListeners = add(mChangeListeners, listener);
        mNbrChangeListeners = mChangeListeners.size();
    }

    public void removeListener(ChangeListener listener) {
        mNbrChangeListeners = remove(mChangeListeners, listener);
    }

    public void addListener(ComponentListener listener) {
        mComponentListeners = add(mComponentListeners, listener);
        mNbrComponentListeners = mComponentListeners.size();
    }

    public void removeListener(ComponentListener listener) {
        mNbrComponentListeners = remove(mComponentListeners, listener);
    }

    private static <L> ArrayList<L> add(ArrayList<L> list, L listener) {
        if (list == null) {
            // Created only on the first add, so a component with no listeners of a kind carries no
            // list for it.
            list = new ArrayList<L>(2);
        }
        // A listener is held once, so adding it twice does not call it twice.
        if (!list.contains(listener)) {
            list.add(listener);
        }
        return list;
    }

    private static <L> int remove(ArrayList<L> list, L listener) {
        if (list == null) {
            return 0;
        }
        // ArrayList.remove(Object) matches by equals and drops the first match; since add keeps no
        // duplicates that is the only one, and an absent listener changes nothing.
        list.remove(listener);
        return list.size();
    }

    /**
     * Listeners may remove themselves while being notified, so each notification walks a copy.
     */
    private static <L> Object[] snapshot(ArrayList<L> list) {
        // A null list yields an empty array, so notifying a kind nobody has registered does
        // nothing.
        return list == null ? new Object[0] : list.toArray();
    }

    public void notifySizeChanged(Component component, float width, float height) {
        for (Object l : snapshot(mBoundsChangeListeners)) {
            ((BoundsChangeListener) l).onSizeChanged(component, width, height);
        }
    }

    public void notifyVisibilityChanged(Component component, boolean visibleOnScreen) {
        for (Object l : snapshot(mVisibilityChangeListeners)) {
            ((VisibilityChangeListener) l).onVisibilityChanged(component, visibleOnScreen);
        }
    }

    /**
     * Each listener hears the whole event, subtree included, before the next listener does.
     * Example: when A, with children B (which holds C) and D, is added, a Recursive listener hears
     * (A, parent), (B, A), (C, B), (D, A).
     */
    public void notifyComponentAdded(Component component, Component parent) {
        for (Object l : snapshot(mHierarchyChangeListeners)) {
            HierarchyChangeListener listener = (HierarchyChangeListener) l;
            listener.onComponentAdded(component, parent);
            if (listener instanceof HierarchyChangeListener.Recursive) {
                addedRecursively(listener, component);
            }
        }
    }

    public void notifyComponentRemoved(Component component, Component parent) {
        for (Object l : snapshot(mHierarchyChangeListeners)) {
            HierarchyChangeListener listener = (HierarchyChangeListener) l;
            // Descendants are reported first, so the component itself is announced last. Example:
            // removing that same A gives (D, A), (C, B), (B, A), (A, parent).
            if (listener instanceof HierarchyChangeListener.Recursive) {
                removedRecursively(listener, component);
            }
            listener.onComponentRemoved(component, parent);
        }
    }

    private static void addedRecursively(HierarchyChangeListener listener, Component parent) {
        // Preorder, children in index order: each child is reported with its own parent before its
        // subtree.
        for (int i = 0; i < parent.getNbrChildren(); i++) {
            Component child = parent.getChild(i);
            listener.onComponentAdded(child, parent);
            addedRecursively(listener, child);
        }
    }

    private static void removedRecursively(HierarchyChangeListener listener, Component parent) {
        // Children run from last to first and each subtree is reported before its root, the exact
        // reverse of the add order.
        for (int i = parent.getNbrChildren() - 1; i >= 0; i--) {
            Component child = parent.getChild(i);
            removedRecursively(listener, child);
            listener.onComponentRemoved(child, parent);
        }
    }

    /**
     * All six ChangeListener callbacks share one list, so a ChangeListener receives every kind of
     * attribute change.
     */
    public void notifyNameChanged(Component component, String name) {
        for (Object l : snapshot(mChangeListeners)) {
            ((ChangeListener) l).onNameChanged(component, name);
        }
    }

    public void notifyIdChanged(Component component, int id) {
        for (Object l : snapshot(mChangeListeners)) {
            ((ChangeListener) l).onIdChanged(component, id);
        }
    }

    public void notifyPropertySet(Component component, Object property, Object value) {
        for (Object l : snapshot(mChangeListeners)) {
            ((ChangeListener) l).onPropertySet(component, property, value);
        }
    }

    public void notifyPropertyRemoved(Component component, Object property, Object oldValue) {
        for (Object l : snapshot(mChangeListeners)) {
            ((ChangeListener) l).onPropertyRemoved(component, property, oldValue);
        }
    }

    public void notifyOrderSet(Component component, float order) {
        for (Object l : snapshot(mChangeListeners)) {
            ((ChangeListener) l).onOrderSet(component, order);
        }
    }

    public void notifyAlphaChanged(Component component, float alpha) {
        for (Object l : snapshot(mChangeListeners)) {
            ((ChangeListener) l).onAlphaChanged(component, alpha);
        }
    }

    /**
     * The four ComponentListener callbacks also share one list.
     */
    public void notifyAddedTo(Component child, Component parent) {
        for (Object l : snapshot(mComponentListeners)) {
            ((ComponentListener) l).onAddedTo(child, parent);
        }
    }

    public void notifyRemovedFrom(Component child, Component parent) {
        for (Object l : snapshot(mComponentListeners)) {
            ((ComponentListener) l).onRemovedFrom(child, parent);
        }
    }

    public void notifyAddedToScene(Component component, Scene scene) {
        for (Object l : snapshot(mComponentListeners)) {
            ((ComponentListener) l).onAddedToScene(component, scene);
        }
    }

    public void notifyRemovedFromScene(Component component, Scene scene) {
        for (Object l : snapshot(mComponentListeners)) {
            ((ComponentListener) l).onRemovedFromScene(component, scene);
        }
    }
}
