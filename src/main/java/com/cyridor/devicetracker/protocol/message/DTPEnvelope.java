/*
 * Wraps another message with an id and a recipient. The payload is two ints followed by the inner
 * message's full type-plus-payload encoding, so decoding recurses through
 * DTPMessage.fromMsgPayload and envelopes can nest.
 */
package com.cyridor.devicetracker.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DTPEnvelope extends DTPMessage {
	
	public int mId = 0;
	public int mRecipient = 0;
	public DTPMessage mMessage;

	public static DTPEnvelope fromPayload(DataInputStream in) throws IOException {
		int id = in.readInt();
		int recipient = in.readInt();
		DTPMessage msg = DTPMessage.fromMsgPayload(in);
		return new DTPEnvelope(id,recipient,msg);
	}
	
	public DTPEnvelope(int id, int recipient, DTPMessage msg) {
		mId = id;		
		mRecipient = recipient;		
		mMessage = msg;
	}

	protected void getPayload(DataOutputStream out) {
		try {
			out.writeInt(mId);
			out.writeInt(mRecipient);
			// Writing the inner message's type code here lets fromMsgPayload choose the right
			// class when reading it back.
			mMessage.toMsgPayload(out);
		}
		catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	
	public int getMessageType() {
		return DTPMessage.TYPE_ENVELOPE;
	}
}
