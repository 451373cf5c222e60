/*
 * Wraps the component and group base classes so each container accepts only children of one class
 * and returns them already cast to the generic type. Every add or replace call rejects null and
 * checks the child with isInstance before delegating to the base class. The getters and
 * removeChildAt only cast what the base class returns. Each wrapper also keeps its own typed
 * iterator, which is reused while fast iteration is turned on.
 */
package com.velnenor.flix.components;

/**
 * Wrapper classes for type safety in components.
 */
public class Typed {
    /**
     * Only holds the nested classes, so it is never instantiated.
     */
    private Typed() {}

    /**
     * A component group for which the child components are strongly typed.
     *
     * @param <T> the child component type
     */
    public static class Group<T extends com.velnenor.flix.components.Component>
            extends com.velnenor.flix.components.Group {
        /**
         * Checked against every child passed to an add or replace call; when null, any non-null
         * child is accepted and the typed getters cast without any check behind them.
         */
        private Class<T> mType;
        /**
         * Non-null only while fast iteration is enabled; iteratorTyped then hands out this single
         * instance instead of allocating one per call.
         */
        private com.velnenor.flix.components.Component.ComponentIterator<T> mFastTypedIterator;

        /**
         * @param scene The scene.
         * @param childClass The expected child type of this component. An {@link IllegalArgumentException} will
         *      be thrown if the wrong type is added.
         */
        public Group(Scene scene, Class<T> childClass) {
            super(scene);
            // Nothing ties childClass to T at runtime because generic types are erased; passing
            // null turns type checking off.
            mType = childClass;
        }

        @Override
        public int addChild(com.velnenor.flix.components.Component component) {
            // Null is refused with IllegalArgumentException here, whereas the Component wrapper
            // below throws NullPointerException for the same input.
            if (component == null) throw new IllegalArgumentException("Cannot add a null child.");
            // The check runs before the base class sees the child, so a rejected child is never
            // passed to super.addChild.
            if (mType != null && !mType.isInstance(component)) throw new IllegalArgumentException("Only items " +
                    "of type " + mType.getName() + " may be added to this group");

            return super.addChild(component);
        }

        @Override
        public int addChildAt(int index, com.velnenor.flix.components.Component component) {
            if (component == null) throw new IllegalArgumentException("Cannot add a null child.");
            if (mType != null && !mType.isInstance(component)) throw new IllegalArgumentException("Only items " +
                    "of type " + mType.getName() + " may be added to this group");

            return super.addChildAt(index, component);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T removeChildAt(int index) {
            // The cast is unchecked because of erasure, so a mismatch would only surface as a
            // ClassCastException where the caller uses the result; the add and replace checks are
            // what keep the children of type T.
            return (T) super.removeChildAt(index);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T replaceChildAt(int index, com.velnenor.flix.components.Component with) {
            // Both checks run before the base replacement, so an invalid replacement never reaches
            // super.replaceChildAt and the old child stays.
            if (with == null) throw new IllegalArgumentException("Cannot add a null child.");
            if (mType != null && !mType.isInstance(with)) throw new IllegalArgumentException("Only items " +
                    "of type " + mType.getName() + " may be added to this group");

            return (T) super.replaceChildAt(index, with);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getChild(int index) {
            return (T) super.getChild(index);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getFirstChild() {
            return (T) super.getFirstChild();
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getLastChild() {
            return (T) super.getLastChild();
        }

        @Override
        public void setFastIteration(boolean fastIteration) {
            super.setFastIteration(fastIteration);

            // Disabling fast iteration drops the cached iterator, after which each iteratorTyped
            // call builds a new one.
            if (fastIteration) mFastTypedIterator = new com.velnenor.flix.components.Component.ComponentIterator<T>();
            else mFastTypedIterator = null;
        }

        @SuppressWarnings("unchecked")
        public com.velnenor.flix.components.Component.ComponentIterator<T> iteratorTyped() {
            // With fast iteration on, every call resets and returns the same iterator, so one pass
            // must finish before another starts, including nested loops over the same group.
            if (mFastTypedIterator != null) {
                com.velnenor.flix.components.Component.ComponentIterator<T> iterator = mFastTypedIterator;
                iterator.reset();
                return iterator;
            } else {
                return new com.velnenor.flix.components.Component.ComponentIterator<T>();
            }
        }
    }

    /**
     * A component for which the child components are strongly typed (see {@link Group}).
     *
     * @param <T> the child component type
     */
    public static class Component<T extends com.velnenor.flix.components.Component> extends com.velnenor.flix.components.Component {
        /**
         * Declared as Class<?> unlike in the Group wrapper, so the constructor accepts any class,
         * even one unrelated to T; only the isInstance checks use it.
         */
        private Class<?> mType;
        private com.velnenor.flix.components.Component.ComponentIterator<T> mFastTypedIterator;

        /**
         * @param scene The scene.
         * @param childClass The expected child type of this component. A {@link NullPointerException} will be
         *      thrown if a null child is added, and an {@link IllegalArgumentException} will be thrown if the
         *      wrong type is added.
         */
        public Component(Scene scene, Class<?> childClass) {
            super(scene);
            mType = childClass;
        }

        @Override
        public int addChild(com.velnenor.flix.components.Component component) {
            // Null children throw NullPointerException here, while the Group wrapper throws
            // IllegalArgumentException for the same case.
            if (component == null) throw new NullPointerException("Cannot add a null child.");
            if (mType != null && !mType.isInstance(component)) throw new IllegalArgumentException("Only items " +
                    "of type " + mType.getName() + " may be added to this component");

            return super.addChild(component);
        }

        @Override
        public int addChildAt(int index, com.velnenor.flix.components.Component component) {
            if (component == null) throw new NullPointerException("Cannot add a null child.");
            if (mType != null && !mType.isInstance(component)) throw new IllegalArgumentException("Only items " +
                    "of type " + mType.getName() + " may be added to this component");

            return super.addChildAt(index, component);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T removeChildAt(int index) {
            return (T) super.removeChildAt(index);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T replaceChildAt(int index, com.velnenor.flix.components.Component with) {
            if (with == null) throw new NullPointerException("Cannot add a null child.");
            if (mType != null && !mType.isInstance(with)) throw new IllegalArgumentException("Only items " +
                    "of type " + mType.getName() + " may be added to this component");

            // Unchecked cast like the getters; the checks above are what keep the stored children
            // of type T.
            return (T) super.replaceChildAt(index, with);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getChild(int index) {
            return (T) super.getChild(index);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getFirstChild() {
            return (T) super.getFirstChild();
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getLastChild() {
            return (T) super.getLastChild();
        }

        @Override
        public void setFastIteration(boolean fastIteration) {
            super.setFastIteration(fastIteration);

            if (fastIteration) mFastTypedIterator = new com.velnenor.flix.components.Component.ComponentIterator<T>();
            else mFastTypedIterator = null;
        }

        @SuppressWarnings("unchecked")
        public com.velnenor.flix.components.Component.ComponentIterator<T> iteratorTyped() {
            // Same reuse rule as in Group: the shared iterator is reset and returned on each call
            // while fast iteration is on.
            if (mFastTypedIterator != null) {
                com.velnenor.flix.components.Component.ComponentIterator<T> iterator = mFastTypedIterator;
                iterator.reset();
                return iterator;
            } else {
                return new com.velnenor.flix.components.Component.ComponentIterator<T>();
            }
        }
    }
}
