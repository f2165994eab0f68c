/*
 * Reassembles one response command from a sequence of incoming packets of at most 20 bytes and
 * hands it to a ResponseCommandHandler. The first packet carries packet number 1, the constant
 * byte 0xBA, the command byte, a 16-bit little-endian payload length and up to 15 payload bytes.
 * Each later packet carries the next packet number and up to 19 payload bytes. When the declared
 * length is collected, the state becomes EOD, any pending timeout is cancelled and the command is
 * delivered; the next add starts a new command. The handler must be set before add, because
 * parseFirst calls it without a null check.
 */
package com.jalvotec.android.scioconnection.protocol;

import android.os.Handler;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.utils.Utils;

import java.util.ArrayList;

public class ResponseCommandParser {
	private static final Logger log = Logger.getLogger(ResponseCommandParser.class);

	/**
	 * Payload bytes collected so far, in arrival order, without packet headers.
	 */
	private ArrayList<Byte> data;
	private State state;
	/**
	 * Packet number the next packet must carry; it starts at 1 and goes up by one per accepted
	 * packet, wrapping as a byte past 127.
	 */
	private byte nextPacketNubmer;
	/**
	 * Payload bytes still missing; once this is zero or below, the command is complete.
	 */
	private int restLength;
	private int overallLength;
	private byte command;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this parser, so the
	 * timeout runnable runs on that thread.
	 */
	private Handler timeoutHandler = new Handler();
	
	private ResponseCommandHandler handler;
	
	private enum State { WAIT_FOR_FIRST, WAIT_FOR_NEXT, EOD };
	
	public ResponseCommandParser() {
		this.data = new ArrayList<Byte>();
		this.state = State.WAIT_FOR_FIRST;
		this.nextPacketNubmer = 0x01;
	}
	
	private void reset() {
		log.d("reset data - will wait for first packet");
		this.nextPacketNubmer = 0x01;
		this.data = new ArrayList<Byte>();
		this.overallLength = 0;
		this.restLength = 0;
		this.state = State.WAIT_FOR_FIRST;
	}
	
	public void setResponseCommandHandler(ResponseCommandHandler handler) {
		this.handler = handler;
	}
	

	/**
	 * Clearing first leaves at most one pending timeout, so a fresh call replaces the earlier
	 * deadline.
	 */
	public void initTimeoutTimer(long milis) {
		log.d("init timeout timer");
		
		clearTimeoutTimer();
		this.timeoutHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (handler.isStillWaiting()) {
					handler.reportTimeout();
				}
			}
		}, milis);
	}
	
	public void clearTimeoutTimer() {
		// A null token removes every pending callback and message on this Handler, not just the
		// timeout runnable.
		this.timeoutHandler.removeCallbacksAndMessages(null);
	}
	
	public void add(byte[] b) {
		// A finished command is discarded here, so one parser instance can be reused for
		// successive commands.
		if (this.state == State.EOD) {
			this.reset();
		}
		
		log.d("bytes: " + Utils.asHexString(b));
		
		if (b.length > 20) {
			throw new ParseResponseCommandException("packet too long, length: " + b.length);
		}
		switch (this.state) {
		case WAIT_FOR_FIRST:
			parseFirst(b);
			break;
		case WAIT_FOR_NEXT:
			parseNext(b);
			break;
		case EOD:
			throw new ParseResponseCommandException("not waiting for another packet");
		}
		
		
	}
	
	private void parseFirst(byte[] b) {
		// Passes the number of commands the handler has already completed as the index of the one
		// now starting.
		this.handler.onCommandStarted(this.handler.getCompletedCommands().size());
		
		log.d("parse first");
		
		byte packetNumber = b[0];
		if (packetNumber != this.nextPacketNubmer) {
			log.d("expected first package - received packet number: " + packetNumber);
			throw new ParseResponseCommandException("expect first package, received: " + packetNumber);
		}
		
		if (b[1] != (byte)0xBA) {
			log.d("missing protocol message const");
			throw new ParseResponseCommandException("wrong protocol message const");
		}
		
		this.command = b[2];
		log.d("received command: " + this.command);
		
		// Low byte first: b[3]=0x2C, b[4]=0x01 gives 300, so this packet takes 15 bytes (indices 5
		// to 19) and leaves 285, which 15 further packets of 19 bytes fill exactly.
		int length = (b[3] & 0xFF) | (b[4]&0xFF)<<8;
		this.overallLength = length;
		log.d("overall length: " + this.overallLength);
		this.restLength = length;
		
		// A short payload stops early: a length of 3 gives end 8, so only indices 5 to 7 are read
		// and restLength reaches 0.
		int end = Math.min(20, length + 5);
		for (int i = 5; i < end; i++) {
			this.data.add(b[i]);
			this.restLength--;
		}
		
		log.d("still waiting for bytes: " + this.restLength);
		
		if (this.restLength <= 0) {
			this.state = State.EOD;
			this.haveFullCommand();
		} else {
			this.state = State.WAIT_FOR_NEXT;
			this.nextPacketNubmer++;
		}
		
		
	
	}
	
	private void parseNext(byte[] b) {
		log.d("parse next");
		
		byte packetNumber = b[0];
		if (packetNumber != this.nextPacketNubmer) {
			log.d("waiting for packet number: " + this.nextPacketNubmer + ", got packet number: " + packetNumber);
			throw new ParseResponseCommandException("waiting for packet number: " + this.nextPacketNubmer + ", got packet: " + packetNumber);
		}
		
		// Byte 0 is the packet number, so with 4 bytes missing end is 5 and indices 1 to 4 are
		// copied.
		int end = Math.min(20, this.restLength + 1);
		for (int i = 1; i < end; i++) {
			this.data.add(b[i]);
			this.restLength--;
		}
		
		log.d("still waiting for bytes: " + this.restLength);
		
		if (this.restLength <= 0) {
			this.state = State.EOD;
			this.haveFullCommand();
		} else {
			this.nextPacketNubmer++;
		}
		
	}
	
	private void haveFullCommand() {
		// Cancels the timeout before delivery, so a complete command is not also reported as timed
		// out.
		this.timeoutHandler.removeCallbacksAndMessages(null);
		log.d("have full command");
		if (this.handler != null) {
			this.handler.addCommand(this.getResponseCommand());
		} else {
			log.w("have full command - handler is null");
		}
	}
	
	/**
	 * Copies the bytes collected so far into a new array; before isDone it returns only partial
	 * data.
	 */
	public ResponseCommand getResponseCommand() {
		ResponseCommand rc = new ResponseCommand();
		rc.setCommand(this.command);
		byte[] bb = new byte[this.data.size()];
		for (int i = 0; i < this.data.size(); i++) {
			bb[i] = this.data.get(i).byteValue();
		}
		rc.setData(bb);
		return rc;
	}
	
	public boolean isDone() {
		return this.state == State.EOD;
	}
	
	public void reportCharacteristicWrite(boolean success) {
		this.clearTimeoutTimer();
		this.handler.onMessageWriteComplete(success);
	}
	
}
