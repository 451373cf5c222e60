/*
 * Stands in as the map delegate when no map can be shown: every drawing, camera and gesture call
 * returns without effect. The load listener is still notified, so callers can run the same startup
 * sequence as with a real map.
 */
package com.velnenor.lifelog.mapcompability;

import android.location.Location;
import android.os.Handler;

import com.velnenor.lifelog.mapcompatibility.api.InfoWindowClickCallback;
import com.velnenor.lifelog.mapcompatibility.api.MapDelegate;
import com.velnenor.lifelog.mapcompatibility.api.MapLoadedListener;
import com.velnenor.lifelog.mapcompatibility.api.MapLocationType;

import java.util.List;
import java.util.Map;

/**
 * Empty delegate to be used when no GooglePlayService is available.
 */
public class EmptyDelegate implements MapDelegate {

    EmptyDelegate(final MapLoadedListener listener) {
        // new Handler() binds to the looper of the constructing thread, so that thread must have
        // one. Posting defers onMapLoaded until after the constructor has returned and the caller
        // holds the delegate.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listener.onMapLoaded();
            }
        });
    }
    @Override
    public void clear() {
    }

    @Override
    public void setScreenSize(int width, int height) {
    }

    @Override
    public void addPolyLine(List<String> polyLine, int lineWidth, int lineColor) {
    }

    @Override
    public void setUpClickListener(Map<String, MapLocationType> placeInfoList,
            InfoWindowClickCallback clickCallback) {
    }

    @Override
    public void initCamera(Handler handler, Location initLocation, float mapDistance) {
    }

    @Override
    public void updateViewPoint(Handler uiHandler, String locationToJump, float mapDistance,
            int cameraAnimationDuration) {
    }

    @Override
    public void setAllGesturesEnabled(boolean enabled) {
    }

    @Override
    public String addLocationMarker(MapLocationType placeInfo, boolean useSimpleIcon,
            float markerIconPositionRatio) {
        // Returns null rather than a title, so callers must allow for null.
        return null;
    }

    @Override
    public void addDefaultMarker(String location, String title) {
    }
}
