package com.garbelix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {

    // A stored UTC time is handed out in the device's zone; one that is no time gives "".
    @Test
    public void utcTimeIsShownInTheLocalZoneAndNoTimeGivesNothing() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            assertEquals("2020-01-01 08:00:00", DeviceUtil.UTCTimeToLocal("2020-01-01 00:00:00"));
            assertEquals("", DeviceUtil.UTCTimeToLocal("next week"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
