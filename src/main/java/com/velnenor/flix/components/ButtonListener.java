/*
 * Declares the press, release, click, long-press, drag and hover callbacks that a Button reports
 * to its listeners, with Adapter as an empty base to extend.
 */
package com.velnenor.flix.components;

/**
 * Callbacks of a {@link Button}. The coordinates are local to the button.
 */
public interface ButtonListener {

    void onPress(Button button, float x, float y);

    void onRelease(Button button, float x, float y);

    void onClick(Button button, float x, float y);

    void onLongPress(Button button, float x, float y);

    void onDrag(Button button, float x, float y);

    /**
     * The hover callbacks carry only the button, no position.
     */
    void onHoverEnter(Button button);

    void onHoverExit(Button button);

    /**
     * Empty implementations, to override the needed callbacks only.
     */
    class Adapter implements ButtonListener {
        @Override public void onPress(Button button, float x, float y) { }
        @Override public void onRelease(Button button, float x, float y) { }
        @Override public void onClick(Button button, float x, float y) { }
        @Override public void onLongPress(Button button, float x, float y) { }
        @Override public void onDrag(Button button, float x, float y) { }
        @Override public void onHoverEnter(Button button) { }
        @Override public void onHoverExit(Button button) { }
    }
}
