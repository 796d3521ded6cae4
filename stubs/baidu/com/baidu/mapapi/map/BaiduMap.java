// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap. Not the SDK: it draws nothing; it
// keeps the overlays added to it, the map status and type, and the map-click and status listeners
// set on it. Status updates apply at once and call the status listener (start, change, finish)
// right away. Gestures do not exist here: a test fires the map-click listener it reads back with
// the getter marked stand-in; the marker-click listener is not kept.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    static final float MIN_ZOOM = 3;
    static final float MAX_ZOOM = 21;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final MapView mapView;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private MapStatus mapStatus;
    private int mapType = MAP_TYPE_NORMAL;
    private OnMapClickListener onMapClickListener;
    private OnMapStatusChangeListener onMapStatusChangeListener;

    BaiduMap(MapView mapView, MapStatus status) {
        this.mapView = mapView;
        this.mapStatus = status;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    /** Removes every overlay. */
    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public void setMapStatus(MapStatusUpdate update) {
        applyStatus(update);
    }

    /** Applied at once, like setMapStatus (there is no animation). */
    public void animateMapStatus(MapStatusUpdate update) {
        applyStatus(update);
    }

    private void applyStatus(MapStatusUpdate update) {
        OnMapStatusChangeListener listener = onMapStatusChangeListener;
        if (listener != null) {
            listener.onMapStatusChangeStart(mapStatus);
        }
        MapStatus status = update.apply(mapStatus, width(), height());
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, status.zoom));
        mapStatus = new MapStatus(status.target, zoom, status.overlook);
        if (listener != null) {
            listener.onMapStatusChange(mapStatus);
            listener.onMapStatusChangeFinish(mapStatus);
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        onMapStatusChangeListener = listener;
    }

    /** Stand-in only (not an SDK member): the overlays on the map, in the order they were added. */
    public List<Overlay> getOverlays() {
        return new ArrayList<Overlay>(overlays);
    }

    /** Stand-in only (not an SDK member). */
    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }

    /** Width of the map view in pixels; the screen's while the view is not laid out. */
    int width() {
        int width = mapView.getWidth();
        return width > 0 ? width : mapView.getResources().getDisplayMetrics().widthPixels;
    }

    /** Height of the map view in pixels; the screen's while the view is not laid out. */
    int height() {
        int height = mapView.getHeight();
        return height > 0 ? height : mapView.getResources().getDisplayMetrics().heightPixels;
    }
}
