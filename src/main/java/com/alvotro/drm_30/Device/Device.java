/*
 * Runs a polled connection to one hardware device. Subclasses supply the transport through the
 * abstract Connect, Read, Write, Get, Set and Process methods, and run() drives them from its own
 * thread. The loop sleeps 10 ms per pass and starts a cycle when the RefreshTime setting has
 * elapsed or a write, disconnect or cancel request is pending. Each connected cycle steps timer
 * programs and pulse trains, writes pending outputs, writes then reads configuration, and reads
 * inputs. Live UI status is kept in a DeviceNonSerObject stored in MainApp.deviceConnections under
 * myID, so one of the addProperties methods must run before any status accessor is used.
 * pConnectionStatus and pDisconnect keep serializable copies of two of those values.
 */
package com.alvotro.drm_30.Device;

import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.DioTypes.DioTimerType;
import com.alvotro.drm_30.Enums.GarrageDoorStates;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.ParameterType;
import com.alvotro.drm_30.Enums.ParametersRequestType;
import com.alvotro.drm_30.Enums.RequestType;
import com.alvotro.drm_30.Enums.TaskStates;
import com.alvotro.drm_30.Enums.TimerAndPulsesStates;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Models.ScheduleModel;
import com.alvotro.drm_30.Models.TimerModel;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Parameter.ParametersGroup;
import com.alvotro.drm_30.Security2.DeviceRefusedException;
import com.alvotro.drm_30.Security2.WebDocument;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

public abstract class Device implements Serializable, Runnable {
    /**
     * Assigned through setType, which also appends the DevType and RefreshTime settings;
     * ifOwDevice and run() branch on it.
     */
    DeviceType Type;
    String devImage;
    String url;
    String currFirmwareVersion;
    /**
     * Settings looked up by tag with ParameterUtils.findValue: run() reads "RefreshTime" and
     * "Name", proceedPulses reads "PulsesSettingSingle", and toString reads "Name".
     */
    ArrayList<Parameter> connSettings;
    ArrayList<Parameter> hiddenSettings;
    /**
     * Configuration groups walked by ReadConfParameters and WriteConfParameters whenever their
     * status is MUST_PROCEED.
     */
    ArrayList<ParametersGroup> confParameters;
    /**
     * The constructor fills this map with one ioGroup per IoType value, so lookups by any IoType
     * return a group unless setIoPorts replaces the map.
     */
    Map<IoType, ioGroup> ioPorts;
    /**
     * run() starts cycles only while this is true; StartThreads sets it before it starts the
     * thread.
     */
    boolean running;
    /**
     * Key of this device's status entry in MainApp.deviceConnections; every status getter and
     * setter looks it up with this value.
     */
    String myID;
    String readOnlyID;
    /**
     * One-shot connect request: run() clears it before calling Connect and sets it again from the
     * CONNECTING branch so that a failed connection is retried.
     */
    boolean connect;
    /**
     * MUST_PROCEED makes the next cycle read configuration, WORKING marks a read in progress, and
     * READY is restored when it ends; CANCELED also makes the poll loop start a cycle at once.
     */
    TaskStates readConfStatus;
    TaskStates writeConfStatus;
    ArrayList<ioGroup> outs;
    /**
     * Input groups are read only when this is true or the group has forceRefresh set; the value is
     * also passed to every setState call here.
     */
    boolean autoRefresh = true;
    /**
     * When set, the next cycle runs a Connect/Disconnect round trip and reports the result to
     * MainApp.testAlertWindow.
     */
    boolean mustTest;
    /**
     * Start of the current refresh period, in milliseconds from System.currentTimeMillis.
     */
    long startTime;
    /**
     * Set by the poll section of run() and cleared at the start of the cycle it triggers, so each
     * trigger yields one cycle.
     */
    boolean mustLoop;
    /**
     * Serializable copy of the connection status; addProperties uses it to seed the live property
     * after the object is reloaded.
     */
    String pConnectionStatus = ConnectionStates.DISCONNECTED.toString();
    /**
     * Serializable copy of the disconnect flag, kept in step by setDisconnect and read back by
     * addProperties.
     */
    boolean pDisconnect;
    /**
     * Consumed by the next cycle, which clears it before calling Reboot.
     */
    boolean mustReboot;
    //Constants
    private static final String DEFAULT_ON_VALUE = "1000";
    private static final String DEFAULT_OFF_VALUE = "1000";
    private static final String DEFAULT_NUMBER_VALUE = "5";
    /**
     * Step list for proceedTimers; timerCounter indexes into it and each step supplies the DO, AO
     * and GD states.
     */
    public ArrayList<TimerModel> timerProgramStates;
    /**
     * Timer program state: INIT applies step 0 on the next cycle, RUNNING counts steps down, and
     * STOPPED leaves the outputs alone.
     */
    public TimerAndPulsesStates timerstate;
    public boolean repeatProgram;
    public int timerCounter;
    /**
     * When a tSkip flag is true, setOutsViaTimer leaves that output group (DO, AO or GD)
     * untouched.
     */
    boolean tSkipDO;
    boolean tSkipAO;
    boolean tSkipGD;
    public ArrayList<ScheduleModel> schedules;
    boolean sSkipDO;
    boolean sSkipAO;
    boolean sSkipGD;
    boolean enableSchedule;
    transient GsonBuilder gsonBuilder;
    /**
     * Built in the constructor from MainApp.gsonBuilder. Because it is transient it is not written
     * by Java serialization, and deserialization does not run this class's constructor.
     */
    transient Gson gson;

    public abstract Device copy();

    /**
     * In run(), a WebDocument from this call keeps the device in CONNECTING for a retry,
     * DeviceRefusedException raises a disconnect request and shows the error, and the
     * Security2.Device exception disconnects at once.
     */
    public abstract void Connect() throws WebDocument, DeviceRefusedException, com.alvotro.drm_30.Security2.Device;

    public abstract void Disconnect() throws WebDocument;

    /**
     * Called by WriteSingleOuts for each io whose write request is set, passing that io's current
     * state and its group's type.
     */
    abstract void WriteSingleIo(io _io, String _state, IoType _type) throws WebDocument, com.alvotro.drm_30.Security2.Device;

    /**
     * Called by WriteOuts when a whole output group carries a write-all request.
     */
    abstract void WriteAllIos(ioGroup _ios) throws WebDocument, com.alvotro.drm_30.Security2.Device;

    abstract void ReadSingleIo(io _io) throws WebDocument, com.alvotro.drm_30.Security2.Device;

    /**
     * Fallback used by pReadIOGroup when ReadIOGroup throws UnsupportedOperationException.
     */
    abstract void ReadAllIos(ioGroup _ios) throws WebDocument, com.alvotro.drm_30.Security2.Device;

    /**
     * ReadConfParameters calls this for each non-table parameter of a group flagged for read, and
     * for each table cell flagged for read.
     */
    abstract void GetSingleConfParameter(Parameter in_Parameter) throws WebDocument, com.alvotro.drm_30.Security2.Device;

