// Stand-in for Google Play services' com.google.android.gms.maps.MapFragment: a framework fragment
// holding one GoogleMap. Its view draws the map's lines and markers (no map tiles: the map type
// only sets the background) and the shown info window, and hands taps to the map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /** The callback gets the map on the main thread, after the current work there. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // The callback is always posted, never run within this call, and the calling thread is not
        // checked.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        MapSurface view = new MapSurface(inflater.getContext(), mMap);
        mMap.attach(view);
        return view;
    }

    private static final class MapSurface extends View {
        private static final float MARKER_RADIUS = 12f;
        private final GoogleMap mMap;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float mDownX;
        private float mDownY;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            mMap = map;
            setClickable(true);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            mMap.setSize(w, h);
        }

        /**
         * Only a short tap is handled, with no panning or zooming whatever the gesture settings,
         * unlike Google Maps, whose gestures move the camera.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownX = event.getX();
                mDownY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) < 24) {
                mMap.onTap(event.getX(), event.getY());
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE
                    ? Color.rgb(60, 80, 60) : Color.rgb(235, 232, 225));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            for (Polyline polyline : mMap.polylines()) {
                List<LatLng> points = polyline.getPoints();
                Path path = new Path();
                for (int i = 0; i < points.size(); i++) {
                    float[] p = mMap.toScreen(points.get(i));
                    if (i == 0) {
                        path.moveTo(p[0], p[1]);
                    } else {
                        path.lineTo(p[0], p[1]);
                    }
                }
                mPaint.setColor(polyline.getColor());
                mPaint.setStrokeWidth(polyline.getWidth());
                canvas.drawPath(path, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(219, 68, 55));
            // Every marker is the same red circle centred on its position, and its icon and anchor
            // are ignored, unlike Google Maps, which draws the icon placed by its anchor.
            for (Marker marker : mMap.markers()) {
                float[] p = mMap.toScreen(marker.getPosition());
                canvas.drawCircle(p[0], p[1], MARKER_RADIUS, mPaint);
            }
            Marker shown = mMap.infoWindowMarker();
            if (shown != null) {
                drawInfoWindow(canvas, shown);
            }
        }

        private void drawInfoWindow(Canvas canvas, Marker marker) {
            float[] p = mMap.toScreen(marker.getPosition());
            View window = mMap.infoWindowView(marker);
            if (window != null) {
                window.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
                canvas.save();
                canvas.translate(p[0] - window.getMeasuredWidth() / 2f,
                        p[1] - MARKER_RADIUS - window.getMeasuredHeight());
                window.draw(canvas);
                canvas.restore();
            } else {
                mPaint.setColor(Color.BLACK);
                mPaint.setTextSize(32f);
                mPaint.setTextAlign(Paint.Align.CENTER);
                // With no adapter view, only the title is written as bare text, while the Google
                // Maps default window is a bubble holding title and snippet.
                canvas.drawText(marker.getTitle(), p[0], p[1] - 2 * MARKER_RADIUS, mPaint);
            }
        }
    }
}
