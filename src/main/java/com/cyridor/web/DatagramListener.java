package com.cyridor.web;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The thread starts in the constructor and loops on the socket until it is closed.
 */
public class DatagramListener implements Runnable {

	public class Datagram {
		public InetAddress  mHostAddress;
		public byte[]       mData;

		public Datagram(InetAddress pHost, byte[] pData) {
			mHostAddress = pHost;
			mData = pData;
		}
	}

	public interface DatagramProcessor {
		public void process(Datagram d);
	}

	final ArrayList<Datagram> mDatagramBuffer = new ArrayList<>();

	Handler                   mHandler        = new Handler();
	DatagramProcessor         mMsgHandler;
	private DatagramSocket    mSocket;
	private Thread            mRunner;

	public DatagramListener( String pName, DatagramSocket pSocket) {
		mSocket = pSocket;
		mRunner = new Thread( this, pName);
		mRunner.start();
	}

	@Override
	public void run() {
		// One 512-byte buffer is reused. Longer datagrams are truncated to 512 bytes.
		DatagramPacket lPacket = new DatagramPacket( new byte[ 512], 512);
		while( true) {
			try {
				// receive request
				lPacket.setLength(512);
				// receive shrinks the packet length to the last datagram. The length is reset to
				// 512 before each call so that later datagrams are not cut short.
				mSocket.receive( lPacket);
				// The data is copied so the processor can keep it while the buffer is reused.
				byte[] lData = new byte[ lPacket.getLength()];
				System.arraycopy( lPacket.getData(), 0, lData, 0, lPacket.getLength());
				if( mMsgHandler != null) {
					// Runs on the listener thread, not through mHandler.
					mMsgHandler.process( new Datagram( lPacket.getAddress(), lData));
				}
			} catch (IOException ex) {
				// The loop ends once the socket is closed; other receive errors are logged and the loop keeps going.
				if( mSocket.isClosed()) {
					return;
				}
				Logger.getLogger(DatagramListener.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	public void setMessageHandler( DatagramProcessor pMsgHandler) {
		mMsgHandler = pMsgHandler;
	}

}