    /**
     * ReadConfParameters passes forRead as false for every table parameter of a group flagged for
     * read.
     */
    abstract void GetTableConfParameters(Parameter in_Table, boolean forRead) throws WebDocument, com.alvotro.drm_30.Security2.Device;

    /**
     * WriteConfParameters calls this for every writable non-table parameter and for each flagged
     * table cell.
     */
    abstract void SetSingleConfParameter(Parameter in_Parameter) throws WebDocument, com.alvotro.drm_30.Security2.Device;

    abstract void SetTableConfParameters(Parameter in_Table) throws WebDocument, com.alvotro.drm_30.Security2.Device;

    /**
     * Primary input-read call; throwing UnsupportedOperationException makes pReadIOGroup read the
     * group through ReadAllIos instead.
     */
    abstract void ReadIOGroup(ioGroup ios) throws WebDocument, com.alvotro.drm_30.Security2.Device;

    /**
     * Called after single parameters have been fetched or sent, with the affected list and the
     * direction, Read or Write.
     */
    abstract void ProcessConfParams(ArrayList<Parameter> in_Params, ParametersRequestType in_Type) throws WebDocument, com.alvotro.drm_30.Security2.Device;

    public abstract void Reboot() throws WebDocument;

    public abstract void Configure();

    public Device getDevice() {
        return this;
    }

    public boolean isMustReboot() {
        return mustReboot;
    }

    public void setMustReboot(boolean mustReboot) {
        this.mustReboot = mustReboot;
    }

    public String getCurrFirmwareVersion() {
        return currFirmwareVersion;
    }

    public void setCurrFirmwareVersion(String currFirmwareVersion) {
        this.currFirmwareVersion = currFirmwareVersion;
    }

    public boolean isMustTest() {
        return mustTest;
    }

    public void setMustTest(boolean mustTest) {
        this.mustTest = mustTest;
    }

    public TaskStates getReadConfStatus() {
        return readConfStatus;
    }

    public void setReadConfStatus(TaskStates readConfStatus) {
        this.readConfStatus = readConfStatus;
    }

    public TaskStates getWriteConfStatus() {
        return writeConfStatus;
    }

    public void setWriteConfStatus(TaskStates writeConfStatus) {
        this.writeConfStatus = writeConfStatus;
    }

    public ArrayList<Parameter> getHiddenSettings() {
        return hiddenSettings;
    }

