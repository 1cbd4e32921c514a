package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.NotificationType;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Models.AlvotroFileChooser;
import com.alvotro.drm_30.Notifications.AlvotroNotification;
import com.alvotro.drm_30.Notifications.trapNotification;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.ProgramRunner;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import eu.hansolo.enzo.notification.Notification;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** SNMP traps and MQTT notifications reach the notifications table; its export and import. */
class NotificationsTest {

    /** Starts the program and has its trap receiver listen on a free port (trapServerPort, then Receive off and on). */
    private static NotificationsWindowController receiverOnFreePort() throws Exception {
        MainWindowController main = ProgramRunner.start();
        ProgramRunner.waitFor(() -> main.notificationWindow != null, 10000);
        NotificationsWindowController nw = main.notificationWindow;
        int port;
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        ParameterUtils.findParameter(MainApp.appSettings, "trapServerPort").setValue(String.valueOf(port));
        ProgramRunner.onFx(() -> {
            if (nw.enableNotifications.isSelected()) {
                nw.enableNotifications.fire();
            }
            nw.enableNotifications.fire();
            return null;
        });
        return nw;
    }

    private static void sendTrap(String text) throws Exception {
        int port = Integer.parseInt(ParameterUtils.findValue(MainApp.appSettings, "trapServerPort").toString());
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
            CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
            target.setVersion(SnmpConstants.version2c);
            PDU pdu = new PDU();
            pdu.setType(PDU.TRAP);
            pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(100)));
            pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.99999.0.1")));
            pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.99999.1.1"), new OctetString(text)));
            snmp.send(pdu, target);
        }
    }

    private static AlvotroNotification find(NotificationType type, String text) {
        for (AlvotroNotification n : new ArrayList<>(MainApp.notifications)) {
            if (n.getType() == type && n.getTopic().contains(text)) {
                return n;
            }
        }
        return null;
    }

    /** Waits for the code's own alert (showAndWait), closes it with its first button and returns its text. */
    private static String closeAlert() throws Exception {
        DialogPane[] pane = new DialogPane[1];
        ProgramRunner.waitFor(() -> {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane
                        && ((DialogPane) w.getScene().getRoot()).getContentText() != null
                        && !((DialogPane) w.getScene().getRoot()).getContentText().startsWith("Adding")) {
                    pane[0] = (DialogPane) w.getScene().getRoot();
                    return true;
                }
            }
            return false;
        }, 10000);
        return ProgramRunner.onFx(() -> {
            ((Button) pane[0].lookupButton(pane[0].getButtonTypes().get(0))).fire();
            return pane[0].getContentText();
        });
    }

    /** Gives the export/import handlers this file instead of the file dialog, presses the button, returns the alert text. */
    private static String pressWithFile(Button button, File file) throws Exception {
        AlvotroFileChooser chooser = MainApp.fileChooser;
        MainWindowDriver.chooseFile(file);
        try {
            Platform.runLater(button::fire);
            return closeAlert();
        } finally {
            MainApp.fileChooser = chooser;
        }
    }

    /** records, for each change of the notifications list, whether it was made on the JavaFX thread */
    private static List<Boolean> changesOnFxThread() throws Exception {
        List<Boolean> onFx = new java.util.concurrent.CopyOnWriteArrayList<>();
        ProgramRunner.onFx(() -> {
            MainApp.notifications.addListener((ListChangeListener<AlvotroNotification>) c -> onFx.add(Platform.isFxApplicationThread()));
            return null;
        });
        return onFx;
    }

    @Test
    void aTrapSentToTheTrapServerPortAppearsInTheTable() throws Exception {
        NotificationsWindowController nw = receiverOnFreePort();
        List<Boolean> onFx = changesOnFxThread();
        sendTrap("trap to table");

        ProgramRunner.waitFor(() -> find(NotificationType.TRAP, "trap to table") != null, 10000);
        assertTrue(onFx.contains(true) && !onFx.contains(false), onFx.toString());
        AlvotroNotification n = find(NotificationType.TRAP, "trap to table");
        assertEquals("127.0.0.1", n.getSender());
        assertTrue(n.getMessage().contains("Value = trap to table"), n.getMessage());
        assertNotNull(n.getDate());
        ProgramRunner.waitFor(() -> nw.notificationsTable.getItems().contains(n), 5000);
    }

    @Test
    void noTrapArrivesOnceReceivingIsSwitchedOff() throws Exception {
        NotificationsWindowController nw = receiverOnFreePort();
        ProgramRunner.onFx(() -> {
            nw.enableNotifications.fire();
            return null;
        });
        try {
            sendTrap("after switching off");
            Thread.sleep(1500);
            assertNull(find(NotificationType.TRAP, "after switching off"));
        } finally {
            ProgramRunner.onFx(() -> {
                nw.enableNotifications.fire();
                return null;
            });
        }
    }

    @Test
    void aTrapPopsUpOnlyWhenTrapPopUpsAreEnabled() throws Exception {
        receiverOnFreePort();
        List<String> shown = new java.util.concurrent.CopyOnWriteArrayList<>();
        Notification.Notifier.INSTANCE.setOnShowNotification(e -> shown.add(e.NOTIFICATION.MESSAGE));
        try {
            ParameterUtils.findParameter(MainApp.appSettings, "enableSNMPTrapNotifications").setValue("true");
            sendTrap("popup on");
            ProgramRunner.waitFor(() -> shown.stream().anyMatch(m -> m.contains("popup on")), 10000);

            ParameterUtils.findParameter(MainApp.appSettings, "enableSNMPTrapNotifications").setValue("false");
            sendTrap("popup off");
            ProgramRunner.waitFor(() -> find(NotificationType.TRAP, "popup off") != null && find(NotificationType.TRAP, "popup off").isNotify(), 10000);
            Thread.sleep(500);
            assertFalse(shown.stream().anyMatch(m -> m.contains("popup off")));
        } finally {
            ParameterUtils.findParameter(MainApp.appSettings, "enableSNMPTrapNotifications").setValue("false");
            Notification.Notifier.INSTANCE.setOnShowNotification(null);
        }
    }

    @Test
    void anMqttNotificationFromTheDeviceAppearsInTheTable() throws Exception {
        String mosquitto = Stream.concat(Stream.of(System.getenv("PATH").split(File.pathSeparator)), Stream.of("/usr/sbin"))
                .map(d -> new File(d, "mosquitto")).filter(File::canExecute).map(File::getPath).findFirst().orElse(null);
        assumeTrue(mosquitto != null, "needs Debian's mosquitto (package mosquitto)");
        MainWindowController main = ProgramRunner.start();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process broker = new ProcessBuilder(mosquitto, "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Device dev = null;
        try {
            final int p = port;
            ProgramRunner.waitFor(() -> {
                try (Socket s = new Socket("127.0.0.1", p)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }, 10000);
            standins.MqttDevice.main(new String[]{"02:00:00:00:18:01", "admin", "admin", "tcp://127.0.0.1:" + port});

            int count = main.devListView.getItems().size();
            ProgramRunner.onFx(() -> {
                for (int i = 0; i < main.ComboDevList.getItems().size(); i++) {
                    if (main.ComboDevList.getItems().get(i).getType() == DeviceType.device_mqtt) {
                        main.ComboDevList.getSelectionModel().select(i);
                    }
                }
                main.ComboDevList.getParent().getChildrenUnmodifiable().stream()
                        .filter(n -> n instanceof Button && "Add".equals(((Button) n).getText()))
                        .findFirst().map(n -> (Button) n).get().fire();
                return null;
            });
            ProgramRunner.waitFor(() -> main.devListView.getItems().size() == count + 1, 10000);
            dev = main.devListView.getItems().get(count);
            ParameterUtils.findParameter(dev.getConnSettings(), "Port").setValue(String.valueOf(port));
            ParameterUtils.findParameter(dev.getConnSettings(), "MAC").setValue("02:00:00:00:18:01");
            ParameterUtils.findParameter(dev.getConnSettings(), "EnableNotificationsForThisDevice").setValue("true");
            dev.setConnect(true);
            Device d = dev;
            ProgramRunner.waitFor(() -> d.getConnectionStatus() == ConnectionStates.CONNECTED, 15000);
            List<Boolean> onFx = changesOnFxThread();

            // a command that changes a held value: the device publishes a notification on its notifications topic
            MainApp.deviceConnections.get(dev.getMyID()).getMqttHelper().sendMessage("MQTT_COMMAND?Relay3=1;");

            ProgramRunner.waitFor(() -> find(NotificationType.MQTT, "Relay3 changed to 1") != null, 10000);
            AlvotroNotification n = find(NotificationType.MQTT, "Relay3 changed to 1");
            assertEquals("MqttDevice 02:00:00:00:18:01", n.getSender());
            assertTrue(n.getSenderDetailed().contains("MAC:02:00:00:00:18:01"), n.getSenderDetailed());
            assertTrue(onFx.contains(true) && !onFx.contains(false), onFx.toString());
        } finally {
            if (dev != null) {
                Device d = dev;
                d.setDisconnect(true);
                ProgramRunner.waitFor(() -> d.getConnectionStatus() == ConnectionStates.DISCONNECTED, 10000);
            }
            broker.destroy();
        }
    }

    @Test
    void theExportedListComesBackOnImport(@TempDir Path dir) throws Exception {
        NotificationsWindowController nw = receiverOnFreePort();
        sendTrap("exported trap");
        ProgramRunner.waitFor(() -> find(NotificationType.TRAP, "exported trap") != null, 10000);
        AlvotroNotification sent = find(NotificationType.TRAP, "exported trap");
        List<AlvotroNotification> before = new ArrayList<>(MainApp.notifications);
        File file = dir.resolve("notifications.json").toFile();

        assertEquals("File saved successfully!", pressWithFile(nw.notificationExportBtn, file));
        ProgramRunner.onFx(() -> MainApp.notifications.setAll());
        assertEquals("File imported successfully!", pressWithFile(nw.notificationImportBtn, file));

        assertEquals(before.size(), MainApp.notifications.size());
        AlvotroNotification back = find(NotificationType.TRAP, "exported trap");
        assertTrue(back instanceof trapNotification);
        assertEquals(sent.getDate(), back.getDate());
        assertEquals(sent.getSenderDetailed(), back.getSenderDetailed());
        assertEquals(sent.getMessage(), back.getMessage());
    }

    @Test
    void aFileOfAnOlderVersionIsRefused(@TempDir Path dir) throws Exception {
        NotificationsWindowController nw = receiverOnFreePort();
        File file = dir.resolve("old.json").toFile();
        Files.writeString(file.toPath(), "[{\"type\":\"TRAP\",\"date\":\"d\",\"sender\":\"old sender\",\"topic\":\"old file topic\","
                + "\"message\":\"m\",\"read\":true,\"notify\":true,\"ver\":\"2.0\"}]");
        int count = MainApp.notifications.size();

        assertEquals("File ver is 2.0, current min supported ver for files is 3.0", pressWithFile(nw.notificationImportBtn, file));
        assertEquals(count, MainApp.notifications.size());
        assertNull(find(NotificationType.TRAP, "old file topic"));
    }
}
