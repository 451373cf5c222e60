package com.velnenor.flix.components.modifiers;

import com.velnenor.flix.components.Component;

import java.lang.ref.WeakReference;

/**
 * A component modifier will apply some operation to a component.
 */
public abstract class ComponentModifier {
    /**
     * Weak references, so a modifier does not keep components alive; both getters may return null
     * after collection.
     */
    private WeakReference<Component> mComponent;
    private WeakReference<Component> mTarget;

    public ComponentModifier() {
    }

    public ComponentModifier(Component target) {
        setTarget(target);
    }

    /**
     * Gets the component that this modifier is added to (i.e. the recipient of the modifier). In
     * some cases, the component that the modifier is added to may be merely a container for the
     * actual component(s) that need to be modified and that are specified with
     * {@link #setTarget(Component)}.
     *
     * @return The component, or null if removed.
     */
    public Component getComponent() {
        return mComponent != null ? mComponent.get() : null;
    }

    /**
     * Gets the target component that will be modified.
     *
     * @return The component.
     * @see #setTarget(Component)
     */
    public Component getTarget() {
        // Falls back to getComponent() only when no target was set. A target that was set but has
        // since been collected yields null.
        return mTarget != null ? mTarget.get() : getComponent();
    }

    /**
     * Sets the target component that will be modified.
     * <p>
     * If the target isn't set, this will be the component that the modifier was added to (see
     * {@link #getComponent()}).
     *
     * @param component The target.
     */
    public void setTarget(Component component) {
        mTarget = component != null ? new WeakReference<Component>(component) : null;
    }

    /**
     * Adds this modifier to the specified component.
     *
     * @param component The component.
     */
    public void addTo(Component component) {
        // Stored before onAddedTo so the hook can already use getComponent().
        mComponent = new WeakReference<Component>(component);
        onAddedTo(component);
    }

    /**
     * Removes this modifier from the specified component.
     *
     * @param component The component.
     */
    public void removeFrom(Component component) {
        // Cleared after onRemovedFrom, so the hook can still use getComponent() and getTarget().
        onRemovedFrom(component);
        mComponent = null;
    }

    /**
     * Applies the modifier. This is done by {@link #addTo(Component)} in some subclasses.
     */
    public void apply() {
        apply(0f);
    }

    /**
     * Applies the modifier. This is done by {@link #addTo(Component)} in some subclasses.
     *
     * @param time The current position in time to modify for.
     */
    public abstract void apply(float time);

    /**
     * Called when this modifier is added to a component.
     *
     * @param component The component.
     */
    protected abstract void onAddedTo(Component component);

    /**
     * Called when this modifier is removed from the specified component.
     *
     * @param component The component.
     */
    protected abstract void onRemovedFrom(Component component);
}
