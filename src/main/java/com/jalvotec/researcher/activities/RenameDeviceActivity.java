/*
 * Renames the connected device. Input is limited to letters, digits and a few punctuation marks,
 * up to 15 characters, and the button is enabled only for non-blank text. After a successful
 * rename the name is stored and the device is reset. The screen closes on reset completion, on
 * reset timeout, or after a one-second fallback, whichever comes first, and closeActivity clears
 * pending handler callbacks before finishing.
 */
package com.jalvotec.researcher.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;

import java.util.LinkedList;

public class RenameDeviceActivity extends BaseScioAwareActivity {
	
	private static final Logger log = Logger.getLogger(RenameDeviceActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
	
	private EditText txtNewName;
	private Button renameButton;
	/**
	 * Bound to the looper of the thread that creates the activity. It carries only the one-second
	 * fallback close.
	 */
	private Handler handler = new Handler();
	/**
	 * Characters allowed besides letters and digits: apostrophe, double quote, underscore,
	 * exclamation mark, question mark, space and period.
	 */
	private static final char chArr[] = {'\'', '"', '_', '!', '?', ' ', '.'};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rename);
		
		renameButton = viewById(R.id.btnRename);

		String currName = getPrefs().getBTDeviceName();
		TextView txtRenameTitle = viewById(R.id.txtRenameTitle);
		// The title is formatted with the currently stored device name.
		txtRenameTitle.setText(getString(R.string.rename_title, currName));

		txtNewName = viewById(R.id.txtNewName);

		InputFilter filter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

				// Returns null, keeping the input, if every character is allowed; otherwise
				// returns only the allowed characters, dropping the rest.
				StringBuilder sb = new StringBuilder(source.length());

				for (int i = start; i < end; i++) {
					char c = source.charAt(i);
					if (Character.isLetterOrDigit(c)) {
						sb.append(c);
					} else if (isValidChar(c)) {
						sb.append(c);
					}
				}

				// For example, typing "a" returns null and keeps it, while pasting "ab#c" builds
				// "abc", whose length 3 is not 4, so "abc" is inserted instead.
				// Character.isLetterOrDigit also accepts non-ASCII letters.
				return sb.length() == end - start ? null : sb;
			}


			private boolean isValidChar(char c) {
				for (int i = 0; i<chArr.length; ++i) {
					if (chArr[i] == c) {
						return true;
					}
				}
				return false;
			}
		};

		// The character filter runs first, then the length filter caps the result at 15
		// characters.
		txtNewName.setFilters(new InputFilter[] {filter, new InputFilter.LengthFilter(15)});

		txtNewName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Trimming keeps the button disabled when the field holds only spaces.
				String text = txtNewName.getText().toString().trim();
				renameButton.setEnabled(!StringUtils.isEmpty(text));
			}
		});
	}

	@Override
	public void clickHandler(View v) {

		switch (v.getId()) {
			case R.id.btnRename:
				performRename();
				break;

			default:
				super.clickHandler(v);
				break;
		}
	}

	private void performRename() {

		if (!isConnected()) {
			showScioNotConnectedMessage();

		} else {
			// The trimmed name is both sent and stored.
			final String name = txtNewName.getText().toString().trim();
			log.d("perform rename to: " + name);

			showLoading(true);
			getScioDevice().renameDevice(name, new ScioDeviceCallbackHandler() {
				@Override
				public void onTimeout() {
					log.d("on timeout - rename");
					showScioTimeout();
					showLoading(false);
				}

				@Override
				public void onSuccess() {
					log.d("on complete - rename");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Moves the reset onto the UI thread, where the fallback handler is
							// also posted.
							performReset(name);
						}
					});

				}

				@Override
				public void onError() {
					log.d("on timeout - rename");
					showScioTimeout();
					showLoading(false);
				}
			});


		}
	}

	private void performReset(final String name) {
		log.d("perform reset");
		// Saving before the reset means the new name is stored even if the screen closes through a
		// timeout or the fallback.
		getPrefs().setBTDeviceName(name);

		getScioDevice().resetDevice(new ResponseCommandHandler() {

			@Override
			public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> commandList) {

				log.d("on complete - reset");
				getPrefs().setBTDeviceName(name);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						closeActivity();
					}
				});
			}

			@Override
			public void onTimeout() {
				log.d("on timeout - reset - good thing :-) ");
				// A reset timeout counts as an expected outcome and closes the screen.
				closeActivity();
			}
		});

		// Closes after one second even if neither reset callback arrives.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				closeActivity();
			}

		}, 1000);
	}

	private void closeActivity() {
		// Passing null removes every pending callback on this handler, which includes the fallback
		// close.
		handler.removeCallbacksAndMessages(null);
		finish();
	}

}
