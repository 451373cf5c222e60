/*
 * Overrides the StateButton factory hook to build an AccessibleButton, and exposes listener
 * registration for that button.
 */
package com.velnenor.flix.components.accessibility;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.StateButton;

/**
 * A {@link StateButton} whose internal button is an {@link AccessibleButton}, so it can be
 * described, announced and reached with keyboard navigation.
 */
public class AccessibleStateButton extends StateButton {

    public AccessibleStateButton(Scene scene) {
        super(scene);
    }

    @Override
    protected Button createInternalButton(Scene scene) {
        return new AccessibleButton(scene);
    }

    /**
     * The cast expects mButton to be the AccessibleButton made by createInternalButton.
     */
    public void addButtonListener(AccessibleButtonListener listener) {
        ((AccessibleButton) mButton).addButtonListener(listener);
    }

    public void removeButtonListener(AccessibleButtonListener listener) {
        ((AccessibleButton) mButton).removeButtonListener(listener);
    }
}
