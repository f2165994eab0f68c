/*
 * Static helpers used across the app: styled toasts and popups, hex and map formatting, reading
 * and copying streams, MAC address lookup, logout, and saving camera media or annotated
 * screenshots to storage. The helpers work on their own except where they call each other.
 * performLogout runs preference, cache, analytics and server steps before restarting at the splash
 * screen, and toBitmapFile calls addWhiteBorder before it draws text. No state is kept between
 * calls apart from the shared logger.
 */
package com.jalvotec.researcher.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.activities.BaseActivity;
import com.jalvotec.researcher.activities.LoginActivity;
import com.jalvotec.researcher.activities.SplashScreenActivity;
import com.jalvotec.researcher.cache.Cache;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.serverapi.ServerAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class Utils {
	
	private static final Logger log = Logger.getLogger(Utils.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
	
	public static void toast(Context context, int resId) {
		toast(context, context.getString(resId));
	}
	
	@SuppressLint("InflateParams")
	public static void toast(Context context, String message) {
		// The toast layout's root must be a TextView for this cast. It is inflated without a
		// parent and shown centered for the long duration.
		TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.toast, null);
		view.setText(message);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
	
	public static String asHexString(byte data, boolean addPrefix) {
		// The byte format pads to two digits and prints negative values in two's complement: 10
		// gives "0A" and -1 gives "FF", or "0x0A" with the prefix.
		String result = String.format("%02X", data);
		if (addPrefix) {
			result = "0x" + result;
		}
		return result;
	}
	
	public static String asHexString(long data, boolean addPrefix) {
		// Gives at least two digits and more as needed: 255 gives "FF", 4096 gives "1000", and -1
		// gives sixteen F's.
		String result = String.format("%02X", data);
		if (addPrefix) {
			result = "0x" + result;
		}
		return result;
	}
	
	public static String asHexString(byte[] data) {
		// null or empty input returns null, not an empty string.
		if (data != null && data.length > 0) {
			StringBuilder sb = new StringBuilder(data.length);
			for (byte b : data) {
				// Every byte gets a prefix and a trailing space: {1, -1} gives "0x01 0xFF ".
				sb.append(String.format("0x%02X ", b));
			}
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Reads the arguments as alternating keys and values: toMap("a","1","b","2") gives {a=1, b=2}.
	 * A repeated key keeps its last value, and an odd count makes objects[i + 1] run past the end
	 * and throw ArrayIndexOutOfBoundsException.
	 */
	public static Map<String, String> toMap(String... objects) {
		if (objects == null || objects.length == 0) {
			// No arguments give an immutable empty map; any other result is a mutable HashMap.
			return Collections.emptyMap();
		}
		Map<String, String> result = new HashMap<String, String>();
		for (int i = 0; i < objects.length; i += 2) {
			result.put(objects[i], objects[i + 1]);
		}
		return result;
	}

	/**
	 * A yes/no value as the server gives it ("true" or "false"), in the words that the sample form
	 * and the uploads use (R.string.boolean_yes, boolean_no); any other value stays as it is.
	 */
	public static String toFormValue(Context context, CollectionAttributeModel attribute, String value) {
		// Matching is case-sensitive, so "TRUE" is returned unchanged, as is any value when the
		// attribute is null or not boolean.
		if (attribute == null || !attribute.isBoolean() || !("true".equals(value) || "false".equals(value))) {
			return value;
		}
		return context.getString("true".equals(value) ? R.string.boolean_yes : R.string.boolean_no);
	}
	
	public static String inputStreamToString(InputStream inputStream) {
		// The \\A delimiter matches only at the start of the input, so one next() returns the
		// whole stream, and an empty stream yields "". Scanner decodes with the platform default
		// charset.
		Scanner s = new Scanner(inputStream).useDelimiter("\\A");
		String result = s.hasNext() ? s.next() : "";
		// The stream is closed here even though the caller opened it; errors on close are ignored.
		try {
			inputStream.close();
		} catch (Exception e) {
		}
		return result;
	}
	
	public static void handleUnauthorised(Context context) {
		Intent login = new Intent(context, LoginActivity.class);
		// Adds the boolean extra "from.inapp" for LoginActivity to read.
		login.putExtra("from.inapp", true);
		context.startActivity(login);
	}
		
	public static String getMACAddress(Context context) {
		// Tries the wlan0 interface first, then eth0, and returns "unknown" when neither gives an
		// address.
		String value = NetworkUtils.getMACAddress("wlan0");
		if ( value == null ) {
			value = NetworkUtils.getMACAddress("eth0");
			
		}
		if ( value == null ) {
			value = "unknown";
		}
		return value;
	}

	/**
	 * Returns false if the sleep throws, for example when the thread is interrupted, and true
	 * after a full sleep.
	 */
	public static boolean threadSleep(long milis){
		  try {
			Thread.sleep(milis);
		} catch (Exception e) {
			return false;
		}
		  return true;
	}
		
	public static void showNoBluetoothMessage( BaseActivity activity ) {
		showNoBluetoothMessage(activity, null);
	}
	
	public static void showNoBluetoothMessage( BaseActivity activity, OnClickListener okOnClickListener ) {
		// The error sound plays before the popup appears.
		SoundUtils.getInstance().playErrorSound(activity);
		// Two listeners are passed: the first turns Bluetooth on through BLEUtils, and the second
		// is the caller's, which is null when called through the one-argument overload.
		activity.showMessagePopup(false,
				R.string.error_bluetooth_title, R.string.error_bluetooth_message, R.string.error_bluetooth_ok_button, new OnClickListener() {
					@Override
					public void onClick(View v) {
						BLEUtils.setBluetooth(true);
					
					}
				}, okOnClickListener,false);
	}

	/**
	 * Builds the popup but does not show it; the caller must show it.
	 */
	public static MessagePopup getIncompatibleDevicePopoup(BaseActivity activity) {
		MessagePopup popup = new MessagePopup(activity, MessagePopup.Type.ERROR, activity.getRootView());
		popup.setTitle(activity.getString(R.string.sample_incompatible_device_popoup_title))
			.setMessage(activity.getString(R.string.sample_incompatible_device_popoup_message))
			.setOkButtonText(activity.getString(R.string.sample_incompatible_device_popoup_ok_btn_text))
			.setMessageFocusable(false);
		
		return popup;
	}
	
	public static String getResourceValueByName(Context context, String name){
		// getIdentifier returns 0 when no string resource has that name, and that becomes null
		// here.
		int resID = context.getResources().getIdentifier(name, "string", context.getPackageName());
		if(resID == 0)
			return null;
		return context.getResources().getString(resID);
	}
	
	/**
	 * Must be called on a thread with a Looper, since new Handler() binds to the calling thread's
	 * looper.
	 */
	public static void performLogout(final Context context) {
		// Local session data is cleared first, before the server call, which runs in the
		// background and does not hold up the logout.
		new Prefs(context).clearToken();
		Cache.getInstance().clean();	
		AnalyticsPrefs pref = new AnalyticsPrefs(context);
		pref.setLastSessionLoggedIn(false);
		pref.setClosureReason("logout_button");
	    
		// The logout request runs off the main thread; its result is not used, and doInBackground
		// returns null.
		ServerAsyncTask.execute(new ServerAsyncTask() {
			@Override
		    protected BaseServerResponse doInBackground(Void... params) {	        
				ServerAPI serverAPI = new ServerAPI(ResearcherModelParser.getInstance());
		        serverAPI.postLogout(context);	        
				return null;
			}
		});
		
		// Half a second later the splash screen starts. CLEAR_TASK together with NEW_TASK removes
		// every activity in the task, so Back cannot return to the logged-in screens.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent ssa = new Intent(context, SplashScreenActivity.class);
				//clear all old activities
				ssa.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(ssa);
			}
		}, 500);
	}
	
	/**
	 * type must be one that getOutputMediaFile accepts, and the folder must be creatable, because
	 * a null File makes Uri.fromFile throw NullPointerException.
	 */
	public static Uri getOutputMediaFileUri(int type) {
		Uri uri = Uri.fromFile(getOutputMediaFile(type));
		return uri;
	}

	/** Create a File for saving an image or video */
	public static File getOutputMediaFile(int type){

		// Files go in a scio folder under the public Pictures directory, created on first use; if
		// it cannot be created the method returns null.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
		          Environment.DIRECTORY_PICTURES), "scio");
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				log.d("failed to create directory");
				return null;
			}
		}
		
		// The timestamp is only precise to the second, so two calls in the same second get the
		// same file name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;
		// MEDIA_TYPE_IMAGE gives IMG_<timestamp>.jpg and type 2 gives VID_<timestamp>.mp4; any
		// other type returns null.
		if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE){
		    mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
		} else if(type == 2) { // video
		    mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
		} else {
		    return null;
		}

		return mediaFile;
	}
	
	private static Bitmap addWhiteBorder(Bitmap bmp, int borderSize) {
	    // The result is larger by twice the border in each direction: a 400x300 bitmap with border
	    // 80 becomes 560x460, with the original drawn at (80, 80) over white.
	    Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2, bmp.getHeight() + borderSize * 2, bmp.getConfig());
	    Canvas canvas = new Canvas(bmpWithBorder);
	    canvas.drawColor(Color.WHITE);
	    canvas.drawBitmap(bmp, borderSize, borderSize, null);
	    return bmpWithBorder;
	}
	
	public static boolean toBitmapFile(Context context, View source, String fileName, boolean isExternal, boolean isAutoShared, String upperTextMain, String upperTextSubText) {
		try {
			// create normal screen shot
			source.setDrawingCacheEnabled(true);
			Bitmap bitmapOut = source.getDrawingCache();
			
			// add white edge
			bitmapOut = addWhiteBorder(bitmapOut, 80);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Canvas canvas = new Canvas(bitmapOut);
			
			int SPACE = 30;
			paint.setColor(Color.BLACK);
			// Text size scales with screen density: at density 2.0, 16 becomes 32 pixels and 14
			// becomes 28.
			paint.setTextSize((int) (16 * context.getResources().getDisplayMetrics().density));
			Rect commodityBounds = new Rect();
			paint.getTextBounds(upperTextMain, 0, upperTextMain.length(), commodityBounds);
			// Header baselines are at y 70 and 150, both 30 pixels from the left edge; 70 falls
			// inside the 80-pixel top border.
			canvas.drawText(upperTextMain, SPACE, 70, paint);
			paint.setTextSize((int) (14 * context.getResources().getDisplayMetrics().density));
			canvas.drawText(upperTextSubText, SPACE, 150, paint);
			
			// write to disk
			FileOutputStream snapshot;
			// External files go to the path from ViewUtils.getExternalFileName; internal ones are
			// private to the app.
			if (isExternal){
				File file = new File(ViewUtils.getExternalFileName(fileName));
				try {
					file.createNewFile();
					snapshot = new FileOutputStream(file);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			else{
				snapshot = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			}
			
			// The footer baseline sits 20 pixels above the bottom edge, inside the border, so a
			// 460-pixel-high image puts it at 440. The footer uses the last size set, 14 scaled by
			// density, and it must be drawn before compress writes the bitmap.
			int yBottom = bitmapOut.getHeight() - 40;
			canvas.drawText(context.getString(R.string.scan_by), SPACE, yBottom + 20, paint);
			bitmapOut.compress(Bitmap.CompressFormat.PNG, 100, snapshot);
			snapshot.close();
		} catch (Exception e) {
			// Any failure while drawing or writing returns false instead of throwing.
			return false;
		}
		return true;
	}
	
	public static void copyStream(InputStream zInputStream, OutputStream zOutputStream) throws IOException {
		// Copies in 1024-byte chunks until read returns -1; neither stream is flushed or closed,
		// so the caller owns both.
		byte[] buffer = new byte[1024];
		while(true) {
			int zLen = zInputStream.read(buffer);
			if(zLen == -1) break;
			zOutputStream.write(buffer, 0, zLen);
		}
	}
}
