/*
 * Drives an IO board reached through an FTDI USB serial chip. Connect finds the chip by the
 * configured serial ID and opens it at 9600 baud, 8 data bits, 1 stop bit, no parity, with the
 * configured read and write timeouts. It stores the handle in MainApp.deviceConnections under myID
 * and then asks FTDISecurity whether the chip may be used. Each IO method uses that stored handle,
 * so Connect must run first: it writes one five-byte packet, reads a reply of fixed length, then
 * pauses for the hidden SafeDelay setting. Configuration and reboot calls throw
 * UnsupportedOperationException, and Configure does nothing.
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
import com.ftdi.FTDevice;
import com.ftdi.Parity;
import com.ftdi.StopBits;
import com.ftdi.WordLength;

import java.util.ArrayList;
import java.util.List;

public class VCP_device extends Device
{
    /**
     *      VCP_device default constructor
     */
    public VCP_device()
    {
        super();
        super.setType(DeviceType.device_VCP);
    }

    @Override
    public Device copy(){ return gson.fromJson(gson.toJson(this,VCP_device.class),VCP_device.class); }

    @Override
    public void Connect() throws WebDocument, DeviceRefusedException
    {
        // Set only inside the try block; it is checked after the catch, which is reached only if
        // no exception was thrown.
        IdStatus reply;
        try
        {
            // get the device by FTDI Serial ID
            List<FTDevice> FT_Devices = FTDevice.getDevicesBySerialNumber(ParameterUtils.findValue(getConnSettings(),"Serial_ID").toString());

            // set the the helper by the retrieved serial ID
            MainApp.deviceConnections.get(myID).setfTDeviceHelper(FT_Devices.get(0));

            MainApp.deviceConnections.get(myID).getfTDeviceHelper().open();
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setBaudRate(9600);
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setDataCharacteristics(WordLength.BITS_8, StopBits.STOP_BITS_1, Parity.PARITY_NONE);
            MainApp.deviceConnections.get(myID).getfTDeviceHelper().setTimeouts(Integer.parseInt(ParameterUtils.findValue(getConnSettings(),"ReadTimeout").toString()), Integer.parseInt(ParameterUtils.findValue(getConnSettings(),"WriteTimeout").toString()));

            FTDISecurity fs = new FTDISecurity(MainApp.deviceConnections.get(myID).getfTDeviceHelper());
            // The handle is passed to FTDISecurity, and the serial number read back from the
            // opened chip, not the configured one, is what gets checked.
            reply = fs.CanWeUseIt(MainApp.deviceConnections.get(myID).getfTDeviceHelper().getDevSerialNumber(), true);
        }
        catch (Exception ex)
        {
           // Every setup failure, whether lookup, open, parsing or the check call, collapses into
           // one WebDocument with no detail kept.
           throw new WebDocument();
        }

        // Three statuses are accepted; any other status refuses the device, and the status name is
        // appended to the message.
        if (reply != IdStatus.OURS_LASER_OK && reply != IdStatus.OURS_ALREADY_HERE && reply != IdStatus.OURS_FIRST_TIME)
            throw new DeviceRefusedException("Error with device Serial ID: " + MainApp.deviceConnections.get(myID).getfTDeviceHelper().getDevSerialNumber() + " !\n" + reply.toString());
    }

    @Override
    public void Disconnect() throws WebDocument
    {
        // Close errors, including a missing connection entry, are swallowed so that disconnecting
        // never throws.
        try { MainApp.deviceConnections.get(myID).getfTDeviceHelper().close(); } catch (Exception ex) {}
    }

    @Override
    void WriteSingleIo(io in_io, String state, IoType type) throws WebDocument
    {
        try
        {
            // SafeDelay is in milliseconds and is applied after the reply, so that consecutive
            // commands to the board are spaced apart.
            int safe_delay = Integer.parseInt(ParameterUtils.findValue(getHiddenSettings(), "SafeDelay").toString());

            byte[] packet = new byte[5];
            byte[] read = new byte[5];
            // Channel numbers on the wire start at 1 and take two digits: command "0" gives "01",
            // and command "11" gives "12". A non-numeric command throws and becomes WebDocument.
            String number = String.format("%02d", Integer.parseInt(in_io.getCommand())+1);
            packet[0] = (byte) number.charAt(0);
            packet[1] = (byte) number.charAt(1);
            // Only the exact string "1" selects the first marker byte; any other state, including
            // null, selects the second.
            if ("1".equals(state)) { packet[2] = 0x2B; } else { packet[2] = 0x2D; }
            packet[3] = 0x2F;
            packet[4] = 0x2F;

            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write(packet);
            // The reply content is ignored; only its length is checked, and a short read counts as
            // failure.
            int realRead = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read(read, 0, 5);
            if (realRead != 5) throw new WebDocument();
            Thread.sleep(safe_delay);
        }
        catch(Exception ex) { throw new WebDocument(); }
    }

    @Override
    void WriteAllIos(ioGroup iogroup) throws WebDocument
    {
        try
        {
            int safe_delay = Integer.parseInt(ParameterUtils.findValue(getHiddenSettings(), "SafeDelay").toString());

            byte[] packet = new byte[5];
            byte[] read = new byte[5];

            // The leading byte marks a whole-board write, and bytes 1 and 2 start at zero because
            // each IO's bit is set into them below.
            packet[0] = 0x78;
            packet[1] = 0x0;
            packet[2] = 0x0;
            packet[3] = 0x2F;
            packet[4] = 0x2F;

            for ( int i = 0; i < iogroup.getIo().size(); i++)
            {
                // States must parse as integers; a null or non-numeric state aborts the write with
                // WebDocument before anything is sent.
                int value = Integer.parseInt(iogroup.getIo().get(i).getState());
                // IO i goes to byte 1 + i/8, most significant bit first: i=0 gives byte 1,
                // position 7, and i=9 gives byte 2, position 7-1=6. The updated byte is stored
                // back into that same slot.
                packet[1+(i/8)] = (byte) OfflineDocument._checkDevice(packet[1+(i/8)], 7-i%8, value);
            }

            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write(packet);
            int realRead = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read(read, 0, 5);
            if (realRead != 5) throw new WebDocument();
            Thread.sleep(safe_delay);
        }
        catch(Exception ex) { throw new WebDocument(); }
    }

    @Override
    void ReadSingleIo(io in_io) throws WebDocument
    {
        try
        {
            int safe_delay = Integer.parseInt(ParameterUtils.findValue(getHiddenSettings(), "SafeDelay").toString());

            byte[] packet = new byte[5];
            byte[] read = new byte[2];
            // The same query packet is sent for single and group reads; the board answers with two
            // status bytes.
            packet[0] = 0x61;
            packet[1] = 0x73;
            packet[2] = 0x6B;
            packet[3] = 0x2F;
            packet[4] = 0x2F;

            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write(packet);
            int realRead = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read(read, 0, 2);
            if (realRead != 2) throw new WebDocument();
            // The two bytes are joined big-endian and masked so that sign extension cannot leak
            // in: bytes 0x01 and 0x80 give 0x0180 = 384.
            int res = ((read[0] << 8) & 0xff00) + (read[1] & 0xff);
            // Command n maps to position 15-n, so command 0 reads the top bit of the 16-bit word,
            // matching the MSB-first order used for writes.
            in_io.setValue(String.valueOf(OfflineDocument._checkDevice(res, 15-Integer.parseInt(in_io.getCommand()))));
            Thread.sleep(safe_delay);
        }
        catch(Exception ex) {  throw new WebDocument(); }
    }

    @Override
    void ReadAllIos(ioGroup iogroup) throws WebDocument
    {
        try
        {
            int safe_delay = Integer.parseInt(ParameterUtils.findValue(getHiddenSettings(), "SafeDelay").toString());

            byte[] packet = new byte[5];
            byte[] read = new byte[2];
            packet[0] = 0x61;
            packet[1] = 0x73;
            packet[2] = 0x6B;
            packet[3] = 0x2F;
            packet[4] = 0x2F;

            MainApp.deviceConnections.get(myID).getfTDeviceHelper().write(packet);
            int realRead = MainApp.deviceConnections.get(myID).getfTDeviceHelper().read(read, 0, 2);
            System.out.print(read[0]);
            System.out.println(read[1]);
            if (realRead != 2) throw new WebDocument();
            int res = ((read[0] << 8) & 0xff00) + (read[1] & 0xff);
            for ( int i = 0; i < iogroup.getIo().size(); i++)
            {
                // The last IO in the group reads position 0 and the first reads position size-1;
                // with 16 IOs, i=0 uses position 15.
                iogroup.getIo().get(i).setValue(String.valueOf(OfflineDocument._checkDevice(res, iogroup.getIo().size()-i-1)));
            }
            Thread.sleep(safe_delay);
        }
        catch(Exception ex) {  throw new WebDocument(); }
    }

    @Override
    public void Configure() {}

    @Override
    void GetSingleConfParameter(Parameter in_par) throws WebDocument { throw new UnsupportedOperationException("Not supported yet."); }

    @Override
    void GetTableConfParameters(Parameter in_param, boolean rowMode) throws WebDocument { throw new UnsupportedOperationException("Not supported yet."); }

    @Override
    void SetSingleConfParameter(Parameter in_par) throws WebDocument { throw new UnsupportedOperationException("Not supported yet."); }

    @Override
    void SetTableConfParameters(Parameter in_param) throws WebDocument { throw new UnsupportedOperationException("Not supported yet."); }

    @Override
    void ReadIOGroup(ioGroup group) throws WebDocument { throw new UnsupportedOperationException("Not supported yet."); }

    @Override
    void ProcessConfParams(ArrayList<Parameter> params, ParametersRequestType rt) throws WebDocument { throw new UnsupportedOperationException("Not supported yet."); }

    @Override
    public void Reboot() throws WebDocument { throw new UnsupportedOperationException("Not supported yet."); }
}
