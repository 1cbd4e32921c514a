/*
 * Turns an SNMP trap event into a notification. The sender is the remote host and the receiver is
 * the local trap server port from app settings. The message lists the trap's header fields and its
 * variables line by line, and the topic names the trap type followed by each variable's OID and
 * value.
 */
package com.alvotro.drm_30.Notifications;

import com.adventnet.snmp.beans.TrapEvent;
import com.alvotro.drm_30.Enums.NotificationType;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.ParameterUtils;

public class trapNotification extends AlvotroNotification {
	TrapEvent te;
	
	public trapNotification() {
	}
	/**
	 * Both enums are looked up by position, so their constant order must match the numeric codes
	 * the event reports; reordering them changes the names shown.
	 */
	enum trapType{coldStart,warmStart,linkDown,linkUp,authenticationFailure,egpNeigbhourLoss,enterpriseSpecific} 
	enum snmpVersion{SNMPv1, SNMPv2C, SNMPv2, SNMPv3}
	public trapNotification(TrapEvent event) {
		this.te =event;
		this.sender =event.getRemoteHost();
		this.type = NotificationType.TRAP;
		this.topic ="SNMP Trap "+ enumName(trapType.values(), event.getTrapType()) +" -> ";
		this.senderDetailed=sender+":"+event.getRemotePort();
		this.receiver = "localhost:"+ParameterUtils.findValue(MainApp.appSettings,"trapServerPort").toString();
		this.message= "";
		this.message += "SNMP Trap version: "+ enumName(snmpVersion.values(), event.getVersion())+"\r\n";
		message += "Enterprise OID: "+event.getEnterprise()+"\r\n";
		message +="Agent Address: "+ event.getAgentAddress()+"\r\n";
		message += "Up time: "+event.getUpTime()+"\r\n";
		message += "Specific: "+event.getSpecificType()+"\r\n";
		message += "Community: "+event.getCommunity()+"\r\n";
		// Variables are read until getObjectID returns null, numbered from 1 in the message.
		for (int i = 0;event.getObjectID(i) != null; i++) {
			message +="Variable "+(i+1)+": Name = "+event.getObjectID(i)+", "+"Value = "+event.getVariable(i)+"\r\n";
			this.topic +="Variable with OID "+ event.getObjectID(i)+" is " + event.getVariable(i)+"; ";
		}
	}

	private static String enumName(Object[] values, int index) {
		// Out-of-range codes fall back to the number itself, e.g. trap type 4 gives
		// authenticationFailure but 9 gives "9".
		return (index >= 0 && index < values.length) ? values[index].toString() : String.valueOf(index);
	}

}
