package com.velnenor.flix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FlixUtilTest {

    @Test
    public void bitmapCacheLoadOfUndecodableResourceReturnsNull() {
        BitmapCache cache = new BitmapCache(1024) {
            @Override
            protected Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
                return null;
            }
        };
        assertNull(cache.load(RuntimeEnvironment.getApplication().getResources(), 1));
    }

    @Test
    public void schedulerFindsNoTaskForAnUnknownName() {
        Scheduler scheduler = new Scheduler();
        assertNull(scheduler.getTask("none"));
        assertNull(scheduler.getTasks("none"));
    }

    @Test
    public void shuffleOfASubRangeLeavesTheRestInPlace() {
        int[] a = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        Random random = new Random(1);
        for (int i = 0; i < 20; i++) {
            Utils.shuffle(a, 5, 5, random);
        }
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, Arrays.copyOf(a, 5));
    }

    @Test
    public void animationListenerMayRemoveItselfWhenFinished() {
        Animation animation = new Animation(100) {
            @Override
            public void onUpdate(float value, float delta) {
            }
        };
        final boolean[] secondFinished = new boolean[1];
        animation.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation a) {
                a.removeListener(this);
            }
        });
        animation.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation a) {
                secondFinished[0] = true;
            }
        });
        animation.onUpdate(0);
        animation.onUpdate(100);
        animation.onUpdate(116);
        assertTrue(secondFinished[0]);
    }

    @Test
    public void workerTaskCanceledWhileQueuedGetsOnCancel() {
        final List<String> calls = new ArrayList<String>();
        Worker worker = new Worker();
        Worker.Task running = new Worker.Task() {
            @Override
            public void onExecute() {
            }
        };
        Worker.Task queued = new Worker.Task() {
            @Override
            public void onExecute() {
                calls.add("execute");
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        };
        worker.postOnMainThread(running);
        worker.postOnMainThread(queued);
        worker.cancel(queued);

        ShadowLooper.idleMainLooper();
        assertEquals("[cancel]", calls.toString());
        worker.close();
    }
}
