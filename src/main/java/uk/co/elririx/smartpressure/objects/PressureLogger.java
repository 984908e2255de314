/*
 * Drives a pressure logger over a Bluetooth serial link, one command at a time. Each public
 * request method wraps an XML command in a PressureLoggerRequest and queues it. The executor
 * thread started by start() takes the next request only when none is in flight and the link is
 * connected. It sends the request and arms a timeout that resends it or, once retries run out,
 * reports an error. processReceivedData buffers incoming text until a line ending, converts the
 * XML reply to JSON and runs the request's parser. raiseResponse then calls the caller's callback
 * on the UI thread and clears currentRequest so the next command can go. A log download chains
 * GetFirstLog with repeated GetNextLog requests, gathering entries in tempResult until the logger
 * reports LogComplete.
 */
package uk.co.elririx.smartpressure.objects;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

import uk.co.elririx.smartpressure.bluetooth.SerialManager;

public class PressureLogger {

    //Singleton pattern
    private static PressureLogger instance;

    /**
     * Creates the single instance lazily on the first call.
     */
    public static PressureLogger getInstance() {

        if (instance == null)
            instance = new PressureLogger();

        return instance;
    }

    private PressureLogger() {
    }

    /**
     * Each status constant is a distinct power of two, but resolveStatusFlags returns only one of
     * them per status string and never a combination.
     */
    public static int BS000NoTestIssued = 0x0001;
    public static int BS001TestInProgress = 0x0002;
    public static int BS002TestFailed = 0x0004;
    public static int BS003TestComplete = 0x0008;
    public static int BS004TestHasWarnings = 0x0010;
    public static int BS005TestLogFull = 0x0020;
    public static int BS006TestRecovered = 0x0040;
    public static int BS007TestTerminated = 0x0080;
    public static int BS008TestPassed = 0x0100;
    public static int TS01WaitForPressure = 0x0200;
    public static int TS02MonitoringPressure = 0x0400;

    /**
     * Appended to each request reference so queued commands can be told apart in the log, e.g. the
     * third command queued as "logInfo" becomes "logInfo-3".
     */
    int commandAddedIndex = 0;
    /**
     * Wait per attempt before the timeout task resends or fails the command.
     */
    static int timeoutMs = 5000;
    /**
     * currentAttempt is incremented before each send, and a retry happens while it is at most 3. A
     * command is therefore sent up to 4 times, about 20 seconds at the 5000 ms timeout, before the
     * error is raised.
     */
    static int maxCommandRetries = 3;
    SerialManager serialManager = null;


    PressureLoggerActivity activityCb;
    Activity context;

    /**
     * The request now in flight. Null means the executor may take the next one. It is read and
     * written by the executor, timer and UI threads.
     */
    PressureLoggerRequest currentRequest = null;
    /**
     * Holds the timer for the current attempt so that processReceivedData and flush can cancel it.
     */
    Timer timeout = new Timer();
    StringBuilder responseCache = new StringBuilder();
    /**
     * Holds at most 100 requests. ArrayBlockingQueue.add throws IllegalStateException when the
     * queue is full.
     */
    BlockingQueue<PressureLoggerRequest> commandQueue = new ArrayBlockingQueue<>(100);

    /**
     * The test being assembled during a log download. Because it is a single field, a second
     * download begun before the first finishes would replace it.
     */
    PressureLoggerTest tempResult;

    /**
     * Turns the parsed Logger JSON into the typed result. Anything it throws becomes the
     * response's error.
     */
    public interface ProcessResponseCallback {
        Object execute(JSONObject object) throws Exception;
    }

    /**
     * Filled by getLoggerInfo. Any key missing from the reply leaves its field at 0 or null.
     */
    public static class PressureLoggerInfo {
        public int Status;
        public int TestStatus;
        public int LogInfo;
        public String LogUUID;
        public int TestNo;
        public int TimeRemaining;
    }

