// Stand-in for Google Maps (not Google's SDK): the map's view; draws the markers, pans on drag and shows info windows.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

class MapView extends FrameLayout {
    private static final int DEFAULT_ICON_SIZE = 48; // px, when a marker's icon cannot be decoded

    private final GoogleMap map;
    private final int touchSlop;
    private final Map<Integer, Bitmap> icons = new HashMap<Integer, Bitmap>();
    private float downX, downY, lastX, lastY;
    private boolean dragging;
    private Marker infoMarker;
    private View infoWindow;

    MapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    /** A new size shows a new region, so the camera listener hears of it. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.notifyCameraChange();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeInfoWindow();
    }

    /** The info window is only a picture on the map: every touch goes to the map itself. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        // Only one-finger drags and taps are handled here, with no pinch, double tap or fling, so
        // zoom changes only through camera updates, unlike the Maps SDK's gestures.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    pan(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    pan(x, y);
                    dragging = false;
                    map.notifyCameraChange();
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.hypot(x - downX, y - downY) <= touchSlop) {
                    tap(x, y);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** Moves the camera so the point under (lastX, lastY) ends up under (x, y). */
    private void pan(float x, float y) {
        Projection projection = map.getProjection();
        map.setCamera(new CameraPosition(
                projection.fromPixels(getWidth() / 2.0 + lastX - x, getHeight() / 2.0 + lastY - y), map.camera.zoom));
        lastX = x;
        lastY = y;
    }

    private void tap(float x, float y) {
        if (infoWindow != null && x >= infoWindow.getLeft() && x < infoWindow.getRight()
                && y >= infoWindow.getTop() && y < infoWindow.getBottom()) {
            if (map.infoWindowClickListener != null) {
                map.infoWindowClickListener.onInfoWindowClick(infoMarker);
            }
            return;
        }
        Projection projection = map.getProjection();
        Marker hit = null;
        for (Marker marker : map.markers) { // the last one drawn is on top
            if (iconRect(marker, projection).contains(x, y)) {
                hit = marker;
            }
        }
        hideInfoWindow();
        if (hit != null) {
            // The camera stays put here, while by default the Maps SDK also centres the camera on
            // a tapped marker.
            showInfoWindow(hit);
        }
    }

    /**
     * adapter.getInfoWindow, or else adapter.getInfoContents in a white frame, placed with its
     * bottom centre on the top centre of the marker's icon. Nothing without an adapter.
     */
    private void showInfoWindow(Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        // With no adapter nothing shows here, while the Maps SDK draws its default window with the
        // marker's title.
        if (adapter == null) {
            return;
        }
        View window = adapter.getInfoWindow(marker);
        if (window == null) {
            View contents = adapter.getInfoContents(marker);
            if (contents == null) {
                return;
            }
            FrameLayout frame = new FrameLayout(getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.addView(contents, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            window = frame;
        }
        infoMarker = marker;
        infoWindow = window;
        addView(window, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        window.measure(unspecified, unspecified);
        placeInfoWindow();
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
            infoMarker = null;
        }
    }

    private void placeInfoWindow() {
        if (infoWindow == null) {
            return;
        }
        Point point = map.getProjection().toScreenLocation(infoMarker.getPosition());
        int width = infoWindow.getMeasuredWidth();
        int height = infoWindow.getMeasuredHeight();
        int left = point.x - width / 2;
        int top = (int) iconRect(infoMarker, map.getProjection()).top - height;
        infoWindow.layout(left, top, left + width, top + height);
    }

    void cameraMoved() {
        placeInfoWindow();
        invalidate();
    }

    void markerRemoved(Marker marker) {
        if (marker == infoMarker) {
            hideInfoWindow();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A flat colour is drawn in place of map tiles.
        canvas.drawColor(0xFFF2EFE9);
        Projection projection = map.getProjection();
        for (Marker marker : map.markers) {
            Bitmap icon = icon(marker);
            // A marker without a decodable icon is not drawn here, though taps still use a 48 px
            // square for it; the Maps SDK draws its default pin.
            if (icon != null) {
                RectF rect = iconRect(marker, projection);
                canvas.drawBitmap(icon, rect.left, rect.top, null);
            }
        }
    }

    /** The icon's rectangle, its bottom centre on the marker's screen point. */
    private RectF iconRect(Marker marker, Projection projection) {
        Point point = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = icon(marker);
        float width = icon != null ? icon.getWidth() : DEFAULT_ICON_SIZE;
        float height = icon != null ? icon.getHeight() : DEFAULT_ICON_SIZE;
        return new RectF(point.x - width / 2, point.y - height, point.x + width / 2, point.y);
    }

    /** The decoded icon, or null when the marker has none or it cannot be decoded. */
    private Bitmap icon(Marker marker) {
        BitmapDescriptor descriptor = marker.getIcon();
        if (descriptor == null || descriptor.getResourceId() == 0) {
            return null;
        }
        Integer id = descriptor.getResourceId();
        if (!icons.containsKey(id)) {
            icons.put(id, BitmapFactory.decodeResource(getResources(), id));
        }
        return icons.get(id);
    }
}