    public void setHiddenSettings(ArrayList<Parameter> hiddenSettings) {
        this.hiddenSettings = hiddenSettings;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public boolean isEnableSchedule() {
        return enableSchedule;
    }

    public void setEnableSchedule(boolean enableSchedule) {
        this.enableSchedule = enableSchedule;
    }

    public int getTimerCounter() {
        return timerCounter;
    }

    public void setTimerCounter(int timerCounter) {
        this.timerCounter = timerCounter;
    }

    public ArrayList<Parameter> getConnSettings() {
        return connSettings;
    }

    public void setConnSettings(ArrayList<Parameter> connSettings) {
        this.connSettings = connSettings;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDevImage() {
        return devImage;
    }

    public void setDevImage(String devImage) {
        this.devImage = devImage;
    }

    /**
     * Replaces myID with the current millisecond time. Status accessors then look up the new key,
     * which has an entry in MainApp.deviceConnections only after addProperties or
     * addDefaultProperties has run for it.
     */
    public void updateID() {
        myID = String.valueOf(System.currentTimeMillis());
    }

    public boolean istSkipDO() {
        return tSkipDO;
    }

    public void settSkipDO(boolean tSkipDO) {
        this.tSkipDO = tSkipDO;
    }

    public boolean istSkipAO() {
        return tSkipAO;
    }

    public void settSkipAO(boolean tSkipAO) {
        this.tSkipAO = tSkipAO;
    }

    public boolean istSkipGD() {
        return tSkipGD;
    }

    public void settSkipGD(boolean tSkipGD) {
        this.tSkipGD = tSkipGD;
    }

    public boolean issSkipDO() {
        return sSkipDO;
    }

    public void setsSkipDO(boolean sSkipDO) {
        this.sSkipDO = sSkipDO;
    }

    public boolean issSkipAO() {
        return sSkipAO;
    }

    public void setsSkipAO(boolean sSkipAO) {
        this.sSkipAO = sSkipAO;
    }

    public boolean issSkipGD() {
        return sSkipGD;
    }

    public void setsSkipGD(boolean sSkipGD) {
        this.sSkipGD = sSkipGD;
    }

    /**
     * Adds the read-only DevType entry, which needs Type to be set already, and RefreshTime.
     * RefreshTime defaults to 1000 ms and records a range of 50 to 100000, a step of 10 and a
     * regex of one to seven digits. run() parses RefreshTime on every pass.
     */
    void AddCommonConSettingsInTheBeginning() {
        getConnSettings().add(new Parameter(ParameterType.param_readOnlyString)
                .setTag("DevType")
                .setValue(Type.toString())
                ._recordedMAC("Device type"));

        getConnSettings().add(new Parameter(ParameterType.param_string)
                .setTag("RefreshTime")
                .setValue("1000")
                ._link5("Refresh period, ms")
                ._recordedMAC("Refresh period, ms")
                .setMin("50")
                .setMax("100000")
                .setRegex("^[0-9]{1,7}$")
                .setDivide("10")
                .setErrorMessage("must be integer number between 50 and 100000 multiple on 10")
        );
    }

    public void AddCommonConSettingsAtTheEnd() {
        // Adds no pulse setting when the DigitalOutput group has no ios. proceedPulses also
        // returns before it looks up this tag in that case, so the entry is never needed there.
        if (getIoPorts().get(IoType.DigitalOutput).getIo() == null || getIoPorts().get(IoType.DigitalOutput).getIo().isEmpty()) {
            return;
        }

        // "false" selects one group-wide write-all request per pulse edge; "true" makes
        // proceedPulses flag only the io that changed.
        getConnSettings().add(new Parameter(ParameterType.param_boolean)
                .setTag("PulsesSettingSingle")
                .setValue("false")
                ._link5("Unchecked - single command, checked - multiple command.\n" +
                        "Single command sets only one output, while multiple command sets all outputs at a time.\n" +
                        "Single command does not affect hardware timers, but timings are less aqurate.\n" +
                        "Multiple command affects hardware timers, but the timings are more aqurate.")
                ._recordedMAC("Set " + getIoPorts().get(IoType.DigitalOutput).getTabName() + " via single command (for pulses)")
        );
    }

    /**
     * Creates empty setting and program lists, one ioGroup per IoType, READY statuses for
     * configuration read and write, and the Gson instance.
     */
    public Device() {
        hiddenSettings = new ArrayList<>();

        connSettings = new ArrayList<>();
        confParameters = new ArrayList<>();
        timerProgramStates = new ArrayList<>();

        ioPorts = new HashMap<>();
        // Filling every IoType here lets later code call getIoPorts().get(type).getIo() without a
        // null check for the group.
        for (int i = 0; i < IoType.values().length; i++) {
            ioPorts.put(IoType.values()[i], new ioGroup(IoType.values()[i]));
        }

        schedules = new ArrayList<>();
        readConfStatus = TaskStates.READY;
        writeConfStatus = TaskStates.READY;
        // MainApp.gsonBuilder must already be initialised when any Device is constructed.
        gson = MainApp.gsonBuilder.create();
    }

    public void StartThreads() {
        // running is set before the thread starts so that its first cycle is not skipped; run() is
        // synchronized, so a second thread started on the same object waits on the monitor until
        // the first one returns.
        running = true;

        new Thread(this).start();
    }

    public boolean hasOutputs() {
        // Returns false only when the DigitalOutput, AnalogOutput and GarrageDoor groups are all
        // empty.
        if (getIoPorts().get(IoType.DigitalOutput).getIo().isEmpty() &&
                getIoPorts().get(IoType.AnalogOutput).getIo().isEmpty() &&
                getIoPorts().get(IoType.GarrageDoor).getIo().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Seeds the live status from the serialized pConnectionStatus and pDisconnect. putIfAbsent
     * keeps any entry already registered under myID, so a repeated call does not reset the live
     * status.
     */
    public void addProperties() {
        DeviceNonSerObject deviceNonSerObject = new DeviceNonSerObject();
        deviceNonSerObject.setConnectionStatus(new SimpleStringProperty(pConnectionStatus));
        deviceNonSerObject.setRetryStatus(new SimpleStringProperty());
        deviceNonSerObject.setInfoStatus(new SimpleStringProperty(""));
        deviceNonSerObject.setErrorStatus(new SimpleStringProperty(""));
        deviceNonSerObject.setLastSeen(new SimpleStringProperty(""));
        deviceNonSerObject.setDisconnect(new SimpleBooleanProperty(pDisconnect));
        MainApp.deviceConnections.putIfAbsent(myID, deviceNonSerObject);
    }

    /**
     * Same as addProperties, but it always starts from DISCONNECTED and a false disconnect flag,
     * whatever the serialized fields hold.
     */
    public void addDefaultProperties() {
        DeviceNonSerObject deviceNonSerObject = new DeviceNonSerObject();
        deviceNonSerObject.setConnectionStatus(new SimpleStringProperty(ConnectionStates.DISCONNECTED.toString()));
        deviceNonSerObject.setRetryStatus(new SimpleStringProperty());
        deviceNonSerObject.setInfoStatus(new SimpleStringProperty(""));
        deviceNonSerObject.setErrorStatus(new SimpleStringProperty(""));
        deviceNonSerObject.setLastSeen(new SimpleStringProperty(""));
        deviceNonSerObject.setDisconnect(new SimpleBooleanProperty(false));
        MainApp.deviceConnections.putIfAbsent(myID, deviceNonSerObject);
    }

    public String getReadOnlyID() {
        return readOnlyID;
    }

    public void myConfig() {
        // Each ID is the millisecond time followed by a random number from 0 to 999 with no
        // padding; for example, a time of 12345 and a random value of 678 give "12345678".
        myID = String.valueOf(System.currentTimeMillis()) + String.valueOf((int) (Math.random() * 1000));
        readOnlyID = String.valueOf(System.currentTimeMillis()) + String.valueOf((int) (Math.random() * 1000));
        // A freshly configured device starts with its timer program stopped.
        timerstate = TimerAndPulsesStates.STOPPED;
    }

    public boolean isCancelReading() {
        return readConfStatus == TaskStates.CANCELED;
    }

    public boolean isCancelWriting() {
        return writeConfStatus == TaskStates.CANCELED;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public boolean isDisconnect() {
        // Reads the live property; if myID has no entry, the resulting NullPointerException ends
        // the run() thread, both inside a cycle and in the poll section.
        return MainApp.deviceConnections.get(this.myID).getDisconnect().getValue();
    }

    public void setDisconnect(boolean disconnect) {
        // The live property is updated first, and the serializable copy follows so that
        // addProperties can restore the flag after reload.
        MainApp.deviceConnections.get(this.myID).getDisconnect().setValue(disconnect);
        //WHEN RELOADING NEEDED
        pDisconnect = disconnect;
    }

    public SimpleBooleanProperty getDisconnectProperty() {
        return MainApp.deviceConnections.get(this.myID).getDisconnect();
    }

    public ArrayList<TimerModel> getTimerProgramStates() {
        return timerProgramStates;
    }

    public void setTimerProgramStates(ArrayList<TimerModel> timerProgramStates) {
        this.timerProgramStates = timerProgramStates;
    }

    public TimerAndPulsesStates getTimerstate() {
        return timerstate;
    }

    public void setTimerstate(TimerAndPulsesStates timerstate) {
        this.timerstate = timerstate;
    }

    public boolean isRepeatProgram() {
        return repeatProgram;
    }

    public void setRepeatProgram(boolean repeatProgram) {
        this.repeatProgram = repeatProgram;
    }

    public String getMyID() {
        return myID;
    }

    public void setMyID(String myID) {
        this.myID = myID;
    }

    public ConnectionStates getConnectionStatus() {
        // The status is stored as the enum's toString() text and parsed back with valueOf.
        return ConnectionStates.valueOf(MainApp.deviceConnections.get(this.myID).getConnectionStatus().getValue());
    }

    public SimpleStringProperty getConnectionStatusProperty() {
        return MainApp.deviceConnections.get(this.myID).getConnectionStatus();
    }

    public void setConnectionStatus(ConnectionStates connectionStatus) {
        // Runs on the calling thread, not through Platform.runLater, unlike the other update
        // methods.
        MainApp.deviceConnections.get(this.myID).getConnectionStatus().set(connectionStatus.toString());
        //WHEN RELOADING NEEDED
        pConnectionStatus = connectionStatus.toString();
    }

    public SimpleStringProperty getRetryStatus() {
        return MainApp.deviceConnections.get(this.myID).getRetryStatus();
    }

    public void setRetryStatus(SimpleStringProperty retryStatus) {
        MainApp.deviceConnections.get(this.myID).setRetryStatus(retryStatus);
    }

    public SimpleStringProperty getErrorStatus() {
        return MainApp.deviceConnections.get(this.myID).getErrorStatus();
    }

    public void setErrorStatus(SimpleStringProperty errorStatus) {
        MainApp.deviceConnections.get(this.myID).setErrorStatus(errorStatus);
    }

    public SimpleStringProperty getInfoStatus() {
        return MainApp.deviceConnections.get(this.myID).getInfoStatus();
    }

    public void setInfoStatus(SimpleStringProperty infoStatus) {
        MainApp.deviceConnections.get(this.myID).setInfoStatus(infoStatus);
    }

    public DeviceType getType() {
        return Type;
    }

    void setType(DeviceType _Type) {
        // Type is assigned before the settings call because AddCommonConSettingsInTheBeginning
        // reads it for the DevType value; each call appends another DevType/RefreshTime pair.
        Type = _Type;
        AddCommonConSettingsInTheBeginning();
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public String toString() {
        // Throws if no "Name" setting is present, because toString() is called on the lookup
        // result.
        return ParameterUtils.findValue(this.connSettings, "Name").toString();
    }

    public ArrayList<ParametersGroup> getConfParameters() {
        return confParameters;
    }

    public void setConfParameters(ArrayList<ParametersGroup> confParameters) {
        this.confParameters = confParameters;
    }

    public void updateRetryStatus(final String in_status) {
        // Empty input clears the text; otherwise it is prefixed, so "3" becomes "Retry attempt:
        // 3". Errors inside, such as a missing status entry or a null argument, are swallowed on
        // the FX thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!in_status.equalsIgnoreCase("")) {
                        getRetryStatus().set("Retry attempt: " + in_status);
                    } else {
                        getRetryStatus().set("");
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void updateInfoStatus(final String in_status) {
        // Posted to the FX thread because the bound property drives UI controls; run() calls this
        // on every 10 ms pass to clear the text.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    getInfoStatus().set(in_status);
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void updateConnectionStatus(final ConnectionStates in_status) {
        // Synchronous, so the CONNECTED and CONNECTING checks in run() see the new value at once.
        setConnectionStatus(in_status);
    }

    public void updateErrorStatus(final String in_status) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    getErrorStatus().set(in_status);
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void clearLastSeenStatus() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    getLastSeen().set("");
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void updateLastSeenStatus(final String in_status) {
        // A successful exchange also clears the retry text, so "Retry attempt: …" disappears as
        // soon as the device answers.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    getLastSeen().set("Last seen: " + in_status);
                    getRetryStatus().set("");
                } catch (Exception ignored) {
                }
            }
        });
    }

    public Map<IoType, ioGroup> getIoPorts() {
        return ioPorts;
    }

    public void setIoPorts(Map<IoType, ioGroup> ioPorts) {
        this.ioPorts = ioPorts;
    }


    private void makeDisconnect() {
        // The disconnect request is cleared first so the next cycle does not repeat this, and
        // connect is cleared so no reconnect is queued. Statuses are reset before Disconnect,
        // whose WebDocument failure is ignored.
        this.setDisconnect(false);
        this.setConnect(false);
        updateConnectionStatus(ConnectionStates.DISCONNECTED);
        updateErrorStatus("");
        clearLastSeenStatus();
        updateInfoStatus("");
        updateRetryStatus("");
        try {
            Disconnect();
        } catch (WebDocument ignored) {
        }
    }

    @Override
    public synchronized void run() {
        startTime = System.currentTimeMillis();
        while (true) {
            // Parsed on every pass, so a new refresh period takes effect within about 10 ms; a
            // non-numeric value throws outside any try block and ends the thread.
            int RefreshTime = Integer.parseInt(ParameterUtils.findValue(this.connSettings, "RefreshTime").toString());
            // mustLoop is cleared before any work so that requests raised during this cycle
            // trigger a fresh one.
            if (running && (mustLoop)) {
                mustLoop = false;
                // Any exception from the test counts as a failed test; afterwards the disconnect
                // flag is cleared because the test has already disconnected.
                if (mustTest) {
                    try {
                        Connect();
                        Disconnect();
                        MainApp.testAlertWindow.showTestResult(true);
                    } catch (Exception ex) {
                        MainApp.testAlertWindow.showTestResult(false);
                    }

                    mustTest = false;
                    setDisconnect(false);
                }
                if (mustReboot) {
                    // The flag is cleared before Reboot so that a failing reboot is not repeated
                    // on every cycle.
                    try {
                        mustReboot = false;
                        this.Reboot();
                    } catch (WebDocument ignored) {
                    }
                }
                try {
                    // A disconnect request is handled before connecting; makeDisconnect sets the
                    // status to DISCONNECTED, so the I/O branch below is skipped in this cycle.
                    if (isDisconnect()) {
                        makeDisconnect();
                        OfflineDocument._checkDevice((Object) "Disconnected");
                    }
                    // On failure the outer handler keeps the status at CONNECTING; the next
                    // cycle's CONNECTING branch calls Disconnect and sets connect again, and the
                    // cycle after that retries. With RefreshTime 1000 that is one attempt about
                    // every 2 s.
                    if (connect) {
                        if (getConnectionStatus() != ConnectionStates.CONNECTED) {
                            updateConnectionStatus(ConnectionStates.CONNECTING);
                        }
                        connect = false;
                        try {
                            Connect();
                            updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                        } catch (WebDocument e) {
                            // Only WebDocument is rewrapped here, with a name-based message when
                            // the original has none; DeviceRefusedException and Security2.Device
                            // pass through to the outer handlers.
                            String name = ParameterUtils.findValue(this.connSettings, "Name").toString();
                            if (e.getMessage() != null) {
                                throw new WebDocument(e.getMessage());
                            } else {
                                throw new WebDocument("Couldn't connect to " + name);
                            }
                        }
                        // Set after a successful Connect, so the check below runs the first I/O
                        // cycle in the same pass.
                        updateConnectionStatus(ConnectionStates.CONNECTED);
                    }
                    // Timers and pulses only change states and raise write flags, which
                    // loopWriteOutputs sends in this same cycle; configuration writes come before
                    // input and configuration reads.
                    if (getConnectionStatus() == ConnectionStates.CONNECTED) {
                        proceedTimers();
                        proceedPulses();
                        loopWriteOutputs();
                        WriteConfParameters();
                        loopReadInputs();
                        ReadConfParameters();
                        // For device_1wire_temp this post-cycle refresh of the CONNECTED status
                        // and clearing of the error text is skipped.
                        if (Type != DeviceType.device_1wire_temp) {
                            updateConnectionStatus(ConnectionStates.CONNECTED);
                            updateErrorStatus("");
                        }
                    } else if (getConnectionStatus() == ConnectionStates.CONNECTING) {
                        try {
                            // Tears down a half-open link before the next attempt; failures here
                            // are ignored.
                            Disconnect();
                        } catch (Exception ignored) {
                        }
                        connect = true;
                    }
                } catch (WebDocument ex) {
                    // A failure after the user disconnected does not bring the status back to
                    // CONNECTING; the retry text is cleared in every case.
                    if (getConnectionStatus() != ConnectionStates.DISCONNECTED) {
                        updateConnectionStatus(ConnectionStates.CONNECTING);
                        updateErrorStatus(ex.getMessage());
                    }
                    updateRetryStatus("");
                } catch (DeviceRefusedException ex) {
                    // Raises a disconnect request instead of disconnecting at once, so the next
                    // cycle runs makeDisconnect; the error dialog is shown on the FX thread.
                    setDisconnect(true);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            OfflineDocument.showError(ex.getMessage());
                        }
                    });
                } catch (com.alvotro.drm_30.Security2.Device ex) {
                    // This exception type, which is also raised on user cancellation in the write
                    // paths, disconnects immediately.
                    makeDisconnect();
                } catch (NullPointerException ex) {
                    // Ends the thread without clearing running, so isRunning still reports true
                    // afterwards.
                    OfflineDocument._checkDevice((Object) "Stop Thread 1");
                    return;
                }
            }
            try {
                // Runs on every 10 ms pass, cycle or not, posting one runLater each time.
                updateInfoStatus("");
                // Poll every 10 ms; start a cycle when the refresh period elapses or a request is pending
                Thread.sleep(10);
                // With RefreshTime 1000, a pass where at least 1000 ms have passed since startTime
                // schedules a cycle and starts a new period.
                if ((System.currentTimeMillis() - startTime) >= RefreshTime) {
                    mustLoop = true;
                    startTime = System.currentTimeMillis();
                }
                // Pending output writes, a disconnect request or a cancelled configuration task
                // start a cycle at once and restart the period; while a configuration status stays
                // CANCELED this holds on every pass, so cycles follow about every 10 ms.
                if (ifMustSetOutputNow() || this.isDisconnect() || isCancelReading() || isCancelWriting()) {
                    mustLoop = true;
                    startTime = System.currentTimeMillis();
                }
            } catch (Exception ex) {
                // Catches InterruptedException from sleep and any failure in the checks, such as a
                // missing status entry, and ends the thread.
                OfflineDocument._checkDevice((Object) "Stop Thread 2");
                return;
            }
        }
    }

    public SimpleStringProperty getLastSeen() {
        return MainApp.deviceConnections.get(this.myID).getLastSeen();
    }

    public void setLastSeen(SimpleStringProperty lastSeen) {
        MainApp.deviceConnections.get(this.myID).setLastSeen(lastSeen);
    }

    private com.alvotro.drm_30.Security7.DeviceLogger getLogger() {
        // Same lookup as the status accessors, so it needs an entry under myID.
        return MainApp.deviceConnections.get(myID).getLogger();
    }

    private void WriteOuts(ioGroup out) throws WebDocument, com.alvotro.drm_30.Security2.Device {

        // A whole-group request takes priority; only without one are individual io write requests
        // sent.
        if (out.isRequestForWriteAll()) {
            updateInfoStatus("Setting " + out.getTabName());
            try {
                // For the two 1-wire types the action is not logged and the request is not
                // cleared, so the group write is repeated on later cycles.
                if (!ifOwDevice()) {
                    getLogger().logAction(out.getRequestForWriteAll().getType(), ParameterUtils.findValue(this.getConnSettings(),
                            "Name").toString() + "," + out.getTabName() + "," + out.getRequestForWriteAll().getType().toString() + ",turned into," + ParameterUtils.ioStatesString(out));
                }
                // For other types the request is cleared before WriteAllIos, so a write that fails
                // is not retried on its own.
                if (!ifOwDevice()) {
                    out.clearRequestForWriteAll();
                }
                // A WebDocument here is logged as ERROR and rethrown with the group's tab name;
                // run() turns it into CONNECTING and an error text.
                WriteAllIos(out);
                getLogger().logResult(out.getRequestForWriteAll().getType(), ",OK");
                updateLastSeenStatus(OfflineDocument._CanWeUseIt());
            } catch (WebDocument e) {
                getLogger().logResult(out.getRequestForWriteAll().getType(), ",ERROR");
                throw new WebDocument("Error setting " + out.getTabName());
            } catch (com.alvotro.drm_30.Security2.Device e) {
                // Cancellation is logged, clears the request for non-1-wire devices and is
                // rethrown, which makes run() disconnect.
                getLogger().logResult(out.getRequestForWriteAll().getType(), ",CANCELED BY USER");
                if (!ifOwDevice()) {
                    out.clearRequestForWriteAll();
                }
                throw new com.alvotro.drm_30.Security2.Device();
            }
        } else {
            WriteSingleOuts(out.getIo(), out.getType());
        }
    }

    public void loopReadInputs() throws WebDocument, com.alvotro.drm_30.Security2.Device {
        // Walks every group in ioPorts, output groups included, in HashMap iteration order;
        // pReadIOGroup decides which groups are actually read.
        for (int i = 0; i < ioPorts.values().size(); i++) {
            pReadIOGroup((ioGroup) ioPorts.values().toArray()[i]);
        }
    }

    public void loopWriteOutputs() throws WebDocument, com.alvotro.drm_30.Security2.Device {
        // Fixed order DO, AO, GD; an exception from one group skips the later groups in this
        // cycle.
        WriteOuts(ioPorts.get(IoType.DigitalOutput));
        WriteOuts(ioPorts.get(IoType.AnalogOutput));
        WriteOuts(ioPorts.get(IoType.GarrageDoor));
    }

    private void WriteSingleOuts(ArrayList<io> curr_io_arr, IoType type) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        // Only ios with a write request are sent, in list order; the first failure aborts the rest
        // of the list.
        for (int i = 0; i < curr_io_arr.size(); i++) {
            io curr_io = curr_io_arr.get(i);
            if (curr_io.isRequestForWriteState()) {
                try {
                    updateInfoStatus("Setting " + curr_io.getDescription_HW_SW() + "in " + curr_io.getState());
                    getLogger().logAction(curr_io.getRequestForWriteState().getType(), ParameterUtils.findValue(this.getConnSettings(), "Name").toString()
                            + "," + curr_io.getDescription_HW_SW() + "," + curr_io.getRequestForWriteState().getType().toString()
                            + ",turned into," + curr_io.getState());
                    if (!ifOwDevice()) {
                        curr_io.clearRequestForWriteState();
                    }
                    WriteSingleIo(curr_io, curr_io.getState(), type);
                    getLogger().logResult(curr_io.getRequestForWriteState().getType(), ",OK");
                    updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                } catch (WebDocument e) {
                    getLogger().logResult(curr_io.getRequestForWriteState().getType(), ",ERROR");
                    throw new WebDocument("Error setting " + curr_io.getDescription_HW_SW() + " in state " + curr_io.getState());
                } catch (com.alvotro.drm_30.Security2.Device e) {
                    getLogger().logResult(curr_io.getRequestForWriteState().getType(), ",CANCELED BY USER");
                    if (!ifOwDevice()) {
                        curr_io.clearRequestForWriteState();
                    }
                    throw new com.alvotro.drm_30.Security2.Device();
                }
            }
        }
    }

