/*
 * Drives an FTDI FT245 chip in bit-bang mode as a set of digital pins, plus a temperature sensor
 * clocked over two of those pins. Connect finds the chip by the Serial_ID connection setting,
 * opens it and stores the handle in this device's entry of MainApp.deviceConnections. Every later
 * call fetches the handle from there, so Connect must run first. WriteSingleIo and ReadAllIos
 * close and reopen the handle before touching the pins, and they reapply the baud rate and a
 * direction mask that makeMask builds from the DigitalOutput pins. Pin bits are combined and
 * extracted through OfflineDocument._checkDevice, and driver failures surface as WebDocument
 * exceptions.
 */
package com.alvotro.drm_30.Device;

import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.ParametersRequestType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Security2.DeviceRefusedException;
import com.alvotro.drm_30.Security2.WebDocument;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.alvotro.sec.FTDISecurity;
import com.alvotro.sec.utils.IdStatus;
import com.ftdi.BitModes;
import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;
import com.ftdi.Parity;
import com.ftdi.StopBits;
import com.ftdi.WordLength;

import java.util.ArrayList;
import java.util.List;

public class FT245_device extends Device {

    public FT245_device() {
        setType(DeviceType.device_FT245);
    }

    @Override
    public Device copy() {
        // Deep copy made by a round trip through Gson JSON, so only the fields that Gson
        // serializes carry over to the copy.
        return gson.fromJson(gson.toJson(this, FT245_device.class), FT245_device.class);
    }

    @Override
    public void Configure() {

    }

    @Override
    public void Connect() throws WebDocument, DeviceRefusedException {

        IdStatus reply;

        try {

            // Converts the Serial_ID setting to a string and asks the driver for matching chips;
            // the first match is used. An empty list makes get(0) throw, and the catch below turns
            // that into a WebDocument.
            List<FTDevice> FT_Devices = FTDevice.getDevicesBySerialNumber((String) ParameterUtils.findValue(getConnSettings(), "Serial_ID").toString());

            // The handle goes into the shared per-device entry, not a field of this class, so the
            // other methods and Disconnect reach the same open chip through myID.
            MainApp.deviceConnections.get(myID).setfTDeviceHelper(FT_Devices.get(0));
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().open();
            // Applies 921600 baud and asynchronous bit-bang with the DigitalOutput mask; the later
            // reopen paths repeat this same setup.
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBaudRate(921600);
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBitMode(makeMask(), BitModes.BITMODE_ASYNC_BITBANG);

            // Asks FTDISecurity whether this serial number is accepted. The answer is checked only
            // after the try block, so a refusal surfaces as DeviceRefusedException and not as
            // WebDocument.
            FTDISecurity fs = new FTDISecurity(MainApp.deviceConnections.get(myID).getfTDeviceHelper());

            reply = fs.CanWeUseIt((String) MainApp.deviceConnections.get(myID).getfTDeviceHelper().getDevSerialNumber(), true);

        } catch (Exception ex) {
            // Any failure above, including a null setting value, a driver error or an empty device
            // list, is replaced by this WebDocument, and the original cause is not kept.
            throw new WebDocument("zzz");
        }

        // Only these three IdStatus answers let Connect return normally. For any other answer, the
        // message carries the chip's serial number and the status name.
        if (reply != IdStatus.OURS_LASER_OK && reply != IdStatus.OURS_ALREADY_HERE && reply != IdStatus.OURS_FIRST_TIME) {
            throw new DeviceRefusedException("Error with device Serial ID: " + MainApp.deviceConnections.get(myID).getfTDeviceHelper().getDevSerialNumber() + " !" + "\n" + reply.toString());
        }

    }

    @Override
    public void Disconnect() throws WebDocument {
        try {
            // Any exception is discarded, including the one raised when Connect never stored a
            // handle, so this call never throws.
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().close();
        } catch (Exception ex) {
        }
    }

