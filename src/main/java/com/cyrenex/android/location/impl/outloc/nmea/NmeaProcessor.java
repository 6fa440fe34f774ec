/*
 * Pairs $GPGGA and $GPRMC sentences into one WzOutLocation: GGA supplies fix quality, position and
 * altitude, and RMC supplies time of day, speed and course. process keeps the latest parser of
 * each type. While the order is unknown, it reports only when the new sentence is 0 to 499 ms
 * after the held sentence of the other type, and that first match fixes pairingOrder for the rest
 * of the object's life. From then on, each sentence of the later type triggers reportLocation with
 * the most recent sentence of the earlier type. A callback must be set through
 * setLocationChangedCallback for any report to succeed.
 */
package com.cyrenex.android.location.impl.outloc.nmea;

import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.impl.outloc.WzOutLocationChangedCallback;
import com.cyrenex.android.location.impl.outloc.nmea.parser.GGAParser;
import com.cyrenex.android.location.impl.outloc.nmea.parser.RMCParser;
import com.cyrenex.android.location.impl.outloc.nmea.util.GpsFixQuality;
import com.cyrenex.android.location.impl.outloc.nmea.util.Position;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;

public class NmeaProcessor {
    private static final String logTag = "NmeaProcessor";

    private static final int ORDER_UNKNOWN=0;
    private static final int ORDER_GGA_FIRST=1;
    private static final int ORDER_RMC_FIRST=2;

    private WzLocationTech tech;
    private WzOutLocationChangedCallback locationCallback;

    /**
     * Moves off ORDER_UNKNOWN once, at the first pairing match, and is never set back. A source
     * that later swaps its order is still paired by the first order seen.
     */
    private int pairingOrder=ORDER_UNKNOWN;
    private GGAParser ggaParser;
    private RMCParser rmcParser;

    public NmeaProcessor(WzLocationTech tech) {
        this.tech=tech;
    }

    public void setLocationChangedCallback(WzOutLocationChangedCallback callback) {
        this.locationCallback=callback;
    }

    /**
     * Sentences with any other prefix, including other talker IDs, are ignored and return false.
     * Each accepted sentence replaces the held parser of its type.
     */
    public boolean process(String sentence) {
        if(sentence.startsWith("$GPGGA,")) {
            ggaParser=new GGAParser(sentence);
            // With RMC known to come first, each GGA closes a pair. A GGA arriving under
            // ORDER_GGA_FIRST is only stored.
            if(pairingOrder==ORDER_RMC_FIRST) {
                //report gga and the rmc before it
                return reportLocation();
            }
            else if(pairingOrder==ORDER_UNKNOWN) {
                if(rmcParser!=null) {
                    // Both times are placed on the current date so that only time of day is
                    // compared. The difference is new sentence minus held sentence; for example,
                    // 12:00:00.400 − 12:00:00.000 = 400 ms, which pairs. A held sentence later
                    // than the new one does not.
                    long gap=ggaParser.getTime().toDate(new Date()).getTime()- rmcParser.getTime().toDate(new Date()).getTime();
                    if(gap>=0 && gap<500) {
                        pairingOrder=ORDER_RMC_FIRST;
                        Log.i(logTag, "RMC before GGA!");
                        return reportLocation();
                    }
                }
            }
        }
        else if(sentence.startsWith("$GPRMC,")) {
            rmcParser=new RMCParser(sentence);
            if(pairingOrder==ORDER_GGA_FIRST) {
                //report rmc and the gga before it
                return reportLocation();
            }
            else if(pairingOrder==ORDER_UNKNOWN) {
                if(ggaParser!=null) {
                    // This is the same check with the roles swapped: an RMC at 12:00:01.000 after
                    // a GGA at 12:00:00.800 gives 200 ms and pairs.
                    long gap=rmcParser.getTime().toDate(new Date()).getTime()- ggaParser.getTime().toDate(new Date()).getTime();
                    if(gap>=0 && gap<500) {
                        pairingOrder=ORDER_GGA_FIRST;
                        Log.i(logTag, "GGA before RMC!");
                        return reportLocation();
                    }
                }
            }
        }
        return false;
    }

    private boolean reportLocation() {
        GpsFixQuality quality = GpsFixQuality.INVALID;
        try {
            // If reading the fix quality fails, quality stays INVALID. Unlike in NavProcessor, an
            // INVALID fix is still reported, carrying that label.
            quality = ggaParser.getFixQuality();
        } catch(Exception ex) {
            // keep INVALID
        }

        WzOutLocation location = new WzOutLocation(LocationManager.GPS_PROVIDER);
        Position position=null;
        try {
            position = ggaParser.getPosition();
        } catch(Exception ex) {
            // Without a position, no location is reported and false is returned.
            return false;
        }

        try {

            // Time of day comes from RMC, and the date comes from the device clock via new Date()
            // rather than from the sentence.
            location.setTime(rmcParser.getTime().toDate(new Date()).getTime());

            try {
                Method method = location.getClass().getMethod("setElapsedRealtimeNanos", long.class);
                if(method!=null)
                    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            } catch (Exception ex) {
            }

            location.setLatitude(position.getLatitude());
            location.setLongitude(position.getLongitude());
            location.setAltitude(ggaParser.getAltitude());
            location.setSpeed((float)rmcParser.getSpeed());
            location.setBearing((float)rmcParser.getCorrectedCourse());
            location.setAccuracy(1);

            if(location.getExtraMap()==null)
                location.setExtraMap(new HashMap<String, String>());
            location.getExtraMap().put(WzOutLocation.FIX_QUALITY, quality.name());

            location.setTech(tech.getId());

            locationCallback.onLocationChanged(location);
            return true;
        }
        catch (Exception ex) {
            Log.e(logTag,ex.getMessage(),ex);
            return false;
        }
    }
}
