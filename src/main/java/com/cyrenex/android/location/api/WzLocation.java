/*
 * Abstract Android Location subclass, built from a provider name or a copied Location; subclasses
 * must supply a tech code, an underlying Location and a map of string extras.
 */
package com.cyrenex.android.location.api;

import android.location.Location;

import java.io.Serializable;
import java.util.Map;

/**
 * 抽象位置数据类
 *
 */
public abstract class WzLocation extends Location implements Serializable, Comparable {
    public WzLocation(String provider) {
        super(provider);
    }

    public WzLocation(Location l) {
        super(l);
    }

    /**
     * 获取定位方案，详见{@link WzLocationTech}
     * @return 定位方案
     */
    public abstract int getTech();

    public abstract Location getOriginalLocation();

    public abstract Map<String, String> getExtraMap();
}
