/*
 * Drives an MCP2200 HID device whose pins are packed into one byte. Connect first closes any
 * earlier handle in the shared connection entry for this device's ID. It then opens the device by
 * the configured serial ID, using the library named in app settings. Next it brings the pin
 * directions in line with the digital-input list, and finally requires the security check to
 * accept the device's serial number. Reads and single-pin writes share the field ReadData. Writes
 * go to either default or live outputs, chosen by a connection setting. Parameter handling,
 * IO-group reads and reboot throw UnsupportedOperationException.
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
import com.alvotro.libs.alvotroHID.Devices.hidDevMCP2200;
import com.alvotro.libs.alvotroHID.Enums.Libraries;
import com.alvotro.libs.alvotroHID.Enums.Status;
import com.alvotro.sec.MCPSecurity;
import com.alvotro.sec.utils.IdStatus;

import java.util.ArrayList;

public class MCP2200_device extends Device{
    /**
     * Holds the last byte read from the device, or, after a single write, the byte that was sent;
     * whichever method ran last decides its content.
     */
    int ReadData;

    public MCP2200_device() {
        this.setType(DeviceType.device_MCP2200);
    }

    @Override
    public Device copy() {
        // Copies by a JSON round trip through the inherited gson instance, so only fields gson
        // serializes carry over.
        return gson.fromJson(gson.toJson(this,MCP2200_device.class), MCP2200_device.class);
    }

    @Override
    public void Connect() throws WebDocument, DeviceRefusedException {
        try {
            // Any failure here is swallowed, including the case where no helper exists yet on a
            // first connect, so connecting always goes on.
            MainApp.deviceConnections.get(myID).getMcp2200Helper().close();
        }catch (Exception ex){

        }
        IdStatus reply;
        try {
            // The library is chosen by name from the "hid_lib" app setting; valueOf throws on an
            // unknown name, which the catch below turns into WebDocument.
            Libraries lib = Libraries.valueOf(ParameterUtils.findValue(MainApp.appSettings, "hid_lib").toString());
            // The new helper replaces the one in the shared entry, and every later method in this
            // class reads it from there.
            MainApp.deviceConnections.get(myID).setMcp2200Helper(new hidDevMCP2200(lib, 1000));
            if (MainApp.deviceConnections.get(myID).getMcp2200Helper().openBySerialNumber(ParameterUtils.findValue(this.getConnSettings(), "Serial_ID").toString())== Status.HID_ERROR) {
                throw new WebDocument();
            }
            // Build the direction mask: every digital input pin is set as input
            byte inputMask = 0;
            // Each input's command must parse as an integer; a non-numeric command throws, and
            // Connect fails with WebDocument.
            for (int i = 0; i < this.getIoPorts().get(IoType.DigitalInput).getIo().size(); i++) {
                inputMask = (byte) OfflineDocument._checkDevice(inputMask, Integer.parseInt(this.getIoPorts().get(IoType.DigitalInput).getIo().get(i).getCommand()), 1);
            }

            // Directions are written only when the value read back differs from the mask, so an
            // already matching device gets no write.
            if (MainApp.deviceConnections.get(myID).getMcp2200Helper().ReadIODirections() != inputMask) {
                MainApp.deviceConnections.get(myID).getMcp2200Helper().WriteIODirections(inputMask);
                OfflineDocument._checkDevice((Object) "Setting io directions");
            } else {
                OfflineDocument._checkDevice((Object) "Skip Setting io directions");
            }
            // Seeds ReadData with the device's current byte right after connecting.
            ReadData = MainApp.deviceConnections.get(myID).getMcp2200Helper().ReadInputsOutputs();
            MCPSecurity security = new MCPSecurity(MainApp.deviceConnections.get(myID).getMcp2200Helper());
            String serialNumber = MainApp.deviceConnections.get(myID).getMcp2200Helper().getSerialNumber();
            // The serial number checked is the one read back from the opened device, not the
            // configured one.
            reply = security.CanWeUseIt(serialNumber, true);
        } catch (Exception ex) {
            // Every failure from opening through the security check, including the HID_ERROR
            // thrown above, surfaces as a plain WebDocument.
            throw new WebDocument();
        }
        // Only these three statuses accept the device; any other status refuses it with the serial
        // number and status in the message.
        if (reply == IdStatus.OURS_LASER_OK || reply == IdStatus.OURS_ALREADY_HERE || reply == IdStatus.OURS_FIRST_TIME) {

        } else
        {
            throw new DeviceRefusedException("Error with device Serial ID: "+MainApp.deviceConnections.get(myID).getMcp2200Helper().getSerialNumber()+" !\n"+reply.toString());
        }

    }

    @Override
    public void Disconnect() throws WebDocument {
        try {
            // Errors on close are ignored, including the case of no helper, so Disconnect never
            // throws.
            MainApp.deviceConnections.get(myID).getMcp2200Helper().close();
        }catch (Exception ex){

        }
    }

    @Override
    void WriteSingleIo(io in_io, String state,IoType type) throws WebDocument {
        Status res;
        res= Status.HID_ERROR;
        try {
            // The byte is read fresh from the device and combined with in_io's own command and
            // state, so the value sent starts from the device's current outputs.
            ReadData = OfflineDocument._checkDevice(MainApp.deviceConnections.get(myID).getMcp2200Helper().ReadInputsOutputs(), Integer.parseInt(in_io.getCommand()), Integer.parseInt(in_io.getState()));

            // Boolean.parseBoolean treats any value other than "true" (in any case) as false,
            // which selects WreiteOutputs.
            if (Boolean.parseBoolean(ParameterUtils.findValue(this.getConnSettings(), "WorkWithDefIOMCP2200").toString())) {
                res = MainApp.deviceConnections.get(myID).getMcp2200Helper().WreiteDefaultOutputs((byte) ReadData);
            } else {
                res = MainApp.deviceConnections.get(myID).getMcp2200Helper().WreiteOutputs((byte) ReadData);
            }

            // This throw is caught just below, so an HID_ERROR and any parse failure both reach
            // the caller as WebDocument.
            if (res == Status.HID_ERROR) {
                throw new WebDocument();
            }
        } catch (Exception ex) {
            throw new WebDocument();
        }
    }

    @Override
    void WriteAllIos(ioGroup iogroup) throws WebDocument {
        Status res;
        res= Status.HID_ERROR;
        try {
            // The value starts from 0 rather than a device read, so only the group's ios shape the
            // byte that is sent.
            int dataToSend = 0;
            for (int i = 0; i < iogroup.getIo().size(); i++) {
                // Each step narrows to byte, so a result of 200 is kept as -56 in the int.
                dataToSend = (byte) OfflineDocument._checkDevice(dataToSend, Integer.parseInt(iogroup.getIo().get(i).getCommand()), Integer.parseInt(iogroup.getIo().get(i).getState()));
            }
            if (Boolean.parseBoolean(ParameterUtils.findValue(this.getConnSettings(), "WorkWithDefIOMCP2200").toString())) {
                res = MainApp.deviceConnections.get(myID).getMcp2200Helper().WreiteDefaultOutputs((byte) dataToSend);
            } else {
                res = MainApp.deviceConnections.get(myID).getMcp2200Helper().WreiteOutputs((byte) dataToSend);
            }
            if (res == Status.HID_ERROR) {
                throw new WebDocument();
            }
        } catch (Exception ex) {
            throw new WebDocument();
        }
    }

    @Override
    void ReadSingleIo(io in_io) throws WebDocument {
        try {
            ReadData = MainApp.deviceConnections.get(myID).getMcp2200Helper().ReadInputsOutputs();
            // The helper's result for ReadData and the io's command is stored as a string value.
            in_io.setValue(String.valueOf(OfflineDocument._checkDevice(ReadData, Integer.parseInt(in_io.getCommand()))));
        } catch (Exception ex) {
            throw new WebDocument();
        }
    }

    @Override
    void ReadAllIos(ioGroup iogroup) throws WebDocument {
        try {
            // One device read serves the whole group, so every io's value comes from the same
            // sample.
            ReadData = MainApp.deviceConnections.get(myID).getMcp2200Helper().ReadInputsOutputs();
            for (int i = 0; i < iogroup.getIo().size(); i++) {
                iogroup.getIo().get(i).setValue(String.valueOf(OfflineDocument._checkDevice(ReadData, Integer.parseInt(iogroup.getIo().get(i).getCommand()))));
            }
        } catch (Exception ex) {
            throw new WebDocument();
        }
    }

    @Override
    void GetSingleConfParameter(Parameter in_par) throws WebDocument {
        // Configuration calls fail with an unchecked UnsupportedOperationException, not with
        // WebDocument.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void GetTableConfParameters(Parameter in_param, boolean rowMode) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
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
    void ReadIOGroup(ioGroup group) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void ProcessConfParams(ArrayList<Parameter> params, ParametersRequestType rt) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void Reboot() throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void Configure() {
        
    }
}
