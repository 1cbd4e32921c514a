// Stands in for com.adventnet.snmp.snmp2.SnmpException of the AdventNet SNMP API (not on Maven Central):
// thrown by SnmpTrapReceiver.setPortWithExceptionMsg when the port cannot be opened.
package com.adventnet.snmp.snmp2;

public class SnmpException extends Exception {
    public SnmpException(String message) {
        super(message);
    }
}
