/*
 * Extends WzLocation with where a fix came from (a tech id, GNSS by default), a solution type, the
 * raw fix it was derived from, and a string map of extra receiver data keyed by the constants
 * declared at the top. Instances are ordered by fix time. They cross process boundaries as
 * Parcelables: writeToParcel and CREATOR handle the same field sequence, with a presence int
 * before the optional raw fix. clone makes independent copies of the map and the raw fix, and
 * toLocation flattens the values into a plain android Location.
 */
package com.cyrenex.android.location.api.outloc;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.WzLocation;
import com.cyrenex.android.location.api.WzLocationTech;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WzOutLocation extends WzLocation {
    
    /**
     * GPS定位质量
     */
    public static String  FIX_QUALITY = "fixQuality";
    
    /**
     * 总卫星数(正在使用的)
     */
    public static String  SATELLITES_IN_USE = "SATELLITES_IN_USE";
    
    /**
     * 北斗卫星
     */
    public static String  BEIDOU_IN_USE = "BEIDOU_IN_USE";

    /**
     * cn0大于40数量
     */
    public static String  CN0_GREAT_THAN_40 = "CN0_GREAT_THAN_40";
    
    /**
     * 水平定位因子
     */
    public static String  HORIZONTAL_DILUTION = "HORIZONTAL_DILUTION";
    
    /**
     * 差分年龄
     */
    public static String  DGPS_AGE = "DGPS_AGE";
    
    /**
     * 质量因子
     */
    public static String  QUALITY_FLAG = "QUALITY_FLAG";
    
    /**
     * 错误码
     */
    public static String  ERROR_FLAG = "ERROR_FLAG";
    
    /**
     * GNSS cpu 使用率
     */
    public static String  GNSS_CPU = "GNSS_CPU";

    /**
     * INS  cpu 使用率
     */
    public static String  INS_CPU = "INS_CPU";
    
    /**
     * 直播数量
     */
    public static String  LIVE_COUNT = "LIVE_COUNT";
    
    /**
     * 精度范围
     */
    public static String  ACCURACY_RANGE = "ACCURACY_RANGE";
    
    /**
     * 按定位时间比较
     */
    @Override
    public int compareTo(Object o) {
        // Sorts ascending by fix time, and Long.compare cannot overflow the way subtracting two
        // times could. Any other argument type, null included, throws WzException instead of a
        // ClassCastException.
        if (o instanceof WzOutLocation) {
            WzOutLocation location = (WzOutLocation) o;
            return Long.compare(this.getTime(), location.getTime());
        } else {
            throw new WzException(WzException.ErrorEnum.ERROR_UNKNOWN);
        }
    }

    /**
     * 定位解类型
     */
    public enum SolutionFlag {
        /**
         * Each id is the int that writeToParcel puts in a Parcel and that valueOf(int) maps back,
         * so ids must stay unique and unchanged across both ends.
         */
        NONE(0, "NONE"),        
    	
        FIX(1, "FIX"),
        
        FLOAT(2, "FLOAT"),        
        
        SBAS(3, "SBAS"),        
        
        DGPS(4, "DGPS"),
        
        SINGLE(5, "SINGLE"),
        
        PPP(6, "PPP"),

        DR(7, "DR"),
        
        INTERNAL(8, "INTERNAL"),
        
        WALKINERTIAL(9, "WALKINERTIAL"),
        
        FORCEINERTIAL(10, "FORCEINERTIAL"),        
        ;
    

        private final int mId;
		private final String mName;
		
		SolutionFlag(int id, String name) {
            mId = id;
            mName = name;
        }

        public int getId() {
            return mId;
        }
        
        public String getName() {
            return mName;
        }
        
        /**
         * Searches the constants one by one. An id with no match, such as 11, throws
         * IllegalArgumentException, which aborts createFromParcel.
         */
        public static SolutionFlag valueOf(int id) {
            for (SolutionFlag flag : values()) {
                if (flag.getId() == id) {
                    return flag;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * 输出源头
     */
    private int mTech = WzLocationTech.GNSS.getId();;

    /**
     * 定位类型
     */
    private SolutionFlag mSolutionFlag = SolutionFlag.NONE;

    /**
     * 原始的定位数据
     */
    private Location mOriginalLocation;

    /**
     * 扩展map
     */
    private Map<String, String> mExtraMap;

    public WzOutLocation(String provider) {
        super(provider);
    }

    public WzOutLocation(Location location) {
        this(location, null);
    }

    public WzOutLocation(Location location, Location orgLocation) {
        this(location, orgLocation, null);
    }

    /**
     * The raw fix and the map are kept as the same references the caller passed; clone is the path
     * that makes separate copies.
     */
    public WzOutLocation(Location location, Location orgLocation, Map<String, String> extraMap) {
        super(location);
        mOriginalLocation = orgLocation;
        mExtraMap = extraMap;
    }

    public void setTech(int tech) {
        this.mTech = tech;
    }

    public void setSolutionFlag(SolutionFlag solutionFlag) {
        this.mSolutionFlag = solutionFlag;
    }

    public void setOriginalLocation(Location orgLocation) {
        this.mOriginalLocation = orgLocation;
    }

    public void setExtraMap(Map<String, String> extraMap) {
        this.mExtraMap = extraMap;
    }

    /**
     * 定位类型
     */
    @Override
    public int getTech() {
        return this.mTech;
    }

    /**
     * 获取定位状态
     */
    public SolutionFlag getSolutionFlag() {
        return this.mSolutionFlag;
    }

    /**
     * 获取原始location
     */
    @Override
    public Location getOriginalLocation() {
        return this.mOriginalLocation;
    }
    
    /**
     * 获取原始扩展数据
     */
    @Override
    public Map<String, String> getExtraMap () {
        return this.mExtraMap;
    }

    /**
     * 实现Parcelable CREATOR
     */
    public static final Creator<WzOutLocation> CREATOR = new Creator<WzOutLocation>() {
        // Reads one Location in exactly the order writeLocation writes it, since a Parcel has no
        // field names and any mismatch shifts every later value.
        private void readLocation(Location location, Parcel parcel) {
            location.setTime(parcel.readLong());
            try {
                // If this lookup throws, the catch skips the elapsed-realtime long, and
                // writeLocation makes the same check before writing it, so both sides stay
                // aligned.
                Method versionMethod = location.getClass().getMethod("setElapsedRealtimeNanos",
                        long.class);
                if (versionMethod != null) {
                    location.setElapsedRealtimeNanos(parcel.readLong());
                }
            } catch (Exception e) {
                // 不处理
            }

            location.setLatitude(parcel.readDouble());
            location.setLongitude(parcel.readDouble());
            location.setAltitude(parcel.readDouble());
            location.setSpeed(parcel.readFloat());
            location.setBearing(parcel.readFloat());
            location.setAccuracy(parcel.readFloat());

            location.setExtras(parcel.readBundle());
        }

        public WzOutLocation createFromParcel(Parcel parcel) {
            // The provider string comes first because the object must exist before readLocation
            // can fill it.
            String provider = parcel.readString();
            WzOutLocation outLocation = new WzOutLocation(provider);
            readLocation(outLocation, parcel);

            // 准确的tech和solutionFlag
            outLocation.setTech(parcel.readInt());
            // Mirrors writeToParcel: tech, solution id, extra map, then the raw-fix presence int.
            outLocation.setSolutionFlag(SolutionFlag.valueOf(parcel.readInt()));
            outLocation.setExtraMap(parcel.readHashMap(getClass().getClassLoader()));

            // 读取orginalLocation
            int flag = parcel.readInt();
            // Any value other than 1 leaves the raw fix null.
            if (flag == 1) {
                // The raw fix's provider is never written, so it comes back with the GPS provider
                // whatever it was before.
                Location orgLocation = new Location(LocationManager.GPS_PROVIDER);
                outLocation.setOriginalLocation(orgLocation);

                readLocation(outLocation.getOriginalLocation(), parcel);
            }

            return outLocation;
        }

        public WzOutLocation[] newArray(int size) {
            return newLocationArray(size);
        }

        public WzOutLocation[] newLocationArray(int size) {
            return new WzOutLocation[size];
        }
    };

    /**
     * 写入Location数据
     */
    private void writeLocation(Parcel parcel, Location location) {
        parcel.writeLong(location.getTime());
        try {
            Method versionMethod = location.getClass().getMethod("getElapsedRealtimeNanos");
            if (versionMethod != null) {
                parcel.writeLong(location.getElapsedRealtimeNanos());
            }
        } catch (Exception e) {
            // 不处理
        }

        parcel.writeDouble(location.getLatitude());
        parcel.writeDouble(location.getLongitude());
        parcel.writeDouble(location.getAltitude());
        parcel.writeFloat(location.getSpeed());
        parcel.writeFloat(location.getBearing());
        parcel.writeFloat(location.getAccuracy());

        parcel.writeBundle(location.getExtras());
    }

    /**
     * @see Parcelable#writeToParcel(Parcel, int)
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(super.getProvider());

        writeLocation(parcel, this);

        // 准确的tech和solutionFlag
        parcel.writeInt(this.mTech);
        // Only the enum id is written, so mSolutionFlag must be non-null here; it starts as NONE.
        parcel.writeInt(this.mSolutionFlag.getId());

        parcel.writeMap(this.mExtraMap);

        // 写orginalLocation
        if (null == mOriginalLocation) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            writeLocation(parcel, mOriginalLocation);
        }
    }

    @Override
    public Object clone() {
        // The Location-taking constructor leaves the raw fix and the map null, so they are filled
        // in below. The tech int and the enum flag are shared as they are.
        WzOutLocation location = new WzOutLocation(this);
        location.setTech(this.mTech);
        location.setSolutionFlag(this.mSolutionFlag);

        if (null != this.mExtraMap) {
            // A new HashMap keeps edits to the clone's extras away from this object. The String
            // values are immutable, so sharing them is harmless.
            location.setExtraMap(new HashMap<String, String>(this.mExtraMap));
        }

        if (null != this.mOriginalLocation) {
            location.setOriginalLocation(new Location(this.mOriginalLocation));
        }

        return location;
    }
    
    /**
     * 转化为Android Location对象
     */
    public Location toLocation(String provider) {
        // Builds a plain Location under the caller's provider name. Tech, solution flag, raw fix
        // and extra map are not carried over.
        Location location = new Location(provider);
        location.setLatitude(getLatitude());
        location.setLongitude(getLongitude());
        location.setAltitude(getAltitude());
        location.setTime(getTime());
        location.setAccuracy(getAccuracy());
        location.setSpeed(getSpeed());
        location.setBearing(getBearing());
        // elapsedRealtimeNanos is copied only when the reflective lookup succeeds; a failed lookup
        // leaves the new Location's default.
        try {
            Method versionMethod = location.getClass().getMethod("getElapsedRealtimeNanos");
            if (versionMethod != null) {
                location.setElapsedRealtimeNanos(getElapsedRealtimeNanos());
            }
        } catch (Exception e) {
            // 不处理
        }
        location.setExtras(getExtras());
        // Replaces the fix time set above with the current wall-clock time, so the result carries
        // the moment of conversion.
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
