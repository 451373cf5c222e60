package com.velnenor.flix.components.modifiers;

import com.velnenor.flix.components.Component;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Generic class to store multiple component references. Does NOT call the important apply methods
 * to avoid adding overhead to derived classes, so they must call them on their own.
 */
public abstract class MultiComponentModifier extends ComponentModifier {

    /**
     * Weak, so the modifier does not keep the target alive. get() returns null after the target is
     * collected.
     */
    private WeakReference<Component> mTarget;
    /**
     * One entry per addTo call, so adding the same component twice gives two entries.
     */
    private List<WeakReference<Component>> mComponentRefs;

    /**
     * Constructs a new modifier.
     */
    public MultiComponentModifier() {
        this(null);
    }

    /**
     * Constructs a new modifier.
     *
     * @param target The target component, or null to target the component that this modifier is
     * "added" to.
     */
    public MultiComponentModifier(Component target) {
        super();
        setTarget(target);
        mComponentRefs = new ArrayList<WeakReference<Component>>();
    }

    /**
     * @return The number of components this modifier acts on.
     */
    public int getNbrComponents() {
        return mComponentRefs.size();
    }

    @Override
    public Component getComponent() {
        Component component = super.getComponent();
        if (component == null) {
            // Falls back to the first added component. This throws if nothing has been added,
            // since the list is empty.
            component = getComponent(0);
        }
        return component;
    }

    /**
     * @param index The component index.
     *
     * @return The component at a specified index.
     */
    public Component getComponent(int index) {
        WeakReference<Component> componentRef = mComponentRefs.get(index);
        return componentRef != null ? componentRef.get() : null;
    }

    /**
     * @return The component specified to modify, or null if targeting the component that this
     * modifier is added to.
     */
    @Override
    public Component getTarget() {
        return mTarget != null ? mTarget.get() : null;
    }

    /**
     * Specify what component to target. If not set, target will be the component that this
     * modifier is added to.
     */
    @Override
    public void setTarget(Component target) {
        mTarget = target != null ? new WeakReference<Component>(target) : null;
    }

    @Override
    public void addTo(Component component) {
        mComponentRefs.add(new WeakReference<Component>(component));
        onAddedTo(component);
    }

    @Override
    public void removeFrom(Component component) {
        Iterator<WeakReference<Component>> it = mComponentRefs.iterator();
        while (it.hasNext()) {
            // Matches by identity and removes only the first matching entry.
            if (it.next().get() == component) {
                it.remove();
                break;
            }
        }
        // Called even when no entry matched.
        onRemovedFrom(component);
    }
}
