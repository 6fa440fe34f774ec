/*
 * Carries a position fix as an Android Location plus positioning metadata: timings, debug text,
 * fix quality, NMEA sentences, algorithm and exchange flags, and an optional source location.
 * Instances cross component boundaries through writeToParcel and CREATOR, which must stay in step
 * field by field because each side reads and writes values strictly in sequence. clone builds an
 * independent copy by hand rather than through Object.clone. The parcel path carries only part of
 * the state, so fields such as heading or systemTime survive a clone but come back as defaults
 * after a parcel round trip.
 */
package com.qx.wz.inertial;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class WZLocation extends Location {
    /**
     * Stays null unless a constructor or setter supplies it; writeToParcel then writes this
     * object's own values in its place.
     */
    private Location originalLocation;//源位置
    private long totalElapsedMillis;//整个消息处理耗时

    private String debugInfo;//用于调试的信息
    private long serverElapsedMillis;//服务器定位耗时

    private int fixQuality;

    private int filter;//滤波方式

    /**
     * May be null; parcelling turns null into an empty list, while clone keeps it null.
     */
    private List<String> nmeaList;//nmea列表
    private long timeGetNmea;//nmea处理耗时

    private int algorithmCode;
    private boolean exchangeData;
    private boolean showResult;
    private int exchangeAlgorithmCode;
    private int posFlag;
    private double heading;
    private long nmeaTime;
    private int usedSatellites;
    private long systemTime;//系统时间



    public WZLocation(String provider) {
        super(provider);
    }

    /**
     * Copies the base Location fields from l; every added field starts at its default and
     * originalLocation is null.
     */
    public WZLocation(Location l) {
        super(l);
    }

    /**
     * Stores originalLocation by reference, so later changes to that object show through this one.
     */
    public WZLocation(Location l,Location originalLocation){
        super(l);
        this.originalLocation = originalLocation;
    }

    public Location getOriginalLocation() {
        return originalLocation;
    }

    public void setOriginalLocation(Location loc) {
        this.originalLocation = loc;
    }

    public long getTotalElapsedMillis() {
        return totalElapsedMillis;
    }

    public long getServerElapsedMillis() {
        return serverElapsedMillis;
    }

    public void setTotalElapsedMillis(long totalElapsedMillis) {
        this.totalElapsedMillis = totalElapsedMillis;
    }

    public void setServerElapsedMillis(long serverElapsedMillis) {
        this.serverElapsedMillis = serverElapsedMillis;
    }

    /**
     * Returns the stored list itself, not a copy, so edits made by the caller change this object.
     */
    public List<String> getNmeaList() {
        return nmeaList;
    }

    public void setNmeaList(List<String> nmeaList) {
        this.nmeaList = nmeaList;
    }

    public long getTimeGetNmea() {
        return timeGetNmea;
    }

    public void setTimeGetNmea(long timeGetNmea) {
        this.timeGetNmea = timeGetNmea;
    }

    public String getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(String debugInfo) {
        this.debugInfo = debugInfo;
    }

    public int getFixQuality() {
        return fixQuality;
    }

    public void setFixQuality(int fixQuality) {
        this.fixQuality = fixQuality;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    /**
     * Reads must follow writeToParcel's order exactly: provider, location block, total ms, debug
     * info, second location block, server ms, NMEA list, NMEA time, fix quality. The second block
     * comes back as the original location, with this one's provider, and as a copy of this one
     * when it had none. Fields from
     * filter onward are not parcelled and come back as their defaults.
     */
    public static final Parcelable.Creator<WZLocation> CREATOR = new Parcelable.Creator<WZLocation>() {


        // Reads the seven values and the extras bundle in the same order writeLocation writes
        // them; a change to one must be mirrored in the other, or every later field is misread.
        private void readLocation(Location l,Parcel in){
            l.setTime(in.readLong());
            l.setLatitude(in.readDouble());
            l.setLongitude(in.readDouble());
            l.setAltitude(in.readDouble());
            l.setSpeed(in.readFloat());
            l.setBearing(in.readFloat());
            l.setAccuracy(in.readFloat());
            Bundle bundle = in.readBundle();
            l.setExtras(bundle);
        }

        @Override
        public WZLocation createFromParcel(Parcel in) {
            String provider = in.readString();
            WZLocation l = new WZLocation(provider);
            readLocation(l,in);
            l.setTotalElapsedMillis(in.readLong());//总耗时
            l.setDebugInfo(in.readString());//调试信息
            // The original location is rebuilt with this object's provider, since its own provider
            // is never written.
            Location originalLocation = new Location(provider);
            readLocation(originalLocation,in);
            l.setOriginalLocation(originalLocation);
            l.setServerElapsedMillis(in.readLong());
            // A freshly built object has no list yet, so an empty one is made here for
            // readStringList to fill in place.
            if(l.getNmeaList() == null){
                l.setNmeaList(new ArrayList<String>());
            }
            in.readStringList(l.getNmeaList());
            l.setTimeGetNmea(in.readLong());
            l.setFixQuality(in.readInt());
            return l;
        }

        @Override
        public WZLocation[] newArray(int size) {
            return new WZLocation[size];
        }
    };

    /**
     * Writes only time, coordinates, altitude, speed, bearing, accuracy and extras; other Location
     * state, the provider included, is not part of the block.
     */
    private void writeLocation(Parcel parcel,Location location){
        parcel.writeLong(location.getTime());
        parcel.writeDouble(location.getLatitude());
        parcel.writeDouble(location.getLongitude());
        parcel.writeDouble(location.getAltitude());
        parcel.writeFloat(location.getSpeed());
        parcel.writeFloat(location.getBearing());
        parcel.writeFloat(location.getAccuracy());
        parcel.writeBundle(location.getExtras());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The provider comes first because createFromParcel needs it to construct the object
        // before reading anything else.
        parcel.writeString(this.getProvider());

        writeLocation(parcel,this);
        parcel.writeLong(totalElapsedMillis);//总耗时
        parcel.writeString(debugInfo);//调试信息
        // the reader always expects a second location block
        writeLocation(parcel,originalLocation != null ? originalLocation : this);
        parcel.writeLong(serverElapsedMillis);

        // Example: with nmeaList null, an empty list is written, so the reader receives an empty
        // list rather than null.
        if(nmeaList == null){
            parcel.writeStringList(new ArrayList<String>());
        }else{
            parcel.writeStringList(nmeaList);
        }
        parcel.writeLong(timeGetNmea);
        parcel.writeInt(fixQuality);
    }

    /**
     * Copies the same seven values and extras that writeLocation writes; clone uses it for both
     * this object and its original location.
     */
    private void cloneLocation(Location to,Location from){
        to.setTime(from.getTime());
        to.setLatitude(from.getLatitude());
        to.setLongitude(from.getLongitude());
        to.setAltitude(from.getAltitude());
        to.setSpeed(from.getSpeed());
        to.setBearing(from.getBearing());
        to.setAccuracy(from.getAccuracy());
        to.setExtras(from.getExtras());
    }

    @Override
    public Object clone() {
        // Built field by field instead of through super.clone, so every added field must be copied
        // below or the clone will hold its default value.
        WZLocation popLocation = new WZLocation(getProvider());
        cloneLocation(popLocation,this);
        popLocation.setTotalElapsedMillis(this.totalElapsedMillis);//总耗时
        popLocation.setDebugInfo(debugInfo);//调试信息

        if(originalLocation != null) {
            // Unlike the parcel path, the copy keeps the original location's own provider; a null
            // original stays null in the clone.
            Location originalLocationClone = new Location(originalLocation.getProvider());
            cloneLocation(originalLocationClone, originalLocation);

            popLocation.setOriginalLocation(originalLocationClone);
        }
        popLocation.setServerElapsedMillis(serverElapsedMillis);

        if(nmeaList != null) {
            // A new list means adding to or removing from the clone's list leaves this one
            // unchanged; the strings themselves are shared.
            List<String> nmeaListClone = new ArrayList<>(nmeaList);
            popLocation.setNmeaList(nmeaListClone);
        }
        popLocation.setTimeGetNmea(timeGetNmea);
        popLocation.setFixQuality(fixQuality);
        // Fields from filter down are copied here even though the parcel format drops them.
        popLocation.setFilter(filter);
        popLocation.setAlgorithmCode(algorithmCode);
        popLocation.setExchangeData(exchangeData);
        popLocation.setShowResult(showResult);
        popLocation.setExchangeAlgorithmCode(exchangeAlgorithmCode);
        popLocation.setPosFlag(posFlag);
        popLocation.setHeading(heading);
        popLocation.setNmeaTime(nmeaTime);
        popLocation.setUsedSatellites(usedSatellites);
        popLocation.setSystemTime(systemTime);
        return popLocation;
    }

    public int getExchangeAlgorithmCode() {
        return exchangeAlgorithmCode;
    }

    public void setExchangeAlgorithmCode(int exchangeAlgorithmCode) {
        this.exchangeAlgorithmCode = exchangeAlgorithmCode;
    }

    public boolean isShowResult() {
        return showResult;
    }

    public void setShowResult(boolean showResult) {
        this.showResult = showResult;
    }

    public boolean isExchangeData() {
        return exchangeData;
    }

    public void setExchangeData(boolean exchangeData) {
        this.exchangeData = exchangeData;
    }

    public int getAlgorithmCode() {
        return algorithmCode;
    }

    public void setAlgorithmCode(int algorithmCode) {
        this.algorithmCode = algorithmCode;
    }

    public int getUsedSatellites() {
        return usedSatellites;
    }

    public void setUsedSatellites(int usedSatellites) {
        this.usedSatellites = usedSatellites;
    }

    public int getPosFlag() {
        return posFlag;
    }

    public void setPosFlag(int posFlag) {
        this.posFlag = posFlag;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public long getNmeaTime() {
        return nmeaTime;
    }

    public void setNmeaTime(long nmeaTime) {
        this.nmeaTime = nmeaTime;
    }

    public long getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(long systemTime) {
        this.systemTime = systemTime;
    }
}
