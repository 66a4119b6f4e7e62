/*
 * A message with no payload: decoding reads no bytes after the type code, and encoding writes
 * none.
 */
package com.cyridor.devicetracker.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class DTPBye extends DTPMessage {

	public static DTPBye fromPayload(DataInputStream in) {
		return new DTPBye();
	}
	
	public int getMessageType() {
		return DTPMessage.TYPE_BYE;
	}
	
	protected void getPayload(DataOutputStream out) {
	}
}
