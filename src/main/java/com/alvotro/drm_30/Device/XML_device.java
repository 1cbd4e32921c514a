/*
 * Talks to a device over HTTP through an HttpHelper that Connect builds from the IP, port,
 * password, timeout and retry settings and stores in MainApp.deviceConnections under myID. Each
 * read fetches the full state reply with readState("") and pulls single values out with
 * extractTagValue. IO commands are "::"-separated: the first part names the tag group and the
 * second part the field. Writes send a key=value request built from the command, or one of the
 * IO's preset open, close or stop commands. Disconnect, Configure and the single and table setters
 * do nothing, and Reboot throws UnsupportedOperationException.
 */
package com.alvotro.drm_30.Device;

import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.GarrageDoorStates;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.ParametersRequestType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Security2.DeviceRefusedException;
import com.alvotro.drm_30.Security2.WebDocument;
import com.alvotro.drm_30.Security7.HttpHelper;

import java.util.ArrayList;

public class XML_device extends Device
{

    /**
     * XML_device default constructor
     */
    public XML_device()
    {
        super();
        super.setType(DeviceType.device_XML);
    }

    @Override
    public Device copy(){ return gson.fromJson(gson.toJson(this,XML_device.class),XML_device.class); }

    @Override
    public void Connect() throws WebDocument, DeviceRefusedException, com.alvotro.drm_30.Security2.Device
    {
        MainApp.deviceConnections.get(myID).setHttpHelper(new HttpHelper(this, ParameterUtils.findValue(getConnSettings(),"IP").toString(), ParameterUtils.findValue(getConnSettings(),"Port").toString(), ParameterUtils.findValue(getConnSettings(),"Password").toString(), ParameterUtils.findValue(getConnSettings(),"ReadTimeout").toString(), ParameterUtils.findValue(getConnSettings(),"Retries").toString()));
        // An empty request fetches the current state, which also proves that the address and the
        // credentials work.
        String res = MainApp.deviceConnections.get(myID).getHttpHelper().readState("", false);
        // A reply that still contains a LoginKey tag is taken to mean the password was rejected.
        if (res.contains("LoginKey")) throw  new WebDocument("Invalid Password!");
    }

    @Override
    public void Disconnect() throws WebDocument { }

    private void sleep(int in)
    {
        // An interrupt only cuts the pause short; the interrupt is swallowed and the caller goes
        // on.
        try {Thread.sleep(in);} catch (InterruptedException e) { }
    }

    @Override
    void WriteSingleIo(io in_io, String state, IoType type) throws WebDocument, com.alvotro.drm_30.Security2.Device
    {
        // The door states are matched case-insensitively in this order. Each one sends the IO's
        // own preset command after a 100 ms pause.
        if (state.equalsIgnoreCase(GarrageDoorStates.OPEN.toString()))
        {
            sleep(100);
            MainApp.deviceConnections.get(myID).getHttpHelper().readState(in_io.getCommandForOpen(), false);
        }
        else
        if (state.equalsIgnoreCase(GarrageDoorStates.CLOSE.toString()))
        {
            sleep(100);
            MainApp.deviceConnections.get(myID).getHttpHelper().readState(in_io.getCommandForClose(), false);
        }
        else
        if (state.equalsIgnoreCase(GarrageDoorStates.STOP.toString()))
        {
            sleep(100);
            MainApp.deviceConnections.get(myID).getHttpHelper().readState(in_io.getCommandForStop(), false);
        }
        else MainApp.deviceConnections.get(myID).getHttpHelper().readState(in_io.getCommand().split("::")[2] + "=" + String.valueOf(state), false);
    }

    @Override
    void WriteAllIos(ioGroup iogroup) throws WebDocument, com.alvotro.drm_30.Security2.Device
    {
        // With group commands, the IOs are split into equal consecutive chunks, one per command.
        // Without them, each IO is written on its own through WriteSingleIo.
        if (iogroup.getCommandsForAll() != null && !iogroup.getCommandsForAll().isEmpty())
        {
            int NoCommands = iogroup.getCommandsForAll().size();
            int pos = 0;
            for ( int i = 0; i < NoCommands; i++)
            {
                int state = 0;
                // Chunk size is size/NoCommands using integer division, so IOs left over past
                // NoCommands*chunk are never sent: 10 IOs with 3 commands send only the first 9.
                for ( int j = 0; j<((iogroup.getIo().size())/NoCommands); j++)
                {
                    // Within a chunk the first IO is bit 0, and only the state "1" (any case) sets
                    // a bit. States 1,0,1,1 give 1+4+8=13, so the request is "cmd=13".
                    if ( iogroup.getIo().get(pos+j).getState().equalsIgnoreCase("1")) state += Math.pow(2, j);
                }
                pos += iogroup.getIo().size()/NoCommands;
                MainApp.deviceConnections.get(myID).getHttpHelper().readState(iogroup.getCommandsForAll().get(i) + "=" + String.valueOf(state), false);
            }
        }
        else for ( int i = 0; i < iogroup.getIo().size(); i++) WriteSingleIo(iogroup.getIo().get(i), iogroup.getIo().get(i).getState(), iogroup.getType());
    }

