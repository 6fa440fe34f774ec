/*
 * Stand-in for the phone's mock-location service (LocationManager test providers), which
 * Robolectric's ShadowLocationManager leaves to a no-op system service. Registered globally in
 * src/test/resources/robolectric.properties; everything else is Robolectric's location shadow.
 * As on a phone: a test provider must be added before it is enabled or fed, it takes only complete
 * locations, and a location set on it reaches the provider's listeners and last known location.
 * Removing it gives the provider back its earlier enabled state.
 */
package com.cyrenex.android.stub;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(LocationManager.class)
public class ShadowTestProviderLocationManager extends ShadowLocationManager {

    /** Test providers and whether the real provider of that name was enabled before. */
    private final Map<String, Boolean> testProviders = new ConcurrentHashMap<>();

    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite,
            boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude,
            boolean supportsSpeed, boolean supportsBearing, int powerUsage, int accuracy) {
        // The capability, power-usage and accuracy arguments are ignored here, whereas a device
        // keeps them as the test provider's properties. No mock-location check is made in any of
        // these methods either, while a device throws SecurityException to an app that may not
        // mock locations.
        testProviders.putIfAbsent(provider, isProviderEnabled(provider));
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        setProviderEnabled(provider, existing(provider));
        testProviders.remove(provider);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        existing(provider);
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        existing(provider);
        if (!location.isComplete()) {
            throw new IllegalArgumentException("Incomplete location object, missing timestamp or accuracy? " + location);
        }
        simulateLocation(provider, location);
    }

    private boolean existing(String provider) {
        Boolean wasEnabled = testProviders.get(provider);
        if (wasEnabled == null) {
            throw new IllegalArgumentException("Provider \"" + provider + "\" unknown");
        }
        return wasEnabled;
    }
}
