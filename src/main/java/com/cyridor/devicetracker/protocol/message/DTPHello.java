/*
 * A greeting with no payload: decoding reads nothing after the type code, and encoding adds
 * nothing.
 */
package com.cyridor.devicetracker.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class DTPHello extends DTPMessage {

	public static DTPHello fromPayload(DataInputStream in) {
		return new DTPHello();
	}
	
	protected void getPayload(DataOutputStream out) {
	}

	public int getMessageType() {
		return DTPMessage.TYPE_HELLO;
	}
}
