/*
 * Receives each new fix and status changes, where status is one of the three int codes below.
 */
package com.cyrenex.android.location.api.outloc;

public interface WzOutLocationListener {
    
    public void onLocationChanged(WzOutLocation location);
    
    public void onStatusChanged(int status);
    
    int OUT_OF_SERVICE = 0;
    int TEMPORARILY_UNAVAILABLE = 1;
    int AVAILABLE = 2;
    
}
