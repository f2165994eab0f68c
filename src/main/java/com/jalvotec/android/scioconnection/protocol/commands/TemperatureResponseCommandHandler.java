/*
 * Decodes the first response command into three temperatures, each taken from a 32-bit value at
 * offsets 0, 4 and 8, and passes them to onTemperature wrapped in a DeviceTemperature. A failed
 * command reaches onTemperature with success false and a null temperature.
 */
package com.jalvotec.android.scioconnection.protocol.commands;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;

import java.util.LinkedList;

public abstract class TemperatureResponseCommandHandler extends ResponseCommandHandler {
	private static final Logger log = Logger.getLogger(TemperatureResponseCommandHandler.class);
	
	/**
	 * Immutable holder for the three decoded readings, set once in the constructor.
	 */
	public static class DeviceTemperature {
		private float aptinaTemperature;
		private float chipTemperature;
		private float objectTemperature;
		
		public DeviceTemperature(float aptinaTemperature, float chipTemperature, float objectTemperature) {
			this.aptinaTemperature = aptinaTemperature;
			this.chipTemperature = chipTemperature;
			this.objectTemperature = objectTemperature;
		}

		public float getAptinaTemperature() {
			return aptinaTemperature;
		}
		
		public float getChipTemperature() {
			return chipTemperature;
		}
		
		public float getObjectTemperature() {
			return objectTemperature;
		}
	}
	
	@Override
	public void onCommandComplete(boolean success, LinkedList<ResponseCommand> commands) {
		if (! success) {
			this.onTemperature(success, null);
			return;
		}
		
		ResponseCommand rc = commands.get(0);
		// Truncates twice: a raw value of 1000 gives (long)(624.78) = 624, then 624 / 1.4092 is
		// about 442.8, stored as 442.
		long aptinaTemp = (long)((long)(rc.getU32(0) - 375.22) / 1.4092f);
		// Integer division drops the fraction: 2537 becomes 25, so these readings are whole
		// numbers even though DeviceTemperature stores floats.
		long chipTemp = rc.getU32(4) / 100;
		long objectTemp = rc.getU32(8) / 100;
		
		
		log.d("temp: responseCommands: " + commands.toString());
		log.d("temp: aptinaTemperature: " + aptinaTemp + ", chipTemperature: " + chipTemp + ", objectTemperature: " + objectTemp);
		
		DeviceTemperature dt = new DeviceTemperature(aptinaTemp, chipTemp, objectTemp);
		
		this.onTemperature(success, dt);
	}
	
	public abstract void onTemperature(boolean success, DeviceTemperature temperature);
	
}
