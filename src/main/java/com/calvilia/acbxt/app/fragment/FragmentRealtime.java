/*
 * Displays one tracked terminal on a map together with the user's own position, the terminal's
 * trace line, pushed event markers and a Bluetooth proximity search. onActivityCreated builds four
 * helpers, each holding one concern: ViewOperation for the injected controls and info panel,
 * OverlayOperation for map overlays, MyLocationOperation for the location client and
 * BlueToothOperation for discovery broadcasts. The helpers reach each other through the fragment's
 * fields and share the inherited terminal and baiduMap. ViewOperation is built before
 * OverlayOperation because the map listeners it registers call back into viewOperation. Server
 * requests finish in HttpCallback subclasses that update the cache and controls, and settings
 * screens return through onActivityResult.
 */
package com.calvilia.acbxt.app.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.calvilia.acbxt.Constants;
import com.calvilia.acbxt.R;
import com.calvilia.acbxt.app.AppMainInfo;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.dialog.AlertDialog;
import com.calvilia.acbxt.dialog.AppGuidDialog;
import com.calvilia.acbxt.dialog.BluetoothGuidDialg;
import com.calvilia.acbxt.dialog.ConfirmDialog;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.request.GeocodeRequest;
import com.calvilia.acbxt.net.request.TerminalLocateRequest;
import com.calvilia.acbxt.net.request.TerminalSearchRequest;
import com.calvilia.acbxt.net.request.TerminalTrackRequest;
import com.calvilia.acbxt.net.result.GeocodeResult;
import com.calvilia.acbxt.service.entity.S5Res;
import com.calvilia.acbxt.utils.SoundManager;
import com.calvilia.acbxt.view.BluetoothView;
import com.calvilia.acbxt.view.RotateImageView;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@InjectContentView(layout = R.layout.view_realtime)
public class FragmentRealtime extends FragmentMap {

    /**
     * Request codes that tell onActivityResult which settings screen the user is returning from.
     */
    private static final int REQUEST_ENABLE_BT = 0;
    private static final int REQUEST_ENABLE_GPS = 1;

    private ViewOperation viewOperation;
    private MyLocationOperation myLocationOperation;
    private OverlayOperation overlayOperation;
    private BlueToothOperation blueToothOperation;

