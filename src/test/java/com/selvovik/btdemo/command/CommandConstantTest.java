/*
 * Pins the byte layout of frames that CommandConstant builds and parses. A write frame is 1, the
 * command code, a three-byte big-endian length and the payload. A read frame is just 2 and the
 * code. The IP frame is checked for how it handles the mode, and the network reply for unsigned
 * conversion.
 */
package com.selvovik.btdemo.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandConstantTest {

    @Test
    public void framesCarryCommandAndThreeByteLength() {
        byte[] frame = CommandConstant.getWriteCommand(CommandConstant.SET_DOMAIN, new byte[300]);
        assertEquals(305, frame.length);
        // 300 is 0x00012C, so the length bytes are 0, 1, 44, and the frame is 5 + 300 = 305 bytes.
        assertArrayEquals(new byte[]{1, 104, 0, 1, 44}, java.util.Arrays.copyOf(frame, 5));
        assertArrayEquals(new byte[]{1, 101, 0, 0, 0}, CommandConstant.getWriteCommand(CommandConstant.SET_SSID, ""));
        assertArrayEquals(new byte[]{2, 100}, CommandConstant.getReadCommand(CommandConstant.GET_STATE));
    }

    /**
     * In static mode the payload is 17 bytes: the mode plus four groups of four, with 192 written
     * as a signed byte.
     */
    @Test
    public void writeIpSendsOnlyTheModeWhenDynamicAndFourGroupsWhenStatic() {
        // In dynamic mode only the mode byte is sent, so the length is 1 and all four addresses
        // are ignored.
        assertArrayEquals(new byte[]{1, 103, 0, 0, 1, 0},
                CommandConstant.getWriteIP(0, "192.0.2.10", "255.255.255.0", "192.0.2.1", "192.0.2.53"));
        // a blank address stays 0.0.0.0
        assertArrayEquals(new byte[]{1, 103, 0, 0, 17, 1, (byte) 192, 0, 2, 10, (byte) 255, (byte) 255, (byte) 255, 0,
                        (byte) 192, 0, 2, 1, 0, 0, 0, 0},
                CommandConstant.getWriteIP(1, "192.0.2.10", "255.255.255.0", "192.0.2.1", ""));
    }

    @Test
    public void analysisNetReadsUnsignedBytesAndLeavesMissingGroupsNull() {
        // 192 and 255 arrive as negative signed bytes and must come back as 192 and 255. Only two
        // groups are supplied, so gateway and DNS stay null.
        IPInfo info = CommandConstant.analysisNet(new byte[]{1, (byte) 192, 0, 2, 10, (byte) 255, (byte) 255, (byte) 255, 0});
        assertEquals(1, info.mode);
        assertEquals("192.0.2.10", info.ip);
        assertEquals("255.255.255.0", info.mask);
        assertNull(info.wg);
        assertNull(info.dns);
    }
}
