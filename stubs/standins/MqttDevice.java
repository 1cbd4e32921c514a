// Stands in for an MQTT relay/IO device (the device type Device/Mqtt_device talks to) behind a real MQTT broker
// (e.g. Debian's mosquitto on 127.0.0.1:1883). A plain stand-in, not a rebuild of any maker's device.
// It listens on the topics Security7/VCP_Template derives from MAC, user name and password:
//   commands  MD5(MAC upper-cased without ':' + user + "read" + password)           (the program publishes here)
//   replies   MD5(MAC upper-cased without ':' + user + "write" + password)          (the program waits here)
//   notices   MD5(MAC upper-cased without ':' + user + "notifications" + password)  (the program's notification client)
// Commands: "MQTT_COMMAND?GETSTATUS;" and "MQTT_COMMAND?Name=value;" (Name is an io command's write name, e.g. Relay1,
// AllRelays (bitmask, bit 0 = Relay1), or "Group::Param", e.g. DigitalInput1::Value to change an input by hand).
// Each command is answered on the replies topic with the current state as the XML device's XML
// (<Group>...<Param>value</Param>...</Group>, read by Security7/WiFi16_Base through the io commands
// "Group::Param::WriteName" of the MQTT template in Security7/Device.java). State is kept from what it is sent.
// Whenever a command changes a held value, one notification "<what changed>><sender>" is published on the notices
// topic (Notifications/mqttNotification takes the text before the first '>' as topic, the next part as sender).
// Usage: MqttDevice [MAC] [user] [password] [broker URL]
//   defaults: 02:00:00:00:00:01 admin admin tcp://127.0.0.1:1883 (the MQTT template's defaults)
package standins;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttDevice {

    static final String PREFIX = "MQTT_COMMAND?";
    static final int RELAYS = 8;

    // write name -> "Group::Param", in the order of the XML
    final Map<String, String> names = new LinkedHashMap<>();
    // "Group::Param" -> value
    final Map<String, String> state = new LinkedHashMap<>();

    final String mac;
    final String readTopic, writeTopic, notificationTopic;
    MqttClient client;
    // commands are handled off paho's callback thread, so that publishing from there cannot block it
    final ExecutorService worker = Executors.newSingleThreadExecutor();

    MqttDevice(String mac, String user, String password) {
        this.mac = mac;
        String id = mac.toUpperCase().replace(":", "") + user;
        readTopic = md5(id + "read" + password);
        writeTopic = md5(id + "write" + password);
        notificationTopic = md5(id + "notifications" + password);

        point("Device", "Name", null, "MQTT stand-in");
        point("Device", "MAC", null, mac);
        for (int i = 1; i <= RELAYS; i++) point("Relay" + i, "State", "Relay" + i, "0");
        for (int i = 1; i <= 4; i++) point("DigitalInput" + i, "Value", "DigitalInput" + i, "0");
        point("AnalogInput1", "Value", "AnalogInput1", "512");
        point("AnalogInput2", "Value", "AnalogInput2", "256");
        point("Temperature1", "Value", "Temperature1", "22");
        point("Temperature2", "Value", "Temperature2", "23");
    }

    void point(String group, String param, String writeName, String value) {
        String key = group + "::" + param;
        if (writeName != null) names.put(writeName, key);
        state.put(key, value);
    }

    public static void main(String[] args) throws Exception {
        String mac = args.length > 0 ? args[0] : "02:00:00:00:00:01";
        String user = args.length > 1 ? args[1] : "admin";
        String password = args.length > 2 ? args[2] : "admin";
        String broker = args.length > 3 ? args[3] : "tcp://127.0.0.1:1883";
        new MqttDevice(mac, user, password).start(broker);
    }

    void start(String broker) throws MqttException {
        client = new MqttClient(broker, "standin-" + mac.toUpperCase().replace(":", ""), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // (re)subscribe on every connection: a clean session loses the subscription when the broker restarts
                worker.submit(() -> {
                    try {
                        client.subscribe(readTopic, 1);
                    } catch (MqttException e) {
                        System.out.println("MqttDevice: subscribe failed: " + e);
                    }
                });
            }

            @Override
            public void connectionLost(Throwable cause) {
                System.out.println("MqttDevice: connection to the broker lost, reconnecting");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                String command = new String(message.getPayload(), StandardCharsets.UTF_8);
                worker.submit(() -> handle(command));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        client.connect(options);
        System.out.println("MqttDevice: MAC " + mac + " on " + broker);
        System.out.println("MqttDevice: commands on      " + readTopic);
        System.out.println("MqttDevice: replies on       " + writeTopic);
        System.out.println("MqttDevice: notifications on " + notificationTopic);
    }

    void handle(String command) {
        System.out.println("MqttDevice: <- " + command);
        String body = command.trim();
        if (body.startsWith(PREFIX)) body = body.substring(PREFIX.length());
        for (String part : body.split(";")) {
            part = part.trim();
            int eq = part.indexOf('=');
            if (part.isEmpty() || part.equalsIgnoreCase("GETSTATUS")) continue;
            if (eq < 0) {
                System.out.println("MqttDevice: unknown command " + part);
                continue;
            }
            set(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        publish(writeTopic, xml());
    }

    void set(String name, String value) {
        if (name.equals("AllRelays")) {
            int mask;
            try {
                mask = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                System.out.println("MqttDevice: AllRelays needs a number, got " + value);
                return;
            }
            for (int i = 1; i <= RELAYS; i++) change("Relay" + i + "::State", String.valueOf((mask >> (i - 1)) & 1));
            return;
        }
        String key = names.containsKey(name) ? names.get(name) : name;
        if (!state.containsKey(key)) {
            System.out.println("MqttDevice: unknown name " + name);
            return;
        }
        change(key, value);
    }

    void change(String key, String value) {
        String old = state.put(key, value);
        if (!value.equals(old)) {
            System.out.println("MqttDevice: " + key + " " + old + " -> " + value);
            publish(notificationTopic, key.split("::")[0] + " changed to " + value + ">MqttDevice " + mac);
        }
    }

    String xml() {
        StringBuilder sb = new StringBuilder("<CurrentState>");
        String open = null;
        for (Map.Entry<String, String> e : state.entrySet()) {
            String group = e.getKey().split("::")[0], param = e.getKey().split("::")[1];
            if (!group.equals(open)) {
                if (open != null) sb.append("</").append(open).append(">");
                sb.append("<").append(group).append(">");
                open = group;
            }
            sb.append("<").append(param).append(">").append(e.getValue()).append("</").append(param).append(">");
        }
        if (open != null) sb.append("</").append(open).append(">");
        return sb.append("</CurrentState>").toString();
    }

    void publish(String topic, String text) {
        try {
            client.publish(topic, new MqttMessage(text.getBytes(StandardCharsets.UTF_8)));
        } catch (MqttException e) {
            System.out.println("MqttDevice: publish failed: " + e);
        }
    }

    // as Security7/OfflineDocument's MD5 helper: lower-case hex of the MD5 of the text's bytes
    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