    public static class PressureLoggerStatus {
        public double Pressure;
        public double Voltage;
        public String BatteryStatus;
        public boolean PumpOn;

    }

    public static class PressureLoggerStats {
        public String Firmware;
        public int PumpUsage;
        public int TestCount;
    }

    public static class PressureLoggerEntry {

        /**
         * Expects "time,type,data". For example "12.5,1,1013.2" gives EntryTime 12.5, EventType 1
         * and EventData 1013.2. Any other number of parts leaves all fields at 0, and a
         * non-numeric part throws NumberFormatException.
         */
        public PressureLoggerEntry(String entry) {

            String[] params = entry.split(",");

            if (params.length == 3) {
                EntryTime = Double.parseDouble(params[0]);
                EventType = Integer.parseInt(params[1]);
                EventData = Double.parseDouble(params[2]);
            }
        }

        public double EntryTime;
        public int EventType; // Ascii equivalent-
        public double EventData;

        public String toString() {

            // For example, type 1 with data 1013.2 at time 12.5 prints "1 = 1013.20 @ 12.50".
            return String.format("%d = %.2f @ %.2f", EventType, EventData, EntryTime);
        }
    }

    public static class PressureLoggerTest {

        public double PumpedAbs;
        public int TestTime;
        public int LogSize;
        public PressureLoggerEntry[] Entries;

        /**
         * Builds a new array one slot longer, copies the old entries across and puts the new entry
         * last, so each call costs time in proportion to the current size.
         */
        public void addEntry(PressureLoggerEntry entry) {

            PressureLoggerEntry[] logEntries = Entries;

            if (logEntries == null || logEntries.length == 0)
                logEntries = new PressureLoggerEntry[1];
            else
                logEntries = new PressureLoggerEntry[logEntries.length + 1];

            if (Entries != null && Entries.length > 0)
                System.arraycopy(Entries, 0, logEntries, 0, Entries.length);

            logEntries[logEntries.length - 1] = entry;

            Entries = logEntries;
        }

        /**
         * Keeps every START (53) and END (69) entry, plus type-1 entries seen after a START and
         * before any END. All other entries are dropped. Times are then rebased to the first kept
         * entry: START 100, type1 110, END 120, type1 130 becomes 0, 10, 20. Entries must be
         * non-null. The kept entries are shared with Entries and changed in place.
         */
        public PressureLoggerEntry[] getTestEntries() {

            List<PressureLoggerEntry> testEntries = new ArrayList<>();

            boolean inTest = false;
            boolean testFinished = false;

            double testStart = 0;

            for (PressureLoggerEntry entry : Entries) {

                if (entry.EventType == 53) { //START TEST

                    testEntries.add(entry);
                    inTest = true;
                } else if (entry.EventType == 69) { //END TEST

                    testEntries.add(entry);
                    testFinished = true;
                } else if (entry.EventType == 1) {

                    if (inTest && !testFinished)
                        testEntries.add(entry);
                }
            }

            if (!testEntries.isEmpty()) {

                // adjust the relative time values of the entries
                testStart = testEntries.get(0).EntryTime;

                for (PressureLoggerEntry testEntry : testEntries) {
                    testEntry.EntryTime = testEntry.EntryTime - testStart;
                }
            }

            return testEntries.toArray(new PressureLoggerEntry[0]);
        }
    }

    /**
     * addCommandToQueue suffixes the reference with a counter, and currentAttempt counts the sends
     * made so far.
     */
    public static class PressureLoggerRequest {

        String command;
        ProcessResponseCallback jsonCb;
        PressureLoggerCallback callback;
        String reference;
        int currentAttempt;

        public PressureLoggerRequest(String reference, String command, ProcessResponseCallback jsonCallback, PressureLoggerCallback callback) {
            this.reference = reference;
            this.command = command;
            this.jsonCb = jsonCallback;
            this.callback = callback;
            this.currentAttempt = 0;
        }

