/*
 * Groups the current mall, its floors as a list and keyed by integer, the current floor, and a
 * JSON-mode flag.
 */
package com.cyrenex.android.demo.alimap.model;

import java.util.HashMap;
import java.util.List;

public class MapData {
    public boolean isJsonData = false; //切换为离线json地图
    public MallData currentMall;
    public List<FloorData> floorList;
    public HashMap<Integer, FloorData> floorMap;
    public FloorData currentFloor;
}
