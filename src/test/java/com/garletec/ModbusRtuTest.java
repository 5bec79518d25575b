/*
 * Fixes the byte layouts of the ModbusRtu helpers: request frames, hex parsing and printing,
 * predicting a reply's length from its first bytes, and taking the data out of a function 0x41
 * reply. Expected values are written as toHex prints them, in upper case with single spaces. Where
 * only the header matters, the string is cut before the CRC: n bytes take 3n − 1 characters.
 */
package com.garletec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.garletec.ble.ModbusRtu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModbusRtuTest {
    private final ModbusRtu rtu = ModbusRtu.INSTANCE;

    private byte[] bytes(String hex) {
        return rtu.parseHex(hex);
    }

    @Test
    public void framesCarryTheCrcLowByteFirst() {
        // Slave 1, function 3, register 0, count 1. The Modbus CRC of these six bytes is 0x0A84,
        // sent low byte first as 84 0A.
        assertEquals("01 03 00 00 00 01 84 0A", rtu.toHex(rtu.frame((byte) 1, (byte) 3, 0, 1)));
        assertEquals("F8 03 01 00 00 7D", rtu.toHex(rtu.getDEFAULT_READ_HOLDING_REGISTERS()).substring(0, 17));
        // This checks 11 bytes, so 32 characters. File 7 is 00 07, offset 0x12345 goes out
        // big-endian as 00 01 23 45, and count 254 is FE.
        assertEquals("F8 41 21 00 06 07 00 01 23 45 FE", rtu.toHex(rtu.oscillogramReadFrame(7, 0x12345, 254)).substring(0, 32));
        assertEquals("F8 41 22 00 01 07", rtu.toHex(rtu.oscillogramCloseFrame(7)).substring(0, 17));
        byte[] open = rtu.oscillogramOpenFrame(7);
        // The path starts at byte 6, after slave, function, sub-function 1F, 00, 0F and 02. The
        // number is padded to four digits, and 12345 keeps all five, so that path is 14
        // characters.
        assertEquals("/OSC/0007.gzi", new String(open, 6, 13));
        assertEquals("F8 41 1F 00 0F 02", rtu.toHex(open).substring(0, 17));
        assertEquals("/OSC/12345.gzi", new String(rtu.oscillogramOpenFrame(12345), 6, 14));
    }

    @Test
    public void hexParsesAndPrints() {
        // Any run of whitespace separates words, and a long word splits into byte pairs, so 1234
        // gives 12 34; ff is the signed byte -1.
        assertArrayEquals(new byte[]{0x0A, -1, 0x34}, bytes("  0a \t ff  1234 "));
        assertArrayEquals(new byte[0], bytes("   "));
        assertThrows(NumberFormatException.class, () -> bytes("0a zz"));
        assertEquals("0A FF", rtu.toHex(new byte[]{0x0A, -1}));
        assertEquals("", rtu.toHex(new byte[0]));
    }

    @Test
    public void expectedResponseLengthByFunction() {
        // One byte is too few to tell, so the result is null.
        assertNull(rtu.expectedResponseLength(bytes("01")));
        // An exception reply, with the function's high bit set, is 5 bytes: slave, function, code
        // and two CRC bytes.
        assertEquals(5, (int) rtu.expectedResponseLength(bytes("01 83")));
        assertEquals(8, (int) rtu.expectedResponseLength(bytes("01 06")));
        assertNull(rtu.expectedResponseLength(bytes("01 03 04 00")));
        // With five bytes in hand, byte count 4 gives 3 + 4 + 2 = 9; with only four, the result is
        // still null.
        assertEquals(9, (int) rtu.expectedResponseLength(bytes("01 03 04 00 00")));
        byte[] reply = rtu.userFrame((byte) 1, (byte) 0x41, bytes("22 00 01 00"));
        assertNull(rtu.expectedResponseLength(java.util.Arrays.copyOf(reply, 7)));
        assertEquals(reply.length, (int) rtu.expectedResponseLength(reply));
        reply[reply.length - 1] ^= 1;
        // For a complete 0x41 reply, the CRC is checked, and a bad one gives -1 instead of a
        // length.
        assertEquals(-1, (int) rtu.expectedResponseLength(reply));
    }

    @Test
    public void userFunctionPayloadSkipsTheStatus() {
        // The layout is slave, 41, sub-function, 00, length 03 (status plus two data bytes),
        // status 00, data, then CRC. The trailing 00 00 is accepted, so no CRC is checked here.
        assertArrayEquals(bytes("AB CD"), rtu.userFunctionPayload(bytes("01 41 21 00 03 00 AB CD 00 00")));
        assertArrayEquals(new byte[0], rtu.userFunctionPayload(bytes("01 41 22 00 01 00 00 00")));
        assertNull(rtu.userFunctionPayload(bytes("01 C1 02 00 00")));
        // A length of 3 with only the status byte present, or a length larger than what arrived,
        // gives null.
        assertNull(rtu.userFunctionPayload(bytes("01 41 21 00 03 00")));
        assertNull(rtu.userFunctionPayload(bytes("01 41 21 00 09 00 AB")));
        assertNull(rtu.userFunctionPayload(bytes("01")));
    }
}
