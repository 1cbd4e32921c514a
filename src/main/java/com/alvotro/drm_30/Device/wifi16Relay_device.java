/*
 * Drives a relay device over TCP or UDP with short ASCII commands ending in "//". Connect builds a
 * TcpUdpHelper from the connection settings and stores it in MainApp.deviceConnections under myID.
 * Every read and write later looks the helper up there, so Connect must run first. Writes send
 * either one relay command or an 'x' command carrying a two-byte state mask. Reads send "ask//"
 * and decode the first two reply bytes as a 16-bit state word. Parameter, ReadIOGroup and Reboot
 * calls throw UnsupportedOperationException.
 */
package com.alvotro.drm_30.Device;

import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.ParametersRequestType;
import com.alvotro.drm_30.Enums.Protocol;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Security2.DeviceRefusedException;
import com.alvotro.drm_30.Security2.WebDocument;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.alvotro.drm_30.Security7.TcpUdpHelper;

import java.util.ArrayList;

public class wifi16Relay_device extends Device
{

    public wifi16Relay_device()
    {
        setType(DeviceType.device_WiFi16);
    }

    @Override
    public Device copy()
    {
        return gson.fromJson(gson.toJson(this, wifi16Relay_device.class), wifi16Relay_device.class);
    }

    @Override
    public void Configure()
    {
    }

    @Override
    public void Connect() throws WebDocument, DeviceRefusedException, com.alvotro.drm_30.Security2.Device
    {
        String IP = ParameterUtils.findValue(getConnSettings(), "IP").toString();
        String Port = ParameterUtils.findValue(getConnSettings(), "Port").toString();
        // The stored text must match a constant name exactly, "TCP" or "UDP"; any other text makes
        // valueOf throw IllegalArgumentException.
        Protocol protocol = Protocol.valueOf(ParameterUtils.findValue(getConnSettings(), "Protocol").toString());
        String readTimeout = ParameterUtils.findValue(getConnSettings(), "ReadTimeout").toString();
        // Retries must be an integer string, or parseInt throws NumberFormatException before any
        // helper is built.
        int Retries = Integer.parseInt(ParameterUtils.findValue(getConnSettings(), "Retries").toString());

        // The WriteTimeout setting is what the helper receives as its connect timeout.
        String connectTimeout = ParameterUtils.findValue(getConnSettings(), "WriteTimeout").toString();

        // Replaces any helper stored for this device id; every I/O method below reads this one
        // back.
        MainApp.deviceConnections.get(myID).setTcpUdpHelper(new TcpUdpHelper(IP, Port, protocol, readTimeout, connectTimeout, this, Retries));

        //check does it connect
        MainApp.deviceConnections.get(myID).getTcpUdpHelper().sendCommand("ask//".getBytes(), 2);
    }

    @Override
    public void Disconnect() throws WebDocument
    {
    }

    @Override
    void WriteSingleIo(io in_io, String state, IoType type) throws WebDocument, com.alvotro.drm_30.Security2.Device
    {
        byte[] packet = new byte[5];
        // The io command is a zero-based relay index sent one-based as two digits, e.g. command
        // "4" gives "05" and "15" gives "16". Only the first two characters are copied into the
        // packet.
        String number = String.format("%02d", Integer.parseInt(in_io.getCommand()) + 1);
        packet[0] = (byte) number.charAt(0);
        packet[1] = (byte) number.charAt(1);
        // Any state other than "1" switches the relay off, so command "4" with state "1" sends
        // '0','5','+','/','/'.
        if (state.equalsIgnoreCase("1"))
        {
            packet[2] = '+';
        } else
        {
            packet[2] = '-';
        }
        packet[3] = '/';
        packet[4] = '/';

        MainApp.deviceConnections.get(myID).getTcpUdpHelper().sendCommand(packet, 3);
    }

    @Override
    void WriteAllIos(ioGroup iogroup) throws WebDocument, com.alvotro.drm_30.Security2.Device
    {
        byte[] packet = new byte[5];
        // 'x' starts the all-relays command, and bytes 1 and 2 start at zero before the loop fills
        // them. The group should hold at most 16 ios, since the mask has two bytes.
        packet[0] = 'x';
        packet[1] = 0x00;
        packet[2] = 0x00;
        packet[3] = '/';
        packet[4] = '/';

        // pack the io states as bits into bytes 1 and 2, most significant bit first
        for (int i = 0; i < iogroup.getIo().size(); i++)
        {
            // Each state must be an integer string. io i goes to byte 1 + i/8 at position 7 - i%8,
            // e.g. i=0 goes to byte 1 at position 7 and i=9 to byte 2 at position 6.
            int value = Integer.parseInt(iogroup.getIo().get(i).getState());
            packet[1 + i / 8] = (byte) OfflineDocument._checkDevice(packet[1 + i / 8], 7 - i % 8, value);

        }
        MainApp.deviceConnections.get(myID).getTcpUdpHelper().sendCommand(packet, 3);
    }

    @Override
    void ReadSingleIo(io in_io) throws WebDocument, com.alvotro.drm_30.Security2.Device
    {

        // Each single read sends the same "ask//" probe that Connect uses.
        byte[] read = MainApp.deviceConnections.get(myID).getTcpUdpHelper().sendCommand("ask//".getBytes(), 2);
        // Joins the first two reply bytes into an unsigned word with read[0] as the high byte,
        // e.g. {0x01, 0x80} gives 0x0180 = 384. The masks stop sign extension.
        int res = ((read[0] << 8) & 0xFF00) + (read[1] & 0xFF);
        // The position is 15 minus the command, so command 0 reads position 15 and command 15
        // reads position 0.
        in_io.setValue(String.valueOf((OfflineDocument._checkDevice(res, 15 - Integer.parseInt(in_io.getCommand())))));
    }

    @Override
    void ReadAllIos(ioGroup iogroup) throws WebDocument, com.alvotro.drm_30.Security2.Device
    {
        byte[] read = MainApp.deviceConnections.get(myID).getTcpUdpHelper().sendCommand("ask//".getBytes(), 2);
        {
            int res = ((read[0] << 8) & 0xFF00) + (read[1] & 0xFF);

            for (int i = 0; i < iogroup.getIo().size(); i++)
            {
                // The position depends on group size: with 16 ios, io 0 reads position 15; with 8
                // ios, io 0 reads position 7.
                iogroup.getIo().get(i).setValue(String.valueOf((OfflineDocument._checkDevice(res, iogroup.getIo().size() - i - 1))));
            }
        }

    }

    @Override
    void GetSingleConfParameter(Parameter in_par) throws WebDocument
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void GetTableConfParameters(Parameter in_param, boolean rowMode) throws WebDocument
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void SetSingleConfParameter(Parameter in_par) throws WebDocument
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void SetTableConfParameters(Parameter in_param) throws WebDocument
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void ReadIOGroup(ioGroup group) throws WebDocument
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void ProcessConfParams(ArrayList<Parameter> params, ParametersRequestType rt) throws WebDocument
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void Reboot() throws WebDocument
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
