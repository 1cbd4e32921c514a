// Stands in for com.adventnet.snmp.beans.TrapListener of the AdventNet SNMP API (not on Maven Central):
// told of each trap a SnmpTrapReceiver receives.
package com.adventnet.snmp.beans;

public interface TrapListener extends java.util.EventListener {
    void receivedTrap(TrapEvent trap);
}
