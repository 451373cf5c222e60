package com.velnenor.flix.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances of a this class keeps track of objects to avoid creating and garbage collecting more
 * objects than needed. Reducing the number of new objects is important for performance reasons.
 */
public abstract class ObjectPool<T> {

  /**
   * Any maxSize of 0 or less means unbounded; it is stored as Integer.MAX_VALUE.
   */
  public static final int INFINITE_MAX_SIZE = 0;
  /**
   * Caps the initial capacity only. A maxSize of 10000 starts with room for 4096 items and grows
   * as needed.
   */
  private static final int MAX_LIST_ALLOCATION = 4096;

  protected final List<T> mPool;
  protected final int mMaxSize;
  protected int mObtainedObjectCount;

  /**
   * Creates a pool with infinite maximum size. Use with care, since the pool can grow without
   * limit as objects are recycled.
   */
  public ObjectPool() {
    this(0, INFINITE_MAX_SIZE);
  }

  /**
   * Creates a pool with an infinite maximum size, but pre-allocates the specified amount of
   * objects. Use with care, since the pool can grow without limit as objects are recycled.
   */
  public ObjectPool(int preallocatedObjects) {
    this(preallocatedObjects, INFINITE_MAX_SIZE);
  }

  /**
   * Creates a pool with the specified pre-allocation size and maximum size. If the pool needs to
   * contain more objects than the maximum size, recycled objects will be garbage collected.
   */
  public ObjectPool(int preallocatedObjects, int maxSize) {
    if (maxSize > 0) {
      mMaxSize = maxSize;
      if (maxSize < MAX_LIST_ALLOCATION) {
        mPool = new ArrayList<T>(maxSize);
      } else {
        mPool = new ArrayList<T>(MAX_LIST_ALLOCATION);
      }
    } else {
      mMaxSize = Integer.MAX_VALUE;
      mPool = new ArrayList<T>();
    }

    // Preallocation ignores maxSize. newInstance() runs inside this constructor, before subclass
    // field initializers, so it must not depend on them.
    for (int i = 0; i < preallocatedObjects; i++) {
      mPool.add(newInstance());
    }
  }

  /**
   * Takes the last element, so removal never shifts the list. Only the list access is locked;
   * newInstance() and the callbacks run outside it.
   */
  public final T obtain() {
    T object = null;
    synchronized (mPool) {
      mObtainedObjectCount++;
      int index = mPool.size() - 1;
      if (index >= 0) {
        object = mPool.remove(index);
      }
    }
    if (object == null) {
      object = newInstance();
    }

    // The pool hook runs before Poolable.onObtained(); recycle() uses the reverse order.
    onObtained(object);
    if (object instanceof Poolable) {
      ((Poolable) object).onObtained();
    }

    return object;
  }

  public final void recycle(T object) {
    if (object == null) {
      throw new IllegalArgumentException("Cannot recycle null objects.");
    }
    if (object instanceof Poolable) {
      ((Poolable) object).onRecycled();
    }

    onRecycled(object);

    synchronized (mPool) {
      // When the pool is full, the object is dropped for the garbage collector, but it still
      // counts as returned.
      if (mPool.size() < mMaxSize) {
        mPool.add(object);
      }
      mObtainedObjectCount--;
    }
  }

  /**
   * Objects obtained and not yet recycled. This is read without taking the pool lock.
   */
  public int getObtainedObjectCount() {
    return mObtainedObjectCount;
  }

  /**
   * Implement to create a new instance of the object type kept in the pool.
   */
  protected abstract T newInstance();

  /**
   * Implement to be notified when an object has been obtained from the pool. This is useful for
   * initializing the object before use. This method gets called first, and then onObtained of the
   * Poolable interface if the object implements it.
   */
  protected void onObtained(T object) {
  }

  /**
   * Implement when an object has been recycled in the pool. This is useful for releasing references
   * as soon as possible. If the object implements the Poolable interface, onRecycled gets called
   * first, and then this method.
   */
  protected void onRecycled(T object) {
  }

  public static <E> ObjectPool<E> create(final Class<E> objectClass) {
    return create(objectClass, 0, INFINITE_MAX_SIZE);
  }

  public static <E> ObjectPool<E> create(final Class<E> objectClass, int preallocatedObjects) {
    return create(objectClass, preallocatedObjects, INFINITE_MAX_SIZE);
  }

  public static <E> ObjectPool<E> create(final Class<E> objectClass, int preallocatedObjects,
      int maxSize) {
    return new ObjectPool<E>(preallocatedObjects, maxSize) {
      @Override
      protected E newInstance() {
        try {
          // Needs an accessible no-argument constructor. Any failure is rethrown unchecked from
          // obtain() or from the constructor during preallocation.
          return objectClass.newInstance();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
  }

  /**
   * If implemented by pooled objects, getting an instance from the pool, using obtain() or
   * recycling it using recycle(), will cause callbacks to be triggered for these methods to be
   * invoked.
   */
  public interface Poolable {
    public void onObtained();

    public void onRecycled();
  }
}
