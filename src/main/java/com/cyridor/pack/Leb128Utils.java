package com.cyridor.pack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Utility methods dealing with LEB128-encoded values.
 */
public class Leb128Utils {
    // do not instantiate
    private Leb128Utils() {}

    /**
     * Reads an signed LEB128 value from {@code in}.
     *
     * @param in {@code non-null;} the input data
     * @return {@code signed;} the value
     */
    public static int readSignedLeb128(DataInputStream in) throws IOException {
        // Reads at most five bytes, and a fifth byte that still has its continuation bit throws.
        // After n bytes signBits is -1 << 7n, and signBits >> 1 picks the top payload bit, which
        // decides the sign. For the single byte 0x7f that bit is set, so the result is -1.
        int result = 0;
        int cur;
        int count = 0;
        int signBits = -1;

        do {
            // Mask so a byte with its high bit set isn't sign-extended into the result.
            cur = in.readByte() & 0xff;
            result |= (cur & 0x7f) << (count * 7);
            signBits <<= 7;
            count++;
        } while (((cur & 0x80) == 0x80) && count < 5);

        if ((cur & 0x80) == 0x80) {
            throw new IOException("invalid LEB128 sequence");
        }

        // Sign extend if appropriate
        if (((signBits >> 1) & result) != 0 ) {
            result |= signBits;
        }

        return result;
    }

    /**
     * Reads an unsigned LEB128 value from {@code in}.
     *
     * @param in {@code non-null;} the input data
     * @return {@code unsigned;} the value
     */
    public static int readUnsignedLeb128(DataInputStream in) throws IOException {
        int result = 0;
        int cur;
        int count = 0;

        do {
            cur = in.readByte() & 0xff;
            // In a fifth byte, payload bits beyond bit 31 are dropped by the shift.
            result |= (cur & 0x7f) << (count * 7);
            count++;
        } while (((cur & 0x80) == 0x80) && count < 5);

        if ((cur & 0x80) == 0x80) {
            throw new IOException("invalid LEB128 sequence");
        }

        return result;
    }

    /**
     * Writes out the bytes of an signed LEB128 value to {@code out}.
     *
     * @param rawValue the value to write
     * @param out {@code non-null;} where to write to
     * @return {@code > 0;} number of bytes written
     */
    public static int writeSignedLeb128(int rawValue, DataOutputStream out) throws IOException {
        int remaining = rawValue >> 31;
        int count = 0;
        boolean more = true;
        // Writing stops once the rest is all sign bits and bit 6 of the last byte matches the
        // sign. So 64 takes two bytes, 0xC0 0x00, since a lone 0x40 would read back as -64.
        int end = ((rawValue & Integer.MIN_VALUE) == 0) ? 0 : -1;

        while (more) {
            int lowBits = rawValue & 0x7f;
            remaining = rawValue >> 7;
            more = (remaining != end) || ((remaining & 1) != ((lowBits >> 6) & 1));
            out.writeByte((byte) (lowBits | (more ? 0x80 : 0)));
            count++;
            
            rawValue = remaining;
        }

        return count;
    }

    /**
     * Writes out the bytes of an unsigned LEB128 value to {@code out}.
     *
     * @param rawValue the value to write
     * @param out {@code non-null;} where to write to
     * @return {@code > 0;} number of bytes written
     */
    public static int writeUnsignedLeb128(int rawValue, DataOutputStream out) throws IOException {
        // Zero writes a single 0x00 byte, and 300 writes 0xAC 0x02. Negative ints are treated as
        // unsigned and always take five bytes.
        int remaining = rawValue >>> 7;
        int count = 0;

        while (remaining != 0) {
            out.writeByte((byte) ((rawValue & 0x7f) | 0x80));
            count++;
            rawValue = remaining;
            remaining >>>= 7;
        }

        out.writeByte((byte) (rawValue & 0x7f));
        count++;

        return count;
    }

    /**
     * Gets the number of bytes the signed LEB128 encoding of {@code value} takes.
     */
    public static int signedLeb128Size(int value) {
        // Must use the same stopping rule as writeSignedLeb128, or the size won't match the bytes
        // written.
        int end = ((value & Integer.MIN_VALUE) == 0) ? 0 : -1;
        int remaining = value >> 7;
        boolean more = true;
        int count = 0;

        while (more) {
            more = (remaining != end) || ((remaining & 1) != ((value >> 6) & 1));
            count++;
            value = remaining;
            remaining >>= 7;
        }

        return count;
    }
    
    /**
     * 0 and 127 take one byte, 128 takes two, and any negative int takes five.
     */
    public static int unsignedLeb128Size(int value) {
        int remaining = value >>> 7;
        int count = 0;
        
        while (remaining != 0) {
            
            count++;
            remaining >>>= 7;
        }
        
        count++;
        
        return count;
    }
}
