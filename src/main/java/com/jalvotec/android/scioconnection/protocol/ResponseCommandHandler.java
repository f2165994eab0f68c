/*
 * Gathers the response packets for one request until the expected number has arrived. It then
 * stops waiting, runs the done listener and calls onCommandComplete with every packet. A timeout
 * ends the wait with a failure result and a null list. setNumberOfCommands must be called before
 * the first packet arrives. The request id, data, sequence and write type are kept alongside as
 * context for whoever sends the request. reset prepares the handler for reuse.
 */
package com.jalvotec.android.scioconnection.protocol;

import com.jalvotec.android.common.utils.Logger;

import java.util.LinkedList;

public abstract class ResponseCommandHandler {

    private static final Logger log = Logger.getLogger(ResponseCommandHandler.class);
    /**
     * -1 means unset, and addCommand throws while it is still -1.
     */
    private int numberOfCommands = -1;
    private LinkedList<ResponseCommand> completedCommands = new LinkedList<>();
    /**
     * Turns false only in reportDone and back to true only in reset. While false, incoming packets
     * and timeouts are ignored.
     */
    private boolean stillWaiting = true;

    private byte requestedCommandId = -1;
    private byte msgSequance = 0;
    private byte msgLength = 0;
    private byte[] requestedCommandData;
    private int writeType = 0x02;

    private boolean isAllowTimeout = true;


    public ResponseCommandHandler() {
    }

    public LinkedList<ResponseCommand> getCompletedCommands() {
        return completedCommands;
    }

    public boolean isAllowTimeout() {
        return isAllowTimeout;
    }

    public void setIsAllowTimeout(boolean isAllowTimeout) {
        this.isAllowTimeout = isAllowTimeout;
    }

    public int getWriteType() {
        return writeType;
    }

    public void setWriteType(int writeType) {
        this.writeType = writeType;
    }

    /**
     * The expected count, request id, write type, timeout flag and done listener survive a reset,
     * so a reused handler still expects the same number of packets.
     */
    protected void reset() {
        completedCommands.clear();
        stillWaiting = true;
        msgSequance = 0;
        msgLength = 0;
        requestedCommandData = null;
    }

    public void setMsgSequance(byte msgSequance) {
        this.msgSequance = msgSequance;
    }

    public byte getMsgSequance() {
        return msgSequance;
    }

    public void setRequestedCommandId(byte requestedCommandId) {
        this.requestedCommandId = requestedCommandId;
    }

    public byte getRequestedCommandId() {
        return requestedCommandId;
    }

    public void setRequestedCommandData(byte[] requestedCommandData) {
        this.requestedCommandData = requestedCommandData;
        // The length is truncated to a byte, so 300 bytes store 44. Null data throws.
        this.msgLength = (byte) requestedCommandData.length;
    }

    public byte[] getRequestedCommandData() {
        return requestedCommandData;
    }

    public void setNumberOfCommands(int numberOfCommands) {
        this.numberOfCommands = numberOfCommands;
    }


    private Runnable onDoneListener;

    public void setOnDoneListner(Runnable onDoneListener) {
        this.onDoneListener = onDoneListener;
    }

    /**
     * With three expected packets, the first two trigger onCommandCompleted(1) and
     * onCommandCompleted(2). The third triggers reportDone and then onCommandComplete(true, list).
     */
    public final void addCommand(ResponseCommand completedCommand) {
        if (!stillWaiting) {
            log.e("not waiting for more commands anymore - incoming command ignored");
            return;
        }

        if (numberOfCommands == -1) {
            log.e("number of commands not set");
            throw new RuntimeException("number of commands not set!");
        }

        completedCommands.add(completedCommand);
        log.d("add command number: " + completedCommands.size());

        if (completedCommands.size() == numberOfCommands) {
            log.d("have entire set of commands");
            // Waiting ends and the listener runs before the subclass callback, so a packet added
            // from inside that callback is ignored. The list passed on is the live field that
            // reset clears.
            reportDone();
            onCommandComplete(true, completedCommands);
        } else {
            log.d("waiting for another command, total commands should be: " + numberOfCommands);
            // Receives the count so far, starting at 1, not a zero-based index.
            onCommandCompleted(completedCommands.size());
        }
    }

    protected void onCommandCompleted(int commandIndex) {
        log.d("command " + commandIndex + "/" + numberOfCommands + " completed.");
    }

    protected void onCommandStarted(int commandIndex) {
        log.d("command " + commandIndex + "/" + numberOfCommands + " started.");
    }

    public abstract void onCommandComplete(boolean successful, LinkedList<ResponseCommand> responseCommands);

    public boolean isStillWaiting() {
        return stillWaiting;
    }

    /**
     * A hook that does nothing by default.
     */
    public void onMessageWriteComplete(boolean success){};

    /**
     * Returns at once if the response already completed, so a late timer cannot turn a success
     * into a failure.
     */
    public final void reportTimeout() {
        if ( !stillWaiting ) {
            return;
        }
        log.e("response command handler timeout. command:" + requestedCommandId);
        reportDone();
        onTimeout();
    }

    public void onTimeout() {
        log.w("on timeout - default");
        onCommandComplete(false, null);
    }

    /**
     * Unlike a timeout, this path does not end the wait or run the done listener, so later packets
     * or a timeout can still complete the handler.
     */
    public void onError() {
        log.w("on ERROR - default");
        onCommandComplete(false, null);
    }

    private void reportDone() {
        stillWaiting = false;
        if (onDoneListener != null) {
            onDoneListener.run();
        }
    }
}
