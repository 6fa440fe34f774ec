/*
 * Keeps listeners in a plain unsynchronized list and forwards each network-state flag to them in
 * registration order.
 */
package com.cyrenex.android.location.api.outloc;

import java.util.ArrayList;

public class WzNetworkManagerImpl implements WzNetworkManager {
    /**
     * Duplicates are allowed, so a listener registered twice is called twice per notification, and
     * one unregister call removes only one occurrence.
     */
    ArrayList<WzNetworkChangedCallback> mCallbacks = new ArrayList<WzNetworkChangedCallback>();

    @Override
    public boolean registerNetworkChangedCallback(WzNetworkChangedCallback cb) {
        return mCallbacks.add(cb);
    }

    @Override
    public void unregisterNetworkChangedCallback(WzNetworkChangedCallback cb) {
        mCallbacks.remove(cb);
    }

    @Override
    public void notifyNetworkChange(boolean isNetConnect) {
        if (mCallbacks.size() > 0) {
            for (int i = 0; i < mCallbacks.size(); i++) {
                mCallbacks.get(i).onNetworkChanged(isNetConnect);
            }
        }
    }
}
