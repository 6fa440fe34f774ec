/*
 * Builds a periodic text log of navigation inputs as comma-separated sentences tagged $GPOLY,
 * $GPIMU, $GPBLE, $GPWIF, $GPINR and $GPDEB. Each printf method fills its section's fixed-size
 * field array. The IMU method is the exception: it appends a finished line to a buffer, so several
 * samples pile up between outputs. printfInertial joins the six sections in that order with
 * newlines, clears them for the next period and returns the block, and it makes a placeholder
 * GPOLY line when none arrived. The GPOLY, BLE and WiFi arrays are written and read under their
 * own locks, and every method checks only the enabled flag given to the constructor.
 */
package com.qx.wz.inertial;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WZAlgorithmInertialLog {
    /**
     * Separates the six sections of an output block, and separates the lines inside the IMU
     * buffer.
     */
    private final String newline = "\n";
    private final String comma = ",";
    /**
     * Fixed at construction; isEnabled returns it regardless of the tag, so a disabled logger
     * never produces output.
     */
    private boolean enabled = false;

    /**
     * For GPOLY, IMU and INR, slots 0 to 2 hold the tag, the version and the count of remaining
     * fields.
     */
    private String[] gpolyFields; // 15
    private String[] imuFields; // 19
    /**
     * Holds one joined $GPIMU line per printfGPIMU call, each ending in a newline, until
     * printfInertial drains it.
     */
    private StringBuffer imuBuffer;
    private String[] bleFields; // 4
    private String[] wifFields; // 4
    private String[] inrFields; // 22
    private String[] debFields; // 2
    private String[] outputFields; // 6


    /**
     * Nav timestamp of the last GPOLY record; printfInertial adds 1000 ms to it for each period
     * with no new record.
     */
    private long gpolyTime;
    /**
     * lastTime is an NMEA hhmmss.ss time string, carried across calls so it can be stepped by one
     * second when a fix brings no time.
     */
    private String lastTime,pendingTag;

    public WZAlgorithmInertialLog(boolean enabled) {
        this.enabled = enabled;
        // Every section printfInertial reads exists, empty, before its first record.
        gpolyFields = new String[15];
        clearFields(gpolyFields);
        imuBuffer = new StringBuffer();
        bleFields = new String[4];
        clearFields(bleFields);
        wifFields = new String[4];
        clearFields(wifFields);
        inrFields = new String[22];
        clearFields(inrFields);
        debFields = new String[2];
        clearFields(debFields);
    }

    /**
     * Nothing is written if the fix or its sentence list is null, though in the second case
     * gpolyTime is already updated. A later call in the same period overwrites the earlier record.
     */
    public void printfGPOLY(String tag, long timeStampNav, WZLocation l) {
        if(l == null)return;

        if (isEnabled(tag) == false) {
            gpolyFields = null;
            return;
        }

        final int count = 15;
        if (gpolyFields == null) {
            gpolyFields = new String[count];
            clearFields(gpolyFields);
        }

        String filter = String.valueOf(l.getFilter());

        String lat = "", lon = "", hgt = "", cog = "", sog = "", hdop = "";

        gpolyTime = timeStampNav;

        List<String> nmeaList = l.getNmeaList();
        if (nmeaList == null) return;
        if (l.getPosFlag() == 0){//当posflag=0时，将时间加1
            lastTime = timeAddOneSecond(lastTime);
        }
        // Sentences are scanned in order and later ones overwrite earlier values, so the last
        // qualifying GGA and RMC win; a GGA time replaces the stepped time from above.
        for (String nmea : nmeaList) {
            String[] fields = nmea.split(",");
            //如果GPGGA报文的卫星数不为空则赋值
            if (fields.length > 7 && fields[0].contains(NMeaEnum.GPGGA.getName()) && !"".equals(fields[7])) {
                // $GPGGA: 1 时间, 2 纬度, 4 经度, 8 HDOP, 9 高度
                if (TextUtils.isEmpty(fields[1])){
                    // A GGA without a time continues the running clock one second past the
                    // previous time.
                    this.lastTime = timeAddOneSecond(lastTime);
                }else {
                    this.lastTime = fields[1];
                }
                lat = fields[2];
                lon = fields[4];
                hgt = fields[9];
                hdop = fields[8];
            } else if (fields[0].contains(NMeaEnum.GPRMC.getName())){
                // $GPRMC: 7 速度(节), 8 航向
                try {
                    // Converts knots to m/s, e.g. 10 knots × 1.852 = 18.52 km/h, / 3.6 ≈ 5.144
                    // m/s; an empty or bad speed leaves sog empty while the course below is still
                    // taken.
                    double sogKnot = Double.parseDouble(fields[7]);
                    double sogK = sogKnot * 1.852;
                    double sogM = sogK / 3.6; // km/h ---> m/s
                    sog = String.valueOf(sogM);
                } catch (Exception e) {
                }
                cog = fields[8];
            }
        }
        synchronized (gpolyFields) {
            gpolyFields[0] = "$GPOLY";
            gpolyFields[1] = "0";
            // The data length excludes the three header slots: 15 − 3 = 12.
            gpolyFields[2] = String.valueOf(count - 3);
            gpolyFields[3] = String.valueOf(gpolyTime);
            gpolyFields[4] = String.valueOf(l.getPosFlag());

            gpolyFields[5] = String.valueOf(lat);
            gpolyFields[6] = String.valueOf(lon);
            gpolyFields[7] = String.valueOf(hgt);

            gpolyFields[8] = String.valueOf(cog);  // cog
            gpolyFields[9] = String.valueOf(sog);                     // speed
            gpolyFields[10] = String.valueOf( l.getUsedSatellites());
            gpolyFields[11] = String.valueOf(l.getAccuracy());
            gpolyFields[12] = hdop;
            gpolyFields[13] = TextUtils.isEmpty(filter)?"1":filter;
            // Stays empty if no time was ever known, because timeAddOneSecond returns "" when
            // lastTime cannot be parsed.
            gpolyFields[14] = lastTime;
        }
    }

    /**
     * Each call adds one $GPIMU line to imuBuffer; a disabled logger or null params only drops the
     * scratch array.
     */
    public void printfGPIMU(String tag, SensorParams params) {
        if (isEnabled(tag) == false || params == null) {
            imuFields = null;
            return;
        }

        final int count = 19;
        if (imuFields == null) {
            imuFields = new String[count];

            clearFields(imuFields);
        }
        if (imuBuffer == null) imuBuffer = new StringBuffer();

        // symbol, version, len, tm, gyr[XYZ], acc[XYZ], mag[XYZ], orientation[XYZ]
        imuFields[0] = "$GPIMU";
        imuFields[1] = "0";
        imuFields[2] = String.valueOf(count - 3);
        // Stamped with the wall-clock time of logging, not the sensor event time.
        imuFields[3] = String.valueOf(System.currentTimeMillis());
        imuFields[4] = String.valueOf(params.getGyroX());
        imuFields[5] = String.valueOf(params.getGyroY());
        imuFields[6] = String.valueOf(params.getGyroZ());
        imuFields[7] = String.valueOf(params.getAcceX());
        imuFields[8] = String.valueOf(params.getAcceY());
        imuFields[9] = String.valueOf(params.getAcceZ());
        // Empty slots keep later columns in fixed positions.
        imuFields[10] = "";
        imuFields[11] = String.valueOf(params.getMagnX());
        imuFields[12] = String.valueOf(params.getMagnY());
        imuFields[13] = String.valueOf(params.getMagnZ());
        imuFields[14] = "";
        imuFields[15] = "";
        imuFields[16] = String.valueOf(params.getOrientationX());
        imuFields[17] = String.valueOf(params.getOrientationY());
        imuFields[18] = String.valueOf(params.getOrientationZ());

        String joinedFields = joinFields(imuFields, comma);

        imuBuffer.append(joinedFields).append(newline);

        // The array is only scratch space, since the joined line is already in the buffer.
        clearFields(imuFields);
    }

    /**
     * Only the last text given before each printfInertial is kept, and the length slot is always
     * "0".
     */
    public void printfGPBLE(String tag, String text) {
        if (isEnabled(tag) == false)
            return;

        final int count = 4;
        if (bleFields == null) {
            bleFields = new String[count];
            clearFields(bleFields);
        }

        synchronized (bleFields) {
            bleFields[0] = "$GPBLE";
            bleFields[1] = "0";
            bleFields[2] = "0";
            bleFields[3] = emptyIfNull(text);
        }
    }

    /**
     * Same scheme as the BLE section, under the $GPWIF tag.
     */
    public void printfGPWIF(String tag, String text) {
        if (isEnabled(tag) == false)
            return;

        final int count = 4;
        if (wifFields == null) {
            wifFields = new String[count];
            clearFields(wifFields);
        }

        synchronized (wifFields) {
            wifFields[0] = "$GPWIF";
            wifFields[1] = "0";
            wifFields[2] = "0";
            wifFields[3] = emptyIfNull(text);
        }
    }

    /**
     * Holds the latest dead-reckoning state; the version is "1", and the length "19" equals 22
     * slots minus the three header slots.
     */
    public void printfGPINR(String tag, PedestrainDeadReckoning reckoning) {
        if (isEnabled(tag) == false)
            return;

        final int count = 22;
        if (reckoning == null) return;
        if (inrFields == null) {
            inrFields = new String[count];
            clearFields(inrFields);
        }

        //$GPINR,
        // version 1
        // len 19
        // time
        // lat lon alt
        // velocity: N E D
        // attitude: x y z
        // gyro-bias: x y z
        // acc-bias: x y z
        // zuptflag ramp-flag, vdrposflag

        inrFields[0] = "$GPINR";
        inrFields[1] = "1";
        inrFields[2] = "19";
        inrFields[3] = String.valueOf(reckoning.getTimeStamp());
        inrFields[4] = String.valueOf(reckoning.getLatitude());
        inrFields[5] = String.valueOf(reckoning.getLongitude());
        inrFields[6] = String.valueOf(reckoning.getAltitude());
        inrFields[7] = String.valueOf(reckoning.getVelocityN());
        inrFields[8] = String.valueOf(reckoning.getVelocityE());
        inrFields[9] = String.valueOf(reckoning.getVelocityD());
        inrFields[10] = String.valueOf(reckoning.getAttitudeX());
        inrFields[11] = String.valueOf(reckoning.getAttitudeY());
        inrFields[12] = String.valueOf(reckoning.getAttitudeZ());
        inrFields[13] = String.valueOf(reckoning.getGyroBiasX());
        inrFields[14] = String.valueOf(reckoning.getGyroBiasY());
        inrFields[15] = String.valueOf(reckoning.getGyroBiasZ());
        inrFields[16] = String.valueOf(reckoning.getAccBiasX());
        inrFields[17] = String.valueOf(reckoning.getAccBiasY());
        inrFields[18] = String.valueOf(reckoning.getAccBiasZ());
        inrFields[19] = String.valueOf(reckoning.getZuptFlag());
        inrFields[20] = String.valueOf(reckoning.getRampFlag());
        inrFields[21] = String.valueOf(reckoning.getVdrPosFlag());
    }

    /**
     * The debug section has only the tag and the text, with no version or length slots.
     */
    public void printfGPDEB(String tag, String text) {
        if (isEnabled(tag) == false)
            return;

        final int count = 2;
        if (debFields == null) {
            debFields = new String[count];
            clearFields(debFields);
        }

        debFields[0] = "$GPDEB";
        debFields[1] = emptyIfNull(text);
    }

    /**
     * Returns null when disabled. Otherwise it returns the six-line block, which has more lines
     * when several IMU samples are buffered, and it leaves every section empty for the next
     * period.
     */
    public String printfInertial(String tag) {
        if (isEnabled(tag) == false)
            return null;

        final int count = 6;
        if (outputFields == null) {
            outputFields = new String[count];
        }

        String out;

        // Uses the array as a lock; the constructor created it.
        synchronized (gpolyFields) {

                // Empty tag, version and length mean there was no printfGPOLY since the last
                // output, so a placeholder record is made. Its time steps by 1000 ms (e.g. 5000 to
                // 6000) and its NMEA time by one second, while slots 4 to 13 stay empty.
                if (TextUtils.isEmpty(gpolyFields[0]) && TextUtils.isEmpty(gpolyFields[1]) && TextUtils.isEmpty(gpolyFields[2])) {
                    gpolyTime = gpolyTime + 1000L;
                    gpolyFields[0] = "$GPOLY";
                    gpolyFields[1] = "0";
                    gpolyFields[2] = "12";
                    gpolyFields[3] = String.valueOf(gpolyTime);
                    this.lastTime = timeAddOneSecond(lastTime);

                    gpolyFields[14] = this.lastTime;
                }
                // The join and the clear both happen under the lock printfGPOLY writes with, so a
                // record is never split between two outputs.
                outputFields[0] = joinFields(gpolyFields, comma);
                clearFields(gpolyFields);

        }

        String imuLines = imuBuffer.toString();
        // Only the lines copied are deleted, so a line appended meanwhile waits for the next output.
        imuBuffer.delete(0, imuLines.length());
        // An empty buffer becomes one space so that the trim below yields "" instead of failing on
        // an empty string; for example, the trim turns "a\nb\n" into "a\nb".
        if (TextUtils.isEmpty(imuLines)) imuLines = " ";

        imuLines = imuLines.substring(0, imuLines.length() - 1); // 去除最后一个换行符

        outputFields[1] = imuLines;

        synchronized (bleFields) {
            outputFields[2] = joinFields(bleFields, comma);
            clearFields(bleFields);
        }

        synchronized (wifFields) {
            outputFields[3] = joinFields(wifFields, comma);
            clearFields(wifFields);
        }

        // The INR and DEB sections are joined and cleared without a lock.
        outputFields[4] = joinFields(inrFields, comma);
        clearFields(inrFields);

        outputFields[5] = joinFields(debFields, comma);
        clearFields(debFields);

        // Empty sections still produce their separators; for example, an unused BLE section
        // becomes ",,,".
        out = joinFields(outputFields, this.newline);
        clearFields(outputFields);

        return out;
    }

    /**
     * 将fields所有字段置为空字符串
     *
     * @param fields
     */
    private void clearFields(String[] fields) {
        // Uses empty strings rather than nulls, since joining a null would write the text "null".
        Arrays.fill(fields, "");
    }

    private String emptyIfNull(String s) {
        return TextUtils.isEmpty(s) ? "" : s;
    }

    private boolean isEnabled(String tag) {
        // The tag is not consulted.
        return enabled;
    }

    private String joinFields(String[] fields, String glue) {
        return TextUtils.join(glue, fields);
    }

    /**
     * 解析nmea句子的时间，并且加上1秒
     * @param lastTime
     * @return
     */
    public String timeAddOneSecond(String lastTime){
        // A parse failure, including a null time, gives "". Otherwise 1000 ms is added to the
        // parsed instant and only the time of day is formatted, so the date part is dropped.
        long lastMillis = parseNmeaTime(lastTime);
        if (lastMillis == -1){
            return "";
        }
        long nextMillis = lastMillis+1000;
        Calendar cal = Calendar.getInstance();
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        cal.add(Calendar.MILLISECOND, - (zoneOffset + dstOffset));
        return TimeUtil.getIntance().getTime("HHmmss.SS", nextMillis);

    }

    /**
     * 解析NMEA文本时间为时间戳(毫秒数)
     * NMEA文本映射为SimpleDateFormat时间转换标记文本:ddMMyyHHmmss.SS
     * @param nmeaTime NMEA文本时间, eg.011234.56
     * @return 时间戳(毫秒数)
     */
    private long parseNmeaTime(String nmeaTime) {
        // The calendar is shifted back by the zone and DST offsets so today's date is taken in
        // UTC. That date is prefixed to the NMEA time because the pattern needs a full date.
        Calendar cal = Calendar.getInstance();
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        cal.add(Calendar.MILLISECOND, - (zoneOffset + dstOffset));
        String nmeaDate = TimeUtil.getIntance().getTime("ddMMyy",cal.getTimeInMillis());
        String nmeaDateTime = nmeaDate + nmeaTime;
        String format = "ddMMyyHHmmss.SS";
        // SimpleDateFormat reads SS as milliseconds, so ".56" parses as 56 ms; the pattern uses
        // the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        long timeStamp = -1;
        try {
            Date date = sdf.parse(nmeaDateTime);
            timeStamp = date.getTime();
        } catch (ParseException e) {
            // Parse errors are only printed, and -1 is returned.
            e.printStackTrace();
        }
        return timeStamp;
    }

}
