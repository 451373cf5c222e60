// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap: keeps the markers,
// lines, camera, map type and padding it is given, projects them with Web Mercator onto the view
// of its MapFragment (256 pixels span the world at zoom 0), and turns taps on that view into the
// marker, line, info window and map click callbacks. Camera animations end after their duration on
// the main thread; a new camera move cancels a running one.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final double TILE_SIZE = 256;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** How close to a marker or a line, in pixels, a tap must land to hit it. */
    private static final float TOUCH_SLOP = 24f;

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mNextId;
    private int mMapType = MAP_TYPE_NORMAL;
    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;
    private int mWidth;
    private int mHeight;
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = MIN_ZOOM;
    private Marker mInfoWindowMarker;
    private Runnable mPendingAnimation;
    private CancelableCallback mPendingCallback;
    private View mView;

    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnPolylineClickListener mOnPolylineClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    GoogleMap() {
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextId++, options, mMarkers);
        mMarkers.add(marker);
        invalidate();
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + mNextId++, options, mPolylines);
        mPolylines.add(polyline);
        invalidate();
        return polyline;
    }

    /** Removes every marker and line. */
    public final void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mInfoWindowMarker = null;
        invalidate();
    }

    public final void moveCamera(CameraUpdate update) {
        cancelAnimation();
        apply(update);
    }

    public final void animateCamera(CameraUpdate update) {
        // In this stub the move happens whole on the next pass of the main looper. Play services
        // animates it over a default duration.
        animateCamera(update, 0, null);
    }

    public final void animateCamera(final CameraUpdate update, int durationMs,
            final CancelableCallback callback) {
        cancelAnimation();
        mPendingCallback = callback;
        mPendingAnimation = new Runnable() {
            @Override
            public void run() {
                mPendingAnimation = null;
                mPendingCallback = null;
                apply(update);
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
        // A duration of zero or less is clamped to an immediate post here. Play services throws
        // IllegalArgumentException when the duration is not strictly positive.
        mHandler.postDelayed(mPendingAnimation, Math.max(0, durationMs));
    }

    private void cancelAnimation() {
        if (mPendingAnimation != null) {
            mHandler.removeCallbacks(mPendingAnimation);
            mPendingAnimation = null;
            CancelableCallback callback = mPendingCallback;
            mPendingCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    private void apply(CameraUpdate update) {
        if (update.mBounds != null) {
            LatLngBounds bounds = update.mBounds;
            mTarget = bounds.getCenter();
            // A view not yet laid out counts as one tile here. Play services throws
            // IllegalStateException for a bounds update before the map has a size.
            double width = Math.max(1, mapWidth() - 2 * update.mPadding);
            double height = Math.max(1, mapHeight() - 2 * update.mPadding);
            double east = bounds.northeast.longitude;
            if (east < bounds.southwest.longitude) {
                east += 360;
            }
            double spanX = (east - bounds.southwest.longitude) / 360 * TILE_SIZE;
            double spanY = Math.abs(worldY(bounds.southwest.latitude)
                    - worldY(bounds.northeast.latitude)) * TILE_SIZE;
            double zoom = MAX_ZOOM;
            if (spanX > 0) {
                zoom = Math.min(zoom, log2(width / spanX));
            }
            if (spanY > 0) {
                zoom = Math.min(zoom, log2(height / spanY));
            }
            mZoom = clampZoom((float) zoom);
        } else {
            mTarget = update.mTarget;
            if (!Float.isNaN(update.mZoom)) {
                mZoom = clampZoom(update.mZoom);
            }
        }
        invalidate();
    }

    public final void setMapType(int type) {
        mMapType = type;
        invalidate();
    }

    public final int getMapType() {
        return mMapType;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
        invalidate();
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    public final Projection getProjection() {
        return new Projection(this);
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public final void setOnPolylineClickListener(OnPolylineClickListener listener) {
        mOnPolylineClickListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    // ---- used by the MapFragment's view ----

    void attach(View view) {
        mView = view;
    }

    void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    List<Marker> markers() {
        return mMarkers;
    }

    List<Polyline> polylines() {
        return mPolylines;
    }

    Marker infoWindowMarker() {
        return mInfoWindowMarker;
    }

    /** The view of the marker's info window from the adapter, or null for the default window. */
    View infoWindowView(Marker marker) {
        if (mInfoWindowAdapter == null) {
            return null;
        }
        View view = mInfoWindowAdapter.getInfoWindow(marker);
        return view != null ? view : mInfoWindowAdapter.getInfoContents(marker);
    }

    /**
     * A tap at a point of the view. A second tap on the marker whose info window is shown clicks
     * the info window; a tap on a marker the listener does not consume shows its info window
     * (when it has a title); then clickable lines, then the map itself.
     */
    void onTap(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null) {
            // Here a tap on the marker itself counts as a click on its info window. In Play
            // services a tap on the marker goes to the marker click listener, and only a tap on
            // the drawn window reaches the info window listener.
            if (marker == mInfoWindowMarker) {
                if (mOnInfoWindowClickListener != null) {
                    mOnInfoWindowClickListener.onInfoWindowClick(marker);
                }
                return;
            }
            if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
                return;
            }
            // When the listener does not consume the click, Play services also moves the camera to
            // the marker; this stub only shows the info window and leaves the camera where it is.
            mInfoWindowMarker = marker.getTitle() != null ? marker : null;
            invalidate();
            return;
        }
        mInfoWindowMarker = null;
        invalidate();
        Polyline polyline = polylineAt(x, y);
        if (polyline != null) {
            if (mOnPolylineClickListener != null) {
                mOnPolylineClickListener.onPolylineClick(polyline);
            }
            return;
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    private Marker markerAt(float x, float y) {
        Marker hit = null;
        double best = TOUCH_SLOP;
        for (Marker marker : mMarkers) {
            float[] point = toScreen(marker.getPosition());
            double distance = Math.hypot(point[0] - x, point[1] - y);
            if (distance <= best) {
                best = distance;
                hit = marker;
            }
        }
        return hit;
    }

    private Polyline polylineAt(float x, float y) {
        // The line drawn last is on top.
        for (int i = mPolylines.size() - 1; i >= 0; i--) {
            Polyline polyline = mPolylines.get(i);
            if (!polyline.isClickable()) {
                continue;
            }
            List<LatLng> points = polyline.getPoints();
            double slop = Math.max(TOUCH_SLOP, polyline.getWidth() / 2);
            for (int p = 0; p < points.size(); p++) {
                float[] a = toScreen(points.get(p));
                float[] b = p + 1 < points.size() ? toScreen(points.get(p + 1)) : a;
                if (distanceToSegment(x, y, a, b) <= slop) {
                    return polyline;
                }
            }
        }
        return null;
    }

    private static double distanceToSegment(float x, float y, float[] a, float[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0
                : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / lengthSquared));
        return Math.hypot(a[0] + t * dx - x, a[1] + t * dy - y);
    }

    /** The point of the view that shows the given place. */
    float[] toScreen(LatLng latLng) {
        double scale = TILE_SIZE * Math.pow(2, mZoom);
        double dx = (worldX(latLng.longitude) - worldX(mTarget.longitude));
        if (dx > 0.5) {
            dx -= 1;
        } else if (dx < -0.5) {
            dx += 1;
        }
        double dy = worldY(latLng.latitude) - worldY(mTarget.latitude);
        return new float[] {(float) (centerX() + dx * scale), (float) (centerY() + dy * scale)};
    }

    private LatLng fromScreen(float x, float y) {
        double scale = TILE_SIZE * Math.pow(2, mZoom);
        double wx = worldX(mTarget.longitude) + (x - centerX()) / scale;
        double wy = worldY(mTarget.latitude) + (y - centerY()) / scale;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(lat, wx * 360 - 180);
    }

    /** The box the view shows; all corners 0 while the view has no size. */
    LatLngBounds visibleBounds() {
        if (mWidth <= 0 || mHeight <= 0) {
            return new LatLngBounds(new LatLng(0, 0), new LatLng(0, 0));
        }
        LatLng southwest = fromScreen(mPaddingLeft, mHeight - mPaddingBottom);
        LatLng northeast = fromScreen(mWidth - mPaddingRight, mPaddingTop);
        return new LatLngBounds(southwest, northeast);
    }

    private double centerX() {
        return mPaddingLeft + mapWidth() / 2.0;
    }

    private double centerY() {
        return mPaddingTop + mapHeight() / 2.0;
    }

    /** The width inside the padding; a view not yet measured counts as one tile. */
    private int mapWidth() {
        return (mWidth > 0 ? mWidth : (int) TILE_SIZE) - mPaddingLeft - mPaddingRight;
    }

    private int mapHeight() {
        return (mHeight > 0 ? mHeight : (int) TILE_SIZE) - mPaddingTop - mPaddingBottom;
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private void invalidate() {
        if (mView != null) {
            mView.postInvalidate();
        }
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