    @Override
    public void Reboot() throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void ReadIOGroup(ioGroup iog) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void WriteSingleIo(io in_io, String tag, IoType type) throws WebDocument {

        try {

            // Closes and reopens the chip before each write; the baud rate and bit mode are then
            // set again after open.
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().close();
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().open();
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBaudRate(921600);
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBitMode(makeMask(), BitModes.BITMODE_ASYNC_BITBANG);

            // Reads the current pin byte and passes it, with this pin's command number and
            // requested state, to _checkDevice, then writes the result back. Non-numeric command
            // or state strings throw inside the try and become a WebDocument.
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write(
                    OfflineDocument._checkDevice(
                            MainApp.deviceConnections.get(myID).getfTDeviceHelper().read(),
                            Integer.parseInt(in_io.getCommand()),
                            Integer.parseInt(in_io.getState())
                    )
            );

        } catch (Exception ex) {
            throw new WebDocument();
        }

    }

    @Override
    void WriteAllIos(ioGroup iogroup) throws WebDocument {
        // The command value starts at 0 and goes through _checkDevice once per pin, in list order.
        // Unlike WriteSingleIo, no current pin state is read first, so only the group's pins
        // determine the byte written.
        int command = 0, value = 0;
        String RelayNoFromThisCommand = null;

        for (int k = 0; k < iogroup.getIo().size(); k++) {
            // parseInt runs before the try block, so a non-numeric state or command throws
            // NumberFormatException here instead of WebDocument.
            value = Integer.parseInt(((io) iogroup.getIo().get(k)).getState());
            RelayNoFromThisCommand = ((io) iogroup.getIo().get(k)).getCommand();
            command = OfflineDocument._checkDevice(command, Integer.parseInt(RelayNoFromThisCommand), value);
        }

        try {

            // Written on the handle as it is already configured, without the close and reopen that
            // WriteSingleIo does; the value returned by the read that follows is discarded.
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write(command);
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();

        } catch (Exception ex) {
            throw new WebDocument();
        }

    }

    @Override
    void ReadSingleIo(io in_io) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds the direction mask passed to setBitMode. Starting from 0, each DigitalOutput pin's
     * command number goes through _checkDevice with value 1, and the casts keep the result a byte.
     * A group with no pins yields 0. The group is read from getIoPorts on every call, so the mask
     * follows the current DigitalOutput list.
     */
    private byte makeMask() {
        byte mask = (byte) 0b00000000;

        for (int i = 0; i < ((ioGroup) getIoPorts().get(IoType.DigitalOutput)).getIo().size(); i++) {
            mask = (byte) OfflineDocument._checkDevice(mask,
                    Integer.parseInt(((io) ((ioGroup) getIoPorts().get(IoType.DigitalOutput)).getIo().get(i)).getCommand()),
                    1);

        }

        return mask;
    }

    @Override
    void ReadAllIos(ioGroup iogroup) throws WebDocument {

        int k;

        try {

            // Reopens and reconfigures before every read, which also replaces the synchronous mode
            // and fixed mask that GetTemp leaves set.
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().close();
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().open();
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBaudRate(921600);
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBitMode(makeMask(), BitModes.BITMODE_ASYNC_BITBANG);

            // Only the first entry of a temperature group is filled, with the text GetTemp
            // returns, such as 25.5 or ---.
            if (iogroup.getType() == IoType.TemperatureInput) {

                ((io) iogroup.getIo().get(0)).setValue(GetTemp(MainApp.deviceConnections.get(myID).getfTDeviceHelper()));

            } else if (iogroup.getType() == IoType.DigitalOutput) {

                // One read gives all pin levels at once. Each entry then gets the two-argument
                // _checkDevice result for its command number, stored as a string.
                int RelayState = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
                for (k = 0; k < iogroup.getIo().size(); k++) {
                    ((io) iogroup.getIo().get(k)).setValue(String.valueOf(OfflineDocument._checkDevice(RelayState, Integer.parseInt(((io) iogroup.getIo().get(k)).getCommand()))));
                }

            } else if (iogroup.getType() == IoType.DigitalInput) {

                // Inputs are handled the same way as outputs. Groups of any other type are
                // reopened but keep their values unchanged.
                int RelayState = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();

                for (k = 0; k < iogroup.getIo().size(); k++) {
                    ((io) iogroup.getIo().get(k)).setValue(String.valueOf(OfflineDocument._checkDevice(RelayState, Integer.parseInt(((io) iogroup.getIo().get(k)).getCommand()))));
                }

            }

        } catch (FTD2XXException ex) {
            // Only driver errors are caught here, so a non-numeric command lets
            // NumberFormatException leave this method unchanged.
            throw new WebDocument();
        }

    }