    @Override
    void ReadSingleIo(io in_io) throws WebDocument, com.alvotro.drm_30.Security2.Device
    {
        // An IO with no command is left unchanged instead of failing on the split.
        if (in_io.getCommand() == null) return;
        // Each single read fetches the whole state again; ReadAllIos fetches it once for the whole
        // group.
        String reply = MainApp.deviceConnections.get(myID).getHttpHelper().readState("", false);
        String iogroup = in_io.getCommand().split("::")[0];
        String param = in_io.getCommand().split("::")[1];
        String val = MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply,iogroup,param);
        in_io.setValue(val);
    }

    @Override
    void ReadAllIos(ioGroup iogroup) throws WebDocument, com.alvotro.drm_30.Security2.Device
    {
        String reply = MainApp.deviceConnections.get(myID).getHttpHelper().readState("", false);
        for ( int i = 0; i < iogroup.getIo().size(); i++)
        {
            String iogr = iogroup.getIo().get(i).getCommand().split("::")[0];
            String param = iogroup.getIo().get(i).getCommand().split("::")[1];
            String val = MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, param);
            iogroup.getIo().get(i).setValue(val);
        }
    }


    @Override
    public void Configure() {}


    @Override
    void GetSingleConfParameter(Parameter in_par) throws WebDocument {  }

    @Override
    void GetTableConfParameters(Parameter in_param, boolean rowMode) throws WebDocument, com.alvotro.drm_30.Security2.Device
    {
        // Rows of table cells; each cell that has a command is filled from the one state reply
        // fetched below.
        ArrayList<ArrayList<Parameter>> in_params = in_param.getTableData();

        String reply = MainApp.deviceConnections.get(myID).getHttpHelper().readState("", false);
        for (int k = 0; k < in_params.size(); k++)
        {
            for (int f = 0; f < in_params.get(k).size(); f++)
            {
                if (in_params.get(k).get(f).getCommand() != null)
                {
                    // The empty-reply check runs only at the first cell that has a command. That
                    // cell's value is cleared and the call throws; a table with no commands never
                    // fails here.
                    if (reply == null || reply.equalsIgnoreCase(""))
                    {
                        in_params.get(k).get(f).setValue(null);
                        throw new WebDocument("Error reading parameter " + in_params.get(k).get(f).getLabel());
                    }
                    // The value is taken from the same group and field split as in the IO reads.
                    in_params.get(k).get(f).setValue(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, in_params.get(k).get(f).getCommand().split("::")[0], in_params.get(k).get(f).getCommand().split("::")[1]));
                }
            }
        }

    }

    @Override
    void SetSingleConfParameter(Parameter in_par) throws WebDocument {}

    @Override
    void SetTableConfParameters(Parameter in_param) throws WebDocument { }

    @Override
    void ReadIOGroup(ioGroup group) throws WebDocument, com.alvotro.drm_30.Security2.Device
    {
        String reply = MainApp.deviceConnections.get(myID).getHttpHelper().readState("", false);


        for ( int i = 0; i < group.getIo().size(); i++)
        {
            String iogr = group.getIo().get(i).getCommand().split("::")[0];
            group.getIo().get(i).setValue(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommand().split("::")[1]));
            // The extra fields reuse the group tag from the IO's main command and take only the
            // second part of their own command; each one is read only when its command is set.
            if (group.getIo().get(i).getCommandForDescription() != null) group.getIo().get(i).setDescription_HW(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommandForDescription().split("::")[1]));
            if (group.getIo().get(i).getCommandForCounter() != null) group.getIo().get(i).setCounter(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommandForCounter().split("::")[1]));
            if (group.getIo().get(i).getCommandClosingTime() != null) group.getIo().get(i).setClosingTime(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommandClosingTime().split("::")[1]));
            if (group.getIo().get(i).getCommandOpeningTime() != null) group.getIo().get(i).setOpeningTime(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommandOpeningTime().split("::")[1]));
            if (group.getIo().get(i).getCommandForLastOpened() != null) group.getIo().get(i).setLastOpened(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommandForLastOpened().split("::")[1]));
            if (group.getIo().get(i).getCommandForLastClosed() != null) group.getIo().get(i).setLastClosed(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommandForLastClosed().split("::")[1]));
            if (group.getIo().get(i).getCommandForValueHwScaled() != null) group.getIo().get(i).setValue_HW_SCALED(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommandForValueHwScaled().split("::")[1]));
        }
    }

    @Override
    void ProcessConfParams(ArrayList<Parameter> params, ParametersRequestType rt) throws WebDocument, com.alvotro.drm_30.Security2.Device
    {
        String iogr, val, reply;
        reply = MainApp.deviceConnections.get(myID).getHttpHelper().readState("", false);
        for ( int i = 0; i < params.size(); i++)
        {
            iogr = params.get(i).getCommand().split("::")[0];
            val = MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, params.get(i).getCommand().split("::")[1]);
            // Every parameter's value is extracted whatever rt is, but it is stored only for Read
            // requests, so other request types leave the parameters untouched.
            if (rt == ParametersRequestType.Read) params.get(i).setValue(val);
        }
    }


    @Override
    public void Reboot() throws WebDocument { throw new UnsupportedOperationException("Not supported yet."); }
}
