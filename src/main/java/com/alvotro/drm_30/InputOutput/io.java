/*
 * Holds the settings and live readings of a single input/output point, nearly all kept as strings:
 * value and state, hardware and software descriptions, scaling limits, thresholds, timestamps and
 * the command strings used to query or set each of them, plus keyboard and timer/pulse settings.
 * Nearly every member is a plain accessor; the parsing lives in setValue, which splits a raw reply
 * into value and hardware units using the NA string and the two delimiters, and setState, which
 * can route a new state through setValue and flag a refresh. Pending writes live in one Request
 * object made by the constructor, while pending reads are plain booleans.
 */
package com.alvotro.drm_30.InputOutput;

import com.alvotro.drm_30.Enums.DioTypes.DioTimerType;
import com.alvotro.drm_30.Enums.KeyMode;
import com.alvotro.drm_30.Enums.RequestType;
import com.alvotro.drm_30.Enums.TimerAndPulsesStates;
import com.alvotro.drm_30.Models.Request;

import javafx.scene.input.KeyCode;

public class io {
    /**
     * Value left after setValue strips any unit text from a reply; getValue returns it.
     */
    String value;
    String value_HW_SCALED;
    /**
     * Starts as "0" so getState returns a string before any state has been set.
     */
    String state = "0";
    String description_HW;
    String description_SW;
    String counter;
    String LT;
    String HT;
    String LH;
    String HH;
    String units_HW;
    String min_HW;
    String max_HW;

    /**
     * Raw ADC range and software scale defaults are stored only as text here; nothing in this
     * class converts between them.
     */
    String min_RAW_ADC;
    String max_RAW_ADC;
    String min_SW_SCALE_DEF;
    String max_SW_SCALE_DEF;
    String units_SW_DEF;
    String decmials_DEF;

    /**
     * Reply text meaning no value is available; setValue compares it case-insensitively and stores
     * a match as is, without touching units_HW.
     */
    String NAString;
    /**
     * When null, setValue keeps each reply whole; otherwise it is used to separate the units from
     * the value.
     */
    String unitsDelimiter;
    /**
     * Numeric text, read with Integer.parseInt on every setValue call, giving how many characters
     * after the end of the units delimiter the units begin; when null, setValue splits on the
     * delimiter instead.
     */
    String positionsDelimiter;

    String lastOpened;
    String lastClosed;
    String OpeningTime;
    String ClosingTime;
    String if_TH_HYS_SCALED;


    String commandForValueHwScaled;
    String command;
    String commandForDescription;
    String commandForCounter;
    String commandForUnit;
    String commandForMin;
    String commandForMax;
    String commandForLT;
    String commandForLH;
    String commandForHT;
    String commandForHH;
    String commandForLastOpened;
    String commandForLastClosed;
    String commandOpeningTime;
    String commandClosingTime;

    String commandForOpen;
    String commandForStop;
    String commandForClose;

    /**
     * Timer mode starts as Pulse_First_ON until changed through setTimerType.
     */
    DioTimerType timerType = DioTimerType.Pulse_First_ON;

    String DescriptionOffset;
    String SetAllPosOffset;

    /**
     * Read requests are plain flags, unlike writes, which also carry a RequestType.
     */
    boolean requestForReadValue;
    /**
     * Made once in the constructor and never replaced by any setter here, so
     * isRequestForWriteState and clearRequestForWriteState can use it without a null check.
     */
    Request requestForWriteState;

    boolean skip;
    /**
     * Raised by setState when the state also went through setValue; only setMustRefresh clears it.
     */
    boolean mustRefresh;

    boolean requestForReadValue_1w;
    boolean requestForWriteState_1w;

    /**
     * Texts for the two states default to "ON" and "OFF" until replaced through their setters.
     */
    String TextForON = "ON";
    String TextForOFF = "OFF";

    /**
     * Only stored and returned here; nothing in this class sets or reads it otherwise.
     */
    boolean hasToChange;

    boolean enableKeys;