    @Override
    void GetSingleConfParameter(Parameter in_par) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void GetTableConfParameters(Parameter in_param, boolean rowMode) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sleeps x milliseconds, not always one. An interruption is swallowed, which leaves the
     * thread's interrupt flag cleared while the caller carries on.
     */
    private void sleep_1ms(int x) {
        try {
            Thread.sleep(x);
        } catch (Exception ex) {
        }
    }

    // Reads the temperature sensor by bit-banging its serial protocol over the SDA/SCL pins
    private String GetTemp(FTDevice dev) throws WebDocument {

        // One-byte working copy of the pin levels. Each step below edits bits in it and writes the
        // whole byte, so pins that are not being toggled keep their levels.
        byte[] relayStates = new byte[1];

        // SDA_State_1 sets bit 4 and SDA_State_0 clears it; SCL_State_1 sets bit 6 and SCL_State_0
        // clears it. SDA_In and SDA_Out differ only in bit 4, so switching the mask between them
        // changes the direction of the bit-4 pin alone.
        int SDA_In = 0b11101010, SDA_Out = 0b11111010, SDA_State_1 = 0b00010000, SDA_State_0 = 0b11101111, SCL_State_1 = 0b01000000, SCL_State_0 = 0b10111111;

        float Temp = 0;
        int sign = 1;
        boolean isconnected = false;

        // Per-step tables indexed by clock step 0 to 44. IO_set marks the steps where the SDA
        // direction changes. IO_state picks that direction and also whether SDA is driven at a
        // step. SDA_data gives the level to drive.
        int[] SDA_data = {1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        int[] IO_state = {1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        int[] IO_set = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1};

        // Only indexes 0 to 44 are filled, each with the sampled bit-4 level as 0 or 1.
        int[] Read_data = new int[255];
        try {
            
            // Reads the pins in asynchronous mode with mask 0b10101010, then switches to
            // synchronous mode and writes that byte back, so clocking starts from the current
            // levels.
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBaudRate(921600);
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBitMode((byte) 0b10101010, BitModes.BITMODE_ASYNC_BITBANG);

            int ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBitMode((byte) 0b10101010, BitModes.BITMODE_SYNC_BITBANG);
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write(ok);

            // Reopens the chip and sets 921600 baud, synchronous bit-bang, 8 data bits, 1 stop
            // bit, odd parity, and 1000 ms read and write timeouts before clocking begins.
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().close();
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().open();
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBaudRate(921600);
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBitMode((byte) 0b10101010, BitModes.BITMODE_SYNC_BITBANG);
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setDataCharacteristics(WordLength.BITS_8, StopBits.STOP_BITS_1, Parity.PARITY_ODD);
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setTimeouts(1000, 1000);

            // Seeds the working byte with the levels read above.
            relayStates[0] = (byte) ok;

            // With SCL raised, SDA goes low, high and low again. Each change is written, read back
            // and held for 1 ms before the clocked steps begin.
            relayStates[0] |= SCL_State_1;
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);
            ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
            sleep_1ms(1);
            relayStates[0] &= SDA_State_0;
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);
            ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
            sleep_1ms(1);
            relayStates[0] |= SDA_State_1;
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);
            ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
            sleep_1ms(1);
            relayStates[0] &= SDA_State_0;
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);
            ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
            sleep_1ms(1);
            // Clocks steps 0 to 18. Each step drops SCL, samples bit 4 into Read_data, changes the
            // SDA direction where IO_set is 1, and drives SDA from SDA_data where IO_state is 1.
            // It then raises SCL and holds for 5 ms.
            for (int i = 0; i < 19; i++) {
                relayStates[0] &= SCL_State_0;
                MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);
                Read_data[i] = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();

                if ((Read_data[i] & SDA_State_1) == 0) {
                    Read_data[i] = 0;
                } else {
                    Read_data[i] = 1;
                }

                sleep_1ms(1);
                if (IO_set[i] == 1) {
                    if (IO_state[i] == 1) {
                        MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBitMode((byte) SDA_Out, BitModes.BITMODE_SYNC_BITBANG);
                    } else {
                        MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBitMode((byte) SDA_In, BitModes.BITMODE_SYNC_BITBANG);
                    }
                }

                if (IO_state[i] == 1) {
                    if (SDA_data[i] == 0) {
                        relayStates[0] &= SDA_State_0;
                    } else {
                        relayStates[0] |= SDA_State_1;
                    }
                    MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);

                    ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
                    sleep_1ms(1);
                }

                relayStates[0] |= SCL_State_1;
                MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);

                ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
                sleep_1ms(5);

            }

            // After a 250 ms wait, SCL pulses low, high, low. Then SDA rises, SCL rises, SDA falls
            // while SCL is high, and SCL drops before the second run.
            sleep_1ms(250);

            relayStates[0] &= SCL_State_0;
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);
            ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
            sleep_1ms(1);

            relayStates[0] |= SCL_State_1;
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);
            ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
            sleep_1ms(1);

            relayStates[0] &= SCL_State_0;
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);
            ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
            sleep_1ms(1);

            relayStates[0] |= SDA_State_1;
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);

            ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
            sleep_1ms(1);

            relayStates[0] |= SCL_State_1;
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);

            ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
            sleep_1ms(1);

            relayStates[0] &= SDA_State_0;
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);
            ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();

            sleep_1ms(1);

            relayStates[0] &= SCL_State_0;
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);

            ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
            sleep_1ms(1);
            // Clocks steps 18 to 44 in the same way, so step 18 runs once in each loop and this
            // sample replaces the first one. Each direction change in this loop is followed by a
            // 60 ms wait.
            for (int i = 18; i < 45; i++) {
                relayStates[0] &= SCL_State_0;
                MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);
                Read_data[i] = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();

                if ((Read_data[i] & SDA_State_1) == 0) {
                    Read_data[i] = 0;
                } else {
                    Read_data[i] = 1;
                }
                sleep_1ms(1);

                if (IO_set[i] == 1) {
                    if (IO_state[i] == 1) {
                        MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBitMode((byte) SDA_Out, BitModes.BITMODE_SYNC_BITBANG);

                    } else {
                        MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBitMode((byte) SDA_In, BitModes.BITMODE_SYNC_BITBANG);
                    }
                    sleep_1ms(60);
                }

                if (IO_state[i] == 1) {
                    if (SDA_data[i] == 0) {
                        relayStates[0] &= SDA_State_0;
                    } else {
                        relayStates[0] |= SDA_State_1;
                    }
                    MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);

                    ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
                    sleep_1ms(1);

                }
                relayStates[0] |= SCL_State_1;
                MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);

                ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
                sleep_1ms(5);

            }

            // Ends with SDA low, then SCL high, then SDA rising while SCL stays high.
            relayStates[0] &= SDA_State_0;
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);
            ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
            sleep_1ms(1);

            relayStates[0] |= SCL_State_1;
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);
            ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
            sleep_1ms(1);

            relayStates[0] |= SDA_State_1;
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write((byte) relayStates[0]);
            ok = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read();
            sleep_1ms(1);

            // Steps 29 to 35 carry weights 128 down to 2, step 37 adds 1, and step 28 is the sign.
            // Example: samples 0,0,1,1,0,0,1 at steps 29 to 35 give 32+16+2=50; a 1 at step 37
            // makes 51; with step 28 at 0 the result is 25.5.
            for (int i = 29; i <= 35; i++) {
                Temp = Temp + ((float) (Read_data[i] * Math.pow(2, (36 - i))));
            }

            Temp = Temp + Read_data[37];

            if (Read_data[28] == 0) {
                sign = 1;
            } else {
                sign = -1;
            }

            // A set sign sample turns the 8-bit sum negative by subtracting 256 before halving;
            // for example, 250 becomes -6 and then -3.0.
            if (sign == -1) {
                Temp = (float) (Temp - 256);
                Temp = (float) (Temp / 2.0);
            } else {
                Temp = (float) (Temp / 2.0);
            }

            // A high sample at step 44 is treated as no sensor; the method then returns --- and
            // drops the computed value.
            if (Read_data[44] == 1) {
                isconnected = false;
            } else {
                isconnected = true;
            }

            if (isconnected == false) {
                return "---";
            }
        } catch (FTD2XXException ex) {
            // Driver errors become a WebDocument, which discards the original exception.
            throw new WebDocument();
        }

        // String.valueOf of a float always includes a decimal point, as in 25.5 or 0.0.
        return String.valueOf(Temp);
    }

    @Override
    void SetSingleConfParameter(Parameter in_par) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void SetTableConfParameters(Parameter in_param) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }



    @Override
    void ProcessConfParams(ArrayList<Parameter> conf_params, ParametersRequestType prt) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
