/*
 * Turns "$NAV," sentences into WzOutLocation fixes. process parses each sentence with NAVParser
 * and keeps it for getLatestNAVParser. reportLocation maps the quality flag, copies position,
 * motion and receiver counters into the location and its extra map, and hands the location to the
 * callback set through setLocationChangedCallback. getAccuracyRange adds a one-decimal accuracy
 * figure drawn at random from a band chosen by fix quality and satellite count. For estimated
 * fixes the band also depends on how long the estimated run has lasted and on the grade left by
 * the last NORMAL or DGPS fix; lastEstimatedTime and accuracyGrade carry that state between calls.
 */
package com.cyrenex.android.location.impl.outloc.nmea;

import android.location.LocationManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.PublicLib;
import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.impl.outloc.WzOutLocationChangedCallback;
import com.cyrenex.android.location.impl.outloc.nmea.parser.NAVParser;
import com.cyrenex.android.location.impl.outloc.nmea.util.GpsFixQuality;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Random;

public class NavProcessor {
    private static final String logTag = "NavProcessor";

    private WzLocationTech tech;
    private WzOutLocationChangedCallback locationCallback;
    private NAVParser navParser;
    /**
     * One generator is shared by every showRandomNumber call in getAccuracyRange, for the life of
     * this object.
     */
    private Random random=new Random();
    /**
     * Wall-clock start of the current run of ESTIMATED fixes. A value of 0 means no run is in
     * progress, and each NORMAL or DGPS fix sets it back to 0.
     */
    private long lastEstimatedTime=0;
    /**
     * Grade from the latest NORMAL or DGPS fix (A1–A5, B1–B3), or C4–C8 once an estimated run
     * passes 30 s. It is null until the first such grade is set.
     */
    private String accuracyGrade=null;

    public NavProcessor(WzLocationTech tech) {
        this.tech=tech;
    }

    public void setLocationChangedCallback(WzOutLocationChangedCallback callback) {
        this.locationCallback=callback;
    }

    /**
     * Only sentences starting with "$NAV," are handled; any other sentence returns false and
     * leaves state untouched. sentence must not be null. Returns true only when a location was
     * passed to the callback.
     */
    public boolean process(String sentence) {
        if(sentence.startsWith("$NAV,")) {
            // The parser is replaced before reporting, so getLatestNAVParser returns this sentence
            // even when it yields no location.
            navParser=new NAVParser(sentence);
            return reportLocation();
        }

        return false;
    }

    public NAVParser getLatestNAVParser() {
        return navParser;
    }

    private boolean reportLocation() {
        GpsFixQuality quality= GpsFixQuality.INVALID;

        // Flags other than N, A, D and E leave quality at INVALID, so those sentences are dropped
        // just like 'N'.
        switch (navParser.getQualityFlag()) {
            case 'N':
                quality=GpsFixQuality.INVALID;
                break;
            case 'A':
                quality=GpsFixQuality.NORMAL;
                break;
            case 'D':
                quality=GpsFixQuality.DGPS;
                break;
            case 'E':
                quality=GpsFixQuality.ESTIMATED;
                break;
        }

        // Invalid fixes return false without building a location or calling the callback.
        if(quality==GpsFixQuality.INVALID)
            return false;

        // Any exception in this block is logged below and turns into false. That includes
        // exceptions from the parser getters and from a callback or tech that was never set.
        try {
            WzOutLocation location = new WzOutLocation(LocationManager.GPS_PROVIDER);

            // The fix time joins the sentence's time of day with the sentence's own UTC date, not
            // the device date.
            location.setTime(
                    navParser.getTime().
                    toDate(navParser.getUtcDate()).
                    getTime()
            );

            try {
                // setElapsedRealtimeNanos is called only when the runtime class exposes it. If the
                // lookup throws, the exception is swallowed and elapsed time stays unset while the
                // rest of the fix is still filled in.
                Method method = location.getClass().getMethod("setElapsedRealtimeNanos", long.class);
                if(method!=null)
                    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            } catch (Exception ex) {
            }

            location.setLatitude(navParser.getPosition().getLatitude());
            location.setLongitude(navParser.getPosition().getLongitude());
            location.setAltitude(navParser.getAltitude());
            location.setSpeed((float)navParser.getSpeed());
            location.setBearing((float)navParser.getCourse());
            // Accuracy is fixed at 1; the computed estimate goes into ACCURACY_RANGE instead.
            location.setAccuracy(1);

            // The extra map is created on demand so that the puts below never hit a null map.
            if(location.getExtraMap()==null)
                location.setExtraMap(new HashMap<String, String>());
            location.getExtraMap().put(WzOutLocation.FIX_QUALITY, quality.name());
            location.getExtraMap().put(WzOutLocation.SATELLITES_IN_USE, navParser.getSatelliteCount() + "");
            location.getExtraMap().put(WzOutLocation.BEIDOU_IN_USE, navParser.getBeidouCount() + "");
            location.getExtraMap().put(WzOutLocation.CN0_GREAT_THAN_40, navParser.getCn0GreatThan40Count() + "");
            // Values are stored as strings, and the dilution text is trimmed, so " 0.9" is stored
            // as "0.9".
            location.getExtraMap().put(WzOutLocation.HORIZONTAL_DILUTION, navParser.getHorizontalDOP().trim() + "");
            location.getExtraMap().put(WzOutLocation.DGPS_AGE, navParser.getDgpsAge() + "");
            location.getExtraMap().put(WzOutLocation.QUALITY_FLAG,navParser.getQualityFlag()+"");
            location.getExtraMap().put(WzOutLocation.ERROR_FLAG,navParser.getErrorFlag());
            location.getExtraMap().put(WzOutLocation.GNSS_CPU,navParser.getGnssCpu()+"");
            location.getExtraMap().put(WzOutLocation.INS_CPU,navParser.getInsCpu()+"");
            location.getExtraMap().put(WzOutLocation.LIVE_COUNT,navParser.getLiveCount()+"");
            // This runs only after quality is known to be NORMAL, DGPS or ESTIMATED. It also
            // updates accuracyGrade and lastEstimatedTime as a side effect.
            location.getExtraMap().put(WzOutLocation.ACCURACY_RANGE,getAccuracyRange(quality.name(), navParser.getSatelliteCount()));
            location.setTech(tech.getId());

            // Logs how far the fix time lags the device clock in ms; for example, 1200 means the
            // fix is 1.2 s old by wall clock.
            PopEventBus.debug("NavProcessor: ========================= UTC time :"+ (System.currentTimeMillis() - location.getTime()));
            locationCallback.onLocationChanged(location);
            return true;
        }
        catch (Exception ex) {
            Log.e(logTag,ex.getMessage(),ex);
            PopEventBus.debug("Parse Location got Exception: "+ex.getMessage());
            return false;
        }
    }

