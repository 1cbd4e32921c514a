/*
 * Drives a device over HTTP by sending query strings of the form command=value& or command=?&
 * through the HttpHelper stored in MainApp.deviceConnections under myID, and reading answers with
 * that helper's extractValue. Connect must run first because it installs that helper, then checks
 * the password, the MAC address registration, an optional Wi-Fi check and the firmware version.
 * Single configuration reads and writes only append to the shared request string;
 * ProcessConfParams later sends it in chunks bounded by MAX_LEN through splitAndSend and clears
 * it. Configure sets MAX_LEN and empties request, so it has to run before any batching.
 */
package com.alvotro.drm_30.Device;

import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.ParameterType;
import com.alvotro.drm_30.Enums.ParametersRequestType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Security2.DeviceRefusedException;
import com.alvotro.drm_30.Security2.WebDocument;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.alvotro.drm_30.Security7.HttpHelper;
import com.alvotro.sec.MACSecurity;
import com.alvotro.sec.utils.IdStatus;

import java.util.ArrayList;

public class daenetip3_device extends Device {

    /**
     * Length limit for one batched query, set to 220 in Configure; splitAndSend starts a new HTTP
     * request once adding the next command would make the batch reach it.
     */
    private int MAX_LEN;
    /**
     * Pending configuration commands queued by SetSingleConfParameter and GetSingleConfParameter,
     * sent and reset by ProcessConfParams; Configure initialises it to an empty string.
     */
    private String request;

    public daenetip3_device() {
        setType(DeviceType.device_DAEnetIP3);
    }

    @Override
    public Device copy() {
        // Deep copy by serialising this object to JSON with gson and reading it back as this
        // class, so nested objects come back as new instances rather than shared references.
        return (Device) gson.fromJson(gson.toJson(this, daenetip3_device.class), daenetip3_device.class);
    }

    @Override
    public void Connect() throws WebDocument, DeviceRefusedException, com.alvotro.drm_30.Security2.Device {
        // set up the HTTP helper for this connection
        MainApp.deviceConnections.get(myID).setHttpHelper(new HttpHelper(this,
                ParameterUtils.findValue(getConnSettings(), "IP").toString(),
                ParameterUtils.findValue(getConnSettings(), "Port").toString(),
                ParameterUtils.findValue(getConnSettings(), "Password").toString(),
                ParameterUtils.findValue(getConnSettings(), "ReadTimeout").toString(),
                ParameterUtils.findValue(getConnSettings(), "Retries").toString()));
        //check whether password is ok
        String macAddress = MainApp.deviceConnections.get(myID).getHttpHelper().sendCommand(ParameterUtils.findValue(getHiddenSettings(), "MACAddressCommand").toString() + "=?&", false);
        // The device answers with this text when the password is rejected; the check comes before
        // extraction because such a reply carries no MAC value.
        if (macAddress.contains("Unauthorized operation.")) {
            throw new WebDocument("Wrong Password!");
        } else {
            macAddress = MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(macAddress, ParameterUtils.findValue(getHiddenSettings(), "MACAddressCommand").toString());
        }
        //check whether the MAC address is registered in the DAE database
        MACSecurity ms = new MACSecurity();
        // The MAC is uppercased so the registration lookup does not depend on the letter case the
        // device reports; any status other than NOT_OURS or NO_DB_CONNECTION lets the connection
        // continue.
        IdStatus reply = ms.CanWeUseIt(macAddress.toUpperCase(), true);
        if (reply == IdStatus.NOT_OURS) {
            throw new DeviceRefusedException("The device with MAC Address: " + macAddress + " is not compatible with this DRM software because it is not found in DAE database.\n"
                    + "To solve this issue, you have to either contact with us at support@devicevendor.example either with the seller of this device sending screenshot of this message!");
        } else if (reply == IdStatus.NO_DB_CONNECTION) {
            throw new DeviceRefusedException("There is not connection with DAE database. Please check out your internet, firewall, proxy settings or antivirus!");
        }
        // The Wi-Fi check runs only when the hidden settings define daenetip3_wifi_check_command;
        // a reply containing E1 refuses the connection.
        if (ParameterUtils.findValue(getHiddenSettings(), "daenetip3_wifi_check_command") != null) {
            String check_wifi = MainApp.deviceConnections.get(myID).getHttpHelper().sendCommand(ParameterUtils.findValue(getHiddenSettings(), "daenetip3_wifi_check_command").toString() + "=?&", false);
            if (check_wifi.contains("E1")) {
                throw new DeviceRefusedException("DAEnetIP3 found, but Wi-Fi interface not found onboard! Please select device DAEnetIP3 from the list!");
            }
        }
        // The firmware query uses the command of the hidden minVer parameter, and
        // currFirmwareVersion ends up holding only the extracted value, not the raw reply.
        String minVerCommand = ParameterUtils.findParameter(getHiddenSettings(), "minVer").getCommand();
        currFirmwareVersion = MainApp.deviceConnections.get(myID).getHttpHelper().sendCommand(minVerCommand + "=?&", false);
        currFirmwareVersion = MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(currFirmwareVersion, minVerCommand);
    }

