/*
 * Helpers for the places tests. waitFor polls a condition while draining the main looper, and
 * layout forces an exact 1080 by 1920 measure and layout. texts and viewWithText walk a view tree
 * depth first and prune every subtree whose root is not VISIBLE. The walkers never lay anything
 * out themselves, so callers run layout first when list rows must be bound.
 */
package com.velnenor.lifelog.ui.places;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Waiting for the screens' background tasks, and reading what a view tree shows. */
final class PlacesTestSupport {

    /**
     * Private constructor: the class holds only static helpers.
     */
    private PlacesTestSupport() {
    }

    /** Runs the main looper until the condition holds (the app's tasks run on their own threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 polls with a 10 ms sleep each, which is roughly five seconds plus looper
        // work before the AssertionError.
        for (int i = 0; i < 500; i++) {
            // The looper is drained before each check, so results posted back from background
            // threads are visible to the condition.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    /** Lays the view out at a phone's size, so that lists bind their rows. */
    static void layout(View view) {
        // EXACTLY specs fix the size whatever the views' layout params ask for, and layout then
        // places the root at the origin.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The texts of the visible text views below the view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The first visible view below the root showing the text. */
    static View viewWithText(View root, String text) {
        // An invisible or gone view hides its whole subtree, so nothing below it can match.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match compares the full text after toString, not a substring.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are searched in order and depth first; the first hit is returned.
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        // The same pruning as viewWithText, so texts of hidden subtrees are never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Any TextView subclass counts, and its text is added before its children, which keeps
            // the list in depth-first order.
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
