// Stands in for com.adventnet.snmp.beans.SnmpTarget of the AdventNet SNMP API (not on Maven Central):
// a GET or a SET of one object on one agent, SNMPv1 with a community, done through org.snmp4j.
// Only the members this program calls (Security7/Error.java).
package com.adventnet.snmp.beans;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpTarget {

    private String host = "localhost";
    private int port = 161;
    private String community = "public";
    private int timeoutMs = 5000;
    private String objectId;
    private String errorString = "";

    public void setTargetHost(String host) { this.host = host; }
    public void setTargetPort(int port) { this.port = port; }
    public void setCommunity(String community) { this.community = community; }
    public void setTimeoutInMilliSec(int timeoutMs) { this.timeoutMs = timeoutMs; }
    public void setObjectID(String objectId) { this.objectId = objectId; }

    /** "No error" after a request that succeeded, else what went wrong. */
    public String getErrorString() { return errorString; }

    /** The value of the object as text, or null on any error (see getErrorString). */
    public String snmpGet() {
        Variable v = request(PDU.GET, null);
        return v == null ? null : v.toString();
    }

    /** Sets the object to value, SMI type 2 INTEGER, 4 OCTET STRING, 64 IpAddress or 65 Counter32; returns the value the agent answers, or null on any error. */
    public String snmpSet(String value, byte type) {
        Variable v;
        try {
            switch (type) {
                case 2: v = new Integer32(Integer.parseInt(value.trim())); break;
                case 4: v = new OctetString(value); break;
                case 64: v = new IpAddress(value.trim()); break;
                case 65: v = new Counter32(Long.parseLong(value.trim())); break;
                default: errorString = "Unknown data type " + type; return null;
            }
        } catch (RuntimeException e) {
            errorString = "Invalid value " + value + " for data type " + type;
            return null;
        }
        Variable r = request(PDU.SET, v);
        return r == null ? null : r.toString();
    }

    private Variable request(int pduType, Variable value) {
        Snmp snmp = null;
        try {
            String oid = objectId.startsWith(".") ? objectId.substring(1) : objectId;
            PDU pdu = new PDU();
            pdu.setType(pduType);
            pdu.add(value == null ? new VariableBinding(new OID(oid)) : new VariableBinding(new OID(oid), value));

            CommunityTarget<org.snmp4j.smi.Address> target = new CommunityTarget<>();
            target.setAddress(GenericAddress.parse("udp:" + host + "/" + port));
            target.setCommunity(new OctetString(community));
            target.setVersion(SnmpConstants.version1);
            target.setTimeout(timeoutMs);
            target.setRetries(0);

            MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
            dispatcher.addMessageProcessingModel(new MPv1());
            dispatcher.addMessageProcessingModel(new MPv2c());
            snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
            snmp.listen();
            ResponseEvent<org.snmp4j.smi.Address> event = snmp.send(pdu, target);
            PDU response = event.getResponse();
            if (response == null) {
                errorString = "Request timed out to: " + host;
                return null;
            }
            if (response.getErrorStatus() != PDU.noError) {
                errorString = response.getErrorStatusText();
                return null;
            }
            Variable v = response.get(0).getVariable();
            if (v.isException()) {
                errorString = v.toString();
                return null;
            }
            errorString = "No error";
            return v;
        } catch (IOException | RuntimeException e) {
            errorString = String.valueOf(e.getMessage());
            return null;
        } finally {
            if (snmp != null) {
                try { snmp.close(); } catch (IOException e) { }
            }
        }
    }
}