        /**
         * For example, "<GetFirstLog/>" is sent as "<Logger><GetFirstLog/></Logger>" followed by a
         * carriage return.
         */
        public String getCommand() {

            return String.format("<Logger>%s</Logger>\r", this.command);
        }
    }

    public interface PressureLoggerCallback {
        void execute(PressureLoggerResponse response) throws Exception;
    }

    public interface PressureLoggerActivity {
        void execute(String text);
    }

    /**
     * Carries either a result or an exception. getResponse casts without a check, so asking for
     * the wrong type fails with ClassCastException at the caller.
     */
    public static class PressureLoggerResponse {

        Object response;
        Exception exception;

        public Exception getError() {
            return exception;
        }

        public boolean didError() {
            return (exception != null);
        }

        @SuppressWarnings("unchecked")
        public <T> T getResponse() {
            return (T) response;
        }

        public PressureLoggerResponse() {
        }

        public PressureLoggerResponse(Exception exception) {
            this.exception = exception;
        }
    }

    /**
     * Polls every 100 ms and never exits. Exceptions are logged and the loop goes on.
     */
    class CommandExecutorThread extends Thread {

        @Override
        public void run() {

            Thread.currentThread().setName("commandExecutorThread");

            while (true) {

                try {

                    // processNextCommand is also called when the queue was empty, and it does
                    // nothing while currentRequest stays null.
                    if (currentRequest == null && serialManager.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {

                        // Locked against addCommandToQueue and flush, so take follows a non-empty
                        // check and does not block.
                        synchronized (commandQueue) {

                            if (!commandQueue.isEmpty()) {
                                currentRequest = commandQueue.take();
                            }
                        }

                        processNextCommand();

                    } else {
                        Log.d("BLUETOOTH_COMMS", "Trying to run command thread but we are not connected!");
                    }

                    doSleep(100);

                } catch (Exception ex) {
                    addLogEntry(ex.getMessage());
                }
            }
        }

        void processNextCommand() {

            if (currentRequest != null) {

                addLogEntry(String.format("Executing command: %s (attempt %d/%d)", currentRequest.reference, currentRequest.currentAttempt, maxCommandRetries));
                addLogEntry(currentRequest.getCommand());

                // Clearing the buffer drops text left over from an earlier attempt so it cannot
                // join the new reply.
                responseCache = new StringBuilder();
                currentRequest.currentAttempt++;

                // A new Timer is made per attempt because a cancelled Timer cannot be rescheduled.
                // It is armed before the command is sent, so a reply that comes back at once finds
                // it to cancel.
                final Timer timer = new Timer("timeout");
                // Stored so that processReceivedData and flush cancel this attempt's timer.
                timeout = timer;
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // This timer has done its work, and its thread ends with it.
                        timer.cancel();

                        // Runs on the timer's own thread, so a retry calls processNextCommand from
                        // there rather than from the executor.
                        if (currentRequest.currentAttempt <= maxCommandRetries) {

                            addLogEntry(String.format("Last command has timed out. Attempting again (%d/%d)", currentRequest.currentAttempt, maxCommandRetries), true);

                            processNextCommand();
                        } else {

                            String errorMsg = "No valid response from logger. Is the logger still connected and powered on?";
                            addLogEntry(errorMsg);

                            Exception ex = new Exception(errorMsg);
                            PressureLoggerResponse response = new PressureLoggerResponse(ex);
                            // After the last attempt, the error goes through raiseResponse, which
                            // also clears currentRequest and frees the executor.
                            raiseResponse(response);
                        }
                    }
                }, timeoutMs);

