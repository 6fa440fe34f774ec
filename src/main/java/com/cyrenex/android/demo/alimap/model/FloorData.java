/*
 * Serializable record of one floor: its index, its source id and its name code.
 */
package com.cyrenex.android.demo.alimap.model;

import java.io.Serializable;

public class FloorData implements Serializable {
    private static final long serialVersionUID = -7916048359419294397L;
    public int fl_index;//楼层序号
    public String fl_sourceid;//楼层id
    public String fl_namecode;//楼层名
}
