/*
 * Runs the singleton WzDatabaseHelper on Robolectric's application. A user row must round-trip
 * through insertUserInfo and getUserInfo. Stored JSON records must come back oldest first and be
 * deleted by the ids of a fetched batch.
 */
package com.cyrenex.android.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyrenex.android.common.vo.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WzDatabaseHelperTest {

    @Test
    public void storesAndReadsBackAUser() {
        WzDatabaseHelper db = WzDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        assertNull(db.getUserInfo("7", "AA:BB"));
        // After the table come mac, user id "7", name, password, id 42, pop user id 3 and type 1,
        // as the assertions below read them back.
        db.insertUserInfo(WzDatabaseHelper.T_USER_INFO, "AA:BB", "7", "user1", "secret", 42L, 3L, 1);
        // The padded " 7 " still finds the row, so the id is matched after trimming.
        UserInfo user = db.getUserInfo(" 7 ", "AA:BB");
        assertEquals("user1", user.getUserName());
        assertEquals("secret", user.getPassword());
        assertEquals(42L, user.getId());
        assertEquals("AA:BB", user.getMacAddress());
        assertEquals(3L, user.getPopUserId());
        assertEquals(1, user.getUserTypeId());
        // getNtripUserid returns the stored id 42 as text.
        assertEquals("42", db.getNtripUserid("7", "AA:BB"));
    }

    @Test
    public void recordsComeBackOldestFirstAndGoByIdRange() {
        WzDatabaseHelper db = WzDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 5; i++) {
            db.insertRecord(WzDatabaseHelper.T_WAY_POINT, "{\"n\":" + i + "}");
        }
        // A limit of 3 returns n=0, 1 and 2, oldest first.
        List<WzDatabaseHelper.Record> first = db.selectRecords(WzDatabaseHelper.T_WAY_POINT, 3);
        assertEquals(3, first.size());
        assertEquals("{\"n\":0}", first.get(0).jsonValue);
        db.deleteRecords(WzDatabaseHelper.T_WAY_POINT, first);
        List<WzDatabaseHelper.Record> rest = db.selectRecords(WzDatabaseHelper.T_WAY_POINT, 10);
        assertEquals(2, rest.size());
        assertEquals("{\"n\":3}", rest.get(0).jsonValue);
        // Ids are consecutive, so the first remaining record directly follows the last deleted
        // one.
        assertEquals(first.get(2).id + 1, rest.get(0).id);
    }
}
