/*
 * Builds an MQTT notification from a device and a received message. It splits the UTF-8 payload on
 * '>' into topic and sender, and composes the sender and receiver descriptions from the device's
 * connection settings.
 */
package com.alvotro.drm_30.Notifications;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.NotificationType;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.ParameterUtils;

import java.nio.charset.Charset;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class mqttNotification extends AlvotroNotification {

	public mqttNotification() {
	}

	public mqttNotification(Device dev, MqttMessage mm) {
		String mqttmessage = new String(mm.getPayload(), Charset.forName("UTF-8"));
		// The payload must contain at least one '>': for "alarm>dev7>on" the topic is "alarm" and
		// the sender "dev7"; with no '>' index 1 is out of bounds and the constructor throws.
		this.sender = mqttmessage.split(">")[1];
		this.message = mqttmessage;
		this.type = NotificationType.MQTT;
		this.topic =mqttmessage.split(">")[0];
		this.senderDetailed = sender +" (" +ParameterUtils.findValue(dev.getConnSettings(),"Name").toString() +"), MAC:"+ParameterUtils.findValue(dev.getConnSettings(),"MAC").toString();
		// Requires an entry for this device in MainApp.deviceConnections, whose MQTT helper
		// supplies the write topic.
		this.receiver = ParameterUtils.findValue(dev.getConnSettings(),"IP").toString()+":"+ParameterUtils.findValue(dev.getConnSettings(),"Port").toString()+", topic:"+MainApp.deviceConnections.get(dev.getMyID()).getMqttHelper().getWriteTopic();
	
	}

}
