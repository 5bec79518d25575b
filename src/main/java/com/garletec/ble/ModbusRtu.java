/*
 * Builds and checks Modbus RTU frames exchanged with the device. Outgoing frames are assembled as
 * slave address, function code and data, and withCrc appends the CRC-16 low byte first. The
 * oscillogram helpers pass file open, read and close commands through userFunctionFrame, which
 * wraps them in function 65 frames to slave address -8. On the receiving side,
 * expectedResponseLength works out from the first bytes how long a frame should be.
 * userFunctionPayload then takes the data out of a complete function 65 reply, and parseHex and
 * toHex convert between bytes and space-separated hex text.
 */
package com.garletec.ble;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ModbusRtu {
    public static final ModbusRtu INSTANCE = new ModbusRtu();
    /**
     * Built during class initialisation by calling INSTANCE.frame, so this field must stay
     * declared after INSTANCE; otherwise INSTANCE would still be null here and class loading would
     * fail with a NullPointerException.
     */
    private static final byte[] DEFAULT_READ_HOLDING_REGISTERS = INSTANCE.frame((byte) -8, (byte) 3, 256, 125);

    private ModbusRtu() {
    }

    public final byte[] getDEFAULT_READ_HOLDING_REGISTERS() {
        return DEFAULT_READ_HOLDING_REGISTERS;
    }

    /**
     * Produces 8 bytes: address, function, start and count as big-endian 16-bit values, then the
     * CRC. Only the low 16 bits of start and count are kept, so frame(-8, 3, 256, 125) gives the
     * bytes F8 03 01 00 00 7D followed by the CRC.
     */
    public final byte[] frame(byte slaveAddress, byte functionCode, int startAddress, int count) {
        return withCrc(new byte[]{slaveAddress, functionCode, (byte) (startAddress >> 8), (byte) (startAddress & 0xff), (byte) (count >> 8), (byte) (count & 0xff)});
    }

    public final byte[] userFunctionFrame(int subFunction, byte[] data) {
        data.getClass();
        // Header is sub-function, a zero byte and the data length, each cut to one byte, so data
        // longer than 255 bytes would record a wrapped length.
        return userFrame((byte) -8, (byte) 65, ArraysKt.plus(new byte[]{(byte) subFunction, 0, (byte) data.length}, data));
    }

    public final byte[] userFrame(byte slaveAddress, byte functionCode, byte[] data) {
        data.getClass();
        return withCrc(ArraysKt.plus(new byte[]{slaveAddress, functionCode}, data));
    }

    public final byte[] oscillogramOpenFrame(int fileNumber) {
        CharSequence literal = String.valueOf(fileNumber);
        // Zero-pad the file number to four digits
        // For example, 7 becomes "0007". Numbers with four or more digits are kept as they are.
        if (4 <= literal.length()) {
            // subSequence over the full length keeps the text unchanged.
            literal = literal.subSequence(0, literal.length());
        } else {
            StringBuilder sb = new StringBuilder(4);
            int times = 4 - literal.length();
            if (1 <= times) {
                int zeros = 1;
                while (true) {
                    sb.append('0');
                    if (zeros == times) {
                        break;
                    }
                    zeros++;
                }
            }
            sb.append(literal);
            literal = sb;
        }
        String filePath = "/OSC/" + literal + ".gzi";

        byte[] buffer = {(byte) 2};
        // The path is all ASCII, so a four-digit number gives 13 path bytes; with the leading 2
        // and the trailing 0 the data is 15 bytes.
        byte[] bytes = filePath.getBytes(Charsets.UTF_8);

        // Sub-function 31: open file; path is NUL-terminated
        return userFunctionFrame(31, ArraysKt.plus(ArraysKt.plus(buffer, bytes), new byte[]{0}));
    }

    /**
     * fileNumber and length are cut to one byte, and the offset is split most significant byte
     * first, so offset 0x00012345 becomes 00 01 23 45.
     */
    public final byte[] oscillogramReadFrame(int fileNumber, int offset, int length) {
        // Sub-function 33: read file chunk at a big-endian 32-bit offset
        return userFunctionFrame(33, new byte[]{(byte) fileNumber, (byte) (offset >>> 24), (byte) (offset >>> 16), (byte) (offset >>> 8), (byte) offset, (byte) length});
    }

    public final byte[] oscillogramCloseFrame(int fileNumber) {
        // Sub-function 34: close file
        return userFunctionFrame(34, new byte[]{(byte) fileNumber});
    }

    /**
     * Returns null after logging on any problem, and an empty array when the length byte is 0 or
     * 1. The reply is laid out as address, function, two bytes, a length byte, one more byte, then
     * data and CRC, and the payload is bytes 6 up to length+5. For example, length 4 yields 3
     * bytes with the CRC left out.
     */
    public final byte[] userFunctionPayload(byte[] response) {
        response.getClass();
        if (response.length < 3) {
            Log.w("NativeBle", "Empty Modbus response");
            return null;
        } else if ((response[1] & 0x80) != 0) {
            Log.w("NativeBle", "Modbus exception " + (response[2] & 0xff));
            return null;
        } else if (response.length < 7) {
            Log.w("NativeBle", "Short user-function response");
            return null;
        } else {
            int length = response[4] & 0xff;
            if (length <= 1) {
                return new byte[0];
            }
            int end = length + 5;
            if (response.length < end) {
                Log.w("NativeBle", "Short user-function payload");
                return null;
            }
            return ArraysKt.copyOfRange(response, 6, end);
        }
    }

    /**
     * Splits the trimmed text on whitespace runs and parses each token as base 16, so "0a FF 1"
     * gives 0A FF 01. The byte cast keeps only the low 8 bits ("1FF" gives FF), a non-hex token
     * throws NumberFormatException, and blank text returns an empty array.
     */
    public final byte[] parseHex(String text) {
        text.getClass();
        String trimmed = StringsKt.trim(text).toString();

        Iterable<String> parts;
        Pattern pattern = Pattern.compile("\\s+");
        Matcher matcher = pattern.matcher(trimmed);
        if (!matcher.find()) {
            // Text without whitespace is a single token; empty text becomes [""], which the filter
            // below drops.
            parts = CollectionsKt.listOf(trimmed);
        } else {
            ArrayList<String> split = new ArrayList<>(10);
            int start = 0;
            do {
                split.add(trimmed.subSequence(start, matcher.start()).toString());
                start = matcher.end();
            } while (matcher.find());
            split.add(trimmed.subSequence(start, trimmed.length()).toString());
            parts = split;
        }
        ArrayList<String> tokens = new ArrayList<>();
        Iterator<String> iterator = parts.iterator();
        while (iterator.hasNext()) {
            String part = iterator.next();
            if (part.length() > 0) {
                tokens.add(part);
            }
        }
        if (tokens.isEmpty()) {
            return new byte[0];
        }
        ArrayList<Byte> bytes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tokens, 10));
        Iterator<String> it = tokens.iterator();
        while (it.hasNext()) {
            String token = it.next();
            CharsKt.checkRadix(16);
            bytes.add((byte) Integer.parseInt(token, 16));
        }
        return CollectionsKt.toByteArray(bytes);
    }

    public final String toHex(byte[] bytes) {
        try {
            bytes.getClass();
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (byte b : bytes) {
                count++;
                if (count > 1) {
                    sb.append(" ");
                }
                // %02X formats a Byte as unsigned, so -1 prints as "FF" and {0x0A, -1} becomes "0A
                // FF".
                sb.append(formatByte(b));
            }
            return sb.toString();
        } catch (Throwable error) {
            // rethrowUnchecked throws the original error without wrapping it and never returns
            // normally.
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Returns null while too few bytes have arrived to decide. Otherwise it returns 8 for the
     * write echoes (functions 5, 6, 15, 16), the byte count at index 2 plus 5 for reads, and
     * defers function 65 to the CRC-checking helper. A 125-register read reports 250 data bytes,
     * so the expected length is 255.
     */
    public final Integer expectedResponseLength(byte[] response) {
        response.getClass();
        // Exception responses are always 5 bytes
        if (response.length >= 2 && (response[1] & 0x80) != 0) {
            return 5;
        }
        // Checked after the exception test because that test already needs index 1.
        if (response.length < 2) {
            return null;
        }
        int functionCode = response[1] & 0xff;
        if (functionCode == 16 || functionCode == 6 || functionCode == 15 || functionCode == 5) {
            // Write responses echo a fixed-size frame
            return 8;
        } else {
            if (functionCode == 65) {
                return expectedUserFunctionLength(response);
            }
            if (response.length < 5) {
                return null;
            }
            return (response[2] & 0xff) + 5;
        }
    }

    /**
     * Returns null until byte 4 and then the whole frame (length byte plus 7) have arrived, and -1
     * when the CRC does not match. This lets callers tell a corrupt frame apart from one that is
     * still incomplete.
     */
    private Integer expectedUserFunctionLength(byte[] response) {
        if (response.length < 5) {
            return null;
        }
        int length = (response[4] & 0xff) + 7;
        if (response.length < length) {
            return null;
        }
        if (!crcMatches(response, length)) {
            return -1;
        }
        return length;
    }

    private byte[] withCrc(byte[] frame) {
        int crc = crc16(frame);
        return ArraysKt.plus(frame, new byte[]{(byte) (crc & 0xff), (byte) (crc >> 8)});
    }

    private boolean crcMatches(byte[] response, int expectedLength) {
        // Anything shorter than 4 bytes cannot hold an address, a function code and a CRC, so it
        // is rejected without reading.
        if (expectedLength < 4 || expectedLength > response.length) {
            return false;
        }
        int crcStart = expectedLength - 2;
        int crc = crc16(ArraysKt.copyOfRange(response, 0, crcStart));
        int low = response[crcStart] & 0xff;
        int high = response[expectedLength - 1] & 0xff;
        // The stored CRC is little-endian: the low byte comes first, matching the order withCrc
        // writes.
        return (crc & 0xff) == low && (crc >> 8) == high;
    }

    // Modbus CRC-16 (reflected polynomial 0xA001, initial value 0xFFFF)
    private int crc16(byte[] bytes) {
        int crc = 0xffff;
        for (byte current : bytes) {
            // Each byte is XORed into the low 8 bits and then shifted out one bit at a time. Since
            // the value starts at 0xFFFF and only shifts right or XORs 0xA001, it stays within 16
            // bits.
            crc = crc ^ (current & 0xff);
            for (int i = 0; i < 8; i++) {
                boolean lsb = (crc & 0x0001) != 0;
                crc = crc >> 1;
                if (lsb) {
                    crc = crc ^ 0xa001;
                }
            }
        }
        return crc;
    }

    public final int readUint32Be(byte[] bytes, int offset) {
        bytes.getClass();
        // Assembled in an int, so values of 2^31 or more come out negative; offset+3 must be
        // inside the array.
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    private static final CharSequence formatByte(byte b) {
        return String.format("%02X", b);
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
        throw (T) error;
    }
}
