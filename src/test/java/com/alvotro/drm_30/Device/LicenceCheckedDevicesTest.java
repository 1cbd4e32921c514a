package com.alvotro.drm_30.Device;

import com.adventnet.snmp.beans.SnmpTarget;
import com.alvotro.drm_30.Controllers.MainWindowController;
import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.ParametersRequestType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.ProgramRunner;
import com.alvotro.drm_30.Security2.DeviceRefusedException;
import com.alvotro.drm_30.Security7.HttpHelper;
import com.alvotro.libs.alvotroHID.Devices.hidDevMCP2200;
import com.alvotro.libs.alvotroHID.Enums.Libraries;
import standins.HttpDevice;
import standins.SnmpAgent;

import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SNMP, DAEnetIP3 and MCP2200 check the device against the maker's licence server in Connect(); the stand-in
 * com.alvotro.sec always refuses. Connect ends refused, and behind the check each type's read and write methods
 * still work against its stand-in (the helper set up as Connect sets it up, minus the check).
 * The SnmpAgent and HttpDevice stand-ins have no stop: they run on free ports until the test JVM ends.
 */
class LicenceCheckedDevicesTest {

    @Test
    void connectFromTheProgramEndsInTheRefusalDialogAndTheDeviceStaysDisconnected() throws Exception {
        MainWindowController main = ProgramRunner.start();
        int port = snmpAgent();
        int before = ProgramRunner.onFx(() -> main.devListView.getItems().size());
        ProgramRunner.onFx(() -> {
            main.ComboDevList.getSelectionModel().select(template(DeviceType.device_SNMP));
            main.ComboDevList.getParent().lookupAll(".button").stream().map(n -> (Button) n)
                    .filter(b -> "Add".equals(b.getText())).findFirst().get().fire();
            return null;
        });
        ProgramRunner.waitFor(() -> main.devListView.getItems().size() == before + 1, 20000);
        Device dev = main.devListView.getItems().get(before);
        ProgramRunner.waitFor(() -> main.devListView.getSelectionModel().getSelectedItem() == dev, 10000);

        // the user sets the stand-in's port and presses Connect
        ProgramRunner.onFx(() -> {
            main.btnOpen.getScene().getRoot().lookupAll(".text-field").stream().map(n -> (TextField) n)
                    .filter(t -> "16161".equals(t.getText())).findFirst().get().setText(String.valueOf(port));
            main.btnOpen.fire();
            return null;
        });
        ProgramRunner.waitFor(() -> errorDialog("There is not connection with XYZ database") != null, 30000);
        ProgramRunner.waitFor(() -> dev.getConnectionStatus() == ConnectionStates.DISCONNECTED, 10000);
        Thread.sleep(2500);
        assertEquals(ConnectionStates.DISCONNECTED, dev.getConnectionStatus());
        assertEquals(String.valueOf(port), ParameterUtils.findValue(dev.getConnSettings(), "Port").toString());
        ProgramRunner.onFx(() -> {
            ((Button) findDialog("There is not connection with XYZ database").lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    @Test
    void snmpRefusedAtConnectReadsAndWritesTheAgentBehindTheCheck() throws Exception {
        int port = snmpAgent();
        Device dev = device(DeviceType.device_SNMP, "Port", String.valueOf(port));
        String prefix = hidden(dev, "SNMPPreffix");
        assertTrue(assertThrows(DeviceRefusedException.class, dev::Connect).getMessage().contains("XYZ database"));

        MainApp.deviceConnections.get(dev.getMyID()).setSnmpHelper(new com.alvotro.drm_30.Security7.SnmpHelper(dev, prefix, "127.0.0.1", port, "private", "3", "2000"));
        ioGroup relays = dev.getIoPorts().get(IoType.DigitalOutput);
        dev.WriteSingleIo(relays.getIo().get(2), "1", IoType.DigitalOutput);
        assertEquals("1", snmp(port, prefix + ".2.3.0", null));
        states(relays, "1", "0", "1", "0", "1", "0", "1", "0");
        dev.WriteAllIos(relays);
        assertEquals("85", snmp(port, prefix + ".2.0.0", null));

        snmp(port, prefix + ".2.8.0", "1");
        dev.ReadAllIos(relays);
        assertEquals("1,0,1,0,1,0,1,1", values(relays));
        snmp(port, prefix + ".3.2.0", "1");
        dev.ReadSingleIo(dev.getIoPorts().get(IoType.DigitalInput).getIo().get(1));
        assertEquals("1", dev.getIoPorts().get(IoType.DigitalInput).getIo().get(1).getValue());

        ArrayList<Parameter> general = dev.getConfParameters().get(0).getParams();
        dev.SetSingleConfParameter(ParameterUtils.findParameter(general, "DeviceName").setValue("Hall"));
        assertEquals("Hall", snmp(port, prefix + ".1.1.0", null));
        dev.GetSingleConfParameter(ParameterUtils.findParameter(general, "MACAddress"));
        assertEquals("02:00:00:00:00:02", ParameterUtils.findValue(general, "MACAddress"));
    }

    @Test
    void daenetip3RefusedAtConnectReadsAndWritesTheModuleBehindTheCheck() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpDevice.main(new String[]{String.valueOf(port), "admin"});
        Device dev = device(DeviceType.device_DAEnetIP3, "Port", String.valueOf(port));
        assertTrue(assertThrows(DeviceRefusedException.class, dev::Connect).getMessage().contains("DAE database"));

        MainApp.deviceConnections.get(dev.getMyID()).setHttpHelper(new HttpHelper(dev, "127.0.0.1", String.valueOf(port), "admin", "2000", "3"));
        ioGroup outputs = dev.getIoPorts().get(IoType.DigitalOutput);
        outputs.getIo().get(1).setState("1", true);
        dev.WriteSingleIo(outputs.getIo().get(1), "1", IoType.DigitalOutput);
        assertEquals("DO2=1;", command(port, "DO2=?&"));
        states(outputs, "1", "0", "1", "0", "1", "0", "1", "1");
        dev.WriteAllIos(outputs);
        assertEquals("DOA=00D5;", command(port, "DOA=?&"));

        command(port, "DI3=1&AI2=512&");
        dev.ReadAllIos(dev.getIoPorts().get(IoType.DigitalInput));
        assertEquals("0,0,1,0", values(dev.getIoPorts().get(IoType.DigitalInput)));
        dev.ReadSingleIo(dev.getIoPorts().get(IoType.AnalogInput).getIo().get(1));
        assertEquals("512", dev.getIoPorts().get(IoType.AnalogInput).getIo().get(1).getValue());
        // a value sent with its units in brackets
        io ai1 = dev.getIoPorts().get(IoType.AnalogInput).getIo().get(0);
        command(port, "AI1=20%5BmV%5D&");
        dev.ReadSingleIo(ai1);
        assertEquals("20 mV", ai1.getValue() + " " + ai1.getUnits_HW());
        command(port, "AI1=21%5BV%5D&");
        dev.ReadAllIos(dev.getIoPorts().get(IoType.AnalogInput));
        assertEquals("21 V", ai1.getValue() + " " + ai1.getUnits_HW());

        // configuration as Device.WriteConfParameters / ReadConfParameters run it
        ArrayList<Parameter> general = dev.getConfParameters().get(0).getParams();
        // the module is sent values unencoded (a space cuts the request), so the template refuses spaces
        assertFalse(ParameterUtils.findParameter(general, "DeviceName").setValue("Hall 1").isValid());
        ParameterUtils.findParameter(general, "DeviceName").setValue("Hall_1");
        ParameterUtils.findParameter(general, "Location").setValue("Roof");
        for (Parameter p : general) {
            dev.SetSingleConfParameter(p);
        }
        dev.ProcessConfParams(general, ParametersRequestType.Write);
        assertEquals("DN=Hall_1;LOC=Roof;", command(port, "DN=?&LOC=?&"));
        command(port, "LOC=Cellar&");
        for (Parameter p : general) {
            dev.GetSingleConfParameter(p);
        }
        dev.ProcessConfParams(general, ParametersRequestType.Read);
        assertEquals("Cellar", ParameterUtils.findValue(general, "Location"));
    }

    @Test
    void mcp2200RefusedAtConnectReadsAndWritesTheChipBehindTheCheck() throws Exception {
        Device dev = device(DeviceType.device_MCP2200, "Serial_ID", "0000000001");
        assertTrue(assertThrows(DeviceRefusedException.class, dev::Connect).getMessage().contains("NO_DB_CONNECTION"));

        hidDevMCP2200 hid = new hidDevMCP2200(Libraries.valueOf(ParameterUtils.findValue(MainApp.appSettings, "hid_lib").toString()), 1000);
        hid.openBySerialNumber("0000000001");
        hid.WriteIODirections((byte) 0xF0);
        MainApp.deviceConnections.get(dev.getMyID()).setMcp2200Helper(hid);
        hidDevMCP2200 chip = new hidDevMCP2200();
        chip.openBySerialNumber("0000000001");
        chip.WreiteOutputs((byte) 0);

        ioGroup outputs = dev.getIoPorts().get(IoType.DigitalOutput);
        outputs.getIo().get(2).setState("1", true);
        dev.WriteSingleIo(outputs.getIo().get(2), "1", IoType.DigitalOutput);
        assertEquals(0b0100, chip.ReadInputsOutputs());
        states(outputs, "1", "1", "0", "1");
        dev.WriteAllIos(outputs);
        assertEquals(0b1011, chip.ReadInputsOutputs());

        chip.WreiteOutputs((byte) 0b0110);
        dev.ReadAllIos(outputs);
        assertEquals("0,1,1,0", values(outputs));
        chip.close();
    }

    //<editor-fold defaultstate="collapsed" desc="helpers">
    static int template(DeviceType type) {
        for (int i = 0; i < MainApp.deviceTemplates.size(); i++) {
            if (MainApp.deviceTemplates.get(i).getType() == type) {
                return i;
            }
        }
        throw new AssertionError("no template of " + type);
    }

    // a device made from the type's template as the program's Add makes it (not started)
    static Device device(DeviceType type, String setting, String value) throws Exception {
        ProgramRunner.start();
        Device dev = ProgramRunner.onFx(() -> MainApp.deviceTemplates.get(template(type)).copy());
        dev.updateID();
        dev.addDefaultProperties();
        ParameterUtils.findParameter(dev.getConnSettings(), setting).setValue(value);
        return dev;
    }

    static String hidden(Device dev, String tag) {
        return ParameterUtils.findValue(dev.getHiddenSettings(), tag).toString();
    }

    static void states(ioGroup group, String... states) {
        for (int i = 0; i < states.length; i++) {
            group.getIo().get(i).setState(states[i], true);
        }
    }

    static String values(ioGroup group) {
        ArrayList<String> res = new ArrayList<>();
        for (io i : group.getIo()) {
            res.add(i.getValue());
        }
        return String.join(",", res);
    }

    static int snmpAgent() throws Exception {
        int port;
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        Thread agent = new Thread(() -> {
            try {
                SnmpAgent.main(new String[]{String.valueOf(port), "private"});
            } catch (Exception ignored) {
            }
        });
        agent.setDaemon(true);
        agent.start();
        ProgramRunner.waitFor(() -> snmp(port, "1.3.6.1.4.1.99999.1.3.0", null) != null, 10000);
        return port;
    }

    // what the stand-in agent holds (GET), or sets an INTEGER there (SET)
    static String snmp(int port, String oid, String setInteger) {
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost("127.0.0.1");
        target.setTargetPort(port);
        target.setCommunity("private");
        target.setTimeoutInMilliSec(1000);
        target.setObjectID(oid);
        return setInteger == null ? target.snmpGet() : target.snmpSet(setInteger, (byte) 2);
    }

    static String command(int port, String query) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/command.html?P=admin&" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // the showing error dialog whose text holds text, or null (looked up on the FX thread)
    static DialogPane errorDialog(String text) {
        try {
            return ProgramRunner.onFx(() -> findDialog(text));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static DialogPane findDialog(String text) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                DialogPane pane = (DialogPane) w.getScene().getRoot();
                if (pane.getContentText() != null && pane.getContentText().contains(text)) {
                    return pane;
                }
            }
        }
        return null;
    }
    //</editor-fold>
}
