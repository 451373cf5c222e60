package com.velnenor.flix.test;

import com.velnenor.flix.components.Component;

/**
 * A plain Android view that stands for a component of the scene, so that view based test tools
 * can find and inspect the component.
 */
public interface TestProxy {
    /**
     * Called when the proxy is set up for the given component.
     */
    void onAddedForComponent(Component component);

    /**
     * @return the component this proxy stands for.
     */
    Component getComponent();
}
