/*
 * Supplies the sound-permission check for CommonSoundUtils from the current user's allow-sound
 * setting in Prefs, which defaults to on, through one shared, eagerly built instance.
 */
package com.jalvotec.researcher.utils;

import android.content.Context;

import com.jalvotec.common.utils.CommonSoundUtils;

public class SoundUtils extends CommonSoundUtils {

	private static final SoundUtils instance = new SoundUtils();
	
	@Override
	public boolean isAllowSound(Context context) {
		return new Prefs(context).isAllowSound(); 
	}

	public static synchronized SoundUtils getInstance() {
		return instance;
	}
}
