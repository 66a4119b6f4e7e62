/*
 * Reads and writes the fixed 14-byte frame header as big-endian values through Data streams: a
 * 4-byte marker, a 2-byte type, a 4-byte payload size and a 4-byte checksum. fromStream rejects
 * any frame whose marker differs, and toStream writes the fields in the same order, so the two
 * stay symmetric.
 */
package com.cyridor.devicetracker.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DTPHeader {

	private final static int CONTROL = 0x12345678;

	public final static int TYPE_INVALID = 0;
	public final static int TYPE_PLAIN = 1;
	public final static int TYPE_SIGNED = 2;
	public final static int TYPE_ENCRYPTED = 3;

	int mType = TYPE_INVALID;
	int mPayloadSize = 0;
	int mPayloadChecksum = 0;

	public DTPHeader(int type, int payloadsize, int payloadchecksum)
	{
		mType = type;
		mPayloadSize = payloadsize;
		mPayloadChecksum = payloadchecksum;
	}

	static public DTPHeader fromStream(DataInputStream dis)
			throws IOException
	{
		int control = dis.readInt();

		if(control != CONTROL)
		throw new IOException("control mismatch");

		// Read as a signed 16-bit value, matching the short that toStream writes.
		int type = (int) dis.readShort();
		int payloadsize = dis.readInt();
		int payloadchecksum = dis.readInt();

		return new DTPHeader(type, payloadsize, payloadchecksum);
	}

	public int getPayloadSize()
	{
		return mPayloadSize;
	}

	public int getType()
	{
		return mType;
	}

	public void toStream(DataOutputStream dos)
	throws IOException
	{
		dos.writeInt(CONTROL);
		dos.writeShort((short)mType);
		dos.writeInt(mPayloadSize);
		dos.writeInt(mPayloadChecksum);
	}

}