    /**
     * Keys are stored as KeyCode name strings, Q for ON and A for OFF by default, with toggle as
     * the default key mode.
     */
    String keyON = KeyCode.Q.toString();
    String keyOFF = KeyCode.A.toString();
    KeyMode keyMode = KeyMode.TOGGLE;
    TimerAndPulsesStates singleShotState;
    /**
     * Single-shot preset defaults to 2; its Temp companion starts at 0 and changes only through
     * its setter.
     */
    int singleShotValue = 2, singleShotTempValue;

    TimerAndPulsesStates pulsesState;
    /**
     * Pulse presets default to 2 for ON, 2 for OFF and 5 pulses; each Temp companion starts at 0
     * and changes only through its setter.
     */
    int pulsesOnValue = 2, pulsesOnTempValue;
    int pulsesOffValue = 2, pulsesOffTempValue;
    int pulsesNumber = 5, pulsesTempNumber;


    /**
     * Both flags are only stored and returned here; nothing in this class reads them.
     */
    boolean useSoftwareDescription;
    boolean useSoftwareScale;

    /**
     * Both timer states start STOPPED, and the write Request is created here so it is never null.
     */
    public io() {
        singleShotState = TimerAndPulsesStates.STOPPED;
        pulsesState = TimerAndPulsesStates.STOPPED;
        requestForWriteState = new Request();
    }

    public KeyMode getKeyMode() {
        return keyMode;
    }

    public void setKeyMode(KeyMode keyMode) {
        this.keyMode = keyMode;
    }

    public String getKeyON() {
        return keyON;
    }

    public void setKeyON(String keyON) {
        this.keyON = keyON;
    }

    public String getKeyOFF() {
        return keyOFF;
    }

    public void setKeyOFF(String keyOFF) {
        this.keyOFF = keyOFF;
    }

    public boolean isEnableKeys() {
        return enableKeys;
    }

    public void setEnableKeys(boolean enableKeys) {
        this.enableKeys = enableKeys;
    }

    public String getDecmials_DEF() {
        return decmials_DEF;
    }

    public void setDecmials_DEF(String decmials_DEF) {
        this.decmials_DEF = decmials_DEF;
    }

    public boolean isMustRefresh() {
        return mustRefresh;
    }

    public void setMustRefresh(boolean mustRefresh) {
        this.mustRefresh = mustRefresh;
    }

    public int getPulsesNumber() {
        return pulsesNumber;
    }

    public void setPulsesNumber(int pulsesNumber) {
        this.pulsesNumber = pulsesNumber;
    }

    public int getPulsesTempNumber() {
        return pulsesTempNumber;
    }

    public void setPulsesTempNumber(int pulsesTempNumber) {
        this.pulsesTempNumber = pulsesTempNumber;
    }

    public int getPulsesOnValue() {
        return pulsesOnValue;
    }

    public void setPulsesOnValue(int pulsesOnValue) {
        this.pulsesOnValue = pulsesOnValue;
    }

    public int getPulsesOnTempValue() {
        return pulsesOnTempValue;
    }

    public void setPulsesOnTempValue(int pulsesOnTempValue) {
        this.pulsesOnTempValue = pulsesOnTempValue;
    }

    public int getPulsesOffValue() {
        return pulsesOffValue;
    }

    public void setPulsesOffValue(int pulsesOffValue) {
        this.pulsesOffValue = pulsesOffValue;
    }

    public int getPulsesOffTempValue() {
        return pulsesOffTempValue;
    }

    public void setPulsesOffTempValue(int pulsesOffTempValue) {
        this.pulsesOffTempValue = pulsesOffTempValue;
    }

    public String getCommandForValueHwScaled() {
        return commandForValueHwScaled;
    }

    public void setCommandForValueHwScaled(String commandForValueHwScaled) {
        this.commandForValueHwScaled = commandForValueHwScaled;
    }

    public String getValue_HW_SCALED() {
        return value_HW_SCALED;
    }

    public void setValue_HW_SCALED(String value_HW_SCALED) {
        this.value_HW_SCALED = value_HW_SCALED;
    }

    public String getIf_TH_HYS_SCALED() {
        return if_TH_HYS_SCALED;
    }

    public void setIf_TH_HYS_SCALED(String if_TH_HYS_SCALED) {
        this.if_TH_HYS_SCALED = if_TH_HYS_SCALED;
    }

    public String getMin_RAW_ADC() {
        return min_RAW_ADC;
    }

