/*
 * Reads and changes the connected device's inactivity timeout, shown in whole minutes. After the
 * device connects it waits a second, reads the current value over BLE, and places it on the seek
 * bar. Set converts the chosen minutes to seconds, writes them, then resets the device and closes
 * the screen on timers. Seek progress is offset by TIMEOUT_MINIMUM_VALUE, so progress 0 means 1
 * minute.
 */
package com.jalvotec.researcher.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.researcher.R;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class PowerSaverActivity extends BaseScioAwareActivity {

    private static final Logger log = Logger.getLogger(PowerSaverActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
    /**
     * Added to seek progress to get minutes, and subtracted when turning a read value back into
     * progress.
     */
    private static final int TIMEOUT_MINIMUM_VALUE = 1;
    private static final int ONE_SECOND_DELAY_MILLIS = 1000;
    private static final int TWO_SECONDS_DELAY_MILLIS = 2000;

    private TextView timeout;
    private SeekBar seek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_saver);

        timeout = viewById(R.id.timeout);
        seek = viewById(R.id.seek);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Also runs for the programmatic setProgress after a read, since fromUser is
                // ignored, so the label appears as soon as the value is shown.
                View text = viewById(R.id.text);
                text.setVisibility(View.VISIBLE);

                timeout.setText(Integer.toString(progress + TIMEOUT_MINIMUM_VALUE));
            }
        });
        // The spinner stays up until the first read finishes or the device disconnects.
        showLoading(true);
    }

    @Override
    public void onScioConnected() {
        super.onScioConnected();

        // Waits one second after connecting before the first read. The post runs on the UI thread
        // through the view.
        timeout.postDelayed(new Runnable() {

            @Override
            public void run() {
                readBle();
                showLoading(false);
            }
        }, ONE_SECOND_DELAY_MILLIS);


    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();
        showLoading(false);
    }

    @Override
    protected void onScioTimeout(int reason) {
        super.onScioTimeout(reason);
        showScioTimeout();
    }

    @Override
    public void clickHandler(View v) {

        switch (v.getId()) {
            case R.id.btnSetTimeout:
                performSetTimeout();
                break;

            default:
                super.clickHandler(v);
                break;
        }
    }

    private void performSetTimeout() {

        if (!isConnected()) {
            // Nothing is sent and the spinner stays hidden when no device is connected.
            showScioNotConnectedMessage();
        } else {
            showLoading(true);

            ResponseCommandHandler handler = new ResponseCommandHandler() {

                @Override
                public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> commandList) {

                    log.d("finished setting timeout. success=" + isSuccess);

                    // A device reset follows only a successful write. A failed write just hides
                    // the spinner and leaves the screen open.
                    if (isSuccess) {
                        // perform device reset
                        resetDevice();

                    } else {
                        showLoading(false);
                    }
                }
            };

            /*
             * Convert to seconds; if the low byte is below 0x0F, pad it up to 0x0F
             * */
            int seconds = (int) TimeUnit.SECONDS.convert(seek.getProgress() + TIMEOUT_MINIMUM_VALUE, TimeUnit.MINUTES);
            // Example: 5 minutes gives 300 s, whose low byte 0x2C is at least 0x0F, so no change.
            // 1 minute gives 60 s (0x3C), also unchanged. The byte is compared unsigned, so low
            // bytes 0x80 to 0xFF are unchanged too.
            byte b = (byte) (seconds & 0xFF);
            if ((b & 0xFF) < 0x0F) {
                // The padding case happens, for example, at 64 minutes: 3840 s has low byte 0x00,
                // so 0x0F is added, giving 3855 s. Because b is 0x00 to 0x0E here, the added
                // amount is 1 to 15.
                seconds += (byte) (0x0F - b);
            }
            getScioDevice().writeBle(seconds, handler);
        }
    }

    /**
     * Waits one second after the write, sends a reset, then finishes two seconds later whatever
     * the reset returns.
     */
    private void resetDevice() {
        /*
         * wait a bit before sending a new command
         * */
        timeout.postDelayed(new Runnable() {

            @Override
            public void run() {
                log.d("calling reset device...");
                // The reset callback only logs, so closing depends on the timer alone.
                getScioDevice().resetDevice(new ResponseCommandHandler() {

                    @Override
                    public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> commandList) {
                        log.d("reset device done!");
                    }
                });

                timeout.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                }, TWO_SECONDS_DELAY_MILLIS);
            }
        }, ONE_SECOND_DELAY_MILLIS);
    }

    private void readBle() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showLoading(true);
                // The completion callback passes straight to handleReadBleResponse, which moves to
                // the UI thread itself before touching views.
                getScioDevice().readBle(new ResponseCommandHandler() {

                    @Override
                    public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> commandList) {

                        log.d("finished reading ble! success=" + isSuccess);

                        handleReadBleResponse(isSuccess, commandList);
                    }
                });
            }
        });
    }

    private void handleReadBleResponse(boolean isSuccess, LinkedList<ResponseCommand> commandList) {

        if (isSuccess) {

            // The 16-bit value at offset 2 of the first response is treated as seconds and reduced
            // to whole minutes by integer division. For example, 300 gives 5, and 90 gives 1.
            ResponseCommand command = commandList.get(0);
            int available = command.getU16(2);
            available /= 60;

            final int _available = available;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    timeout.setVisibility(View.VISIBLE);
                    timeout.setText(String.valueOf(_available));
                    // For example, 5 minutes sets progress 4. This also fires onProgressChanged,
                    // which writes the same text again.
                    seek.setProgress(_available - TIMEOUT_MINIMUM_VALUE);
                    showLoading(false);
                }
            });

        } else {

            // A failed read closes the screen instead of showing a value.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

}
