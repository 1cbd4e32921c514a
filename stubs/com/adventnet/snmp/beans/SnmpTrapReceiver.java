// Stands in for com.adventnet.snmp.beans.SnmpTrapReceiver of the AdventNet SNMP API (not on Maven Central):
// listens on a UDP port (all interfaces) through org.snmp4j and hands each v1 or v2c trap to its
// TrapListeners as a TrapEvent. Only the members this program calls (Controllers/NotificationsWindowController.java).
package com.adventnet.snmp.beans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.adventnet.snmp.snmp2.SnmpException;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.TransportIpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpTrapReceiver {

    private static final OID SNMP_TRAPS = new OID("1.3.6.1.6.3.1.1.5");
    private static final OID SNMP_TRAP_ENTERPRISE = new OID("1.3.6.1.6.3.1.1.4.3.0");

    private final List<TrapListener> listeners = new CopyOnWriteArrayList<>();
    private boolean communityAuthEnable = true;
    private String community = "public";
    private Snmp snmp;

    /** When on (the default), only traps with this receiver's community ("public") are handed on. */
    public void setCommunityAuthEnable(boolean enable) {
        communityAuthEnable = enable;
    }

    /** Starts listening on the port (stopping a listener already running); SnmpException when it cannot be opened. */
    public synchronized void setPortWithExceptionMsg(int port) throws SnmpException {
        stop();
        try {
            MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
            dispatcher.addMessageProcessingModel(new MPv1());
            dispatcher.addMessageProcessingModel(new MPv2c());
            snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/" + port)));
            snmp.addCommandResponder(this::processPdu);
            snmp.listen();
        } catch (IOException | RuntimeException e) {
            stop();
            throw new SnmpException("Cannot open UDP port " + port + ": " + e.getMessage());
        }
    }

    public void addTrapListener(TrapListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeTrapListener(TrapListener listener) {
        listeners.remove(listener);
    }

    /** Stops listening and frees the port. */
    public synchronized void stop() {
        if (snmp != null) {
            try { snmp.close(); } catch (IOException e) { }
            snmp = null;
        }
    }

    private <A extends Address> void processPdu(CommandResponderEvent<A> e) {
        PDU pdu = e.getPDU();
        if (pdu == null || (pdu.getType() != PDU.V1TRAP && pdu.getType() != PDU.TRAP)) {
            return;
        }
        e.setProcessed(true);
        String comm = e.getSecurityName() == null ? "" : new String(e.getSecurityName());
        if (communityAuthEnable && !community.equals(comm)) {
            return;
        }
        String host = "";
        int port = 0;
        if (e.getPeerAddress() instanceof TransportIpAddress) {
            TransportIpAddress peer = (TransportIpAddress) e.getPeerAddress();
            host = peer.getInetAddress().getHostAddress();
            port = peer.getPort();
        }

        List<String> oids = new ArrayList<>();
        List<String> values = new ArrayList<>();
        String enterprise;
        String agent = host;
        int generic;
        int specific;
        long upTime = 0;
        if (pdu instanceof PDUv1) {
            PDUv1 v1 = (PDUv1) pdu;
            enterprise = String.valueOf(v1.getEnterprise());
            agent = String.valueOf(v1.getAgentAddress());
            generic = v1.getGenericTrap();
            specific = v1.getSpecificTrap();
            upTime = v1.getTimestamp();
            for (VariableBinding vb : pdu.getVariableBindings()) {
                oids.add(vb.getOid().toString());
                values.add(vb.getVariable().toString());
            }
        } else {
            // SNMPv2c trap in v1 terms (RFC 3584, 3.2)
            OID trapOid = null;
            Variable trapEnterprise = null;
            for (VariableBinding vb : pdu.getVariableBindings()) {
                if (vb.getOid().equals(SnmpConstants.sysUpTime) && vb.getVariable() instanceof TimeTicks) {
                    upTime = ((TimeTicks) vb.getVariable()).getValue();
                } else if (vb.getOid().equals(SnmpConstants.snmpTrapOID) && vb.getVariable() instanceof OID) {
                    trapOid = (OID) vb.getVariable();
                } else {
                    if (vb.getOid().equals(SNMP_TRAP_ENTERPRISE)) {
                        trapEnterprise = vb.getVariable();
                    }
                    oids.add(vb.getOid().toString());
                    values.add(vb.getVariable().toString());
                }
            }
            if (trapOid == null) {
                enterprise = "";
                generic = 6;
                specific = 0;
            } else if (trapOid.size() == SNMP_TRAPS.size() + 1 && trapOid.startsWith(SNMP_TRAPS)
                    && trapOid.last() >= 1 && trapOid.last() <= 6) {
                generic = trapOid.last() - 1;
                specific = 0;
                enterprise = trapEnterprise != null ? trapEnterprise.toString() : SNMP_TRAPS.toString();
            } else {
                generic = 6;
                specific = trapOid.last();
                OID ent = new OID(trapOid);
                ent.trim(1);
                if (ent.size() > 0 && ent.last() == 0) {
                    ent.trim(1);
                }
                enterprise = ent.toString();
            }
        }

        TrapEvent event = new TrapEvent(host, port, e.getMessageProcessingModel(), comm, enterprise, agent,
                generic, specific, upTime, oids, values);
        for (TrapListener l : listeners) {
            l.receivedTrap(event);
        }
    }
}
