/*
 * Stands in as a map delegate that draws nothing: every interface method is empty, and
 * addLocationMarker returns null. Its only behaviour is to post the loaded listener's callback
 * through a Handler, so callers go through the same load-then-use sequence as with a real map.
 */
package com.velnenor.lifelog.ui.map;

import android.location.Location;
import android.os.Handler;

import com.velnenor.lifelog.mapcompatibility.api.MapLoadedListener;

import java.util.List;
import java.util.Map;

/**
 * A dummy map delegate
 *
 */
public class EmptyDelegate implements MapDelegate {
    /**
     * Constructor of EmptyDelegate
     * @param listener MapLoadedListener to be called after the object is created
     */
    /*package*/EmptyDelegate(final MapLoadedListener listener) {
        // Report the map as loaded asynchronously, after construction has returned
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // This runs on the Looper of the thread that built the object, because new
                // Handler() binds to it, so that thread must have a Looper.
                listener.onMapLoaded();
            }
        });
    }

    @Override
    public void clear() {
    }

    @Override
    public void addPolyLine(List<String> polyLine, int width, int color) {
    }

    @Override
    public void setUpClickListener(Map<String, MapLocationType> locationTypes,
            InfoWindowClickCallback clickCallback) {
    }

    @Override
    public void initCamera(Handler handler, Location currentLocation, float zoomPitch) {
    }

    @Override
    public void updateViewPoint(Handler handler, String currentLocation, float zoomPitch,
            int cameraAnimationDuration) {
    }

    @Override
    public void setAllGesturesEnabled(boolean enabled) {
    }

    @Override
    public String addLocationMarker(MapLocationType locationType, boolean isDefault, float anchor) {
        // Unlike the Google delegate, which returns an empty string when no marker exists, this
        // returns null, so code using the result should allow for null.
        return null;
    }

    @Override
    public void addDefaultMarker(String location, String title) {
    }

    @Override
    public void setScreenSize(int width, int height) {
    }
}