    private boolean ifOwDevice() {
        // True for device_1wire_sw and device_1wire_temp; the read and write paths leave request
        // flags set for these types.
        if (this.getType() == DeviceType.device_1wire_sw || this.getType() == DeviceType.device_1wire_temp) {
            return true;
        } else {
            return false;
        }
    }

    private void pReadIOGroup(ioGroup group)
            throws WebDocument, com.alvotro.drm_30.Security2.Device {
        // A null group is skipped, which covers a map replaced through setIoPorts that lacks an
        // IoType.
        if (group == null) {
            return;
        }
        // Reads only non-empty, enabled groups that have a pending read request and either
        // auto-refresh or a forced refresh.
        if (group.getIo().size() > 0 && group.isEnableIO() && (isAutoRefresh() || group.isForceRefresh()) && group.isRequestForReadAll()) {
            updateInfoStatus("Getting " + group.getTabName());
            // forceRefresh is one-shot; the read request is cleared too, except for 1-wire
            // devices, which keep reading on every cycle once requested.
            group.setForceRefresh(false);
            if (!ifOwDevice()) {
                group.setRequestForReadAll(false);
            }

            try {
                ReadIOGroup(group);
                updateLastSeenStatus(OfflineDocument._CanWeUseIt());
            } catch (WebDocument e) {
                throw new WebDocument("Error getting " + group.getTabName() + " values");
            } catch (UnsupportedOperationException e) {
                // Fall back to reading all IOs one by one
                try {
                    // Fallback path used when the subclass has no group read; a failure here gets
                    // the same error message as the primary path.
                    ReadAllIos(group);
                    updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                } catch (WebDocument e1) {
                    throw new WebDocument("Error getting " + group.getTabName() + " values");
                }
            }
        }
    }

