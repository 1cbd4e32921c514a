// Stands in for com.adventnet.snmp.beans.TrapEvent of the AdventNet SNMP API (not on Maven Central):
// one received v1 or v2c trap, in v1 terms (a v2c trap is mapped as RFC 3584 says), with the getters
// Notifications/trapNotification.java reads. Plain fields only, so Gson can store it with the notification.
package com.adventnet.snmp.beans;

import java.util.ArrayList;
import java.util.List;

public class TrapEvent {

    private final String remoteHost;
    private final int remotePort;
    private final int version;          // 0 = SNMPv1, 1 = SNMPv2c
    private final String community;
    private final String enterprise;
    private final String agentAddress;
    private final int trapType;         // generic trap 0..6 (6 = enterpriseSpecific)
    private final int specificType;
    private final long upTime;          // hundredths of a second
    private final List<String> objectIds;
    private final List<String> variables;

    TrapEvent(String remoteHost, int remotePort, int version, String community, String enterprise,
              String agentAddress, int trapType, int specificType, long upTime,
              List<String> objectIds, List<String> variables) {
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.version = version;
        this.community = community;
        this.enterprise = enterprise;
        this.agentAddress = agentAddress;
        this.trapType = trapType;
        this.specificType = specificType;
        this.upTime = upTime;
        this.objectIds = new ArrayList<>(objectIds);
        this.variables = new ArrayList<>(variables);
    }

    public String getRemoteHost() { return remoteHost; }
    public int getRemotePort() { return remotePort; }
    public int getVersion() { return version; }
    public String getCommunity() { return community; }
    public String getEnterprise() { return enterprise; }
    public String getAgentAddress() { return agentAddress; }
    public int getTrapType() { return trapType; }
    public int getSpecificType() { return specificType; }
    public long getUpTime() { return upTime; }

    /** OID of the i-th variable binding, null past the last one. */
    public String getObjectID(int i) { return i >= 0 && i < objectIds.size() ? objectIds.get(i) : null; }

    /** Value of the i-th variable binding, null past the last one. */
    public String getVariable(int i) { return i >= 0 && i < variables.size() ? variables.get(i) : null; }
}
