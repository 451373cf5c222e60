/*
 * Subclasses Component without adding behaviour; its constructor only forwards the scene.
 */
package com.velnenor.flix.components;

/**
 * A plain container component; it draws nothing of its own, only its children.
 */
public class Group extends Component {

    public Group(Scene scene) {
        super(scene);
    }
}
