/*
 * Drives a firmware upgrade of a connected SCIO device, from a start button to a server-confirmed
 * result. A BLE upgrade first sends the ble file and resets the device. Once it reconnects, the
 * remaining files are sent and the device is reset again; a non-BLE upgrade starts directly at
 * that second set. Each file goes out in 192-byte messages, and each message is streamed as frames
 * on a 10 ms timer until the device answers. After the final reconnect, the code reads the BLE id,
 * the file list and four parameter checksums, compares them with the checksums of the files sent,
 * reports them to the server and shows the result page.
 */
package com.jalvotec.researcher.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalvotec.android.common.model.FirmwareUpgradeModel;
import com.jalvotec.android.common.model.FirmwareUpgradeResponseModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.scioconnection.protocol.FirmwareFiles;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.BleIDResponseCommandHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalFileHeaderHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalFileListHandler;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.widgets.WorkingView;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.communication.CPAsyncTask;
import com.jalvotec.researcher.model.ResearcherModelParser;
import com.jalvotec.researcher.popups.MessagePopup;
import com.jalvotec.researcher.serverapi.ServerAPI;
import com.jalvotec.researcher.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class FirmwareUpgradeActivity extends BaseScioAwareActivity {

    private static final Logger log = Logger.getLogger(FirmwareUpgradeActivity.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    /**
     * The file being sent and the read position inside it; performDownloadNextFile replaces it for
     * each file, and it is null once no file is left.
     */
    private UpgradeState upgradeState = new UpgradeState();
    /**
     * Files already sent in this session; the second-set loop skips them, so the ble file sent in
     * the first set is not sent again.
     */
    private Set<FirmwareFiles> handledFiles = new HashSet<>();
    private FirmwareUpgradeModel fum;
    /**
     * Gates onBackPressed; it becomes true only in done(), and every failure popup keeps it false,
     * so those screens are left through the popup's finish().
     */
    private boolean canBack = false;
    private Button btnStart;
    /**
     * Drives which step onScioConnected, onScioDisconnected and performReset take; it is changed
     * only on the UI callbacks and posted runnables of this class.
     */
    private State state = State.WAITING_TO_START;
    private ViewFlipper viewSwitcher;
    private TextView txtDownloadFile;
    private TextView txtDownloadFileBytes;
    /**
     * One-based count of second-set files started, shown against fum.getFiles().size(); the ble
     * file of the first set does not advance it.
     */
    private int currentDownloadedFile = 0;

    /**
     * Tag for the 5-second guard armed before every frame; onScioTimeout recognises it and shows
     * the per-file failure.
     */
    private static final int DOWNLOAD_REQUEST_ID = 444;

    /**
     * Retry budget shared by performReadDeviceBLEId and performReadFileList; it is set back to 3
     * after the BLE id is read, so the file-list read gets its own three tries.
     */
    int performDeviceOperationsNumberOfRetries = 3;

    /**
     * Checksums of the files sent, keyed by the file's numeric value, so validateChecksums can
     * look them up by the device file ids 100 to 103.
     */
    private Map<Integer, Long> localChecksums = new HashMap<Integer, Long>();

    /**
     * Set in performDone when the post-upgrade reads begin, and read later by the server report.
     */
    private String i2sTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_upgrade);
        // Back navigation stays off here; onBackPressed enforces the same rule through canBack.
        getTitleBarView().setBackEnabled(false).showHamburger(false);
        fum = getPrefs().getFirmwareFiles();
        btnStart = (Button)viewById(R.id.btnStart);
        // The button is enabled only while the device is connected; onScioConnected and
        // onScioDisconnected toggle it.
        btnStart.setEnabled(false);
        viewSwitcher = (ViewFlipper) viewById(R.id.viewSwitcher);
        viewSwitcher.setAutoStart(false);
        txtDownloadFile = (TextView)viewById(R.id.txtDownloadingFile);
        txtDownloadFileBytes = (TextView)viewById(R.id.txtDownloadingBytes);
    }

    @Override
    public void onScioConnected() {
        super.onScioConnected();
        btnStart.setEnabled(true);
        log.d("on scio connected: " + state);
        // Reconnects after a reset resume the flow: after the first-set reset the second set
        // starts, and after the second-set reset the verification reads begin. In any other state
        // only the button is enabled.
        if (state == State.RESET_FIRST_SET) {
            state = State.DOWNLOADING_SECOND_SET;
            performDownloadNextFile();
        } else if (state  == State.RESET_SECOND_SET) {
            performDone();
        }

    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();
        btnStart.setEnabled(false);
        // A disconnect during a download ends the upgrade with a failure popup. Disconnects in the
        // reset states show nothing, because the reconnect that follows continues the flow.
        if (state == State.DOWNLOADING_FIRST_SET || state == State.DOWNLOADING_SECOND_SET) {
            canBack = false;
            state = State.DONE;
            showMessagePopup(true, R.string.firmware_upgrade_failed_title, R.string.firmware_upgrade_failed_message_scio_disconnected, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            }, null, false);

        }
    }

    @Override
    protected MessagePopup showScioTimeout() {
        log.e("on scio timeout");
        // No popup is shown once the activity is inactive; otherwise an error popup is shown whose
        // OK closes the screen, the loading indicators are cleared and the device is reset.
        if (!isActivityActive()) {
            return null;
        }

        MessagePopup messagePopup = new MessagePopup(getActivity(), MessagePopup.Type.ERROR, getBaseView());
        messagePopup.setTitle(R.string.error_title_scio_comm_error).setMessage(R.string.error_scio_timeout);

        messagePopup.setOkOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        messagePopup.show();
        setWorking(false);
        showLoading(false);

        // The reset's result is ignored; the popup already leads out of the screen.
        getScioDevice().resetDevice(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responses) {

            }
        });
        return null;
    }

    @Override
    public void onBackPressed() {
        // While canBack is false, back shows a toast instead of leaving, so an upgrade cannot be
        // abandoned part way through.
        if (!canBack) {
            log.w("back disabled for this screen!");
            Toast.makeText(this, R.string.firmware_upgrade_back_disabled, Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void clickHandler(View v) {
        if (v.getId() == R.id.btnStart) {
            startUpgrade();
        } else if (v.getId() == R.id.btnOk) {
            finish();
        } else {
            super.clickHandler(v);
        }
    }

    private void startUpgrade() {
        log.d("start upgrade");
        canBack = false;

        // BLE upgrades send only the ble file first; other upgrades go straight to the second-set
        // loop over fum.getFiles().
        if (fum.isBLEUpgrade()) {
            state = State.DOWNLOADING_FIRST_SET;
        } else {
            state = State.DOWNLOADING_SECOND_SET;
        }
        performDownloadNextFile();
    }

    private void done() {
        // Clears the stored firmware set and shows the final page; the page change is posted to
        // the UI thread because done() can be reached from device or server callbacks.
        getPrefs().storeFirmwareFiles(null);
        State oldState = state;
        state = State.DONE;
        canBack = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewSwitcher.setDisplayedChild(3);
            }
        });
    }

    private void performDone() {
        // Starts the chain that ends in done() or a failure popup: BLE id, then file list, then
        // file-header checksums, then the server report.
        performReadDeviceBLEId();

        i2sTag = getScioDevice().getImage2SpecTag();
    }

    /**
     * Chooses the next file and starts sending it, or resets the device when no file remains. It
     * is re-entered from performDoneFileDownloadToDevice after each file.
     */
    private void performDownloadNextFile() {
        viewSwitcher.setDisplayedChild(1);
        log.d("perform download next file: " + state);
        // Cleared first so that a null after the selection below means nothing is left to send.
        upgradeState = null;
        // The first set always holds only the ble file; its checksum is not put into
        // localChecksums.
        if (state == State.DOWNLOADING_FIRST_SET) {
            FirmwareFiles ff = FirmwareFiles.ble;
            upgradeState = new UpgradeState();
            upgradeState.file = ff;
            upgradeState.data = fum.getByteData(ff);
            upgradeState.checksum = fum.getChecksumData(ff);
        } else {
            // Takes the first file in fum.getFiles() order that has not been handled, then stops;
            // the next call picks the one after it.
            for (FirmwareFiles ff : fum.getFiles()) {
                if (handledFiles.contains(ff)) {
                    log.d("file " + ff + " already handled");
                    continue;
                }
                currentDownloadedFile++;
                upgradeState = new UpgradeState();
                upgradeState.file = ff;
                upgradeState.data = fum.getByteData(ff);
                upgradeState.checksum = fum.getChecksumData(ff);

                // little-endian checksum bytes to a number
                long fileChecksum = 0;
                // Bytes {0x01, 0x02} give 0x01 + (0x02 << 8) = 513; masking with 0xFFL keeps
                // negative bytes from sign-extending.
                for (int i=0;i<upgradeState.checksum.length;i++) {
                    fileChecksum = fileChecksum + ((upgradeState.checksum[i] & 0xFFL) << (i*8));
                }

                // Keyed by the file's value, cast to int, to match the file ids read back in
                // getFilesChecksum.
                localChecksums.put((int)ff.getValue(), fileChecksum);

                // Only one file is set up per call; the rest wait for later calls.
                break;
            }
        }
        txtDownloadFile.setText(getString(R.string.firmware_upgrade_downloading, "" + currentDownloadedFile, "" + fum.getFiles().size()));

        log.d( (upgradeState != null ?  ("file to upgrade: " + upgradeState.file) : "")+
                " | currentFileSeq: " + currentDownloadedFile + " | number of files: " + fum.getFiles().size());
        // Null means every file of the current set is handled, so the device is reset to apply
        // them.
        if (upgradeState != null) {
            performSendNextMessage();
        } else {
            log.d("done downloading files - upgrade state null");
            performReset();
        }
    }

    private void performReset() {
        log.d("perform reset: " + state);
        // Child 2 holds the working animation shown while the device resets and reconnects.
        viewSwitcher.setDisplayedChild(2);
        ((WorkingView)viewById(R.id.workingView)).startAnimation();
        canBack = false;
        // Moves to the reset state of the current set, so the next onScioConnected knows which
        // step follows.
        if (state == State.DOWNLOADING_FIRST_SET) {
            state = State.RESET_FIRST_SET;
        } else if (state == State.DOWNLOADING_SECOND_SET) {
            state = State.RESET_SECOND_SET;
        } else {
           log.e("perform reset - wrong state: " + state);
        }

        // The response is ignored; progress continues only from onScioConnected after the device
        // reconnects.
        getScioDevice().resetDevice(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responses) {
                log.d("do nothing - resetting");
            }
        });

    }

    private void performSendNextMessage() {
        // Frame -1 makes the first performSendNextFrame increment it to frame 0 of the new
        // message.
        upgradeState.currentFrame = -1;
        upgradeState.currentMessage++;
        log.d("perform send next message, current message:" + upgradeState.currentMessage);
        // For 400 bytes getNumberOfMessages() is 2, so messages 0, 1 and 2 cover bytes 0-192,
        // 192-384 and 384-400, and message 3 ends the file.
        if (upgradeState.currentMessage > upgradeState.getNumberOfMessages()) {
            log.d("done file download to device - current message > numberofmessages");
            performDoneFileDownloadToDevice();
        } else {
            int start = upgradeState.currentMessage * 192;
            // Needed when the length is an exact multiple of 192. For 384 bytes, message 2 starts
            // at 384 and the file is already complete.
            if (start >= upgradeState.data.length) {
                log.d("done file download to device - start >= length");
                performDoneFileDownloadToDevice();
                return;
            }
            int end = start + 192;
            // The last message is cut to the bytes left, for example 384 to 400.
            end = end > upgradeState.data.length ? upgradeState.data.length : end;
            upgradeState.currentMessageData = Arrays.copyOfRange(upgradeState.data, start, end);
            performSendMessage();
        }
    }

    private void performDoneFileDownloadToDevice() {
        log.d("done download file: " + upgradeState.file.getName());
        // Marking the file handled is what lets the next performDownloadNextFile move on to
        // another file.
        handledFiles.add(upgradeState.file);


        // The first set holds one file, so finishing it resets the device right away; the second
        // set looks for another file first.
        if (state == State.DOWNLOADING_FIRST_SET) {
            performReset();
        } else {
            performDownloadNextFile();
        }
    }

    private void performSendMessage() {
        // A message is sent as a run of frames; performSendNextFrame repeats itself until the
        // message has been fully written.
        log.d("message length: " + upgradeState.currentMessageData.length);
        performSendNextFrame();
    }


    @Override
    protected void onScioTimeout(int requestId) {
        // Reached when no device callback cleared the 5-second guard for a frame. The failure
        // names the current file with the code "254", the same code used for write failures and
        // handler timeouts.
        if (requestId == DOWNLOAD_REQUEST_ID) {
            viewSwitcher.post(new Runnable() {
                @Override
                public void run() {
                    canBack = false;
                    String message = getString(R.string.firmware_upgrade_failed_message_file, "" + upgradeState.file, "254");
                    showMessagePopup(true, getString(R.string.firmware_upgrade_failed_title), message, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, null, false);
                }
            });
        } else {
            super.onScioTimeout(requestId);
        }
    }

    private void performSendNextFrame() {
        // Armed before the completion check, so the last call for a message, which sends nothing,
        // still leaves 5 seconds for the device's response.
        requestScioTimout(DOWNLOAD_REQUEST_ID, 5 * 1000);
        upgradeState.currentFrame++;

        // Bytes covered by frames before this one; for a 192-byte message, frame 10 starts at 186
        // and frame 11 would start past the end.
        final int numberOfBytesSentInCommand = upgradeState.getNumberOfBytesSentInCommand();

        txtDownloadFileBytes.setText(getString(R.string.firmware_upgrade_downloading_bytes,
                "" + upgradeState.getNumberOfBytesSentInFile(),
                ""+ upgradeState.data.length));


        log.d("number of bytes sent command/currentmessage/file/infile: " + numberOfBytesSentInCommand + "/"+upgradeState.currentMessageData.length
        + "/"+upgradeState.getNumberOfBytesSentInFile() + "/" + upgradeState.data.length);

        // check if this message was completed/confirmed
        if (numberOfBytesSentInCommand >= upgradeState.currentMessageData.length) {
            // Returning also ends the 10 ms chain for this message; the next one starts only from
            // a zero response in onCommandComplete.
            log.d("stop - waiting for command response");
            return;
        }

        log.d("send frame/message: " + upgradeState.currentFrame + ":" + upgradeState.currentMessage);

        // send current frame.
        getScioDevice().performFileDownload(upgradeState.currentMessageData, upgradeState.currentFrame, new ResponseCommandHandler() {
            // Set once the device's response arrives, so a later write callback for the same
            // handler is ignored.
            boolean messageComplete = false;

            @Override
            public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responses) {
                // Any response stops the 5-second guard for this frame.
                clearScioTimout(DOWNLOAD_REQUEST_ID);
                messageComplete = true;
                ResponseCommand rc = responses.getFirst();
                log.d("onCommandComplete- frame/message sent, response: " + Utils.asHexString(rc.getData()));
                // The device's result is the first data byte, or -1 when the response carries no
                // data; only 0 counts as success.
                final byte retval = rc.getData() != null && rc.getData().length > 0 ? rc.getData()[0] : -1;
                if (retval == 0) {
                    log.d("success move to next message");
                    viewSwitcher.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted so the next message is built and sent on the UI thread.
                            performSendNextMessage();
                        }
                    });
                } else {
                    // failed
                    viewSwitcher.post(new Runnable() {
                        @Override
                        public void run() {
                            canBack = false;
                            // The device's own result byte is shown as the failure code.
                            String message = getString(R.string.firmware_upgrade_failed_message_file, ""+upgradeState.file, ""+retval);
                            showMessagePopup(true, getString(R.string.firmware_upgrade_failed_title), message, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }, null, false);
                        }
                    });
                }
            }

            @Override
            public void onMessageWriteComplete(boolean success) {
                clearScioTimout(DOWNLOAD_REQUEST_ID);
                log.d("on message write complete - frame/message sent - success: " + success);
                // After the response has arrived, write results for late frames carry no new
                // information.
                if (messageComplete) {
                    log.d("message complete - ignore on write");
                    return;
                }

                if (success) {
                    // the next frame is scheduled by the 10 ms timer in performSendNextFrame
                    log.d("frame written");
                } else {
                    log.e("failed to write message - ");
                    viewSwitcher.post(new Runnable() {
                        @Override
                        public void run() {
                            canBack = false;
                            String message = getString(R.string.firmware_upgrade_failed_message_file, "" + upgradeState.file, "254");
                            showMessagePopup(true, getString(R.string.firmware_upgrade_failed_title), message, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }, null, false);
                        }
                    });
                }
            }

            @Override
            public void onTimeout() {
                // A handler timeout fails the upgrade with the same popup and code as a write
                // failure.
                clearScioTimout(DOWNLOAD_REQUEST_ID);
                log.e("onTimeout - frame/message sent - move to next");
                viewSwitcher.post(new Runnable() {
                    @Override
                    public void run() {
                        canBack = false;
                        String message = getString(R.string.firmware_upgrade_failed_message_file, "" + upgradeState.file, "254");
                        showMessagePopup(true, getString(R.string.firmware_upgrade_failed_title), message, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }, null, false);
                    }
                });
            }


            @Override
            public boolean isAllowTimeout() {
                return false;
            }
        });


        // keep sending the next frame without waiting for a response
        txtDownloadFileBytes.postDelayed(new Runnable() {
            @Override
            public void run() {
                log.d("onCommandComplete- frame/message sent " + upgradeState.currentFrame + "/" + upgradeState.currentMessage);
                // Frames 0 through 10 of a 192-byte message are sent this way, 10 ms apart, before
                // the check above stops the chain.
                performSendNextFrame();
            }
        }, 10);
    }

    private void performReadDeviceBLEId() {

        log.d("perform read device ble id. Retries left: " + performDeviceOperationsNumberOfRetries);
        // retry up to 3 times, 2 seconds apart; when out of retries, finish the upgrade
        if (performDeviceOperationsNumberOfRetries-- <= 0) {
            // With a budget of 3 the counter reaches 0 after three attempts, and the upgrade then
            // ends through done() without the checksum check.
            log.e("perform read device ble id MAX RETRY. FATAL!");
            done();
        } else {
            getScioDevice().readBleId(new BleIDResponseCommandHandler() {
                @Override
                public void onBleId(String bleId, int bleFwVersion, String deviceName, String i2stag) {

                    log.d("ble id: " + bleId);
                    log.d("ble fw version: " + bleFwVersion);
                    log.d("device name: " + deviceName);
                    log.d("i2stag: " + i2stag);

                    // The new BLE id and tag are stored before moving on; reportChecksums reads
                    // the BLE id back from these prefs.
                    getPrefs().setDeviceBleId(bleId).setDeviceI2STag(i2stag);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Refills the shared budget so failures while reading the file list
                            // get their own three attempts.
                            performDeviceOperationsNumberOfRetries = 3;
                            performReadFileList();
                        }
                    });
                }

                @Override
                public void onTimeout() {
                    log.e("Timeout while reading new ble id");

                    // Retries are delayed through the view's handler and run on the UI thread.
                    viewSwitcher.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            performReadDeviceBLEId();
                        }
                    }, 2 * 1000);
                }
            });
        }
    }

    private void performReadFileList() {
        log.d("perform read file list. Retries left: " + performDeviceOperationsNumberOfRetries);
        // retry up to 3 times, 2 seconds apart; when out of retries, finish the upgrade
        if (performDeviceOperationsNumberOfRetries-- <= 0) {
            // Running out here also ends in done() without the checksum verification.
            log.e("perform read file list MAX RETRY. FATAL!");
            done();
        } else {

            getScioDevice().readFileList(new ScioInternalFileListHandler() {
                @Override
                public void onSuccess(String fileList) {
                    // The list text is not inspected; success goes straight on to the four
                    // checksum reads.
                    getFilesChecksum();
                }

                @Override
                public void onError() {
                    viewSwitcher.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            performReadFileList();
                        }
                    }, 2 * 1000);
                }

                @Override
                public void onTimeout() {
                    viewSwitcher.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            performReadFileList();
                        }
                    }, 2 * 1000);
                }
            });
        }
    }

    private void getFilesChecksum(){
        // Filled asynchronously by the four header reads; validateChecksums polls it until all
        // four keys are present.
        final Map<String, Long> checksums = new HashMap<String, Long>();

        // File ids 100 to 103 are the localChecksums keys that validateChecksums compares against.
        performReadFileHeader("dead_pixels_indices_checksum", 100, checksums);
        performReadFileHeader("centers_checksum", 101, checksums);
        performReadFileHeader("bins_checksum", 102, checksums);
        performReadFileHeader("n_pixels_per_bin_checksum", 103, checksums);

        // Called right after the reads are started, so the first check usually finds the map
        // incomplete and schedules a recheck 2 seconds later.
        validateChecksums(checksums);
    }

    private void validateChecksums(final Map<String, Long> checksums){
        // Checking the map size. If all checksums were retrieved the map size will be 4.
        if (checksums.size() < 4) {
            viewSwitcher.postDelayed(new Runnable() {
                @Override
                public void run() {
                    validateChecksums(checksums);
                }
            }, 2 * 1000);
            return;
        }

        boolean validChecksum = true;

        // Compares each device checksum with the one computed before sending; a file id missing
        // from localChecksums makes equals false and fails the check.
        validChecksum = validChecksum && checksums.get("dead_pixels_indices_checksum").equals(localChecksums.get(100));
        validChecksum = validChecksum && checksums.get("centers_checksum").equals(localChecksums.get(101));
        validChecksum = validChecksum && checksums.get("bins_checksum").equals(localChecksums.get(102));
        validChecksum = validChecksum && checksums.get("n_pixels_per_bin_checksum").equals(localChecksums.get(103));

        // Only matching checksums are reported to the server; a mismatch ends with a failure popup
        // without contacting it.
        if(validChecksum) {
            reportChecksums(checksums);
        } else {
            canBack = false;
            showMessagePopup(true,
                    getString(R.string.firmware_upgrade_failed_title),
                    getString(R.string.firmware_checksum_failed), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, null, false);
        }
    }

    private void reportChecksums(final Map<String, Long> checksums) {
        // Runs the report call on a background task; the server's answer decides between done()
        // and a failure popup.
        SimpleAsyncTask.execute(new CPAsyncTask(FirmwareUpgradeActivity.this,
                getString(R.string.failed_to_initiate_app)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // reporting firmware params checksum to server to verify they were installed on Scio
                return new ServerAPI(ResearcherModelParser.getInstance()).
                        reportFirmwareParamsChecksum(getApplicationContext(),
                                i2sTag,
                                getPrefs().getDeviceBleId(),
                                String.valueOf(checksums.get("bins_checksum")),
                                String.valueOf(checksums.get("centers_checksum")),
                                String.valueOf(checksums.get("dead_pixels_indices_checksum")),
                                String.valueOf(checksums.get("n_pixels_per_bin_checksum")));
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                // The response model is cast to FirmwareUpgradeResponseModel; its
                // isUpdateCompleted flag is the server's verdict on the upgrade.
                FirmwareUpgradeResponseModel firmwareUpgradeResponseModel = (FirmwareUpgradeResponseModel)response.getModel();
                if(firmwareUpgradeResponseModel.isUpdateCompleted()){
                    done();
                } else {
                    canBack = false;
                    showMessagePopup(true,
                            getString(R.string.firmware_upgrade_failed_title),
                            getString(R.string.firmware_checksum_failed), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }, null, false);
                }
            }

            @Override
            protected void onErrorsDialogDismissed() {
                // Closing the task's error dialog also closes this screen.
                finish();
            }
        });
    }
    /**
     * Reads one file header from the device and stores its checksum under fileNameType. Errors and
     * timeouts retry every 2 seconds with no retry limit.
     */
    private void performReadFileHeader(final String fileNameType, final int fileID, final Map<String, Long> checksums) {
        getScioDevice().readFileHeader(fileID, new ScioInternalFileHeaderHandler() {
            @Override
            public void onSuccess(long checksum) {
                // Each successful read adds one key; validateChecksums waits for all four.
                checksums.put(fileNameType, checksum);
            }

            @Override
            public void onError() {
                // The same map is passed to the retry, so results from other reads are kept.
                viewSwitcher.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performReadFileHeader(fileNameType, fileID, checksums);
                    }
                }, 2 * 1000);
            }

            @Override
            public void onTimeout() {
                viewSwitcher.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performReadFileHeader(fileNameType, fileID, checksums);
                    }
                }, 2 * 1000);
            }
        });
    }

    /**
     * Byte data and read position of the file being sent; messages are 192-byte slices of data,
     * and frames are pieces of the current message.
     */
    private class UpgradeState {
        byte[] data;
        byte[] currentMessageData;
        byte[] checksum;

        FirmwareFiles file = FirmwareFiles.no_file;
        /**
         * Starts at -1 so the first performSendNextMessage call makes it message 0.
         */
        int currentMessage = -1;
        int currentFrame = -1;

        int getLength() {
            return data.length;
        }

        /**
         * Integer division: 400 bytes give 2, and the remainder is sent as message 2 through the
         * start and end checks in performSendNextMessage.
         */
        int getNumberOfMessages() {
            return getLength() / 192;
        }

        /**
         * get number of bytes sent in current command. The first frame carries 15 bytes, each following frame 19 bytes.
         * @return number of bytes
         */
        int getNumberOfBytesSentInCommand() {
            // Frame 0 gives 0, frame 1 gives 15, frame 3 gives 15 + 2 * 19 = 53, and frame 11
            // gives 205, which is capped to a 192-byte message length.
            int bytes = 0;
            if (currentFrame > 0) {
                bytes = 15;
            }

            if (currentFrame > 1) {
                bytes += (currentFrame - 1)* 19;
            }

            return bytes > currentMessageData.length ? currentMessageData.length : bytes;
        }

        /**
         * Whole messages before the current one plus the bytes of this one; message 1, frame 3
         * gives 192 + 53 = 245, the value shown in the progress text.
         */
        int getNumberOfBytesSentInFile() {
            int bytes =  currentMessage * 192 + getNumberOfBytesSentInCommand();
            return bytes;
        }
    }

    /**
     * The order of the upgrade: a BLE upgrade passes through the first-set states, while a non-BLE
     * upgrade starts at DOWNLOADING_SECOND_SET. Failures also set DONE when the device disconnects
     * during a download.
     */
    private enum State {
        WAITING_TO_START,
        DOWNLOADING_FIRST_SET,
        RESET_FIRST_SET,
        DOWNLOADING_SECOND_SET,
        RESET_SECOND_SET,
        DONE
    }
}
