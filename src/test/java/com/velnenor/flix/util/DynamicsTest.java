/*
 * Unit tests check the animation dynamics (spring, linear and friction), a task that wraps one,
 * and a keyed listener list. Each test calls update with times it chooses and checks the value,
 * delta or rest state that results. The run helper resets a dynamics and then steps it every 16
 * ms, so an outcome depends only on the step times passed in. The task test drives DynamicsTask by
 * hand through onAddedTo and onUpdate, and records each callback in a string it compares at the
 * end.
 */
package com.velnenor.flix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DynamicsTest {

    /** Updates every 16 ms, starting from time 0, for the given time. */
    private static void run(Dynamics dynamics, long millis) {
        dynamics.reset();
        for (long t = 0; t <= millis; t += 16) {
            dynamics.update(t);
        }
    }

    @Test
    public void springSettlesOnItsTarget() {
        SpringDynamics spring = new SpringDynamics();
        spring.setValue(0);
        spring.setTarget(100);
        spring.setAtRestTolerance(0.01f);
        run(spring, 100);
        // After about a tenth of a second the spring is still short of 100, so the check against
        // the 0.01 rest tolerance must fail.
        assertFalse(spring.isAtRest());

        run(spring, 3000);
        assertTrue(spring.isAtRest());
        assertEquals(100, spring.getValue(), 0.01f);
    }

    @Test
    public void underdampedSpringOvershootsBeforeResting() {
        // The test name calls this spring underdamped, and the check below requires a peak above
        // 1.2 for a target of 1, which is an overshoot of more than 20 %.
        SpringDynamics spring = new SpringDynamics(100, 0.3f);
        spring.setTarget(1);
        float max = 0;
        spring.reset();
        // The loop uses < 2000, so the last update is at 1984 ms.
        for (long t = 0; t < 2000; t += 16) {
            spring.update(t);
            max = Math.max(max, spring.getValue());
        }
        assertTrue("max " + max, max > 1.2f);
    }

    @Test
    public void linearMovesAtItsSpeedAndStopsExactlyOnTarget() {
        LinearDynamics linear = new LinearDynamics(4);
        linear.setTarget(1);
        linear.reset();
        linear.update(0);
        linear.update(128);
        // 4 units per second over 128 ms.
        assertEquals(0.512f, linear.getValue(), 1e-4f);
        // Delta equals the value because the previous update at 0 left the value at 0, so the
        // whole 0.512 was moved in this one step.
        assertEquals(0.512f, linear.getDelta(), 1e-4f);

        // Without a clamp, 1000 ms at 4 units per second would move 4 units, well past the target
        // of 1. The value must therefore stop at exactly 1, with zero tolerance, and be at rest.
        linear.update(1000);
        assertEquals(1f, linear.getValue(), 0f);
        assertTrue(linear.isAtRest());

        linear.setTarget(0);
        // Starting from the resting value 1, 64 ms at 4 units per second moves 0.256 back, which
        // gives 0.744.
        linear.update(1064);
        assertEquals(1f - 0.256f, linear.getValue(), 1e-4f);
    }

    @Test
    public void frictionTravelsVelocityOverFrictionAndRests() {
        FrictionDynamics friction = new FrictionDynamics(2);
        friction.setVelocity(1000);
        friction.setAtRestVelocity(1);
        // Ten seconds of 16 ms steps gives the velocity time to fall under the rest velocity of 1.
        run(friction, 10000);
        assertTrue(friction.isAtRest());
        // v0 / friction = 500, less the velocity left at rest (under 1 / 2).
        assertEquals(500, friction.getValue(), 0.5f);
    }

    @Test
    public void taskReportsValuesAndFinishesWhenResting() {
        final StringBuilder log = new StringBuilder();
        DynamicsTask<LinearDynamics> task = new DynamicsTask<LinearDynamics>(new LinearDynamics(10)) {
            @Override
            public void onUpdate(LinearDynamics dynamics, float value, float delta) {
                log.append(Math.round(value * 10)).append(' ');
            }

            @Override
            public void onFinish(LinearDynamics dynamics) {
                log.append("finish");
            }
        };
        task.getDynamics().setTarget(1);
        // The task is driven by hand: onAddedTo is called with no owner, then onUpdate is called
        // with explicit times starting at 1000.
        task.onAddedTo(null);
        assertTrue(task.onUpdate(1000));
        assertTrue(task.onUpdate(1050));
        assertFalse(task.onUpdate(1100));
        // At 10 units per second the first update logs 0, and 50 ms later the value is 0.5, logged
        // as 5 after scaling by 10 and rounding. At 1100 the value reaches 1, logged as 10. The
        // dynamics is then at rest, so onFinish appends "finish" and onUpdate returns false to end
        // the task.
        assertEquals("0 5 10 finish", log.toString());

        // Without finishing on rest the task stays.
        task.setFinishOnResting(false);
        // The dynamics is still at rest, yet the task now reports true, so the flag is read on
        // every update.
        assertTrue(task.onUpdate(1200));
    }

    @Test
    public void listenerListRemovesByKeyAndByListener() {
        ListenerList<Object, String> list = new ListenerList<Object, String>(2);
        list.add("a", "one");
        list.add(null, "two");
        list.add("a", "three");
        // removeByKey drops both entries keyed "a" and returns that count, 2. The null-keyed "two"
        // stays and moves to index 0.
        assertEquals(2, list.removeByKey("a"));
        assertEquals(1, list.size());
        assertEquals("two", list.get(0));
        assertTrue(list.remove("two"));
        // remove by listener reports whether it found a match, so a second removal of the same
        // listener returns false.
        assertFalse(list.remove("two"));
    }
}
