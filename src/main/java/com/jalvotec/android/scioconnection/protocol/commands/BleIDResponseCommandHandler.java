/*
 * Decodes the first response command into a BLE id and related fields and hands them to onBleId.
 * It reads eight bytes at offset 0 as hex, a 16-bit value at 8 as rssi, 16 bytes at 50 as the name
 * and 64 bytes at 66 as the property text, with NUL characters stripped and whitespace trimmed. A
 * failed command or any exception during decoding ends in onTimeout instead.
 */
package com.jalvotec.android.scioconnection.protocol.commands;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;

import java.util.LinkedList;

public abstract class BleIDResponseCommandHandler extends ResponseCommandHandler {
	private static final Logger log = Logger.getLogger(BleIDResponseCommandHandler.class);
	
	@Override
	public void onCommandComplete(boolean success, LinkedList<ResponseCommand> commands) {
		if (success) {
			
			try {
				ResponseCommand rc = commands.get(0);
	
				String bleIdHex = rc.getDataAsHex(0, 8);
				int rssi = rc.getU16(8);
				String bleDeviceName = rc.getDataAsString(50, 16);
				String bleProperty = rc.getDataAsString(66, 64);
				
				if (bleProperty != null) {
					bleProperty = bleProperty.replaceAll("\0", "");
					bleProperty = bleProperty.trim();
				}
					
				this.onBleId(bleIdHex, rssi, bleDeviceName, bleProperty);
				
				// Returning here skips the onTimeout call below, which is reached only on failure.
				return;
			} catch (Exception e) {}
			
	}
		this.onTimeout();
	} // end onCommandComplete
	
	public abstract void onBleId(String bleIdHex, int rssi, String bleDeviceName, String bleProperty);

	

}