    public void setMin_RAW_ADC(String min_RAW_ADC) {
        this.min_RAW_ADC = min_RAW_ADC;
    }

    public String getMax_RAW_ADC() {
        return max_RAW_ADC;
    }

    public void setMax_RAW_ADC(String max_RAW_ADC) {
        this.max_RAW_ADC = max_RAW_ADC;
    }

    public String getMin_SW_SCALE_DEF() {
        return min_SW_SCALE_DEF;
    }

    public void setMin_SW_SCALE_DEF(String min_SW_SCALE_DEF) {
        this.min_SW_SCALE_DEF = min_SW_SCALE_DEF;
    }

    public String getMax_SW_SCALE_DEF() {
        return max_SW_SCALE_DEF;
    }

    public void setMax_SW_SCALE_DEF(String max_SW_SCALE_DEF) {
        this.max_SW_SCALE_DEF = max_SW_SCALE_DEF;
    }

    public String getUnits_SW_DEF() {
        return units_SW_DEF;
    }

    public void setUnits_SW_DEF(String units_SW_DEF) {
        this.units_SW_DEF = units_SW_DEF;
    }

    /**
     * Returns the software description alone when there is no hardware one; otherwise appends the
     * hardware one in parentheses, e.g. "Pump" and "DI3" give "Pump(DI3)".
     */
    public String getDescription_HW_SW() {
        if (description_HW == null) {
            return description_SW;
        }
        return description_SW + "(" + description_HW + ")";
    }

    public String getDescription_SW() {
        return description_SW;
    }

    public void setDescription_SW(String description_SW) {
        this.description_SW = description_SW;
    }

    public String getSetAllPosOffset() {
        return SetAllPosOffset;
    }

    public void setSetAllPosOffset(String setAllPosOffset) {
        SetAllPosOffset = setAllPosOffset;
    }

    public String getDescriptionOffset() {
        return DescriptionOffset;
    }

    public void setDescriptionOffset(String descriptionOffset) {
        DescriptionOffset = descriptionOffset;
    }

    public TimerAndPulsesStates getPulsesState() {
        return pulsesState;
    }

    public void setPulsesState(TimerAndPulsesStates pulsesState) {
        this.pulsesState = pulsesState;
    }

    public DioTimerType getTimerType() {
        return timerType;
    }

    public void setTimerType(DioTimerType timerType) {
        this.timerType = timerType;
    }

    public int getSingleShotTempValue() {
        return singleShotTempValue;
    }

    public void setSingleShotTempValue(int singleShotTempValue) {
        this.singleShotTempValue = singleShotTempValue;
    }

    public TimerAndPulsesStates getSingleShotState() {
        return singleShotState;
    }

    public void setSingleShotState(TimerAndPulsesStates singleShotState) {
        this.singleShotState = singleShotState;
    }

    public int getSingleShotValue() {
        return singleShotValue;
    }