    public void setOutsViaTimer(TimerModel curr_state) {
        // The i-th io takes the i-th DO state of the step, so the step's list needs at least as
        // many entries as the group has ios.
        if (getIoPorts().get(IoType.DigitalOutput).getIo().size() > 0 && !tSkipDO) {
            for (int i = 0; i < getIoPorts().get(IoType.DigitalOutput).getIo().size(); i++) {
                getIoPorts().get(IoType.DigitalOutput).getIo().get(i).setState(curr_state.getDo_states().get(i), isAutoRefresh());
            }
            // A group write-all request with type timer makes the next loopWriteOutputs send the
            // whole group, and makes ifMustSetOutputNow start a cycle.
            getIoPorts().get(IoType.DigitalOutput).setRequestForWriteAll(RequestType.timer);
        }

        if (getIoPorts().get(IoType.AnalogOutput).getIo().size() > 0 && !tSkipAO) {
            for (int i = 0; i < getIoPorts().get(IoType.AnalogOutput).getIo().size(); i++) {
                getIoPorts().get(IoType.AnalogOutput).getIo().get(i).setState(curr_state.getAo_states().get(i), isAutoRefresh());
            }
            getIoPorts().get(IoType.AnalogOutput).setRequestForWriteAll(RequestType.timer);
        }

        if (getIoPorts().get(IoType.GarrageDoor).getIo().size() > 0 && !tSkipGD) {
            for (int i = 0; i < getIoPorts().get(IoType.GarrageDoor).getIo().size(); i++) {
                // Door states are converted with toString() before they are stored in the io.
                getIoPorts().get(IoType.GarrageDoor).getIo().get(i).setState(curr_state.getGd_states().get(i).toString(), isAutoRefresh());
            }
            getIoPorts().get(IoType.GarrageDoor).setRequestForWriteAll(RequestType.timer);
        }
    }

