/*
 * Keeps the device's latest location in one shared instance. start registers it for network and
 * GPS updates only when both fine and coarse location permissions are granted, and stop
 * unregisters it. Each fix becomes a GpsResult with latitude and longitude formatted as strings,
 * the provider, accuracy in whole metres and the time it was received. The one delegate is told
 * after every fix and whenever any provider is turned on or off. getCurrentLocation returns null
 * until the first fix arrives after start.
 */
package uk.co.elririx.cpstatus.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GpsHelper implements LocationListener {

    LocationManager locationManager = null;
    GpsLocationUpdated delegate;
    boolean permission = false;
    GpsResult currentLocation = null;

    static GpsHelper instance = null;
    /**
     * Formats to at most eight decimal places with no trailing zeros, for example 51.12345678912
     * becomes "51.12345679". Locale.ROOT keeps the decimal separator a period whatever the device
     * language.
     */
    static DecimalFormat df = new DecimalFormat("#.########", DecimalFormatSymbols.getInstance(Locale.ROOT));

    protected GpsHelper() {
    }

    public static GpsHelper getInstance() {
        if (GpsHelper.instance == null) {
            GpsHelper.instance = new GpsHelper();
        }
        return GpsHelper.instance;
    }

    public void start(Context context) {
        final boolean locationAccess = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        final boolean locationAccessCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Both permissions must be granted: with only coarse access nothing is registered and
        // hasGpsPermission reports false.
        permission = locationAccess && locationAccessCoarse;

        if (permission) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Updates come at least a second apart, with no minimum distance moved. Both providers
            // feed the same listener, so the stored fix is whichever provider reported last.
            // Without a Looper argument, callbacks go to the calling thread's Looper, so start
            // must run on a thread that has one.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
    }

    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            // Clearing the manager makes isGpsEnabled return false after stop, and a later start
            // fetches it again.
            locationManager = null;
        }
    }

    public void setDelegate(GpsLocationUpdated delegate) {
        // A null delegate is ignored and the previous one stays. A new delegate is called at once
        // so it can read any fix already held.
        if (delegate != null) {
            this.delegate = delegate;
            this.delegate.locationUpdated();
        }
    }

    public boolean hasLocation() {
        return currentLocation != null;
    }

    public GpsResult getCurrentLocation() {
        return currentLocation;
    }

    public boolean isGpsEnabled() {
        if (locationManager != null) {
            // Only enabled providers are listed, so this is true only while started and with the
            // GPS provider switched on.
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasGpsPermission() {
        return permission;
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Each fix replaces the previous result whole. The cast drops the fraction, so an accuracy
        // of 12.9 m is stored as 12.
        currentLocation = new GpsResult(df.format(location.getLatitude()), df.format(location.getLongitude()), location.getProvider(), (int) location.getAccuracy());
        if (delegate != null) {
            delegate.locationUpdated();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String ignored) {
        if (delegate != null) {
            delegate.providerUpdated();
        }
    }

    @Override
    public void onProviderDisabled(@NonNull String ignored) {
        if (delegate != null) {
            delegate.providerUpdated();
        }
    }

    /**
     * created is set when the result is built, which is when the fix reached this listener, not
     * the time carried by the Location.
     */
    public class GpsResult {

        Date created;
        String lat, lon;
        String provider;
        int accuracy;

        public GpsResult(String lat, String lon, String provider, int accuracy) {
            this.lat = lat;
            this.lon = lon;
            this.provider = provider;
            this.accuracy = accuracy;
            this.created = new Date();
        }

        public String getLat() {
            return lat;
        }

        public String getLon() {
            return lon;
        }

        public String getProvider() {
            return provider;
        }

        public int getAccuracy() {
            return accuracy;
        }

        /**
         * A 24-hour clock, so 14:05 and 02:05 print apart.
         */
        public String getTimeStamp() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(created);
        }

        @NonNull
        @Override
        public String toString() {
            return String.format("%s,%s from %s (%d m) on %s", lat, lon, provider, accuracy, getTimeStamp());
        }

    }

    public interface GpsLocationUpdated {

        void locationUpdated();

        void providerUpdated();

    }

}
