/*
 * Drives a device over MQTT with a request/reply pattern. Each command is published as
 * "MQTT_COMMAND?<cmd>;" through the connection's MqttHelper, and the reply on the subscribed write
 * topic lands in the shared reply and isReady fields that publish polls. Connect must run first:
 * it builds the helpers, installs status callbacks, subscribes for replies and optionally for
 * notifications, then sends GETSTATUS. Reads send GETSTATUS and pull values out of the latest
 * reply with the HTTP helper's extractTagValue, keyed by the "::"-separated parts of each command
 * string. Writes build command strings from the IO's commands and state.
 */
package com.alvotro.drm_30.Device;

import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.GarrageDoorStates;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.ParametersRequestType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Notifications.mqttNotification;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Security2.DeviceRefusedException;
import com.alvotro.drm_30.Security2.WebDocument;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.alvotro.drm_30.Security7.MqttHelper;
import com.alvotro.drm_30.Security7.HttpHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;

import javafx.application.Platform;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class Mqtt_device extends Device {

/**
 * Latest reply payload, decoded as UTF-8 by the write-topic listener set up in Connect. It is null
 * from the start of each publish attempt until a reply arrives, and GetSingleConfParameter and
 * ReadIOGroup parse whatever it holds.
 */
String reply;
/**
 * Set true by the reply listener and cleared by publish before each send; the wait loop in publish
 * ends as soon as it turns true.
 */
boolean isReady;


    /**
     * An interrupt only cuts this pause short, and the caller carries on as if the full time had
     * passed.
     */
    private void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // Thread interrupted, what to do?
        }
    }
    
    /**
     * Makes up to Retries attempts, each waiting ReadTimeout ticks of about 1 ms. With Retries 3
     * and ReadTimeout 500 it waits roughly 1500 ms in total before throwing WebDocument. If
     * Retries is 0 it throws at once. A failed send is caught, so that attempt still waits and
     * counts as a retry.
     */
    private void publish(String command) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        int retries = Integer.parseInt(ParameterUtils.findValue(getConnSettings(), "Retries").toString());
        for (int i = 0; i < retries; i++) {
            // Re-read on every attempt so each retry gets the full timeout again.
            int counter = Integer.parseInt(ParameterUtils.findValue(getConnSettings(), "ReadTimeout").toString());
            try {
                // Cleared before sending so a reply left over from an earlier command is not taken
                // as the answer to this one.
                isReady = false;
                reply = null;

                MainApp.deviceConnections.get(myID).getMqttHelper().sendMessage(command);


            } catch (Exception e) {
            }
            // Wait for the reply listener to set isReady, one millisecond per tick
            while (!isReady && counter > 0) {

                    // Checked on every tick so a disconnect ends the wait with the
                    // Security2.Device exception instead of running out the timeout.
                    if (isDisconnect()) {
                        throw new com.alvotro.drm_30.Security2.Device();
                    }
                    sleep(1);
                counter--;
            }
            if (reply != null) {
                return;
            } else {
                // Reports the attempt number counted from 1, so a second failed attempt reports
                // "2".
                updateRetryStatus(String.valueOf(i + 1));
            }
        }
        throw new WebDocument();
    }

    public Mqtt_device() {
        this.setType(DeviceType.device_mqtt);

    }
    

    @Override
    public Device copy() {
        // Copies by serializing to JSON and reading it back with gson, so the copy carries only
        // the fields gson writes.
        return gson.fromJson(gson.toJson(this, Mqtt_device.class), Mqtt_device.class);
    }

    @Override
    public void Connect() throws WebDocument, DeviceRefusedException {
    	// The HTTP helper is built with all-null arguments, and this class uses it only to call
    	// extractTagValue on MQTT replies.
    	MainApp.deviceConnections.get(myID).setHttpHelper(new HttpHelper(null, null, null,null, null, null));
        
        final String IP = ParameterUtils.findValue(getConnSettings(), "IP").toString();
        final String Port = ParameterUtils.findValue(getConnSettings(), "Port").toString();
        
        try {
            MainApp.deviceConnections.get(myID).setMqttHelper(new MqttHelper("tcp://"+IP+":"+Port, "", new MemoryPersistence(), ParameterUtils.findValue(getConnSettings(), "MAC").toString(), ParameterUtils.findValue(getConnSettings(), "UserName").toString(), ParameterUtils.findValue(getConnSettings(), "Password").toString(), ParameterUtils.findValue(getConnSettings(), "ReadTimeout").toString()));
            MainApp.deviceConnections.get(myID).getMqttHelper().getClient().setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    updateConnectionStatus(ConnectionStates.CONNECTED);
                }

                @Override
                public void connectionLost(Throwable cause) {
                    // A lost connection is shown as CONNECTING along with an error message that
                    // names the address.
                    updateConnectionStatus(ConnectionStates.CONNECTING);
                    updateErrorStatus("Connection to "+IP+":"+Port+" lost!");
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    // Any arrived or delivered message refreshes last-seen with the value of
                    // OfflineDocument._CanWeUseIt().
                    updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    updateLastSeenStatus(OfflineDocument._CanWeUseIt());
                }
            });
            // Command replies come back on the helper's write topic, and this listener is what
            // sets reply and isReady for publish.
            MainApp.deviceConnections.get(myID).getMqttHelper().getClient().subscribe(MainApp.deviceConnections.get(myID).getMqttHelper().getWriteTopic(), new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    reply = new String(message.getPayload(), Charset.forName("UTF-8"));
                    isReady = true;
                }

            });
            // Subscribe to notifications, if enabled for this device
            if (Boolean.parseBoolean(ParameterUtils.findValue(getConnSettings(), "EnableNotificationsForThisDevice").toString())) {
                // Notifications use a separate client and topic. Each one is added to
                // MainApp.notifications on the JavaFX thread through Platform.runLater, but only
                // if notificationsEnabled is true when it arrives.
                MainApp.deviceConnections.get(myID).getMqttHelper().getNotificationClient().subscribe(MainApp.deviceConnections.get(myID).getMqttHelper().getNotificationTopic(), new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        //New notification
                    if (MainApp.notificationsEnabled.getValue())  Platform.runLater(() -> MainApp.notifications.add(new mqttNotification(getDevice(), message)));
                    	
                    }
                });
            }
        } catch (Exception ex) {
            // Any failure while creating the helper, setting the callback or subscribing is
            // reported as a WebDocument that names the address.
            throw new WebDocument("Couldn't connect to "+IP+":"+Port);
        }
        
        try {
            // The first GETSTATUS both fills reply and shows that the device answers. A timeout or
            // a disconnect here surfaces as a plain WebDocument.
            publish("MQTT_COMMAND?"+"GETSTATUS"+";");
        } catch (Exception ex) {
            throw new WebDocument();
        }
    }

    @Override
    public void Disconnect() throws WebDocument {
        try {
            // Unsubscribes both topics before disconnecting both clients. The first exception
            // skips the remaining steps.
            MainApp.deviceConnections.get(myID).getMqttHelper().getClient().unsubscribe(MainApp.deviceConnections.get(myID).getMqttHelper().getWriteTopic());
            MainApp.deviceConnections.get(myID).getMqttHelper().getNotificationClient().unsubscribe(MainApp.deviceConnections.get(myID).getMqttHelper().getNotificationTopic());
            MainApp.deviceConnections.get(myID).getMqttHelper().getClient().disconnect();
            MainApp.deviceConnections.get(myID).getMqttHelper().getNotificationClient().disconnect();
        } catch (Exception ex) {
            //No connection established, do nothing
        }
    }
    
    @Override
    void WriteSingleIo(io in_io, String state, IoType type) throws WebDocument, com.alvotro.drm_30.Security2.Device {
    // The state is compared case-insensitively with the GarrageDoorStates names, and the door
    // actions pause 100 ms before sending.
    if (state.equalsIgnoreCase(GarrageDoorStates.OPEN.toString())) {
        sleep(100);
        publish("MQTT_COMMAND?"+in_io.getCommandForOpen()+";");
    } else if (state.equalsIgnoreCase(GarrageDoorStates.CLOSE.toString())) {
        sleep(100);
        publish("MQTT_COMMAND?"+in_io.getCommandForClose()+";");
    } else if (state.equalsIgnoreCase(GarrageDoorStates.STOP.toString())) {
        sleep(100);
        publish("MQTT_COMMAND?"+in_io.getCommandForStop()+";");
    } else {
        // Any other state uses the third "::" field of the IO command. For example, command
        // "a::b::RELAY1" with state "1" sends "MQTT_COMMAND?RELAY1=1;".
        publish("MQTT_COMMAND?"+in_io.getCommand().split("::")[2]+"="+ String.valueOf(state)+";");
    }
    }
    
    @Override
    void WriteAllIos(ioGroup iogroup) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        int NoCommands, pos, state;
        //Each command covers an equal share of the group's IOs, whose states are sent as a bitmask.
        if (iogroup.getCommandsForAll() != null && !iogroup.getCommandsForAll().isEmpty()) {

                // Each group command covers size/NoCommands consecutive IOs through integer
                // division. With 8 IOs and 2 commands, IOs 0-3 go to the first command and IOs 4-7
                // to the second. If the size is not a multiple of NoCommands, the trailing IOs are
                // not sent.
                NoCommands = iogroup.getCommandsForAll().size();

                pos = 0;
                for (int i = 0; i < NoCommands; i++) {
                    state = 0;
                    for (int j = 0; j < iogroup.getIo().size()/NoCommands; j++) {
                        if (iogroup.getIo().get(pos + j).getState().equalsIgnoreCase("1")) {
                            // Bit j is set when IO pos+j has state "1", so states 1,0,1,1 give
                            // 1+4+8 = 13. The compound assignment casts the double from Math.pow
                            // back to int.
                            state+= Math.pow(2, j);
                        }
                        
                    }
                    pos+= iogroup.getIo().size()/NoCommands;
                    try {
                        publish("MQTT_COMMAND?"+iogroup.getCommandsForAll().get(i)+"="+ String.valueOf(state)+";");
                    } catch (Exception ex) {
                        // Every failure from publish, including a disconnect, is rethrown as a
                        // plain WebDocument.
                        throw new WebDocument();
                    }
            }
        } else {
            // Without group commands, each IO is sent on its own with its own state, so door
            // states and plain values both go through WriteSingleIo.
            for (int i = 0; i < iogroup.getIo().size(); i++) {
                WriteSingleIo(iogroup.getIo().get(i), iogroup.getIo().get(i).getState(), iogroup.getType());
            }
        }
    }

    @Override
    void ReadSingleIo(io in_io) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        // Only refreshes reply with GETSTATUS and does not parse anything into in_io.
        publish("MQTT_COMMAND?"+"GETSTATUS"+";");
    }

    @Override
    void ReadAllIos(ioGroup iogroup) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void GetSingleConfParameter(Parameter in_par) throws WebDocument {
        // Sends nothing and parses the last stored reply. The first "::" part of the command is
        // the tag and the second is the name, so the result depends on an earlier publish.
        String res = MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, in_par.getCommand().split("::")[0], in_par.getCommand().split("::")[1]);
        in_par.setValue(res);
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
    void ReadIOGroup(final ioGroup group) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        try {
            // One GETSTATUS serves the whole group, and every IO field is then extracted from that
            // same reply.
            publish("MQTT_COMMAND?"+"GETSTATUS"+";");
            String iogr;

            if (group != null && group.getIo() != null && group.getIo().size() > 0) {
                for (int i = 0; i < group.getIo().size(); i++) {
                    // The first "::" part of the IO's main command is the tag for all of its
                    // fields, and each optional command supplies only its second part as the name.
                    iogr = group.getIo().get(i).getCommand().split("::")[0];
                    if (group.getIo().get(i).getCommand() != null) {
                        group.getIo().get(i).setValue(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommand().split("::")[1]));
                    }
                    if (group.getIo().get(i).getCommandForCounter() != null) {
                        group.getIo().get(i).setCounter(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommandForCounter().split("::")[1]));
                    }
                    if (group.getIo().get(i).getCommandForDescription() != null) {
                        group.getIo().get(i).setDescription_HW(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommandForDescription().split("::")[1]));
                    }
                    if (group.getIo().get(i).getCommandClosingTime() != null) {
                        group.getIo().get(i).setClosingTime(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommandClosingTime().split("::")[1]));
                    }
                    if (group.getIo().get(i).getCommandOpeningTime() != null) {
                        group.getIo().get(i).setOpeningTime(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommandOpeningTime().split("::")[1]));
                    }
                    if (group.getIo().get(i).getCommandForLastOpened() != null) {
                        group.getIo().get(i).setLastOpened(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommandForLastOpened().split("::")[1]));
                    }
                    if (group.getIo().get(i).getCommandForLastClosed() != null) {
                        group.getIo().get(i).setLastClosed(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommandForLastClosed().split("::")[1]));
                    }
                    if (group.getIo().get(i).getCommandForValueHwScaled() != null) {
                        group.getIo().get(i).setValue_HW_SCALED(MainApp.deviceConnections.get(myID).getHttpHelper().extractTagValue(reply, iogr, group.getIo().get(i).getCommandForValueHwScaled().split("::")[1]));
                    }

                }
            }
        } catch (WebDocument ex) {
            // Only WebDocument is caught here, and it is rethrown fresh; the Security2.Device
            // disconnect exception passes through unchanged.
            throw new WebDocument();
        }

    }

    @Override
    void ProcessConfParams(ArrayList<Parameter> params, ParametersRequestType requestType) throws WebDocument {
    }

    @Override
    public void Reboot() throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void Configure() {
    }

}
