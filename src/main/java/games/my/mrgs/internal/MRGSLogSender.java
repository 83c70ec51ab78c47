/*
 * Gathers the SDK's log lines in a buffer and, while the service reports itself debuggable, queues
 * them as one LogToServer request through MRGSTransferManager. The sending flag blocks new
 * requests until onRequestSuccess sees the answer to a LogToServer request.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Collects the log lines in MRGSLogBuffer and, while the app is debuggable, sends them with
 * action LogToServer, one such request at a time.
 */
final class MRGSLogSender {
    static final String ACTION = "LogToServer";

    private final MRGSLogBuffer buffer = new MRGSLogBuffer();
    /**
     * Set before queuing. Only onRequestSuccess clears it, so until that answer arrives each
     * sendIfReady call returns early.
     */
    private volatile boolean sending = false;

    MRGSLogSender(MRGSLogger logger) {
        logger.setListener(buffer::addLog);
        // Before the service has started, isDebuggable is false, so the buffer begins disabled.
        buffer.setEnabled(MRGService.getInstance().isDebuggable());
    }

    void sendIfReady() {
        // Debuggable is read again on each call, so the buffer follows the current params.
        boolean debuggable = MRGService.getInstance().isDebuggable();
        buffer.setEnabled(debuggable);
        if (!debuggable || sending) {
            return;
        }
        String lines = buffer.getLogString();
        if (MRGSStringUtils.isEmpty(lines)) {
            return;
        }
        sending = true;
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", ACTION));
        request.put("POST", new MRGSMap("log", lines));
        request.put("SENDING_PARAMS", new MRGSMap("NOT_STORE", true));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    void onRequestSuccess(String data, MRGSMap params) {
        // Any answer whose GET part has action LogToServer clears the flag, since the request
        // carries no other id.
        if (params != null && ACTION.equals(params.getFromPath("GET", "action"))) {
            sending = false;
        }
    }
}
