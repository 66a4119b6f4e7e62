/*
 * Carries a group and a type code, each cut to one byte, plus two longs. The payload is 18 bytes,
 * written in a fixed order (group, type, extra, timestamp), and fromPayload reads them back in
 * that same order.
 */
package com.cyridor.devicetracker.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DTPChangeInfo extends DTPMessage {

	public byte mGroup = 0;
	public byte mType = 0;
	public long mExtra = 0;
	public long mTimestamp = 0;

	public DTPChangeInfo(int group, int type, long extra, long timestamp) {
		// The casts keep only the low 8 bits, so a group of 300 is stored and sent as 44.
		mGroup = (byte)group;
		mType = (byte)type;
		mExtra = extra;		
		mTimestamp = timestamp;		
	}
	public static DTPChangeInfo fromPayload(DataInputStream in) throws IOException {
		byte group = in.readByte();
		byte type = in.readByte();
		long extra = in.readLong();
		long timestamp = in.readLong();
		return new DTPChangeInfo(group,type,extra,timestamp);
	}

	/**
	 * The write order here must mirror fromPayload, because nothing on the wire marks where each
	 * field ends.
	 */
	protected void getPayload(DataOutputStream out) {
		try {
			out.writeByte(mGroup);
			out.writeByte(mType);
			out.writeLong(mExtra);
			out.writeLong(mTimestamp);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}

	public int getMessageType() {
		return DTPMessage.TYPE_CHANGEINFO;
	}
}
