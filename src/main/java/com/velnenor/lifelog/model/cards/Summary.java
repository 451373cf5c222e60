/*
 * Pairs a card component with an id. Equality and hashing use only the id, so summaries with the
 * same id count as one in sets and maps even when their components differ.
 */
package com.velnenor.lifelog.model.cards;

import java.util.Objects;

/**
 * Class that combines a component and the card id of it.
 */
public class Summary {

    private final Component mComponent;

    private final String mId;

    public Summary(Component component, String id) {
        this.mComponent = component;
        this.mId = id;
    }

    public Component getComponent() {
        return mComponent;
    }

    public String getId() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires exactly the same class, so a subclass instance never equals a Summary.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Summary summary = (Summary) o;
        // Objects.equals treats two null ids as equal.
        return Objects.equals(mId, summary.mId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId);
    }

}