    /**
     * Returns a one-decimal string drawn from a band, or null when locationQuality is null, empty,
     * or not NORMAL, DGPS or ESTIMATED. The method is public, so outside callers read and change
     * the same estimated-run state as reportLocation.
     */
    public String getAccuracyRange(String locationQuality, int satelliteCount) {
        String accuracyRange=null;
        if(!TextUtils.isEmpty(locationQuality)){
            if(locationQuality.equals(GpsFixQuality.NORMAL.name())){
                PopEventBus.debug("LocationQuality.NORMAL");
                // More than 15 satellites gives 1.5–2.0 (B1), 8 to 15 gives 2.0–3.0 (B2), and
                // fewer gives 3.0–5.0 (B3). For example, 10 satellites lands in B2.
                if(satelliteCount > 15) {
                    double ran = PublicLib.showRandomNumber(1.5, 2.0, random);
                    // %01.1f keeps one decimal place, so a draw of 2.46 becomes "2.5".
                    accuracyRange = String.format("%01.1f", ran);
                    accuracyGrade = "B1";
                }else if(satelliteCount > 7){
                    double ran = PublicLib.showRandomNumber(2.0, 3.0, random);
                    accuracyRange = String.format("%01.1f", ran);
                    accuracyGrade = "B2";
                }else {
                    double ran = PublicLib.showRandomNumber(3.0, 5.0, random);
                    accuracyRange = String.format("%01.1f", ran);
                    accuracyGrade = "B3";
                }
                // A NORMAL fix ends any estimated run, so the next ESTIMATED fix starts a fresh
                // timer.
                lastEstimatedTime = 0;
            }
            if(locationQuality.equals(GpsFixQuality.DGPS.name())){
                PopEventBus.debug("LocationQuality.DGPS");
                // Over 18 satellites gives 0.0–0.3 (A1), 10–18 gives 0.3–0.5 (A2), 7–9 gives
                // 0.5–0.9 (A3), 5–6 gives 0.9–1.2 (A4), and 4 or fewer gives 1.2–1.5 (A5). For
                // example, 5 satellites gives A4.
                if(satelliteCount > 18) {
                    double ran = PublicLib.showRandomNumber(0.0, 0.3, random);
                    accuracyRange = String.format("%01.1f", ran);
                    accuracyGrade = "A1";
                }else if(satelliteCount > 9){
                    double ran = PublicLib.showRandomNumber(0.3, 0.5, random);
                    accuracyRange = String.format("%01.1f", ran);
                    accuracyGrade = "A2";
                }else if(satelliteCount > 6){
                    double ran = PublicLib.showRandomNumber(0.5, 0.9, random);
                    accuracyRange = String.format("%01.1f", ran);
                    accuracyGrade = "A3";
                }else if(satelliteCount > 4){
                    double ran = PublicLib.showRandomNumber(0.9, 1.2, random);
                    accuracyRange = String.format("%01.1f", ran);
                    accuracyGrade = "A4";
                }else {
                    double ran = PublicLib.showRandomNumber(1.2, 1.5, random);
                    accuracyRange = String.format("%01.1f", ran);
                    accuracyGrade = "A5";
                }
                lastEstimatedTime = 0;
            }
            if(locationQuality.equals(GpsFixQuality.ESTIMATED.name())){
                PopEventBus.debug("LocationQuality.ESTIMATED");
                // The first estimated fix of a run draws from 0.0–1.5 and starts the timer.
                // accuracyGrade is left unchanged so the next 10 s can use it.
                if (lastEstimatedTime == 0) {
                    double ran = PublicLib.showRandomNumber(0.0, 1.5, random);
                    accuracyRange = String.format("%01.1f", ran);
                    lastEstimatedTime = System.currentTimeMillis();
                }else {
                    long estimatedTime = System.currentTimeMillis() - lastEstimatedTime;
                    // Within 10 s of the run start, the band is widened from the last grade. For
                    // example, after a DGPS A2 fix, a sentence 4 s later draws from 0.3–1.5
                    // instead of 0.3–0.5.
                    if (estimatedTime < 10000) {
                        double ran;
                        if("A1".equals(accuracyGrade)){
                            ran = PublicLib.showRandomNumber(0.0, 1.0, random);
                            accuracyRange = String.format("%01.1f", ran);
                        }else if("A2".equals(accuracyGrade)){
                            ran = PublicLib.showRandomNumber(0.3, 1.5, random);
                            accuracyRange = String.format("%01.1f", ran);
                        }else if("A3".equals(accuracyGrade)){
                            ran = PublicLib.showRandomNumber(0.5, 1.9, random);
                            accuracyRange = String.format("%01.1f", ran);
                        }else if("A4".equals(accuracyGrade)){
                            ran = PublicLib.showRandomNumber(0.9, 2.2, random);
                            accuracyRange = String.format("%01.1f", ran);
                        }else if("A5".equals(accuracyGrade)){
                            ran = PublicLib.showRandomNumber(1.2, 2.8, random);
                            accuracyRange = String.format("%01.1f", ran);
                        }else if("B1".equals(accuracyGrade)){
                            ran = PublicLib.showRandomNumber(1.5, 3.0, random);
                            accuracyRange = String.format("%01.1f", ran);
                        }else if("B2".equals(accuracyGrade)){
                            ran = PublicLib.showRandomNumber(2.0, 4.0, random);
                            accuracyRange = String.format("%01.1f", ran);
                        }else if("B3".equals(accuracyGrade)){
                            ran = PublicLib.showRandomNumber(3.0, 5.0, random);
                            accuracyRange = String.format("%01.1f", ran);
                        }else {
                            ran = PublicLib.showRandomNumber(3.0, 5.0, random);
                            accuracyRange = String.format("%01.1f", ran);
                        }

                    } else if(estimatedTime < 30000){
                        // From 10 s up to 30 s, every estimated fix draws from 3.0–5.0 whatever
                        // the grade.
                        double ran = PublicLib.showRandomNumber(3.0, 5.0, random);
                        accuracyRange = String.format("%01.1f", ran);
                    } else {
                        // These satelliteCount bands are tested in this order and cover every
                        // count.
                        if(satelliteCount > 18) {
                            double ran = PublicLib.showRandomNumber(0.0, 0.3, random);
                            accuracyRange = String.format("%01.1f", ran);
                            accuracyGrade = "C4";
                        }else if(satelliteCount >= 10 && satelliteCount <= 18){
                            double ran = PublicLib.showRandomNumber(0.3, 0.5, random);
                            accuracyRange = String.format("%01.1f", ran);
                            accuracyGrade = "C5";
                        }else if(satelliteCount >= 7 && satelliteCount <= 9){
                            double ran = PublicLib.showRandomNumber(0.5, 0.9, random);
                            accuracyRange = String.format("%01.1f", ran);
                            accuracyGrade = "C6";
                        }else if(satelliteCount >= 5 && satelliteCount <= 6){
                            double ran = PublicLib.showRandomNumber(0.9, 1.2, random);
                            accuracyRange = String.format("%01.1f", ran);
                            accuracyGrade = "C7";
                        }else if(satelliteCount < 5){
                            double ran = PublicLib.showRandomNumber(1.2, 1.5, random);
                            accuracyRange = String.format("%01.1f", ran);
                            accuracyGrade = "C8";
                        }
                    }
                }
            }

        }

        return accuracyRange;
    }
}
