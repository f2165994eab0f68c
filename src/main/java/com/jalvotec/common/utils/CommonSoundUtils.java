package com.jalvotec.common.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.jalvotec.common.R;

public abstract class CommonSoundUtils {

	private MediaPlayer mediaPlayer;

	public void playErrorSound(final Context context){
		// playResultReadySound and playCalibrationSuccessSound use the same chime.
		play(context, R.raw.chime_short_cancel);
	}
	
	public void playResultReadySound(final Context context){
		play(context, R.raw.chime_short_chord_up);
	}
	
	public void playCalibrationNeededSound(final Context context){
		play(context, R.raw.chime_short_confirm_yes);
	}
	
	public void playCalibrationSuccessSound(final Context context){
		play(context, R.raw.chime_short_chord_up);
	}
	
	public void playDevicePairedSound(final Context context){
		play(context, R.raw.chime_short_on);
	}
	
	public void playDeviceUnpairedSound(final Context context){
		play(context, R.raw.chime_short_off);
	}

    /**
     * Checked before every play; returning false makes each play call a no-op.
     */
    public abstract boolean isAllowSound(Context context);


    private void play(final Context context, final int resID) {

    	if (isAllowSound(context)) {
    		try {
	    		// mediaPlayer holds only the latest player; a second call before the first
	    		// finishes releases it and replaces the field.
	    		if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
	    		mediaPlayer = MediaPlayer.create(context, resID);
	    		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				    public void onPrepared(MediaPlayer mp) { mp.start(); } });
	    		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				    public void onCompletion(MediaPlayer mp) {
				    	// Releasing on completion frees the player; clearing the field lets the
				    	// next play start afresh.
				    	mp.release();
				    	mediaPlayer = null;
				    }
				});
				// Any exception here, from create, the listeners or start, is swallowed, so a
				// failed sound never reaches the caller.
				mediaPlayer.start();
    		} catch(Exception e) { if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; } }
    	}
    }


}