    private void proceedTimers() {
        // Time left is counted in cycles, not milliseconds. INIT applies step 0 in one cycle, and
        // with time left 3, RUNNING then goes 3→2, 2→1, and on the third cycle resets the count
        // and applies step 1.
        if (timerstate == TimerAndPulsesStates.INIT) {
            setOutsViaTimer(timerProgramStates.get(0));
            timerstate = TimerAndPulsesStates.RUNNING;
            return;
        } else if (timerstate == TimerAndPulsesStates.RUNNING) {
            TimerModel curr_state = timerProgramStates.get(timerCounter);

            if (curr_state.getTimeLeft() > 1) {
                curr_state.decTimeLeft();
                return;
            } else {
                curr_state.initTimeLeft();
                // After the last step without repeat, the state becomes STOPPED but timerCounter
                // stays on the last index, so that last step is applied once more.
                if (timerCounter < timerProgramStates.size() - 1) {
                    timerCounter++;
                } else {
                    if (!repeatProgram) {
                        timerstate = TimerAndPulsesStates.STOPPED;
                    } else {
                        // With repeat, the counter wraps to 0 and step 0 is applied in this same
                        // cycle.
                        timerCounter = 0;
                    }
                }
                setOutsViaTimer(timerProgramStates.get(timerCounter));
                return;
            }
        }
    }

    void proceedPulses() {
        boolean SingleMode;
        // Only digital outputs carry pulse timers; with none, the PulsesSettingSingle lookup below
        // is never made.
        ioGroup dounts = getIoPorts().get(IoType.DigitalOutput);
        if (dounts.getIo().isEmpty()) {
            return;
        }
        // parseBoolean gives true only for "true" in any letter case, so any other text selects
        // group-wide writes.
        SingleMode = Boolean.parseBoolean(ParameterUtils.findValue(this.getConnSettings(), "PulsesSettingSingle").toString());
        if (dounts.getIo().size() > 0) {
            for (int i = 0; i < dounts.getIo().size(); i++) {
                io curr_io = dounts.getIo().get(i);

                if (curr_io.getTimerType() == DioTimerType.Single_Pulse_OFF || curr_io.getTimerType() == DioTimerType.Single_Pulse_ON) {
                    if (curr_io.getSingleShotState() == TimerAndPulsesStates.RUNNING) {
                        // Single shot: a temp value of 2 counts 2→1→0 over two cycles and stops on
                        // the third, so a value of N lasts N+1 cycles.
                        if (curr_io.getSingleShotTempValue() >= 1) {
                            curr_io.setSingleShotTempValue(curr_io.getSingleShotTempValue() - 1);
                            OfflineDocument._checkDevice((Object) ("Single shot: " + curr_io.getSingleShotTempValue()));
                        } else {
                            // On expiry the counter is reloaded for the next shot and the output
                            // is driven to its end level: "0" for Single_Pulse_ON, "1" for
                            // Single_Pulse_OFF.
                            curr_io.setSingleShotState(TimerAndPulsesStates.PULSE_STOPPED);
                            curr_io.setSingleShotTempValue(curr_io.getSingleShotValue());
                            if (curr_io.getTimerType() == DioTimerType.Single_Pulse_ON) {
                                curr_io.setState("0", isAutoRefresh());
                                if (SingleMode) {
                                    curr_io.setRequestForWriteState(RequestType.pulses);
                                } else {
                                    dounts.setRequestForWriteAll(RequestType.pulses);
                                }
                            } else {
                                curr_io.setState("1", isAutoRefresh());
                                if (SingleMode) {
                                    curr_io.setRequestForWriteState(RequestType.pulses);
                                } else {
                                    dounts.setRequestForWriteAll(RequestType.pulses);
                                }
                            }
                            OfflineDocument._checkDevice((Object) ("Stop single shot: " + curr_io.getSingleShotTempValue()));
                        }
                    }
                } else if (curr_io.getTimerType() == DioTimerType.Pulse_First_ON
                        || curr_io.getTimerType() == DioTimerType.Pulse_First_OFF) {
                    // Runs while the pulse count is 0, which means an endless train, or while
                    // pulses remain; an on or off value of N lasts N cycles, because the switch
                    // happens when the temp value is no longer above 1.
                    if ((curr_io.getPulsesNumber() == 0 || curr_io.getPulsesTempNumber() > 0)) {
                        if (curr_io.getPulsesState() == TimerAndPulsesStates.RUNNING_1) {
                            if (curr_io.getPulsesOnTempValue() > 1) {
                                curr_io.setPulsesOnTempValue(curr_io.getPulsesOnTempValue() - 1);
                                OfflineDocument._checkDevice((Object) ("Pulses: " + curr_io.getPulsesOnTempValue()));
                            } else {
                                curr_io.setPulsesState(TimerAndPulsesStates.RUNNING_0);
                                curr_io.setPulsesOnTempValue(curr_io.getPulsesOnValue());
                                curr_io.setState("0", isAutoRefresh());
                                if (SingleMode) {
                                    curr_io.setRequestForWriteState(RequestType.pulses);
                                } else {
                                    dounts.setRequestForWriteAll(RequestType.pulses);
                                }
                                OfflineDocument._checkDevice((Object) "Pulses: 0");
                                // Pulse_First_ON counts one pulse at the end of each ON phase, and
                                // Pulse_First_OFF at the end of each OFF phase below; for example,
                                // 3 pulses with First_ON gives three ON phases before the counter
                                // reaches 0.
                                if (curr_io.getTimerType() == DioTimerType.Pulse_First_ON
                                        && curr_io.getPulsesNumber() != 0) {
                                    curr_io.setPulsesTempNumber(curr_io.getPulsesTempNumber() - 1);
                                }
                            }
                        } else if (curr_io.getPulsesState() == TimerAndPulsesStates.RUNNING_0) {
                            if (curr_io.getPulsesOffTempValue() > 1) {
                                curr_io.setPulsesOffTempValue(curr_io.getPulsesOffTempValue() - 1);
                                OfflineDocument._checkDevice((Object) ("Pulses: " + curr_io.getPulsesOffTempValue()));
                            } else {
                                curr_io.setPulsesState(TimerAndPulsesStates.RUNNING_1);
                                curr_io.setPulsesOffTempValue(curr_io.getPulsesOffValue());
                                curr_io.setState("1", isAutoRefresh());
                                if (SingleMode) {
                                    curr_io.setRequestForWriteState(RequestType.pulses);
                                } else {
                                    dounts.setRequestForWriteAll(RequestType.pulses);
                                }
                                OfflineDocument._checkDevice((Object) "Pulses: 1");
                                if (curr_io.getTimerType() == DioTimerType.Pulse_First_OFF
                                        && curr_io.getPulsesNumber() != 0) {
                                    curr_io.setPulsesTempNumber(curr_io.getPulsesTempNumber() - 1);
                                }
                            }
                        }
                    } else if (curr_io.getPulsesNumber() != 0 && curr_io.getPulsesTempNumber() <= 0
                            && (curr_io.getPulsesState() != TimerAndPulsesStates.PULSE_STOPPED
                            && curr_io.getPulsesState() != TimerAndPulsesStates.STOPPED)) {
                        // Once the count is used up, the train is marked PULSE_STOPPED without
                        // writing the output again, so it keeps the level set by the last edge.
                        curr_io.setPulsesState(TimerAndPulsesStates.PULSE_STOPPED);
                    }
                }
            }
        }
    }

