/*
 * Checks CRC against 0xF4, the standard CRC-8 check value for ASCII "123456789".
 */
package smet_configurator.mdo;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DeviceTest {

    @Test
    public void crcGivesTheCrc8CheckValue() {
        assertEquals(0xF4, Device.CRC("123456789".getBytes(StandardCharsets.US_ASCII)));
    }
}