    /**
     * Set in onPause and read by stopTrace, which uses the pause length to decide whether tracing
     * survives the pause.
     */
    private boolean hasPause = false;
    private long pauseTime;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.menu_realtime);
        viewOperation = new ViewOperation(getView());
        overlayOperation = new OverlayOperation(baiduMap);
        myLocationOperation = new MyLocationOperation();
        blueToothOperation = new BlueToothOperation(getView());

        // Runs the first-use guide when the cache flag asks for it; the guide takes over the
        // locate and Bluetooth controls until it is dismissed.
        if (CacheHelper.getInstance(appMain).isShowLogin()) {
            viewOperation.showGuid();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Own-location tracking is restored from the persisted flag, so a user who left it on gets
        // it back on every resume.
        if (CacheHelper.getInstance(appMain).isShowLocate()) {
            viewOperation.setLocateViewSelected(true);
            myLocationOperation.startLocate();
        } else {
            viewOperation.setLocateViewSelected(false);
        }

        // The receiver is registered only while resumed and unregistered in onPause, so register
        // and unregister calls stay paired.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        appMain.registerReceiver(blueToothOperation, filter);

        stopTrace();
    }

    @Override
    public void onPause() {
        super.onPause();
        hasPause = true;
        pauseTime = System.currentTimeMillis();
        myLocationOperation.stopLocate();
        blueToothOperation.stop();
        appMain.unregisterReceiver(blueToothOperation);
    }

    /**
     * Ends all tracing when the fragment was paused for more than ten minutes (600000 ms). For
     * example, a 12 minute pause gives 720000 ms, which exceeds the limit, so traces are stopped
     * in the cache, the track control is deselected and the polyline is hidden. With no terminal,
     * hasPause stays set until a later call finds one.
     */
    public void stopTrace() {
        if (terminal != null && hasPause) {
            hasPause = false;
            // A pause of up to ten minutes clears the flag and leaves tracing untouched.
            if ((System.currentTimeMillis() - pauseTime) <= 10 * 60 * 1000) {
                return;
            }
            CacheHelper.getInstance(appMain).stopTerminalAllTrace();
            viewOperation.setTrackViewSelected(false);
            overlayOperation.dismissPolyline();
        }
    }

    public void onPush(S5Res response) {
        overlayOperation.showPushMarker(response);
    }

    /**
     * Returns true when the point lies outside the visible map area, not inside it. When the info
     * panel is open its height is taken off the bottom edge: with a 1000 px tall view and a 300 px
     * panel, y = 800 counts as outside.
     */
    private boolean isPointInVisible(Point point) {
        return point.x < 0 || point.x > getView().getMeasuredWidth() || point.y < 0
                || point.y > getView().getMeasuredHeight()
                        - (viewOperation.isInfoShowing() ? viewOperation.getInfoHeight() : 0);
    }

    @Override
    public void onUpdate(Terminal terminal, boolean isSwitch) {
        super.onUpdate(terminal, isSwitch);
        if (terminal.isAvailablePoint()) {
            // isShowing is true when the marker was hidden before this update, meaning the
            // terminal has just gained a valid point. That first appearance frames the map and
            // opens the info panel, the same as a switch.
            boolean isShowing = false;
            if (!overlayOperation.isTerminalMarkerShowing()) {
                isShowing = true;
            }
            overlayOperation.showTerminalMarker(terminal);
            if (isSwitch || isShowing) {
                overlayOperation.animateTerminal();
                viewOperation.updateLocateInfo(terminal);
                viewOperation.showInfo();
            } else {
                // On routine updates the panel is refreshed only when it already shows location
                // info, so an open push panel is not replaced.
                if (viewOperation.isInfoShowing() && viewOperation.getInfoType() == AppMainInfo.InfoType.Locate) {
                    viewOperation.updateLocateInfo(terminal);
                }
                // While tracing, the map re-centres only once the terminal has moved outside the
                // visible area, and it keeps the current zoom.
                if (terminal.isTrace && baiduMap.getProjection() != null) {
                    Point point = baiduMap.getProjection().toScreenLocation(terminal.getLatLng());
                    if (isPointInVisible(point)) {
                        overlayOperation.moveTerminalCenter();
                    }
                }
            }
        } else {
            showLongToast(R.string.alert_no_location);
            // dismissTerminalMarker clears the overlay's terminal, so the animateTerminal call
            // below frames only the user's own location, or does nothing when there is none.
            overlayOperation.dismissTerminalMarker();
            viewOperation.dismissInfo();
            if (isSwitch) {
                overlayOperation.animateTerminal();
                viewOperation.dismissInfo();
            } else {
                if (viewOperation.isInfoShowing() && viewOperation.getInfoType() == AppMainInfo.InfoType.Locate) {
                    viewOperation.dismissInfo();
                }
            }
        }

        if (isSwitch) {
            // A pushed marker and a running Bluetooth search belong to the previous terminal, so
            // both are cleared on a switch.
            overlayOperation.dismissPushMarker();
            blueToothOperation.stop();
        }

        viewOperation.setTrackViewSelected(terminal.isTrace);

        // The Bluetooth button is offered only when own location is on, the device has an adapter
        // and the terminal has a non-empty Bluetooth address.
        if (CacheHelper.getInstance(appMain).isShowLocate()
                && blueToothOperation.isSupportBlueTooth() && terminal.btMac.length() != 0) {
            viewOperation.setBluetoothViewVisibility(View.VISIBLE);
        } else {
            viewOperation.setBluetoothViewVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from location settings starts locating whatever the user chose there; network
        // fixes are also accepted by MyLocationOperation.
        if (requestCode == REQUEST_ENABLE_GPS) {
            viewOperation.startLocate();
        } else if (requestCode == REQUEST_ENABLE_BT) {
            // Returning from Bluetooth settings starts the search only if the adapter is now
            // enabled.
            if (blueToothOperation.isBlueToothEnabled()) {
                viewOperation.startBluetooth();
            }
        }
    }

    /**
     * Wraps the location client and keeps the latest own fix in latLng; a null latLng means no fix
     * has arrived since the last start.
     */
    class MyLocationOperation implements BDLocationListener {
        private LocationClient locationClient;
        private LatLng latLng;

        public MyLocationOperation() {
            locationClient = new LocationClient(appMain);
            // Fixes are delivered to onReceiveLocation in this object.
            locationClient.registerLocationListener(this);
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
            option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
            option.setScanSpan(3000);// 设置发起定位请求的间隔时间为3000ms
            locationClient.setLocOption(option);
        }

        public void startLocate() {
            locationClient.start();
            // Asks for a fix right away instead of waiting for the first scan interval.
            locationClient.requestLocation();
        }

        public void stopLocate() {
            // Clearing latLng makes the first fix after the next start count as a first fix again,
            // so the map is re-framed.
            latLng = null;
            locationClient.stop();
            overlayOperation.dismissMyLocation();
        }

        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Only GPS, network and offline fix types are accepted; any other result type is
            // ignored and leaves the previous fix in place.
            if (location != null
                    && (location.getLocType() == BDLocation.TypeGpsLocation
                            || location.getLocType() == BDLocation.TypeNetWorkLocation || location
                            .getLocType() == BDLocation.TypeOffLineLocation)) {

                boolean isFirst = false;
                if (latLng == null) {
                    isFirst = true;
                }

                latLng = new LatLng(location.getLatitude(), location.getLongitude());
                overlayOperation.showMyLocation(location);

                // On the first fix the map frames both the user and the terminal; showMyLocation
                // has already stored bdLocation, so animateTerminal sees both positions.
                if (isFirst) {
                    overlayOperation.animateTerminal();
                }
            }
        }
    }

    /**
     * Owns every map overlay and handles marker, map and camera events. All overlays are added
     * once in the constructor at (0,0) and hidden, and later calls only move, re-icon and toggle
     * them, never adding more.
     */
    class OverlayOperation implements BaiduMap.OnMarkerClickListener, BaiduMap.OnMapClickListener,
            BaiduMap.OnMapStatusChangeListener {

        private BaiduMap baiduMap;
        private Marker terminalMarker;
        private Marker myLocationMarker;
        private Circle terminalCircle;
        private Circle myLocationCircle;
        private Polyline polyline;
        private Marker pushMarker;

        /**
         * Latest own fix, shown terminal and shown push; bdLocation and terminal are null while
         * the matching overlay is hidden, and animateTerminal relies on that.
         */
        private BDLocation bdLocation;
        private Terminal terminal;
        private S5Res s5Res;

        public OverlayOperation(BaiduMap baiduMap) {
            this.baiduMap = baiduMap;
            this.baiduMap.setOnMarkerClickListener(this);
            this.baiduMap.setOnMapClickListener(this);
            this.baiduMap.setOnMapStatusChangeListener(this);

            // zIndex counts up, so the layers stack from bottom to top: the two circles, the
            // polyline, the terminal marker, the own-location marker, and then the push marker
            // above them all.
            int zIndex = 0;
            Stroke stroke = new Stroke(2, 0x992083DD);
            CircleOptions circleOptions = new CircleOptions().center(new LatLng(0, 0))
                    .stroke(stroke).radius(0).visible(false).zIndex(zIndex++)
                    .fillColor(0x302083DD);
            terminalCircle = (Circle) this.baiduMap.addOverlay(circleOptions);

            circleOptions = new CircleOptions().center(new LatLng(0, 0)).stroke(stroke).radius(0)
                    .visible(false).zIndex(zIndex++).fillColor(0x302083DD);
            myLocationCircle = (Circle) this.baiduMap.addOverlay(circleOptions);

            // The polyline starts with two placeholder points, matching the two-point minimum that
            // showTerminalMarker checks before setting a real trace.
            List<LatLng> latLngs = new ArrayList<LatLng>();
            latLngs.add(new LatLng(0, 0));
            latLngs.add(new LatLng(0, 0));
            PolylineOptions polylineOptions = new PolylineOptions()
                    .color(getResources().getColor(R.color.line_blue)).points(latLngs).visible(false)
                    .zIndex(zIndex++);
            polyline = (Polyline) this.baiduMap.addOverlay(polylineOptions);

            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(0, 0))
                    .anchor(.5f, .5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gpsvalid))
                    .visible(false).zIndex(zIndex++);
            terminalMarker = (Marker) this.baiduMap.addOverlay(markerOptions);

            markerOptions = new MarkerOptions().position(new LatLng(0, 0)).anchor(.5f, .5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.user_gpsvalid)).visible(false)
                    .zIndex(zIndex++);
            myLocationMarker = (Marker) this.baiduMap.addOverlay(markerOptions);

            markerOptions = new MarkerOptions().position(new LatLng(0, 0))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.push_2)).visible(false)
                    .zIndex(zIndex++);
            pushMarker = (Marker) this.baiduMap.addOverlay(markerOptions);
        }

        /**
         * Shows the terminal marker, its accuracy circle and, while tracing, its trace line, then
         * refreshes the compass. Icons are chosen only for enterprise users; others keep the icon
         * the marker already has.
         */
        public void showTerminalMarker(Terminal terminal) {
            this.terminal = terminal;
            terminalMarker.setVisible(true);
            if (CacheHelper.getInstance(appMain).findUser().type == User.TYPE_ENTERPRISE) {
                // iconType picks the vehicle or person icon, and login == 1 picks the online
                // version. For example, iconType 0x01 with login 0 gives the offline motorcycle.
                // Types with no case, such as 0x03, get the default marker.
                switch (terminal.iconType) {
                    case 0x00:
                        if (terminal.login == 1) {
                        	terminalMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icontype_car));
                        } else {
                        	terminalMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icontype_car_offline));
						}
                        break;

                    case 0x01:
                    	if (terminal.login == 1) {
                    		terminalMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icontype_moto));
						}else{
							terminalMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icontype_moto_offline));
						}
                        break;

                    case 0x02:
                    	if (terminal.login == 1) {
                    		terminalMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icontype_people));
						}else{
							terminalMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icontype_people_offline));
						}
                        break;

                    case 0x04:
                    	if (terminal.login == 1) {
                    		terminalMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icontype_police_car_online));
						}else{
							terminalMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icontype_police_car_offline));
						}
                        break;

                    case 0x05:
                    	if (terminal.login == 1) {
                    		terminalMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icontype_police_moto_online));
						}else{
							terminalMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icontype_police_moto_offline));
						}
                        break;

                    default:
                    	if (terminal.login == 1) {
                    		terminalMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gpsvalid));
						}else{
							terminalMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_gpsvalid_offline));
						}
                        break;
                }
            }

            terminalMarker.setPosition(terminal.getLatLng());
            terminalCircle.setCenter(terminal.getLatLng());
            // The accuracy value is used directly as the circle radius.
            terminalCircle.setRadius(terminal.accuracy);
            terminalCircle.setVisible(true);
            // A trace needs at least two points to draw; with fewer, or when not tracing, the line
            // is hidden.
            if (terminal.isTrace && terminal.tracePoint.size() >= 2) {
                polyline.setPoints(terminal.tracePoint);
                polyline.setVisible(true);
            } else {
                polyline.setVisible(false);
            }
            // The terminal's screen position may have changed, so the compass direction is
            // recalculated.
            viewOperation.onScrollChanged();
        }

        public void showTerminalInfo() {
            if (terminal != null) {
                viewOperation.updateLocateInfo(terminal);
                viewOperation.showInfo();
            }
        }

        /**
         * Clearing terminal stops animateTerminal and moveTerminalCenter from targeting a position
         * that is no longer shown.
         */
        public void dismissTerminalMarker() {
            terminal = null;
            terminalMarker.setVisible(false);
            terminalCircle.setVisible(false);
            polyline.setVisible(false);
        }

        /**
         * onUpdate uses this to detect the moment the terminal first appears.
         */
        public boolean isTerminalMarkerShowing() {
            return terminalMarker.isVisible();
        }

        /**
         * Four cases: with neither position it does nothing; with only the terminal, or only the
         * user, it zooms to level 17 on that point; with both, it fits a bounds that includes
         * both.
         */
        public void animateTerminal() {
            if (bdLocation == null) {
                if (terminal != null) {
                    MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(
                            terminal.getLatLng(), 17);
                    baiduMap.animateMapStatus(mapStatusUpdate);
                }
            } else {
                LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                if (terminal == null) {
                    MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(latLng,
                            17);
                    baiduMap.animateMapStatus(mapStatusUpdate);
                } else {
                    LatLngBounds bounds = new LatLngBounds.Builder()
                            .include(terminal.getLatLng()).include(latLng).build();
                    MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(bounds);
                    baiduMap.animateMapStatus(mapStatusUpdate);
                }
            }
        }

        /**
         * Pans to the terminal at the current zoom rather than resetting it.
         */
        public void moveTerminalCenter() {
            if (terminal != null) {
                MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(
                        terminal.getLatLng(), baiduMap.getMapStatus().zoom);
                baiduMap.animateMapStatus(mapStatusUpdate);
            }
        }

        public void dismissPolyline() {
            polyline.setVisible(false);
        }

        public void showMyLocation(BDLocation location) {
            bdLocation = location;
            LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
            myLocationMarker.setPosition(latLng);
            myLocationMarker.setVisible(true);
            myLocationCircle.setCenter(latLng);
            // The float radius is rounded to the nearest whole number: 12.6 + 0.5 = 13.1, cast to
            // 13.
            myLocationCircle.setRadius((int) (bdLocation.getRadius() + 0.5f));
            myLocationCircle.setVisible(true);
        }

        public void dismissMyLocation() {
            bdLocation = null;
            myLocationMarker.setVisible(false);
            myLocationCircle.setVisible(false);
        }

        /**
         * Shows a pushed event: the category picks the icon, and categories with no case keep the
         * icon from the previous push. The info panel then shows the push and the map zooms to
         * level 17 on it.
         */
        public void showPushMarker(S5Res response) {
            this.s5Res = response;
            pushMarker.setVisible(true);
            switch (response.category) {
                case 2:
                    pushMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_2));
                    break;

                case 3:
                    pushMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_3));
                    break;

                case 4:
                    pushMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_4));
                    break;

                case 6:
                    pushMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_6));
                    break;

                case 7:
                    pushMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_7));
                    break;

                case 8:
                    pushMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_8));
                    break;

                case 9:
                    pushMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_9));
                    break;

                case 10:
                    pushMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_10));
                    break;

                case 11:
                    pushMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_11));
                    break;

                default:
                    break;
            }
            pushMarker.setPosition(response.getLatLng());

            viewOperation.updatePushInfo(response);
            viewOperation.showInfo();

            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(response.getLatLng(),
                    17);
            baiduMap.animateMapStatus(mapStatusUpdate);
        }

        public void dismissPushMarker() {
            pushMarker.setVisible(false);
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Uses the fragment's terminal instead of this class's copy. Returning true consumes
            // every marker click.
            if (marker == terminalMarker) {
                viewOperation.updateLocateInfo(FragmentRealtime.this.terminal);
                viewOperation.showInfo();
            } else if (marker == pushMarker) {
                // Clicks on the hidden push marker are ignored.
                if (pushMarker.isVisible()) {
                    viewOperation.updatePushInfo(s5Res);
                    viewOperation.showInfo();
                }
            }
            return true;
        }

        @Override
        public void onMapClick(LatLng latLng) {
            // Tapping empty map closes the info panel.
            viewOperation.dismissInfo();
        }

        @Override
        public boolean onMapPoiClick(MapPoi poi) {
            // POI taps are not consumed, so the map handles them itself.
            return false;
        }

        @Override
        public void onMapStatusChange(MapStatus status) {
            // The compass is recalculated both while the camera moves and when it stops.
            viewOperation.onScrollChanged();
        }

        @Override
        public void onMapStatusChangeFinish(MapStatus status) {
            viewOperation.onScrollChanged();
        }

        @Override
        public void onMapStatusChangeStart(MapStatus status) {

        }
    }

    /**
     * Binds the fragment's controls by injection, handles taps on the info panel and turns control
     * clicks into locate, track, search and compass actions.
     */
    class ViewOperation implements AppMainInfo.OnClickListener {

        @InjectView(id = R.id.view_realtime_info)
        private AppMainInfo infoView;

        @InjectView(id = R.id.view_realtime_location)
        private View locateView;

        @InjectView(id = R.id.view_realtime_search)
        private View bluetoothView;

        @InjectView(id = R.id.view_realtime_track)
        private View trackView;

        @InjectView(id = R.id.compass, visibility = View.GONE)
        private RotateImageView compassView;

        /**
         * While the guide is shown, setLocateViewSelected and setBluetoothViewVisibility do
         * nothing, so the state the guide forces on the controls stays put.
         */
        private boolean isShowingGuid = false;
        
        public ViewOperation(View view) {
            Inject.init(this, view);
            infoView.setOnClickListener(this);
        }

        public void showInfo() {
            infoView.show();
        }

        public void dismissInfo() {
            infoView.dismiss();
        }

        public boolean isInfoShowing() {
            return infoView.isShowing();
        }

        public int getInfoHeight() {
            return infoView.getInfoHeight();
        }

        public AppMainInfo.InfoType getInfoType() {
            return infoView.getInfoType();
        }

        public void updateLocateInfo(Terminal terminal) {
            infoView.updateFromLocate(terminal);
        }

        public void updatePushInfo(S5Res response) {
            infoView.updateFromPush(response);
        }

        /**
         * A tap on a point that already has an address closes the panel. Otherwise it starts a
         * reverse geocode, and GeocodeCallback fills in the address later.
         */
        @Override
        public void onClick(AppMainInfo view) {
            com.calvilia.acbxt.cache.entity.Point point = view.getPoint();
            if (point.isAvailableAddress()) {
                view.dismiss();
            } else {
                GeocodeRequest request = new GeocodeRequest(appMain);
                request.latitude = point.getLat();
                request.longitude = point.getLng();
                request.asyncExecute(new GeocodeCallback(appMain, view));
            }
        }

        public void setTrackViewSelected(boolean selected) {
            trackView.setSelected(selected);
        }

        @InjectClick(id = R.id.view_realtime_track)
        public void actionTrack(View view) {
            if (terminal != null) {
                if (terminal.isTrace) {
                    showLongToast(R.string.alert_end_track);
                    CacheHelper.getInstance(appMain).updateTerminalTrace(terminal, false);
                    terminal.isTrace = false;
                    setTrackViewSelected(false);
                    overlayOperation.dismissPolyline();
                } else {
                    if (terminal.login == 1) {
                        TerminalTrackRequest request = new TerminalTrackRequest(appMain);
                        request.tid = terminal.tid;
                        request.asyncExecute(new TrackCallback(appMain, terminal));
                    } else {
                        showLongToast(R.string.alert_tracker_is_offline);
                    }
                }
            }
        }

        @InjectClick(id = R.id.view_realtime_locate)
        public void actionRealtime(View view) {
            if (terminal != null) {
                overlayOperation.dismissPushMarker();
                overlayOperation.showTerminalInfo();
                overlayOperation.animateTerminal();

                if (terminal.login == 1) {
                    if (terminal.isAvailablePoint()) {
                        showLongToast(R.string.alert_realtime_ing);
                    } else {
                        showLongToast(R.string.alert_realtime_strive);
                    }
                    TerminalLocateRequest request = new TerminalLocateRequest(appMain);
                    request.tid = terminal.tid;
                    request.asyncExecute(new LocateCallback(appMain, terminal));
                } else {
                    showLongToast(R.string.alert_tracker_is_offline);
                }
            }
        }

        public void setLocateViewSelected(boolean selected) {
            if (!isShowingGuid) {
                locateView.setSelected(selected);
            }
        }

        @InjectClick(id = R.id.view_realtime_location)
        public void actionLocate(View view) {
            if (CacheHelper.getInstance(appMain).isShowLocate()) {
                showLongToast(R.string.end_location);
                myLocationOperation.stopLocate();
                CacheHelper.getInstance(appMain).updateShowLocate(false);
                setLocateViewSelected(false);
                overlayOperation.dismissMyLocation();
                viewOperation.setBluetoothViewVisibility(View.INVISIBLE);
                blueToothOperation.stop();
                overlayOperation.animateTerminal();
            } else {
                LocationManager locationManager = (LocationManager) appMain
                        .getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (gpsEnabled) {
                    startLocate();
                } else {
                    ConfirmDialog dialog = new ConfirmDialog(appMain, R.string.open_gps,
                            new GpsListener());
                    dialog.setLeft(R.string.dialog_mylocation_cancel);
                    dialog.setRight(R.string.dialog_mylocation_ok);
                    dialog.show();
                }
            }
        }

        /**
         * Persists the locate flag, starts the client and shows the Bluetooth button under the
         * same conditions as onUpdate. Here the locate flag is already true, and a null terminal
         * hides the button.
         */
        public void startLocate() {
            showLongToast(R.string.start_location);
            CacheHelper.getInstance(appMain).updateShowLocate(true);
            setLocateViewSelected(true);
            myLocationOperation.startLocate();

            if (blueToothOperation.isSupportBlueTooth() && terminal != null && terminal.btMac.length() != 0) {
                setBluetoothViewVisibility(View.VISIBLE);
            } else {
                setBluetoothViewVisibility(View.INVISIBLE);
            }
        }

        public void setBluetoothViewSelected(boolean selected) {
            bluetoothView.setSelected(selected);
        }

        public void setBluetoothViewVisibility(int visibility) {
            if (!isShowingGuid) {
                bluetoothView.setVisibility(visibility);
            }
        }

        public boolean isBluetoothSelected() {
            return bluetoothView.isSelected();
        }

        /**
         * The Bluetooth button's selected state is the search-running flag, set by
         * BlueToothOperation.start and cleared by stop.
         */
        @InjectClick(id = R.id.view_realtime_search)
        public void actionBluetooth(View view) {
            if (bluetoothView.isSelected()) {
                showLongToast(R.string.close_search_tracker);
                blueToothOperation.stop();
            } else {
                if (blueToothOperation.isBlueToothEnabled()) {
                    startBluetooth();
                } else {
                    // With Bluetooth off, the dialog leads to system settings, and
                    // onActivityResult continues the search once the user returns with the adapter
                    // enabled.
                    ConfirmDialog dialog = new ConfirmDialog(appMain, R.string.open_bluetooth,
                            new BlueToothListener());
                    dialog.setLeft(R.string.dialog_mylocation_cancel);
                    dialog.setRight(R.string.dialog_mylocation_ok);
                    dialog.show();
                }
            }
        }

        /**
         * Local discovery starts only after the server accepts the search request;
         * BlutoothCallback then calls BlueToothOperation.start.
         */
        public void startBluetooth() {
            TerminalSearchRequest terminalSearchRequest = new TerminalSearchRequest(appMain);
            terminalSearchRequest.tid = terminal.tid;
            terminalSearchRequest.asyncExecute(new BlutoothCallback(appMain));
        }

        @InjectClick(id = R.id.compass)
        public void actionCompass(View view) {
            overlayOperation.moveTerminalCenter();
        }

        @Override
        public void onScrollChanged() {
            if (terminal != null && terminal.isAvailablePoint()
                    && baiduMap.getProjection() != null) {
                Point point = baiduMap.getProjection().toScreenLocation(terminal.getLatLng());
                if (isPointInVisible(point)) {
                    compassView.setVisibility(View.VISIBLE);
                    int[] location = new int[2];
                    compassView.getLocationOnScreen(location);
                    // The compass centre in screen coordinates, using half its width and height,
                    // is converted to the fragment view's coordinates by subtracting the view's
                    // screen origin.
                    int x = location[0] + (compassView.getMeasuredWidth() >> 1);
                    int y = location[1] + (compassView.getMeasuredHeight() >> 1);
                    getView().getLocationOnScreen(location);
                    x -= location[0];
                    y -= location[1];
                    // Screen y grows downward, so atan2(dx, -dy) gives degrees clockwise from
                    // straight up. A terminal directly right gives 90, directly above gives 0 and
                    // directly below gives 180.
                    compassView.setDegree((float) (Math.atan2(point.x - x, y - point.y) * 180 / Math.PI));
                    compassView.postInvalidate();
                } else {
                    compassView.setVisibility(View.GONE);
                }
            } else {
                compassView.setVisibility(View.GONE);
            }
        }

        /**
         * The app guide is shown first, and the Bluetooth guide opens when it is dismissed. The
         * Bluetooth guide's own dismiss sets the button and the locate state as own location
         * (which the setters could not show meanwhile) has them, and ends the guide state.
         */
        public void showGuid() {
            // These are set directly, not through the setters, because the setters skip changes
            // while isShowingGuid is true.
            isShowingGuid = true;
            bluetoothView.setVisibility(View.VISIBLE);
            locateView.setSelected(true);
            
            // Declared final so the anonymous app-guide listener below can use it to open the
            // Bluetooth guide.
            final BluetoothGuidDialg.OnDismissListener bluetoothGuidListener = new BluetoothGuidDialg.OnDismissListener() {

                @Override
                public void onDismiss() {
                    boolean locating = CacheHelper.getInstance(appMain).isShowLocate();
                    bluetoothView.setVisibility(locating && blueToothOperation.isSupportBlueTooth() && terminal != null
                            && terminal.btMac.length() != 0 ? View.VISIBLE : View.INVISIBLE);
                    locateView.setSelected(locating);
                    isShowingGuid = false;
                }
            };
            
            AppGuidDialog.OnDismissListener appGuidListener = new AppGuidDialog.OnDismissListener() {
                
                
                @Override
                public void onDismiss() {
                    new BluetoothGuidDialg(appMain, bluetoothView, locateView, bluetoothGuidListener).show();
                }};
            new AppGuidDialog(appMain, appGuidListener).show();
        }
    }

    /**
     * Handles the reverse geocode result: writes the address into the panel's point and redraws
     * the panel. When that point is a terminal, it also stores the address in the cache by tid.
     */
    class GeocodeCallback extends HttpCallback<GeocodeResult> {

        private AppMainInfo view;

        public GeocodeCallback(Context context, AppMainInfo view) {
            super(context);
            this.view = view;
        }

        @Override
        public void onSuccess(GeocodeResult data) {
            com.calvilia.acbxt.cache.entity.Point point = view.getPoint();
            point.address = data.address.description;
            view.update();

            if (point instanceof Terminal) {
                CacheHelper.getInstance(appMain).updateTerminalAddress(((Terminal) point).tid,
                        data.address.description);
            }
        }
    }

    /**
     * Runs once the server accepts a search request, and only then starts local Bluetooth
     * discovery.
     */
    class BlutoothCallback extends HttpCallback<HttpResult> {

        public BlutoothCallback(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(HttpResult data) {
            showLongToast(R.string.open_search_tracker);
            blueToothOperation.start();
        }
    }

    /**
     * Success only means the server accepted the locate request. The toast reports whether the
     * terminal object captured at request time has a valid point.
     */
    class LocateCallback extends HttpCallback<HttpResult> {

        private Terminal terminal;

        public LocateCallback(Context context, Terminal terminal) {
            super(context);
            this.terminal = terminal;
        }

        @Override
        public void onSuccess(HttpResult data) {
            if (terminal.isAvailablePoint()) {
                showLongToast(R.string.alert_realtime_success);
            } else {
                showLongToast(R.string.alert_realtime_success_nolocation);
            }
        }
    }

    /**
     * On server success, tracing is turned on both in the cache and on the terminal object, and
     * the control is selected. The line itself appears in a later showTerminalMarker once at least
     * two trace points exist.
     */
    class TrackCallback extends HttpCallback<HttpResult> {

        private Terminal terminal;

        public TrackCallback(Context context, Terminal terminal) {
            super(context);
            this.terminal = terminal;
        }

        @Override
        public void onSuccess(HttpResult data) {
            showLongToast(R.string.alert_start_track);
            CacheHelper.getInstance(appMain).updateTerminalTrace(terminal, true);
            terminal.isTrace = true;
            viewOperation.setTrackViewSelected(true);
        }
    }

    /**
     * Runs the Bluetooth search. start shows the searching animation and schedules run one second
     * later. run starts discovery and reschedules itself every 20 seconds while the adapter stays
     * enabled. onReceive turns matching discovery broadcasts into a distance label, a signal
     * readout and a rate-adjusted tone.
     */
    class BlueToothOperation extends BroadcastReceiver implements Runnable {

        @InjectView(id = R.id.view_realtime_bluetooth_search, visibility = View.INVISIBLE)
        private View searchView;

        @InjectView(id = R.id.view_realtime_bluetooth_search_image)
        private ImageView bluetoothSearchViewImage;

        @InjectView(id = R.id.view_realtime_bluetooth_result, visibility = View.INVISIBLE)
        private View resultView;

        @InjectView(id = R.id.view_realtime_bluetooth_result_dbm)
        private TextView bluetoothResultViewDbm;

        @InjectView(id = R.id.view_realtime_bluetooth_result_distance)
        private TextView bluetoothResultViewDistance;

        @InjectView(id = R.id.view_realtime_bluetooth_result_progress_bg)
        private ImageView bluetoothResultViewProgressBg;

        @InjectView(id = R.id.view_realtime_bluetooth_result_progress)
        private BluetoothView bluetoothResultViewProgress;

        private BluetoothAdapter bluetoothAdapter;

        /**
         * Created during onActivityCreated, so run executes on the thread that built the
         * fragment's helpers.
         */
        private Handler handler = new Handler();

        private SoundManager soundManager;

        public BlueToothOperation(View view) {
            Inject.init(this, view);
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            soundManager = new SoundManager(appMain);
            // Registers sound id 1, the id that onReceive plays.
            soundManager.addSound(1, Constants.AUDIONAME);
        }

        public boolean isSupportBlueTooth() {
            return bluetoothAdapter != null;
        }

        public boolean isBlueToothEnabled() {
            return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        }

        public void start() {
            searchView.setVisibility(View.VISIBLE);
            AnimationDrawable animationDrawable = (AnimationDrawable) bluetoothSearchViewImage
                    .getDrawable();
            animationDrawable.start();
            viewOperation.setBluetoothViewSelected(true);
            handler.postDelayed(this, 1 * 1000);
        }

        public void stop() {
            viewOperation.setBluetoothViewSelected(false);
            // Removing the callback cancels the pending discovery round, which ends the 20 second
            // loop.
            handler.removeCallbacks(this);
            soundManager.stop();
            searchView.setVisibility(View.INVISIBLE);
            resultView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void run() {
            if (isBlueToothEnabled()) {
                bluetoothAdapter.startDiscovery();
                handler.postDelayed(this, 20 * 1000);
            } else {
                // With the adapter now off, no further round is scheduled and an alert is shown
                // instead.
                new AlertDialog(appMain, R.string.bluetooth_close).show();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless a terminal is loaded and a search is running.
            if (terminal == null || !viewOperation.isBluetoothSelected()) {
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The address is upper-cased and its ':' and '-' separators removed, turning
            // "aa:bb:cc:dd:ee:ff" into "AABBCCDDEEFF", so it can be compared with
            // terminal.getBtMac().
            String deviceMac = device.getAddress().toUpperCase(Locale.CHINA)
                    .replaceAll("[:-]+", "");
            // Shifts RSSI up by 100, so -70 dBm becomes 30. Readings below -100 dBm become
            // negative and are ignored by the check below.
            short rssi = (short) (100 + intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI));

            if (rssi >= 0 && deviceMac.equals(terminal.getBtMac())) {

                // A positive raw reading is treated as far and pinned to a shifted value of 20.
                if (intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI) > 0) {
                    bluetoothResultViewDistance.setText(Html
                            .fromHtml(appMain.getString(R.string.search_distance_far)));
                    rssi = 20;
                }
                // Shifted values up to 25 read as far, 26 to 35 as middle and above 35 as near.
                // For example, raw -70 gives 30, which reads as middle, and raw -60 gives 40,
                // which reads as near.
                if (rssi <= 25) {
                    bluetoothResultViewDistance.setText(Html
                            .fromHtml(appMain.getString(R.string.search_distance_far)));
                } else if (rssi <= 35) {
                    System.out.println("startBluetooth < 20");
                    bluetoothResultViewDistance.setText(Html
                            .fromHtml(appMain.getString(R.string.search_distance_middle)));
                } else {
                    bluetoothResultViewDistance.setText(Html
                            .fromHtml(appMain.getString(R.string.search_distance_near)));
                }


                resultView.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.INVISIBLE);
                bluetoothResultViewDbm.setText(Html.fromHtml(appMain.getString(R.string.search_dbm,
                        rssi)));

                bluetoothResultViewProgress.setRssi(rssi);

                // Rate is 1.0 at a shifted value of 50 and changes by 0.018 per unit. For example,
                // 30 gives 1 + 0.9 × (-20) / 50 = 0.64, so a weaker signal plays slower.
                float rate = 1.0f + 0.9f * (rssi - 50) / 50;
                // A tone that is already playing only has its rate changed; otherwise sound 1
                // starts at that rate.
                if (soundManager.isPlaying()) {
                    soundManager.setRate(rate);
                } else {
                    soundManager.play(1, -1, rate);
                }
            }
        }
    }

    /**
     * The positive button opens Bluetooth settings, and onActivityResult handles the return under
     * REQUEST_ENABLE_BT.
     */
    class BlueToothListener implements ConfirmDialog.OnClickListener {

        @Override
        public void onClick(Dialog dialog, int which, boolean isChecked) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent enableIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    /**
     * The positive button opens location settings, and locating starts on return from there. The
     * negative button starts locating at once without GPS, relying on network fixes.
     */
    class GpsListener implements ConfirmDialog.OnClickListener {

        @Override
        public void onClick(Dialog dialog, int which, boolean isChecked) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent enableGpsIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(enableGpsIntent, REQUEST_ENABLE_GPS);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                viewOperation.startLocate();
            }
        }
    }
}
