// Stands in for an SNMP I/O module (the device type Device/SNMP_device talks to through Security7/Error): an SNMP v1/v2c
// agent on a UDP port, snmp4j doing the work. A plain stand-in, not a rebuild of any maker's device.
// It holds the OIDs of the SNMP template in Security7/Device.java, under the prefix 1.3.6.1.4.1.99999 (not a maker's):
//   .1.1.0 device name (OCTET STRING, the keep-alive GET, settable), .1.2.0 MAC address (OCTET STRING, read-only),
//   .1.3.0 firmware version (OCTET STRING, read-only), .2.N.0 relay N = 1..8 (INTEGER 0/1),
//   .2.0.0 all relays (INTEGER bitmask, bit 0 = relay 1), .3.N.0 digital input N = 1..4, .4.N.0 analog input N = 1..2,
//   .5.N.0 temperature N = 1..2 (INTEGER).
// GET answers the held values; SET stores the value sent (same type as held; relays and the bitmask keep each other in
// step); only requests with the right community are answered. The MAC it answers is always the locally administered
// 02:00:00:00:00:02, never a maker's.
// Usage: SnmpAgent [port (default 16161)] [community (default private)]
package standins;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpAgent implements CommandResponder {

    static final String PREFIX = "1.3.6.1.4.1.99999";
    static final int RELAYS = 8;
    static final OID ALL_RELAYS = oid(".2.0.0");
    static final String MAC = "02:00:00:00:00:02";

    final Map<OID, Variable> values = new TreeMap<>();
    final Set<OID> readOnly = new TreeSet<>();
    final String community;

    SnmpAgent(String community) {
        this.community = community;
        values.put(oid(".1.1.0"), new OctetString("SNMP stand-in"));
        values.put(oid(".1.2.0"), OctetString.fromHexString(MAC));
        values.put(oid(".1.3.0"), new OctetString("1.0"));
        readOnly.add(oid(".1.2.0"));
        readOnly.add(oid(".1.3.0"));
        for (int i = 1; i <= RELAYS; i++) values.put(oid(".2." + i + ".0"), new Integer32(0));
        values.put(ALL_RELAYS, new Integer32(0));
        for (int i = 1; i <= 4; i++) values.put(oid(".3." + i + ".0"), new Integer32(0));
        values.put(oid(".4.1.0"), new Integer32(512));
        values.put(oid(".4.2.0"), new Integer32(256));
        values.put(oid(".5.1.0"), new Integer32(22));
        values.put(oid(".5.2.0"), new Integer32(23));
    }

    static OID oid(String suffix) {
        return new OID(PREFIX + suffix);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 16161;
        String community = args.length > 1 ? args[1] : "private";
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/" + port)));
        snmp.addCommandResponder(new SnmpAgent(community));
        snmp.listen();
        System.out.println("SnmpAgent: listening on udp port " + port + ", community " + community + ", prefix " + PREFIX + ", MAC " + MAC);
        // snmp4j's listen thread is a daemon: keep the program running until it is stopped
        new CountDownLatch(1).await();
    }

    @Override
    public synchronized <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        if (request == null) return;
        if (!community.equals(new String(event.getSecurityName()))) {
            System.out.println("SnmpAgent: wrong community " + new String(event.getSecurityName()) + " from " + event.getPeerAddress());
            event.setProcessed(true);
            return;
        }
        boolean v1 = event.getMessageProcessingModel() == org.snmp4j.mp.MessageProcessingModel.MPv1;
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        response.setErrorStatus(PDU.noError);
        response.setErrorIndex(0);
        if (request.getType() == PDU.GET) {
            for (int i = 0; i < response.size(); i++) {
                VariableBinding vb = response.get(i);
                Variable v = get(vb.getOid());
                if (v != null) {
                    vb.setVariable(v);
                } else if (v1) {
                    error(response, PDU.noSuchName, i);
                    break;
                } else {
                    vb.setVariable(Null.noSuchObject);
                }
                System.out.println("SnmpAgent: GET " + vb);
            }
        } else if (request.getType() == PDU.SET) {
            // check every binding first, then store them all
            for (int i = 0; i < response.size() && response.getErrorStatus() == PDU.noError; i++) {
                VariableBinding vb = response.get(i);
                Variable held = values.get(vb.getOid());
                if (held == null) {
                    error(response, v1 ? PDU.noSuchName : PDU.notWritable, i);
                } else if (readOnly.contains(vb.getOid())) {
                    error(response, v1 ? PDU.noSuchName : PDU.notWritable, i);
                } else if (held.getSyntax() != vb.getVariable().getSyntax()) {
                    error(response, v1 ? PDU.badValue : PDU.wrongType, i);
                }
                if (response.getErrorStatus() != PDU.noError) {
                    System.out.println("SnmpAgent: SET " + vb + " refused: " + response.getErrorStatusText());
                }
            }
            if (response.getErrorStatus() == PDU.noError) {
                for (int i = 0; i < response.size(); i++) {
                    set(response.get(i).getOid(), response.get(i).getVariable());
                    System.out.println("SnmpAgent: SET " + response.get(i));
                }
            } else {
                response.setVariableBindings(request.getVariableBindings());
            }
        } else {
            // GETNEXT, GETBULK and the rest are not used by the program
            error(response, PDU.genErr, 0);
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
        } catch (MessageException e) {
            System.out.println("SnmpAgent: could not answer: " + e.getMessage());
        }
        event.setProcessed(true);
    }

    static void error(PDU response, int status, int index) {
        response.setErrorStatus(status);
        response.setErrorIndex(index + 1);
    }

    Variable get(OID oid) {
        if (oid.equals(ALL_RELAYS)) {
            int mask = 0;
            for (int i = 1; i <= RELAYS; i++) {
                if (values.get(oid(".2." + i + ".0")).toInt() != 0) mask |= 1 << (i - 1);
            }
            return new Integer32(mask);
        }
        return values.get(oid);
    }

    void set(OID oid, Variable v) {
        if (oid.equals(ALL_RELAYS)) {
            int mask = v.toInt();
            for (int i = 1; i <= RELAYS; i++) values.put(oid(".2." + i + ".0"), new Integer32((mask >> (i - 1)) & 1));
        }
        values.put(oid, (Variable) v.clone());
    }
}
