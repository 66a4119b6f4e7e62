/*
 * Converts integers to and from printable characters. Each character carries five bits plus 63,
 * and the value 0x20 marks that more characters follow. Signed values are folded so that the sign
 * sits in the lowest bit.
 */
package com.cyridor.pack;

import java.io.DataInputStream;
import java.io.IOException;

public class PolyLineUtils {
	
	public static int decodeNumber(DataInputStream in) throws IOException {
        int result = 0;
        int shift = 0;
        int b;
        do{
            b = in.readByte() - 63;
            result = result | (b & 0x1f) << shift;
            shift += 5;
        }while (b >= 0x20);
        return result;
	}
	
	
	/**
	 * Example: '@' reads as 1, which is odd, so the result is ~0 = -1.
	 */
	public static int decodeSignedNumber(DataInputStream in) throws IOException {
        int u = decodeNumber(in);
        if ((u & 1) != 0) {
        	return ~(u >> 1);
        }
        return (u >> 1);
	}
	
	public static void encodeNumber(int e_, StringBuffer s) {
        while(e_ >= 0x20){
            int z = (0x20 | (e_ & 0x1f))+63;
            // Character 92, the backslash, is written twice.
            if (z==92)
                s.append((char)z);
            s.append((char)z);
            e_ >>= 5;
        }
        s.append((char)(e_+63));
	}
	
	public static void encodeSignedNumber(int e_, StringBuffer s) {
        int temp = e_ << 1;
        if (e_ < 0) {
            temp = ~temp;
        }
        encodeNumber(temp, s);
	}
}