    private boolean ifMustSetOutputNow() {
        // Rebuilt on each call, which run() makes on every 10 ms pass.
        outs = new ArrayList<>();
        outs.add(getIoPorts().get(IoType.DigitalOutput));
        outs.add(getIoPorts().get(IoType.AnalogOutput));
        outs.add(getIoPorts().get(IoType.GarrageDoor));
        // True as soon as any non-empty output group has a write-all request, a forced refresh, or
        // any io with a pending write; null groups are skipped.
        for (int i = 0; i < outs.size(); i++) {
            if (outs.get(i) != null) {
                if (outs.get(i).getIo().size() > 0) {
                    if (outs.get(i).isRequestForWriteAll()) {
                        return true;
                    } else if (outs.get(i).isForceRefresh()) {
                        return true;
                    } else {
                        for (int j = 0; j < outs.get(i).getIo().size(); j++) {
                            io curr_io = outs.get(i).getIo().get(j);
                            if (curr_io.isRequestForWriteState()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private void hideMessage() {
        // Hides MainApp.alertWindow on the FX thread; both configuration tasks call this when they
        // finish, whether or not they succeed.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                MainApp.alertWindow.hide();
            }
        });
    }

    public void ReadConfParameters() throws WebDocument {
        // Runs only when MUST_PROCEED has been requested; WORKING then blocks a second entry until
        // READY is restored below or in the error handler.
        if (readConfStatus != TaskStates.MUST_PROCEED) {
            return;
        }
        readConfStatus = TaskStates.WORKING;
        // Declared once per call, so after any single fetch sets it, later groups and tables in
        // the same call also go through ProcessConfParams.
        boolean hasToProcess = false;
        int i;

        try {
            for (i = 0; i < confParameters.size(); i++) {
                ParametersGroup currConfParametersGroup = confParameters.get(i);
                // A group flagged for read fetches every parameter: tables in one
                // GetTableConfParameters call, the others one by one, and then one
                // ProcessConfParams for the group.
                if (currConfParametersGroup.isRequestForRead()) {
                    try {
                        for (int j = 0; j < currConfParametersGroup.getParams().size(); j++) {
                            Parameter curr_parm = currConfParametersGroup.getParams().get(j);
                            if (curr_parm.getType() == ParameterType.param_table) {
                                try {
                                    updateInfoStatus("Getting configurations");
                                    GetTableConfParameters(curr_parm, false);
                                    updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                                } catch (WebDocument e) {
                                    throw new WebDocument("Error getting configurations");
                                }
                            } else {
                                try {
                                    updateInfoStatus("Getting " + currConfParametersGroup.getParams().get(j).getLabel());
                                    GetSingleConfParameter(currConfParametersGroup.getParams().get(j));
                                    hasToProcess = true;
                                    updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                                } catch (WebDocument e) {
                                    throw new WebDocument("Error getting " + currConfParametersGroup.getParams().get(j).getLabel());
                                }
                            }
                        }
                        if (hasToProcess) {
                            ProcessConfParams(currConfParametersGroup.getParams(), ParametersRequestType.Read);
                            updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                        }
                    } catch (UnsupportedOperationException ignored) {
                    }
                    confParameters.get(i).setRequestForRead(false);
                } else {
                    // In groups without the flag, only table cells flagged for read are fetched,
                    // gathered into one list, processed together and then unflagged.
                    for (int j = 0; j < currConfParametersGroup.getParams().size(); j++) {
                        Parameter curr_parm = currConfParametersGroup.getParams().get(j);
                        if (curr_parm.getType() == ParameterType.param_table) {
                            Parameter c_p;
                            ArrayList<Parameter> commandParams = new ArrayList<>();
                            int k,
                                    l;
                            ArrayList<ArrayList<Parameter>> in_params = curr_parm.getTableData();
                            for (k = 0; k < in_params.size(); k++) {
                                for (l = 0; l < in_params.get(k).size(); l++) {
                                    c_p = in_params.get(k).get(l);
                                    if (c_p.isRequestForRead()) {
                                        try {
                                            // The cell joins the list before the fetch; if the
                                            // fetch throws, none of this table's flags are
                                            // cleared, so these cells are read again on the next
                                            // request.
                                            commandParams.add(c_p);
                                            updateInfoStatus("Getting " + c_p.getLabel());
                                            GetSingleConfParameter(c_p);
                                            hasToProcess = true;
                                            updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                                        } catch (WebDocument e) {
                                            throw new WebDocument("Error getting " + c_p.getLabel());
                                        }
                                    }
                                }
                            }
                            if (hasToProcess) {
                                ProcessConfParams(commandParams, ParametersRequestType.Read);
                                updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                            }
                            for (l = 0; l < commandParams.size(); l++) {
                                commandParams.get(l).setRequestForRead(false);
                            }
                        }
                    }
                }
            }
        } catch (com.alvotro.drm_30.Security2.Device e) {
            // Cancellation clears every group and table-cell read flag, so no partial read resumes
            // later, and then falls through to READY.
            for (int z = 0; z < confParameters.size(); z++) {
                ParametersGroup currConfParametersGroup = confParameters.get(z);
                currConfParametersGroup.setRequestForRead(false);
                for (int j = 0; j < currConfParametersGroup.getParams().size(); j++) {
                    Parameter curr_parm = currConfParametersGroup.getParams().get(j);
                    if (curr_parm.getType() == ParameterType.param_table) {
                        Parameter c_p;
                        int k,
                                l;
                        ArrayList<ArrayList<Parameter>> in_params = curr_parm.getTableData();
                        for (k = 0; k < in_params.size(); k++) {
                            for (l = 0; l < in_params.get(k).size(); l++) {
                                c_p = in_params.get(k).get(l);
                                c_p.setRequestForRead(false);
                            }
                        }
                    }
                }
            }
        } catch (WebDocument e) {
            // END WORKING
            readConfStatus = TaskStates.READY;
            // On error the status returns to READY and the alert is hidden before the message is
            // passed up to run().
            hideMessage();
            throw new WebDocument(e.getMessage());
        }

        readConfStatus = TaskStates.READY;
        hideMessage();
    }

    public void WriteConfParameters() throws WebDocument {
        // Same gate as ReadConfParameters, but for writeConfStatus.
        if (writeConfStatus != TaskStates.MUST_PROCEED) {
            return;
        }
        writeConfStatus = TaskStates.WORKING;
        boolean hasToProcess = false;
        int i;

        try {
            for (i = 0; i < confParameters.size(); i++) {
                ParametersGroup currConfParametersGroup = confParameters.get(i);
                if (currConfParametersGroup.isRequestForWrite()) {
                    try {
                        for (int j = 0; j < currConfParametersGroup.getParams().size(); j++) {
                            Parameter curr_parm = currConfParametersGroup.getParams().get(j);
                            // Read-only strings are never sent, both in whole-group writes and in
                            // table cells below.
                            if (curr_parm.getType() == ParameterType.param_readOnlyString) {
                                continue;
                            }
                            if (curr_parm.getType() == ParameterType.param_table) {
                                try {
                                    updateInfoStatus("Setting configurations");
                                    SetTableConfParameters(curr_parm);
                                    updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                                } catch (WebDocument e) {
                                    throw new WebDocument("Error setting configurations");
                                }
                            } else {
                                try {
                                    updateInfoStatus("Setting " + currConfParametersGroup.getParams().get(j).getLabel());
                                    SetSingleConfParameter(currConfParametersGroup.getParams().get(j));
                                    hasToProcess = true;
                                    updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                                } catch (WebDocument e) {
                                    throw new WebDocument("Error setting " + currConfParametersGroup.getParams().get(j).getLabel());
                                }
                            }
                        }
                        if (hasToProcess) {
                            ProcessConfParams(currConfParametersGroup.getParams(), ParametersRequestType.Write);
                            updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                        }
                    } catch (UnsupportedOperationException ignored) {
                    }
                    confParameters.get(i).setRequestForWrite(false);
                } else {
                    for (int j = 0; j < currConfParametersGroup.getParams().size(); j++) {
                        Parameter curr_parm = currConfParametersGroup.getParams().get(j);
                        if (curr_parm.getType() == ParameterType.param_table) {
                            Parameter c_p;
                            ArrayList<Parameter> commandParams = new ArrayList<>();
                            int k,
                                    l;
                            ArrayList<ArrayList<Parameter>> in_params = curr_parm.getTableData();
                            for (k = 0; k < in_params.size(); k++) {
                                for (l = 0; l < in_params.get(k).size(); l++) {
                                    c_p = in_params.get(k).get(l);
                                    if (c_p.getType() != ParameterType.param_readOnlyString && c_p.isRequestForWrite()) {
                                        try {
                                            updateInfoStatus("Setting " + c_p.getLabel());
                                            SetSingleConfParameter(c_p);
                                            // Unlike the read path, the cell is added only after a
                                            // successful set, so the ProcessConfParams list holds
                                            // only the cells that were sent.
                                            commandParams.add(c_p);
                                            hasToProcess = true;
                                            updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                                        } catch (WebDocument e) {
                                            throw new WebDocument("Error setting " + c_p.getLabel());
                                        }
                                    }
                                }
                            }
                            if (hasToProcess) {
                                ProcessConfParams(commandParams, ParametersRequestType.Write);
                                updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                            }
                            for (l = 0; l < commandParams.size(); l++) {
                                commandParams.get(l).setRequestForWrite(false);
                            }
                        }
                    }
                }
            }
        } catch (com.alvotro.drm_30.Security2.Device e) {
            // Cancellation clears every group and table-cell write flag and then falls through to
            // READY.
            for (int z = 0; z < confParameters.size(); z++) {
                ParametersGroup currConfParametersGroup = confParameters.get(z);
                currConfParametersGroup.setRequestForWrite(false);
                for (int j = 0; j < currConfParametersGroup.getParams().size(); j++) {
                    Parameter curr_parm = currConfParametersGroup.getParams().get(j);
                    if (curr_parm.getType() == ParameterType.param_table) {
                        Parameter c_p;
                        int k,
                                l;
                        ArrayList<ArrayList<Parameter>> in_params = curr_parm.getTableData();
                        for (k = 0; k < in_params.size(); k++) {
                            for (l = 0; l < in_params.get(k).size(); l++) {
                                c_p = in_params.get(k).get(l);
                                c_p.setRequestForWrite(false);
                            }
                        }
                    }
                }
            }
        } catch (WebDocument e) {
            // END WORKING
            writeConfStatus = TaskStates.READY;
            // Errors reset the status to READY and hide the alert before the message is passed up
            // to run().
            hideMessage();
            throw new WebDocument(e.getMessage());
        }

        writeConfStatus = TaskStates.READY;
        hideMessage();
    }

    public String getDevShortDescr() {
        // Returns the hidden "shortDescr" value as text, or null when hiddenSettings has no such
        // entry.
        if (ParameterUtils.findParameter(this.getHiddenSettings(), "shortDescr") != null) {
            return ParameterUtils.findParameter(this.getHiddenSettings(), "shortDescr").getValue().toString();
        } else {
            return null;
        }
    }

}
