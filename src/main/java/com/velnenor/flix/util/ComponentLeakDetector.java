/*
 * Tracks objects removed from a scene's component hierarchy through weak references, and on a
 * background thread periodically requests garbage collection and logs each tracked object that is
 * still reachable. The constructor registers the removal listener that feeds add(). start()
 * creates the counter thread and close() interrupts it, so start() must be called before close().
 */
package com.velnenor.flix.util;

import android.os.SystemClock;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.debug.Logx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComponentLeakDetector {

    /**
     * Synchronized because add() runs on the caller's thread while the counter thread reads the
     * list.
     */
    private final List<LiveObject> mLiveObjects = Collections.synchronizedList(new ArrayList<LiveObject>());

    /**
     * Length of one check cycle in ms, split into two equal sleeps; 5000 gives two 2500 ms sleeps,
     * each followed by a gc request.
     */
    private long mMemoryLeakInterval = 5000;
    private Thread mThread;

    public ComponentLeakDetector(Scene scene) {
        scene.getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {

            @Override
            public void onComponentRemoved(Component component, Component oldParent) {
                // Each removed component is tracked; one that is later re-added is filtered out at
                // check time because its parent is not null.
                ComponentLeakDetector.this.add(component);
            }

            @Override
            public void onComponentAdded(Component component, Component newParent) {
            }
        });
    }

    @Override
    protected void finalize() {
        try {
            close();
        } finally {
            try {
                super.finalize();
            } catch(Throwable t) {
                // Ignore
            }
        }
    }

    public void start() {
        mThread = new Thread(new LiveObjectsCounter());
        mThread.start();
    }

    public void close() {
        mThread.interrupt();
    }

    public void setMemoryLeakInterval(long millis) {
        mMemoryLeakInterval = millis;
    }

    public void add(Object object) {
        mLiveObjects.add(new LiveObject(object));
    }

    /**
     * Holding the object weakly lets it be collected; get() returning null then means it was
     * freed.
     */
    protected static class LiveObject extends WeakReference<Object> {
        @SuppressWarnings("unused")
		private long mCreationTime;

        public LiveObject(Object r) {
            super(r);
            mCreationTime = SystemClock.uptimeMillis();
        }
    }

    private class LiveObjectsCounter implements Runnable {
        @Override
        public void run() {
            while(true) {
                try {
                    // An interrupt during either sleep ends run(), which is how close() stops the
                    // thread.
                    Thread.sleep(mMemoryLeakInterval / 2);
                } catch(InterruptedException e1) {
                    // End of thread
                    return;
                }

                Runtime.getRuntime().gc();
                try {
                    Thread.sleep(mMemoryLeakInterval / 2);
                } catch(InterruptedException e) {
                    // End of thread
                    return;
                }
                Runtime.getRuntime().gc();
                // size() is read again on each iteration because add() may append entries
                // concurrently.
                for(int i = 0; i < mLiveObjects.size(); i++) {
                    Object o = mLiveObjects.get(i).get();
                    if(o != null) {
                        if(o instanceof Component) {
                            // A component that has a parent is back in a hierarchy, so it is not
                            // reported.
                            if(((Component)o).getParent() == null) {
                                Logx.Short.w("Live object: " + o);
                            }
                        }
                        else {
                            Logx.Short.w("Live object: " + o);
                        }
                    }
                }
            }
        }
    }
}
