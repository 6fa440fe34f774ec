/*
 * Holds a mall's name, id and two coordinate strings; the two-argument constructor sets only the
 * name and the id.
 */
package com.cyrenex.android.demo.alimap.model;

public class MallData {

    public String name;//商场名
    public String id;//商场id
    public String xLon;//大地坐标X
    public String yLat;//大地坐标Y

    public MallData() {
    }

    public MallData(String name, String id) {
        this.name = name;
        this.id = id;
    }
}
