/*
 * Tests two small rules: NetworkUtils.roundTo's rounding and its refusal of a negative digit
 * count, and UsageStore.updateUsage not adding a row for a date it lacks.
 */
package com.welvirio.internetmeter;

import com.welvirio.internetmeter.data.UsageStore;
import com.welvirio.internetmeter.util.NetworkUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RulesTest extends AppTest {

    @Test
    public void roundToRoundsHalfUpAndRefusesNegativeDigits() {
        // 1.125 rounds up to 1.13 at two digits. A delta of 0 demands exact equality.
        assertEquals(1.13, NetworkUtils.roundTo(1.125, 2), 0);
        // -1.5 rounds to -1.0, so a half is rounded toward positive infinity, not away from zero.
        assertEquals(-1.0, NetworkUtils.roundTo(-1.5, 0), 0);
        try {
            NetworkUtils.roundTo(1.5, -1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void usageStoreUpdatesOnlyStoredDatesAndFindsNoneWithoutARow() {
        UsageStore store = new UsageStore(app);

        // Updating a date that has no row leaves the store empty, and looking that date up gives
        // null.
        store.updateUsage("Mon, 01 Jan", "1", "2", "3");

        assertTrue(store.getAllDates().isEmpty());
        assertNull(store.getUsageByDate("Mon, 01 Jan"));
    }
}