    /**
     * Nothing is released here; the HttpHelper installed by Connect stays in
     * MainApp.deviceConnections.
     */
    @Override
    public void Disconnect() throws WebDocument {
    }

    @Override
    void WriteSingleIo(io in_io, String state, IoType type) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        // Sends command=state& with the state taken from the io object and ignores the reply.
        MainApp.deviceConnections.get(myID).getHttpHelper().sendCommand(in_io.getCommand() + "=" + in_io.getState() + "&", false);
    }

    @Override
    void WriteAllIos(ioGroup iogroup) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        String res = "";
        // The string is built from the last io down to the first, so io 0 becomes the least
        // significant bit; for states 1,0,1,1 on io 0..3 the string is 1101, which is 13.
        for (int i = 0; i < iogroup.getIo().size(); i++) {
            res += iogroup.getIo().get(iogroup.getIo().size() - i - 1).getState();
        }
        // Each state must be 0 or 1, otherwise parseLong throws NumberFormatException; an empty
        // group gives an empty string, which throws too.
        long lRes = Long.parseLong(res, 2);
        // Only the first io's offset is read, and it shifts the whole mask; with an offset of 2
        // the value 13 becomes 52.
        if (iogroup.getIo().get(0).getSetAllPosOffset() != null) {
            int getSetAllPosOffset = 0;
            getSetAllPosOffset = Integer.parseInt(iogroup.getIo().get(0).getSetAllPosOffset());
            lRes <<= getSetAllPosOffset;
        }
        // Produces at least four uppercase hex digits, more when the mask exceeds 0xFFFF; 13 gives
        // 000D and 52 gives 0034.
        res = String.format("%04X", lRes);
        MainApp.deviceConnections.get(myID).getHttpHelper().sendCommand(iogroup.getCommandsForAll().get(0) + "=" + res + "&", false);
    }

    @Override
    void ReadSingleIo(io in_io) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        String reply = MainApp.deviceConnections.get(myID).getHttpHelper().sendCommand(in_io.getCommand() + "=?&", false);
        String value = MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply, in_io.getCommand());
        // A value with units in brackets is split, so 23.5[C] stores 23.5 as the value and C as
        // the hardware units.
        if (value.contains("[")) {
            in_io.setValue(MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply, in_io.getCommand()).split("\\[")[0]);
            in_io.setUnits_HW(MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply, in_io.getCommand()).split("\\[")[1].replace("]", ""));
        } else {
            in_io.setValue(MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply, in_io.getCommand()));
        }
    }

    @Override
    void ReadAllIos(ioGroup iogroup) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        String reply;
        // A group with a combined command is read with that one query; otherwise every io's query
        // goes into a single request.
        if (iogroup.getCommandsForAll() != null && iogroup.getCommandsForAll().size() > 0) {
            reply = MainApp.deviceConnections.get(myID).getHttpHelper().sendCommand(iogroup.getCommandsForAll().get(0) + "=?&", false);
        } else {
            String req = "";
            for (int i = 0; i < iogroup.getIo().size(); i++) {
                req += iogroup.getIo().get(i).getCommand() + "=?&";
            }
            reply = MainApp.deviceConnections.get(myID).getHttpHelper().sendCommand(req, false);
        }
        // A null reply leaves every io value unchanged.
        if (reply == null) {
            return;
        }
        if (iogroup.getCommandsForAll() != null && iogroup.getCommandsForAll().size() > 0) {
            // If the reply lacks the combined command text, no io is updated.
            if (reply.contains(iogroup.getCommandsForAll().get(0))) {
                String str = MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply, iogroup.getCommandsForAll().get(0));
                // The reply is parsed as a hex mask; for io i, the mask and position i plus that
                // io's own offset go to OfflineDocument._checkDevice, and its result becomes the
                // io value.
                int res = Integer.parseInt(str, 16);
                for (int i = 0; i < iogroup.getIo().size(); i++) {
                    int posOffset = 0;
                    if (iogroup.getIo().get(i).getSetAllPosOffset() != null) {
                        posOffset = Integer.parseInt(iogroup.getIo().get(i).getSetAllPosOffset());
                    }
                    iogroup.getIo().get(i).setValue(String.valueOf(OfflineDocument._checkDevice(res, i + posOffset)));
                }
            }
        } else {
            for (int i = 0; i < iogroup.getIo().size(); i++) {
                if (reply.contains(iogroup.getIo().get(i).getCommand())) {
                    // Only analog inputs are checked for bracketed units; other io types store the
                    // raw extracted value.
                    if (iogroup.getType() == IoType.AnalogInput) {
                        String value = MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply, iogroup.getIo().get(i).getCommand());
                        if (value.contains("[")) {
                            iogroup.getIo().get(i).setValue(MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply, iogroup.getIo().get(i).getCommand()).split("\\[")[0]);
                            iogroup.getIo().get(i).setUnits_HW(MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply, iogroup.getIo().get(i).getCommand()).split("\\[")[1].replace("]", ""));
                        } else {
                            iogroup.getIo().get(i).setValue(MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply, iogroup.getIo().get(i).getCommand()));
                        }
                    } else {
                        iogroup.getIo().get(i).setValue(MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply, iogroup.getIo().get(i).getCommand()));
                    }
                }
            }
        }
    }

    // values are passed through unchanged
    private String convert(io in_io, String curr, String offset) throws WebDocument {
        return curr;
    }

    @Override
    void SetSingleConfParameter(Parameter in_par) throws WebDocument {
        // Booleans are sent as 1 or 0 depending on whether the value reads true in any case;
        // read-only strings are skipped; nothing is sent until ProcessConfParams.
        if (in_par.getType() == ParameterType.param_boolean) {
            if (in_par.getValue().toString().toLowerCase().equalsIgnoreCase("true")) {
                request += in_par.getCommand() + "=1&";
            } else {
                request += in_par.getCommand() + "=0&";
            }
        } else {
            if (in_par.getType() != ParameterType.param_readOnlyString) {
                request += in_par.getCommand() + "=" + in_par.getValue().toString() + "&";
            }
        }
    }

    @Override
    void SetTableConfParameters(Parameter in_param) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        // Table writes bypass the shared request and go out at once through splitAndSend; cells
        // without a command are skipped.
        String req = "";
        ArrayList<ArrayList<Parameter>> in_params = in_param.getTableData();
        for (int k = 0; k < in_params.size(); k++) {
            for (int f = 0; f < in_params.get(k).size(); f++) {
                if (in_params.get(k).get(f).getCommand() != null) {
                    if (in_params.get(k).get(f).getType() == ParameterType.param_boolean) {
                        if (in_params.get(k).get(f).getValue().toString().toLowerCase().equalsIgnoreCase("true")) {
                            req += in_params.get(k).get(f).getCommand() + "=1&";
                        } else {
                            req += in_params.get(k).get(f).getCommand() + "=0&";
                        }
                    } else {
                        if (in_params.get(k).get(f).getType() != ParameterType.param_readOnlyString) {
                            req += in_params.get(k).get(f).getCommand() + "=" + in_params.get(k).get(f).getValue().toString() + "&";
                        }
                    }
                }
            }
        }
        splitAndSend(req);
    }

    @Override
    void GetSingleConfParameter(Parameter in_par) throws WebDocument {
        // Only queues the query; the value is filled in by ProcessConfParams.
        request += in_par.getCommand() + "=?&";
    }

    @Override
    void GetTableConfParameters(Parameter in_param, boolean rowMode) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        String req = "";
        String reply = "";
        ArrayList< ArrayList<Parameter>> in_params = in_param.getTableData();
        for (int k = 0; k < in_params.size(); k++) {
            for (int f = 0; f < in_params.get(k).size(); f++) {
                if (in_params.get(k).get(f).getCommand() != null) {
                    req += in_params.get(k).get(f).getCommand() + "=?&";
                }
            }
        }
        // The reply may come from several requests joined together, so each cell's value is looked
        // up in the combined text.
        reply = splitAndSend(req);
        for (int k = 0; k < in_params.size(); k++) {
            for (int f = 0; f < in_params.get(k).size(); f++) {
                if (in_params.get(k).get(f).getCommand() != null) {
                    // An empty or null reply sets the first commanded cell to null and throws, so
                    // later cells keep their old values.
                    if (reply == null || reply.equalsIgnoreCase("")) {
                        in_params.get(k).get(f).setValue(null);
                        throw new WebDocument("Error reading parameter " + in_params.get(k).get(f).getLabel()); 

                    }else{
                      in_params.get(k).get(f).setValue(MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply, in_params.get(k).get(f).getCommand()));
                    }                                 
                }
            }
        }
    }

    /**
     * Splits a query into requests shorter than MAX_LEN at command boundaries and joins the
     * replies; an empty request returns null without sending anything. With MAX_LEN 220, commands
     * accumulate while the batch plus the next command stays under 220, and a command that would
     * reach it starts the next batch.
     */
    private String splitAndSend(String request) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        String reply = "";
        if (request.equalsIgnoreCase("")) {
            return null;
        }
        // Splitting on & drops the separators (and any trailing empty piece), so each command gets
        // its & back when added to the batch.
        String[] commands = request.split("&");
        String temp_command = "";
        for (int i = 0; i < commands.length; i++) {
            String temp = temp_command + commands[i] + "&";
            if (temp.length() >= MAX_LEN) {
                reply += MainApp.deviceConnections.get(myID).getHttpHelper().sendCommand(temp_command, false);
                temp_command = commands[i] + "&";
            } else {
                temp_command = temp;
            }
        }
        if (temp_command.length() > 0) {
            reply += MainApp.deviceConnections.get(myID).getHttpHelper().sendCommand(temp_command, false);
        }
        // Removes the HTML page wrapper strings from the joined replies.
        reply = reply.replace("<!DOCTYPE html><html><body>", "").replace("</body></html>", "");
        OfflineDocument._checkDevice("reply=" + reply);
        return reply;
    }

    @Override
    void ReadIOGroup(ioGroup group) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        // Live values are read first, then descriptions, limits and scaled values in one request,
        // then the LH, HH, LT and HT thresholds in a second one.
        ReadAllIos(group);
        //read all static values
        String req = "";
        String reply1 = "";

        req = "";
        for (int i = 0; i < group.getIo().size(); i++) {
            if(group.getIo().get(i).getCommandForDescription()!=null)
            {
               req += group.getIo().get(i).getCommandForDescription() + "=?&";
            }
            if(group.getIo().get(i).getCommandForMax()!=null)
            {
               req += group.getIo().get(i).getCommandForMax() + "=?&";
            }
            if(group.getIo().get(i).getCommandForMin()!=null)
            {
               req += group.getIo().get(i).getCommandForMin() + "=?&";
            }
            if(group.getIo().get(i).getCommandForValueHwScaled()!=null)
            {
               req += group.getIo().get(i).getCommandForValueHwScaled() + "=?&";
            }
        }
        if (!req.equalsIgnoreCase("")) {
            // This request goes out in a single sendCommand without splitAndSend, so its length is
            // not bounded by MAX_LEN.
            reply1 = MainApp.deviceConnections.get(myID).getHttpHelper().sendCommand(req, false);
            for (int i = 0; i < group.getIo().size(); i++) {
                if (reply1.contains(group.getIo().get(i).getCommandForDescription() + "=")) {
                    group.getIo().get(i).setDescription_HW(MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply1, group.getIo().get(i).getCommandForDescription()));
                }
                if (reply1.contains(group.getIo().get(i).getCommandForMax() + "=")) {
                    group.getIo().get(i).setMax_HW(MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply1, group.getIo().get(i).getCommandForMax()));
                }
                if (reply1.contains(group.getIo().get(i).getCommandForMin() + "=")) {
                    group.getIo().get(i).setMin_HW(MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply1, group.getIo().get(i).getCommandForMin()));
                }
                if (reply1.contains(group.getIo().get(i).getCommandForValueHwScaled() + "=")) {
                    group.getIo().get(i).setValue_HW_SCALED(MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply1, group.getIo().get(i).getCommandForValueHwScaled()));
                }
            }
        }
        
        req = "";
        for (int i = 0; i < group.getIo().size(); i++) {
            if(group.getIo().get(i).getCommandForLH()!=null)
            {
               req += group.getIo().get(i).getCommandForLH()+ "=?&";
            }
            if(group.getIo().get(i).getCommandForHH()!=null)
            {
               req += group.getIo().get(i).getCommandForHH()+ "=?&";
            }
            if(group.getIo().get(i).getCommandForLT()!=null)
            {
               req += group.getIo().get(i).getCommandForLT() + "=?&";
            }
            if(group.getIo().get(i).getCommandForHT()!=null)
            {
               req += group.getIo().get(i).getCommandForHT() + "=?&";
            }
        }
        if (!req.equalsIgnoreCase("")) {
            reply1 = MainApp.deviceConnections.get(myID).getHttpHelper().sendCommand(req, false);
            for (int i = 0; i < group.getIo().size(); i++) {
                if (reply1.contains(group.getIo().get(i).getCommandForLH() + "=")) {
                    group.getIo().get(i).setLH(convert(group.getIo().get(i), MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply1, group.getIo().get(i).getCommandForLH()), "0"));
                }
                if (reply1.contains(group.getIo().get(i).getCommandForHH() + "=")) {
                    group.getIo().get(i).setHH(convert(group.getIo().get(i), MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply1, group.getIo().get(i).getCommandForHH()), "0"));
                }
                if (reply1.contains(group.getIo().get(i).getCommandForLT() + "=")) {
                    // LT and HT pass the Min_HW read by the first request as offset, so that
                    // request has to come before this one; LH and HH pass 0.
                    group.getIo().get(i).setLT(convert(group.getIo().get(i), MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply1, group.getIo().get(i).getCommandForLT()), group.getIo().get(i).getMin_HW()));
                }
                if (reply1.contains(group.getIo().get(i).getCommandForHT() + "=")) {
                    group.getIo().get(i).setHT(convert(group.getIo().get(i), MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply1, group.getIo().get(i).getCommandForHT()), group.getIo().get(i).getMin_HW()));
                }
            }
        }
    }

    @Override
    void ProcessConfParams(ArrayList<Parameter> params, ParametersRequestType rt) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        // All queued commands are sent together; on a Read each parameter gets its extracted
        // value, while other request types only send the writes.
        String reply = splitAndSend(request);
        String val;
        for (int i = 0; i < params.size(); i++) {
            val = MainApp.deviceConnections.get(myID).getHttpHelper().extractValue(reply, params.get(i).getCommand());
            if (rt == ParametersRequestType.Read) {
                params.get(i).setValue(val);
            }
        }
        // Clearing happens only after a successful send, so if sending throws, the queued commands
        // remain for the next call.
        request = "";
    }

    @Override
    public void Reboot() throws WebDocument {
        try {
            // Any exception from sending is swallowed, so callers never see a failed reboot.
            MainApp.deviceConnections.get(myID).getHttpHelper().sendCommand(ParameterUtils.findValue(getHiddenSettings(), "RebootCommand").toString() + "=1&", false);
        } catch (Exception ex) {
        }
    }

    @Override
    public void Configure() {
        // Requests are split so each stays under 220 characters.
        MAX_LEN = 220;
        request = "";
    }
}
