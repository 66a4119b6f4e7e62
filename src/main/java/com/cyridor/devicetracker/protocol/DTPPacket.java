/*
 * Frames a payload behind a DTPHeader. fromStream reads the header, bounds the declared size and
 * then reads exactly that many bytes, while toStream and toBytes write the header followed by the
 * raw payload. The host address and port fields are carried alongside the packet but are never
 * serialized.
 */
package com.cyridor.devicetracker.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public class DTPPacket {
	public DTPHeader mHeader;
	public byte[] mPayload;

	public InetAddress mHostAddress;
	public int mHostPort;

	public final static int MAX_PAYLOADSIZE = 4 * 1024 * 1024; // 4 megabytes
																// max

	public DTPPacket(DTPHeader header, byte[] payload)
	{
		mHeader = header;
		mPayload = payload;
	}

	static public DTPPacket fromStream(DataInputStream dis)
			throws IOException
	{
		DTPHeader header = DTPHeader.fromStream(dis);
		// Rejects negative sizes before the array is allocated, and because the test is >=, the
		// largest accepted payload is 4194303 bytes.
		if(header.getPayloadSize() >= MAX_PAYLOADSIZE || header.getPayloadSize() < 0)
		throw new IOException("payload too big");
		byte[] payload = new byte[header.getPayloadSize()];
		dis.readFully(payload);
		return new DTPPacket(header, payload);
	}

	public byte[] toBytes()
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		toStream(dos);

		dos.flush();
		byte[] mBytes = baos.toByteArray();

		dos.close();
		baos.close();
		return mBytes;
	}
	

	public void toStream(DataOutputStream dos)
		throws IOException
	{
		mHeader.toStream(dos);
		dos.write(mPayload, 0, mPayload.length);
	}

}
