/*
 * Carries an index, a recipient and a timestamp, encoded as int, int and long (16 bytes) in that
 * order. fromPayload reads the same sequence and passes it to the constructor.
 */
package com.cyridor.devicetracker.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DTPWaitingMessage extends DTPMessage {
	public int mIndex;
	public int mRecipient; 
	public long mTimestamp;
	
	
	public static DTPWaitingMessage fromPayload(DataInputStream in) throws IOException {
		int index = in.readInt();
		int recipient = in.readInt();		
		long timestamp = in.readLong();
		return new DTPWaitingMessage(index,recipient,timestamp);
	}

	public DTPWaitingMessage(int index, int recipient, long timestamp) {
		mIndex = index;
		mRecipient = recipient;
		mTimestamp = timestamp;
	}

	/**
	 * The field order must match fromPayload exactly, since the type code alone tells the reader
	 * which bytes follow.
	 */
	protected void getPayload(DataOutputStream out) {
		try {
			out.writeInt(mIndex);
			out.writeInt(mRecipient);
			out.writeLong(mTimestamp);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}

	public int getMessageType() {
		return DTPMessage.TYPE_WAITINGMESSAGE;
	}
}
