/*
 * Runs SNMP get and set requests against one device through SnmpTarget, retrying up to a
 * configured count. Each attempt builds a new target from the host, port, community, timeout and
 * full OID, which is the base prefix plus the given suffix. The device's disconnect flag is
 * checked before every attempt, and the attempt number is reported to the device after each
 * failure. A disconnect throws Security2.Device, and running out of attempts throws
 * Security2.WebDocument.
 */
package com.alvotro.drm_30.Security7;

import com.adventnet.snmp.beans.SnmpTarget;

public class SnmpHelper 
{ 
    String host ;
    int port ;
    /**
     * Both counts come from the same Retries string. A count of zero or less makes no attempt and
     * throws at once.
     */
    int getRetryCount, setRetryCount ;
    int timeoutMs ;
    String community ;
    String baseOid ;
    com.alvotro.drm_30.Device.Device device ;
    
    public SnmpHelper ( ) {}
    /**
     * Retries and FixedTimeout are parsed with Integer.parseInt, so non-numeric text throws
     * NumberFormatException here. The oui argument becomes the OID prefix.
     */
    public SnmpHelper ( com.alvotro.drm_30.Device.Device dev, String oui, String IPaddress, int Port, String Community, 
                            String Retries, String FixedTimeout )
    {
        device = dev ;
        setRetryCount = Integer.parseInt(Retries) ;
        getRetryCount = Integer.parseInt(Retries) ;
        timeoutMs = Integer.parseInt(FixedTimeout) ;
        host = IPaddress ;
        port = Port ;
        community = Community ;
        baseOid = oui ;
    }
        
    public void set (String OID, byte dataType, String SetValue) 
            throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device
    {
        // With 3 retries, attempts 0 to 2 each report "1", "2", "3" after failing, and then the
        // method throws.
        for ( int i=0; i<setRetryCount; i++)
        {
            if ( device.isDisconnect() ) {
                throw new com.alvotro.drm_30.Security2.Device () ;
            } else {
                // Any exception inside an attempt is swallowed and counted as a failed attempt.
                try
                {
                    SnmpTarget target = new SnmpTarget();
                    target.setTargetHost(host);
                    target.setTargetPort(port);  
                    target.setCommunity(community) ;
                    target.setTimeoutInMilliSec(timeoutMs);         
                    // The suffix is appended to baseOid as plain text.
                    target.setObjectID(baseOid + OID);
                        
                    target.snmpSet(SetValue, dataType);   
                    // Success is judged from the response text, ignoring case. Anything that does
                    // not contain "INTEGER: " or "NO ERROR" is retried.
                    if ( target.getErrorString().toUpperCase().contains("INTEGER: ") || target.getErrorString().toUpperCase().contains("NO ERROR") ) {
                        // The full OID and value are passed to _checkDevice before returning.
                        OfflineDocument._checkDevice((Object) ("Setting OID: " + baseOid + OID + " - " + SetValue));
                        return ;
                    }                
                } catch (Exception e) { }
            }  
            
            device.updateRetryStatus(String.valueOf(i+1));
        }        
        
        throw new com.alvotro.drm_30.Security2.WebDocument () ;
    }  
    
    public String get (String OID) 
            throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device
    {
        for ( int i=0; i<getRetryCount; i++)
        {
            if ( device.isDisconnect() ) {
                throw new com.alvotro.drm_30.Security2.Device () ;
            } else {
                try
                {
                    SnmpTarget target = new SnmpTarget();
                    target.setTargetHost(host);
                    target.setTargetPort(port);  
                    target.setCommunity(community) ;            
                    target.setTimeoutInMilliSec(timeoutMs);         
                    target.setObjectID(baseOid + OID);
                    String result = target.snmpGet() ; 
                        
                    // A null result counts as no answer and is retried. Any non-null string is
                    // returned unchanged.
                    if ( result != null )
                    {
                        return result ;
                    }
                } catch (Exception e) { }
            }      
            
            device.updateRetryStatus(String.valueOf(i+1));
        } 
        
        throw new com.alvotro.drm_30.Security2.WebDocument () ;
    }      
}
