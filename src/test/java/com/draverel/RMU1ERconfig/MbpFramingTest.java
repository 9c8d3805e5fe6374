/*
 * Feeds hand-built frames to Mbp.RxProcess. It checks that escaped bytes are decoded, that a frame
 * with a bad FCS is refused without changing the clock value, and that a good frame after it is
 * still taken.
 */
package com.draverel.RMU1ERconfig;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class MbpFramingTest {

    /** A GETRTC reply from the unit whose clock value holds both flag and escape bytes, framed by hand. */
    private static byte[] rtcReply(int rtc, boolean corrupt) {
        // Three header bytes, then the 0x01 byte and the 4-byte clock, then a 2-byte FCS: 10 bytes
        // in all, written little-endian.
        ByteBuffer raw = ByteBuffer.allocate(3 + 5 + 2).order(ByteOrder.LITTLE_ENDIAN);
        raw.put((byte) 0x10).put((byte) 3).put((byte) 0x96).put((byte) 1).putInt(rtc);
        short fcs = FCS16.fcs16_Add(raw);
        raw.putShort((short) (corrupt ? fcs ^ 1 : fcs));
        ByteBuffer framed = ByteBuffer.allocate(32);
        framed.put((byte) 0x7E);
        for (byte b : raw.array()) {
            // Each 0x7E or 0x7D becomes 0x7D followed by the byte XOR 0x20, so 0x7E becomes 0x7D
            // 0x5E. Even if all ten bytes are escaped, that plus two flags is 22 bytes, within the
            // 32 allocated.
            if (b == 0x7E || b == 0x7D) framed.put((byte) 0x7D).put((byte) (b ^ 0x20));
            else framed.put(b);
        }
        framed.put((byte) 0x7E);
        byte[] out = new byte[framed.position()];
        framed.flip();
        framed.get(out);
        return out;
    }

    @Test
    public void escapedBytesAreDecodedAndACorruptFcsIsRejected() {
        Mbp mbp = Robolectric.buildService(BTService.class).create().get().mMbp;
        MBP_STRUCTS.rmu1Status.rtcTime = 0;

        // 0x7D7E7D7E goes out little-endian as 7E 7D 7E 7D, so all four clock bytes are escaped.
        assertEquals(Mbp.MbpError.Success, mbp.RxProcess(new ByteArrayInputStream(rtcReply(0x7D7E7D7E, false))));
        assertEquals(0x7D7E7D7E, MBP_STRUCTS.rmu1Status.rtcTime);
        assertEquals((byte) 0x96, mbp.RMU1Device.lastRxMsgCode);

        MBP_STRUCTS.rmu1Status.rtcTime = 0;
        assertEquals(Mbp.MbpError.CrcError, mbp.RxProcess(new ByteArrayInputStream(rtcReply(0x7E7E7E7E, true))));
        assertEquals(0, MBP_STRUCTS.rmu1Status.rtcTime);
        // the next good frame is taken
        assertEquals(Mbp.MbpError.Success, mbp.RxProcess(new ByteArrayInputStream(rtcReply(1234, false))));
        assertEquals(1234, MBP_STRUCTS.rmu1Status.rtcTime);
    }
}
