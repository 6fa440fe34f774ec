/*
 * Contract for registering and removing network-change listeners and for pushing a
 * connected-or-not flag to the registered ones.
 */
package com.cyrenex.android.location.api.outloc;

public interface WzNetworkManager {
    public boolean registerNetworkChangedCallback(WzNetworkChangedCallback cb);
    public void unregisterNetworkChangedCallback(WzNetworkChangedCallback cb);
    public void notifyNetworkChange(boolean isNetConnect);
}
