// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient. Not the SDK: it takes
// the device's fixes from Android's LocationManager. While started it listens to the GPS and
// network providers and passes each update on; at start(), then every scanSpan ms when the option
// asks for it (>= 1000), and at requestLocation(), it passes on the newest last-known fix of the
// GPS, network and passive providers. Fixes are delivered on the main looper, in GPS coordinates
// unchanged (the stand-in map's coordinate system); the GPS provider gives TypeGpsLocation, any
// other TypeNetWorkLocation.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {
    private static final String[] UPDATE_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
    };
    private static final String[] LAST_KNOWN_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER
    };

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            deliverLastKnown();
            if (option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    private final Runnable request = new Runnable() {
        @Override
        public void run() {
            deliverLastKnown();
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        List<String> providers = locationManager.getAllProviders();
        for (String provider : UPDATE_PROVIDERS) {
            if (providers.contains(provider)) {
                locationManager.requestLocationUpdates(provider, 0, 0, updates, Looper.getMainLooper());
            }
        }
        handler.post(scan);
    }

    /** Asks for a fix now; 0, or 1 when the client is not started (nothing is delivered then). */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        handler.post(request);
        return 0;
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        locationManager.removeUpdates(updates);
        handler.removeCallbacksAndMessages(null);
    }

    private void deliverLastKnown() {
        Location newest = null;
        List<String> providers = locationManager.getAllProviders();
        for (String provider : LAST_KNOWN_PROVIDERS) {
            if (providers.contains(provider)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        }
        if (newest != null) {
            deliver(newest);
        }
    }

    private void deliver(Location location) {
        if (!started) {
            return;
        }
        int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        BDLocation bdLocation = new BDLocation(location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), type);
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(bdLocation);
        }
    }
}
