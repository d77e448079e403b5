/*
 * Stand-in for AMap's location client (the AMap SDK and its location servers are not served by
 * any registry), over Android's LocationManager: startLocation asks the GPS provider (and, unless
 * the mode is Device_Sensors, the network provider) for updates on the main thread and hands each
 * fix to the listener, stopping after the first when the option is one-shot. The error codes are
 * this stand-in's own: 12 no location permission, 13 no provider enabled, 4 no fix within the
 * option's timeout. No address lookup is done.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {

    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (option.onceLocation) {
                stopLocation();
            }
            deliver(new AMapLocation(location));
        }
    };

    private final Runnable timeout = () -> {
        stopLocation();
        deliver(new AMapLocation("", 4, "no fix within " + option.httpTimeOut + " ms"));
    };

    public AMapLocationClient(Context context) throws Exception {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        List<String> providers = new ArrayList<>();
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (p.equals(LocationManager.NETWORK_PROVIDER)
                    && option.locationMode == AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
                continue;
            }
            if (manager != null && manager.isProviderEnabled(p)) {
                providers.add(p);
            }
        }
        if (providers.isEmpty()) {
            deliver(new AMapLocation("", 13, "no location provider enabled"));
            return;
        }
        try {
            for (String p : providers) {
                manager.requestLocationUpdates(p, 0L, 0f, fixListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            stopLocation();
            deliver(new AMapLocation("", 12, "missing location permission"));
            return;
        }
        started = true;
        handler.postDelayed(timeout, option.httpTimeOut);
    }

    public void stopLocation() {
        handler.removeCallbacks(timeout);
        if (started) {
            manager.removeUpdates(fixListener);
            started = false;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(AMapLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
