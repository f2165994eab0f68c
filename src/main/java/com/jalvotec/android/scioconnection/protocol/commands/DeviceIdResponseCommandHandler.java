/*
 * Decodes the first response command into a hardware id (eight bytes at offset 0 as hex), a device
 * id (eight bytes at offset 16) and a 16-bit firmware version at offset 24. It then passes both
 * ids to onDeviceId; on failure nothing is called.
 */
package com.jalvotec.android.scioconnection.protocol.commands;

import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;

import java.util.LinkedList;

public abstract class DeviceIdResponseCommandHandler extends ResponseCommandHandler {

	
	/**
	 * Holds 0 until a successful response is decoded, then the last version read.
	 */
	private int firmwareVersion = 0;
	@Override
	public void onCommandComplete(boolean success, LinkedList<ResponseCommand> commands) {
		if (success) {
			ResponseCommand rc = commands.get(0);

			String hardwareId = rc.getDataAsHex(0, 8);
			String hexDeviceId = rc.getDataAsHex(16, 8);
			firmwareVersion = rc.getU16(24);
			
			StringBuilder sb = new StringBuilder(hexDeviceId.length());
			// Swaps the two bytes in each 4-character hex group: "0a1b2c3d" becomes "1b0a3d2c".
			for (int i = 0; i < hexDeviceId.length(); i+=4) {
				sb.append(hexDeviceId.charAt(i+2));
				sb.append(hexDeviceId.charAt(i+3));
				sb.append(hexDeviceId.charAt(i+0));
				sb.append(hexDeviceId.charAt(i+1));
			}
			
			this.onDeviceId(hardwareId, sb.toString());
		}
	}
	
	
	public int getFirmwareVersion(){
		return firmwareVersion;
	}
	

	
	public abstract void onDeviceId(String hardwareId, String deviceId);
}
