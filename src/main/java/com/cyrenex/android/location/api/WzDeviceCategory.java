/*
 * Maps device categories to numeric ids 1 to 5 and names; valueOf(int) scans all constants for a
 * matching id.
 */
package com.cyrenex.android.location.api;

/**
 * SDK歸類
 */
public enum WzDeviceCategory {
    RTK(1, "RTK"),
    PHONE(2, "PHONE"),
    SDK_DIFF_BOX(3, "SDK_DIFF_BOX"),
    CHIP_DIFF_BOX(4, "CHIP_DIFF_BOX"),
    IPHONE(5,"IPHONE");

    private int id;
    private String name;

    WzDeviceCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static WzDeviceCategory valueOf(int id) {
        for (WzDeviceCategory deviceCateGory : WzDeviceCategory.values()) {
            if (deviceCateGory.id == id) {
                return deviceCateGory;
            }
        }

        // Any id without a constant, such as 0 or 6, ends here, with no message on the exception.
        throw new IllegalArgumentException();
    }
}