                serialManager.startDataTransfer(currentRequest.getCommand(), true);
            }
        }
    }

    /**
     * Each call starts one more executor thread polling the same queue. Queued commands run only
     * once a thread exists.
     */
    public void start(Activity context, SerialManager serialManager, PressureLoggerActivity activityCb) {

        this.serialManager = serialManager;
        this.context = context;
        this.activityCb = activityCb;

        CommandExecutorThread executor = new CommandExecutorThread();
        executor.start();
    }

    public void getLoggerInfo(PressureLoggerCallback callback) {

        // The Status, TestStatus and LogInfo strings are each reduced to a single flag by
        // resolveStatusFlags.
        addCommandToQueue(new PressureLoggerRequest("logInfo", "<Query>LogInfo</Query>", (object) -> {

            PressureLoggerInfo loggerInfo = new PressureLoggerInfo();

            if (object.has("Status")) {
                loggerInfo.Status = resolveStatusFlags(object.getString("Status"));
            }
            if (object.has("TestStatus")) {
                loggerInfo.TestStatus = resolveStatusFlags(object.getString("TestStatus"));
            }
            if (object.has("LogInfo")) {
                loggerInfo.LogInfo = resolveStatusFlags(object.getString("LogInfo"));
            }
            if (object.has("LogUUID")) {
                loggerInfo.LogUUID = object.getString("LogUUID");
            }
            if (object.has("TestNo")) {
                loggerInfo.TestNo = object.getInt("TestNo");
            }
            if (object.has("TimeRemaining")) {
                loggerInfo.TimeRemaining = object.getInt("TimeRemaining");
            }

            return loggerInfo;
        }, callback));
    }

    public void getLoggerStatus(PressureLoggerCallback callback) {

        addCommandToQueue(new PressureLoggerRequest("voltage", "<Query>QueryAll</Query>", (object) -> {

            PressureLoggerStatus status = new PressureLoggerStatus();

            if (object.has("Pressure")) {
                status.Pressure = object.getDouble("Pressure");
            }
            if (object.has("BattmV")) {
                // Converts millivolts to volts, e.g. 3700 becomes 3.7.
                status.Voltage = object.getDouble("BattmV") / 1000;
            }
            if (object.has("Battery")) {
                status.BatteryStatus = object.getString("Battery");
            }
            if (object.has("PumpPower")) {
                // Any value other than "Off", ignoring case, counts as the pump being on.
                status.PumpOn = !object.getString("PumpPower").equalsIgnoreCase("Off");
            }

            return status;
        }, callback));
    }

    public void cancelCurrentTest(PressureLoggerCallback callback) {
        sendOK("CancelLog", callback);
    }

    public void resetLogger(PressureLoggerCallback callback) {
        sendOK("ClearLog", callback);
    }

    public void startNewLog(PressureLoggerCallback callback, PressureTestService testService) {

        // The cast truncates the target pressure, e.g. 1500.9 is sent as 1500.
        String command = String.format("<IssueLog><LogUUID>%s</LogUUID><PumpedAbs>%d</PumpedAbs><TestTime>%d</TestTime></IssueLog>",
                testService.InternalJobReference, (int)testService.TargetPressure, testService.TestSeconds);

        addCommandToQueue(new PressureLoggerRequest("startLog", command, (object) -> {

            if (object.has("TestIssued"))
                return object;

            throw new Exception("Could not find TestIssued attribute");
        }, callback));
    }

    /**
     * No JSON parser is given, so the inner callback receives the raw Logger object. It reads
     * TestHeader into a fresh tempResult and then chains getNextLog. Any failure goes to the
     * caller's callback.
     */
    public void downloadLogFile(PressureLoggerCallback callback) {

        addCommandToQueue(new PressureLoggerRequest("downloadLog", "<GetFirstLog/>", null, (response)->{

            try {

                if (response.didError())
                    throw response.getError();

                // get the results
                JSONObject object = response.getResponse();

                // get the log header
                object = object.getJSONObject("TestHeader");

                tempResult = new PressureLoggerTest();
                tempResult.PumpedAbs = object.getDouble("PumpedAbs");
                tempResult.TestTime = object.getInt("TestTime");
                tempResult.LogSize = object.getInt("LogSize");

                // Queued while this request is still current. The executor takes it only after
                // raiseResponse's finally clears currentRequest.
                getNextLog(callback);

            } catch (Exception ex) {
                callback.execute(new PressureLoggerResponse(ex));
            }
        }));
    }

    public void queryHardware(PressureLoggerCallback callback) {

        addCommandToQueue(new PressureLoggerRequest("hardware", "<QueryHardware>AllHardware</QueryHardware>" , (object) -> {

            PressureLoggerStats stats = new PressureLoggerStats();

            if (object.has("TestCount")) {
                stats.TestCount = object.getInt("TestCount");
            }
            if (object.has("PumpUseTime")) {
                stats.PumpUsage = object.getInt("PumpUseTime");
            }
            if (object.has("FWVersion")) {
                stats.Firmware = object.getString("FWVersion");
            }

            return stats;
        }, callback));
    }

    /**
     * Returns the device's hardware address, or an empty string when no device is set.
     */
    public String getConnectedDeviceName() {
        return (serialManager.getBluetoothDevice() != null) ? serialManager.getBluetoothDevice().getAddress() : "";
    }

    void getNextLog(PressureLoggerCallback callback)
    {
        addCommandToQueue(new PressureLoggerRequest("getnextlog", "<GetNextLog/>", null, (response)->{
            try {

                if (response.didError())
                    throw response.getError();

                // get the results
                JSONObject object = response.getResponse();

                // get the log entry
                object = object.getJSONObject("TestLog");

                // org.json's XML conversion yields a JSONArray for repeated LogEntry elements and
                // a single value for one, so both shapes are handled.
                Object entries = object.opt("LogEntry");

                if (entries != null) {

                    if (entries instanceof  JSONArray) {
                        JSONArray arr = (JSONArray)entries;
                        if (arr.length() > 0) {
                            for (int i=0;i<arr.length();i++) {
                                tempResult.addEntry(new PressureLoggerEntry(arr.getString(i)));
                            }
                        }
                    } else {
                        tempResult.addEntry(new PressureLoggerEntry(entries.toString()));
                    }
                }

                // Queues another GetNextLog until a reply contains LogComplete, then delivers
                // tempResult to the caller.
                if (object.has("LogComplete")) {
                    PressureLoggerResponse resp = new PressureLoggerResponse();
                    resp.response = tempResult;
                    callback.execute(resp);
                } else {
                    getNextLog(callback);
                }

            } catch (Exception ex) {
                callback.execute(new PressureLoggerResponse(ex));
            }
        }));
    }

    void addLogEntry(String text) {
        addLogEntry(text, false);
    }

    /**
     * Does nothing until start has set activityCb. Messages are prefixed with the current
     * request's reference, or "PL" when none is in flight, and are posted to the UI thread.
     */
    void addLogEntry(String text, boolean displayAsToast) {

        if (activityCb != null) {

            String preamble = "PL";

            if (currentRequest != null)
                preamble = currentRequest.reference;

            final String msg = String.format("%s (%s): %s", preamble, Thread.currentThread().getName(), text);

            context.runOnUiThread(() -> {

                activityCb.execute(msg);

                if (displayAsToast)
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            });
        }
    }

    void sendOK(String command, PressureLoggerCallback callback) {

        // The command name serves as reference, element and reply key. For "CancelLog" it sends
        // "<CancelLog/>", and the result is true only when Logger.CancelLog equals "OK", ignoring
        // case.
        addCommandToQueue(new PressureLoggerRequest(command, String.format("<%s/>", command), (object) -> {
            return (object.getString(command).equalsIgnoreCase("OK"));
        }, callback));
    }

    /**
     * Runs the request's callback on the UI thread and clears currentRequest once it returns, also
     * when it throws, which frees the executor for the next command.
     */
    void raiseResponse(PressureLoggerResponse response) {

        // With no request in flight, such as after flush, the response is dropped.
        if (currentRequest != null) {

            try {

                if (response.didError()) {
                    addLogEntry(response.getError().getMessage(), true);
                }

                context.runOnUiThread(() -> {

                    try {
                        // currentRequest is read when the UI thread runs this code, not when it is
                        // posted.
                        currentRequest.callback.execute(response);

                        addLogEntry("Command executed OK");

                    } catch (Exception ex) {
                        addLogEntry(ex.getMessage());
                    } finally {
                        currentRequest = null;
                    }
                });

            } catch (Exception ex) {
                addLogEntry(ex.getMessage());
            }
        }
    }

    void addCommandToQueue(PressureLoggerRequest request) {

        // For example, a "voltage" request queued after four earlier commands gets the reference
        // "voltage-5".
        commandAddedIndex++;

        request.reference = String.format("%s-%d", request.reference, commandAddedIndex);

        addLogEntry(String.format("Adding command to queue: %s", request.reference));

        synchronized (commandQueue) {
            commandQueue.add(request);
        }
    }

    static void doSleep(int millis) {

        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first match in the order BS000 through TS02, so "BS001,TS02" gives
     * BS001TestInProgress (0x0002) only. A string with no known code gives 0.
     */
    int resolveStatusFlags(String status) {

        if (status.contains("BS000"))
            return BS000NoTestIssued;

        if (status.contains("BS001")) {
            return BS001TestInProgress;
        }

        if (status.contains("BS002")) {
            return BS002TestFailed;
        }

        if (status.contains("BS003")) {
            return BS003TestComplete;
        }

        if (status.contains("BS004")) {
            return BS004TestHasWarnings;
        }

        if (status.contains("BS005")) {
            return BS005TestLogFull;
        }

        if (status.contains("BS006")) {
            return BS006TestRecovered;
        }

        if (status.contains("BS007")) {
            return BS007TestTerminated;
        }

        if (status.contains("BS008")) {
            return BS008TestPassed;
        }

        if (status.contains("TS01")) {
            return TS01WaitForPressure;
        }

        if (status.contains("TS02")) {
            return TS02MonitoringPressure;
        }

        return 0;
    }

    /**
     * A reply counts as complete when the buffer ends in LF or CR. A reply containing ER001 stays
     * unanswered, so the timeout resends the command. Text that arrives with no request in flight
     * builds up until the next send clears the buffer.
     */
    public void processReceivedData(String inputStr) {

        responseCache.append(inputStr);

        if (currentRequest != null && (responseCache.toString().endsWith("\n") || responseCache.toString().endsWith("\r"))) {

            // On ER001 we need to wait for the timeout, which sends the command again
            if (responseCache.toString().contains("ER001")) {

                // NO OP here, just need to wait for the timeout
                addLogEntry("ER001 detected. Wait for timeout", true);

            } else {

                // Cancelled before parsing so that no retry fires for a reply already received.
                timeout.cancel();

                PressureLoggerResponse response = new PressureLoggerResponse();

                try {

                    addLogEntry(responseCache.toString());

                    // The reply must contain a Logger element, or get throws JSONException. The
                    // cast below also needs that element to be an object, so a plain text value
                    // ends as an error response.
                    response.response = XML.toJSONObject(responseCache.toString()).get("Logger");

                    if (currentRequest.jsonCb != null) {
                        response.response = currentRequest.jsonCb.execute((JSONObject) response.response);
                    }

                } catch (Exception ex) {
                    response = new PressureLoggerResponse(ex);

                } finally {
                    // Runs in finally so that every complete reply other than ER001 frees the
                    // executor, whether it parsed or not.
                    raiseResponse(response);
                }
            }
        }
    }

    /**
     * Drops queued commands and the one in flight and cancels its timer. The in-flight callback
     * never runs, and a late reply is ignored because currentRequest is null.
     */
    public void flush() {

        addLogEntry("Flushed");

        synchronized (commandQueue) {

            currentRequest = null;
            commandQueue.clear();
            timeout.cancel();
        }
    }
}
