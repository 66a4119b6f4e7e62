/*
 * Encrypts short strings with RSA, using PKCS#1 v1.5 type 2 padding and a fixed public exponent of
 * 65537. The constructor turns a base64 modulus into hex and then into a BigInteger. RSAEncrypt
 * pads the UTF-8 message to the key's byte length, raises it to the exponent modulo the key and
 * returns the result as base64. If the modulus cannot be parsed, every RSAEncrypt call returns
 * null.
 */
package com.cyridor.app.payment.gateway.eway;

import java.math.BigInteger;
import java.security.SecureRandom;

public class EwayCSE {

	String b64map = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + "0123456789+/";
	char b64padchar = '=';
	String BI_RM = "0123456789abcdefghijklmnopqrstuvwxyz";

	BigInteger modulus;
	BigInteger publicExponent;

	public EwayCSE(String exp) {
		try {
			this.modulus = new BigInteger(this.b64tohex(exp), 16);
			this.publicExponent = new BigInteger(this.b64tohex("AQAB"), 16);
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}

	}

	private BigInteger RSADoPublic(BigInteger M) {
		return M.modPow(this.publicExponent, this.modulus);
	}

	private String b64tohex(String s) {
		String ret = "";

		int k = 0;
		int slop = 0;

		// Turns six bits per base64 character into hex digits, carrying leftover bits in slop
		// while k cycles through four characters (24 bits, six digits). Input stops at '=' and
		// characters outside the alphabet are skipped; "AQAB" traces to the digits 0,1,0,0,0,1,
		// giving "010001", which is 65537.
		for (int i = 0; i < s.length() && s.charAt(i) != this.b64padchar; ++i) {
			int v = this.b64map.indexOf(s.charAt(i));
			if (v >= 0) {
				if (k == 0) {
					ret = ret + this.int2char(v >> 2);
					slop = v & 3;
					k = 1;
				} else if (k == 1) {
					ret = ret + this.int2char(slop << 2 | v >> 4);
					slop = v & 15;
					k = 2;
				} else if (k == 2) {
					ret = ret + this.int2char(slop);
					ret = ret + this.int2char(v >> 2);
					slop = v & 3;
					k = 3;
				} else {
					ret = ret + this.int2char(slop << 2 | v >> 4);
					ret = ret + this.int2char(v & 15);
					k = 0;
				}
			}
		}

		if (k == 1) {
			ret = ret + this.int2char(slop << 2);
		}

		return ret;
	}

	private String hex2b64(String h) {
		String b64 = "";
		int i;
		// Each three hex digits (12 bits) become two base64 characters, so "abc" = 2748 splits
		// into 42 and 60, giving "q8". One or two leftover digits are packed in after the loop,
		// then '=' pads the result to a multiple of four.
		for (i = 0; i + 3 <= h.length(); i += 3) {
			int c = Integer.parseInt(h.substring(i, i + 3), 16);
			b64 = b64 + this.b64map.charAt(c >> 6) + this.b64map.charAt(c & 63);
		}

		if (i + 1 == h.length()) {
			int c = Integer.parseInt(h.substring(i, i + 1), 16);
			b64 = b64 + this.b64map.charAt(c << 2);
		} else if (i + 2 == h.length()) {
			int c = Integer.parseInt(h.substring(i, i + 2), 16);
			b64 = b64 + this.b64map.charAt(c >> 2) + this.b64map.charAt((c & 3) << 4);
		}

		while ((b64.length() & 3) > 0) {
			b64 = b64 + this.b64padchar;
		}

		return b64;
	}

	private char int2char(int n) {
		return this.BI_RM.charAt(n);
	}

	// PKCS#1 v1.5 type 2 padding of the UTF-8 encoded message
	private BigInteger pkcs1pad2(String s, int n) {
		// Builds 00 02, then nonzero random bytes, then 00, then the message, filling from the
		// end; a 128-byte key and a 16-digit card number leave 109 random bytes.
		if (n < s.length() + 11) {
			System.out.println("Message too long for RSA");
			return null;
		} else {
			byte[] ba = new byte[n];

			int i;
			for (i = s.length() - 1; i >= 0 && n > 0; ) {
				int c = Character.codePointAt(s, i--);
				if (c < 128) {
					ba[--n] = (byte) c;
				} else if (c > 127 && c < 2048) {
					ba[--n] = (byte) (128 | c & 63);
					ba[--n] = (byte) (192 | c >> 6);
				} else {
					ba[--n] = (byte) (128 | c & 63);
					ba[--n] = (byte) (128 | c >> 6 & 63);
					ba[--n] = (byte) (224 | c >> 12);
				}
			}

			ba[--n] = 0;
			SecureRandom rng = new SecureRandom();

			for (byte[] x = new byte[1]; n > 2; ) {
				// Redraws until the byte is nonzero, since a zero byte would be read as the end of
				// the padding.
				for (x[0] = 0; x[0] == 0; rng.nextBytes(x)) {
					;
				}

				ba[--n] = x[0];
			}

			ba[--n] = 2;
			ba[--n] = 0;
			return new BigInteger(ba);
		}
	}

	public String RSAEncrypt(String message) {
		if (this.modulus != null && this.publicExponent != null) {
			// Rounds the bit length up to whole bytes, so a 2048-bit key gives 256.
			int keyLength = this.modulus.bitLength() + 7 >> 3;
			BigInteger mt = this.pkcs1pad2(message, keyLength);
			if (mt == null) {
				return null;
			} else {
				BigInteger dec = this.RSADoPublic(mt);
				if (dec == null) {
					return null;
				} else {
					String encoded = dec.toString(16);
					// An odd digit count gets a leading 0 so the hex covers whole bytes.
					if ((encoded.length() & 1) == 0) {
						return this.hex2b64(encoded);
					}
					return this.hex2b64("0" + encoded);
				}
			}
		}
		return null;
	}
}
