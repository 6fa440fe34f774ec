/*
 * Holder returned by RtcmDatabaseHelper.queryRecords; deleteRecords reads only its id.
 */
package com.cyrenex.android.common.db;

/**
 * One stored row: its id and its JSON value.
 */
public class Record {
    public long id;
    public String jsonValue;

    public Record(long id, String jsonValue) {
        this.id = id;
        this.jsonValue = jsonValue;
    }
}
