package com.velnenor.flix.debug;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

import java.util.ArrayList;

/**
 * Used to automatically position ComponentOverlays in a column.
 * You can add child overlays and they will be stacked vertically,
 * centered around the list's position.
 */
public class DebugComponentOverlayList extends Scene.ComponentOverlay {
    private ArrayList<Scene.ComponentOverlay> mOverlays;
    private Component mList;

    /**
     * Sets up the overlay list, which will be a component overlay, which you
     * can add to scene. It will list all passed overlays in a column, that is
     * centered in x and y.
     *
     * @param scene The scene the overlays will be added to.
     */
    public DebugComponentOverlayList(Scene scene) {
        mOverlays = new ArrayList<Scene.ComponentOverlay>(6);
        mList = new Component(scene);
        super.setComponent(mList);
    }

    /**
     * Add an overlay. The overlay you want to add will get a position below the
     * previous overlays.
     *
     * @param overlay The overlay that needs a Component to be added to the
     *            list.
     */
    public void addOverlay(Scene.ComponentOverlay overlay) {
        // An overlay without a component has nothing to stack, so it is rejected before anything
        // is added to mList or mOverlays.
        if (overlay.getComponent() == null) {
            throw new IllegalStateException("ComponentOverlay must have a Component.");
        }
        mList.addChild(overlay.getComponent());
        mOverlays.add(overlay);

        // Every add lays out all rows again, because a new row changes the total height and so the
        // starting y of every row.
        layoutOverlays();
    }

    /**
     * Stacks all overlays vertically, centered around the total height of the overlays.
     */
    private void layoutOverlays() {
        int nbrRows = mOverlays.size();
        float height = 0;
        for (int i = 0; i < nbrRows; i++) {
            height += mOverlays.get(i).getComponent().getHeight();
        }
        // The first row starts half the total height above the list's origin, which centers the
        // column vertically; e.g. heights 20 and 40 give y = -30 and y = 10.
        float y = -height / 2;

        for (int i = 0; i < nbrRows; i++) {
            Component component = mOverlays.get(i).getComponent();
            component.setPosition(0, y, 0.5f, 0.0f);
            y += component.getHeight();
        }
    }
}