    public void setSingleShotValue(int singleShotValue) {
        this.singleShotValue = singleShotValue;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public String getCommandForOpen() {
        return commandForOpen;
    }

    public void setCommandForOpen(String commandForOpen) {
        this.commandForOpen = commandForOpen;
    }

    public String getCommandForStop() {
        return commandForStop;
    }

    public void setCommandForStop(String commandForStop) {
        this.commandForStop = commandForStop;
    }

    public String getCommandForClose() {
        return commandForClose;
    }

    public void setCommandForClose(String commandForClose) {
        this.commandForClose = commandForClose;
    }

    public boolean isRequestForReadValue_1w() {
        return requestForReadValue_1w;
    }

    public void setRequestForReadValue_1w(boolean requestForReadValue_1w) {
        this.requestForReadValue_1w = requestForReadValue_1w;
    }

    public boolean isRequestForWriteState_1w() {
        return requestForWriteState_1w;
    }

    public void setRequestForWriteState_1w(boolean requestForWriteState_1w) {
        this.requestForWriteState_1w = requestForWriteState_1w;
    }

    public String getLastOpened() {
        return lastOpened;
    }

    public void setLastOpened(String lastOpened) {
        this.lastOpened = lastOpened;
    }

    public String getLastClosed() {
        return lastClosed;
    }

    public void setLastClosed(String lastClosed) {
        this.lastClosed = lastClosed;
    }

    public String getOpeningTime() {
        return OpeningTime;
    }

    public void setOpeningTime(String openingTime) {
        OpeningTime = openingTime;
    }

    public String getClosingTime() {
        return ClosingTime;
    }

    public void setClosingTime(String closingTime) {
        ClosingTime = closingTime;
    }

    public String getCommandForLastClosed() {
        return commandForLastClosed;
    }

    public void setCommandForLastClosed(String commandForLastClosed) {
        this.commandForLastClosed = commandForLastClosed;
    }

    public String getCommandForLastOpened() {
        return commandForLastOpened;
    }

    public void setCommandForLastOpened(String commandForLastOpened) {
        this.commandForLastOpened = commandForLastOpened;
    }

    public String getCommandOpeningTime() {
        return commandOpeningTime;
    }

    public void setCommandOpeningTime(String commandOpeningTime) {
        this.commandOpeningTime = commandOpeningTime;
    }

    public String getCommandClosingTime() {
        return commandClosingTime;
    }

    public void setCommandClosingTime(String commandClosingTime) {
        this.commandClosingTime = commandClosingTime;
    }

    public String getUnitsDelimiter() {
        return unitsDelimiter;
    }

    public void setUnitsDelimiter(String unitsDelimiter) {
        this.unitsDelimiter = unitsDelimiter;
    }

    public String getPositionsDelimiter() {
        return positionsDelimiter;
    }

    public void setPositionsDelimiter(String positionsDelimiter) {
        this.positionsDelimiter = positionsDelimiter;
    }

    public boolean isUseSoftwareDescription() {
        return useSoftwareDescription;
    }

    public void setUseSoftwareDescription(boolean useSoftwareDescription) {
        this.useSoftwareDescription = useSoftwareDescription;
    }

    public boolean isUseSoftwareScale() {
        return useSoftwareScale;
    }

    public void setUseSoftwareScale(boolean useSoftwareScale) {
        this.useSoftwareScale = useSoftwareScale;
    }

    public String getNAString() {
        return NAString;
    }

    public void setNAString(String NAString) {
        this.NAString = NAString;
    }

    public boolean isHasToChange() {
        return hasToChange;
    }

    public void setHasToChange(boolean b) {
        hasToChange = b;
    }

    public String getCommandForLT() {
        return commandForLT;
    }

    public void setCommandForLT(String commandForLT) {
        this.commandForLT = commandForLT;
    }

    public String getCommandForLH() {
        return commandForLH;
    }

    public void setCommandForLH(String commandForLH) {
        this.commandForLH = commandForLH;
    }

    public String getCommandForHT() {
        return commandForHT;
    }

    public void setCommandForHT(String commandForHT) {
        this.commandForHT = commandForHT;
    }

    public String getCommandForHH() {
        return commandForHH;
    }

    public void setCommandForHH(String commandForHH) {
        this.commandForHH = commandForHH;
    }

    public String getCommandForMin() {
        return commandForMin;
    }

    public void setCommandForMin(String commandForMin) {
        this.commandForMin = commandForMin;
    }

    public String getCommandForMax() {
        return commandForMax;
    }

    public void setCommandForMax(String commandForMax) {
        this.commandForMax = commandForMax;
    }

    public String getValue() {
        return value;
    }

    /**
     * Splits a raw reply into value and hardware units, trying in order an NA match, no units
     * delimiter, split mode, then position mode. value must not be null once NAString or
     * unitsDelimiter is set, since its methods are called on it.
     */
    public void setValue(String value) {
        // Case-insensitive NA match, e.g. "n/a" against "N/A", stores the reply unchanged and
        // returns before any units parsing.
        if (NAString != null)
            if (value.equalsIgnoreCase(NAString)) {
                this.value = value;
                return;
            }

        if (unitsDelimiter == null) {
            this.value = value;
            return;
        }

        // Split mode: unitsDelimiter is a regular expression for String.split, so characters such
        // as "." or "|" need escaping. With delimiter " ", "23.5 C" gives value "23.5" and units
        // "C"; a reply with no delimiter, two of them, or only a trailing one ("23.5 " splits to
        // one part) is kept whole and units_HW keeps its previous value.
        if (positionsDelimiter == null) {
            if (value.split(unitsDelimiter).length == 2) {
                this.value = value.split(unitsDelimiter)[0];
                units_HW = value.split(unitsDelimiter)[1];
            } else {
                this.value = value;
            }
        } else {
            // Position mode: units start positionsDelimiter characters after the end of the first
            // delimiter. With delimiter " " and "0", "23.5 C" gives start 4+0+1=5, units "C", and
            // value "23.5 " with the delimiter left in, since replace removes every copy of the
            // unit text. If the delimiter is missing, indexOf gives -1, so with "0" the start is
            // 0, the whole reply becomes units and value becomes empty; a start past the reply
            // length throws StringIndexOutOfBoundsException.
            units_HW = value.substring(value.indexOf(unitsDelimiter) + Integer.parseInt(positionsDelimiter) + unitsDelimiter.length(), value.length());
            this.value = value.replace(units_HW, "");
        }
    }

    public String getState() {
        return state;
    }

    /**
     * Always stores the state; unless skipSetValue is true it also passes the same text through
     * setValue, so value and units follow it, and raises mustRefresh. With skipSetValue true,
     * value and mustRefresh are left as they were.
     */
    public void setState(String state, boolean skipSetValue) {
        this.state = state;
        if (!skipSetValue) {
            setValue(state);
            mustRefresh = true;
        }
    }

    public String getDescription_HW() {
        return description_HW;
    }

    public void setDescription_HW(String description_HW) {
        this.description_HW = description_HW;
    }

    public String getCounter() {
        return counter;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }

    public String getLT() {
        return LT;
    }

    public void setLT(String LT) {
        this.LT = LT;
    }

    public String getHT() {
        return HT;
    }

    public void setHT(String HT) {
        this.HT = HT;
    }

    public String getLH() {
        return LH;
    }

    public void setLH(String LH) {
        this.LH = LH;
    }

    public String getHH() {
        return HH;
    }

    public void setHH(String HH) {
        this.HH = HH;
    }

    public String getUnits_HW() {
        return units_HW;
    }

    public void setUnits_HW(String units_HW) {
        this.units_HW = units_HW;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommandForDescription() {
        return commandForDescription;
    }

    public void setCommandForDescription(String commandForDescription) {
        this.commandForDescription = commandForDescription;
    }

    public String getCommandForCounter() {
        return commandForCounter;
    }

    public void setCommandForCounter(String commandForCounter) {
        this.commandForCounter = commandForCounter;
    }

    public String getCommandForUnit() {
        return commandForUnit;
    }

    public void setCommandForUnit(String commandForUnit) {
        this.commandForUnit = commandForUnit;
    }

    public boolean isRequestForReadValue() {
        return requestForReadValue;
    }

    public void setRequestForReadValue(boolean requestForReadValue) {
        this.requestForReadValue = requestForReadValue;
    }

    /**
     * Returns the live Request, so changes made through it act on this io's pending write.
     */
    public Request getRequestForWriteState() {
        return requestForWriteState;
    }

    /**
     * True while the shared write Request is enabled.
     */
    public boolean isRequestForWriteState() {
        return requestForWriteState.isEnabled();
    }

    /**
     * Marks a write pending and records its type on the single shared Request; a second call
     * before clearing just replaces the type, so at most one write is pending.
     */
    public void setRequestForWriteState(RequestType type) {
        this.requestForWriteState.setEnabled(true);
        this.requestForWriteState.setType(type);
    }

    /**
     * Only disables the request; the recorded type is left as set.
     */
    public void clearRequestForWriteState() {
        this.requestForWriteState.setEnabled(false);
    }

    public String getMin_HW() {
        return min_HW;
    }

    public void setMin_HW(String min_HW) {
        this.min_HW = min_HW;
    }

    public String getMax_HW() {
        return max_HW;
    }

    public void setMax_HW(String max_HW) {
        this.max_HW = max_HW;
    }

    public String getTextForON() {
        return TextForON;
    }

    public void setTextForON(String textForON) {
        TextForON = textForON;
    }

    public String getTextForOFF() {
        return TextForOFF;
    }

    public void setTextForOFF(String textForOFF) {
        TextForOFF = textForOFF;
    }
}
