/*
 * Holds the runtime objects attached to one device: JavaFX string properties for connection, info,
 * error, retry and last-seen text, a boolean property for disconnecting, one field per transport
 * helper, a logger and a Quartz scheduler. Every field starts null, because nothing is initialized
 * here. Each field is filled only through its setter or, for the scheduler, through
 * createNewScheduler. Device code such as FT245_device looks this object up in
 * MainApp.deviceConnections by device id. It stores its open handle here in Connect and reads it
 * back on each later call.
 */
package com.alvotro.drm_30.Device;

import com.alvotro.drm_30.Security7.ModbusHelper;
import com.alvotro.drm_30.Security7.MqttHelper;
import com.alvotro.drm_30.Security7.DeviceLogger;
import com.alvotro.drm_30.Security7.HttpHelper;
import com.alvotro.drm_30.Security7.TcpUdpHelper;
import com.alvotro.libs.alvotroHID.Devices.hidDevMCP2200;
import com.ftdi.FTDevice;

import java.util.Properties;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.SimpleThreadPool;

public class DeviceNonSerObject {

    /**
     * Observable status texts that a JavaFX view can bind to; no instances are created here, so
     * each one is null until its setter supplies one.
     */
    SimpleStringProperty connectionStatus, infoStatus, errorStatus, retryStatus, lastSeen;
    /**
     * Observable disconnect flag, also null until setDisconnect supplies it.
     */
    SimpleBooleanProperty disconnect;
    
    /**
     * Transport handles kept per device; FT245_device stores its opened FTDevice in fTDeviceHelper
     * and fetches it again for every read and write.
     */
    HttpHelper httpHelper;
    ModbusHelper modbusHelper;
    com.alvotro.drm_30.Security7.SnmpHelper snmpHelper;
    TcpUdpHelper tcpUdpHelper;
    hidDevMCP2200 mcp2200Helper;
    FTDevice fTDeviceHelper;
    MqttHelper mqttHelper;
    DeviceLogger logger;
    
    /**
     * Null until createNewScheduler or setScheduler assigns it.
     */
    Scheduler scheduler;

    /**
     * Builds a Quartz scheduler with a SimpleThreadPool of 10 threads and stores it in the field,
     * replacing any earlier reference. The returned scheduler stays in standby until start is
     * called on it. Initialization errors from Quartz pass straight to the caller.
     */
    public void createNewScheduler() throws Exception {
        StdSchedulerFactory ssf = new StdSchedulerFactory();
        Properties props = new Properties();
        
        props.setProperty("org.quartz.threadPool.class", SimpleThreadPool.class.getName());
        // StdSchedulerFactory.getScheduler returns an already registered scheduler with the same
        // instance name. A random suffix such as 4821.37 keeps one call from picking up a
        // scheduler created by another call, although two equal draws would still share one.
        props.setProperty("org.quartz.scheduler.instanceName", "DRM_Scheduler_NAME_" + String.valueOf(Math.random() * 10000));
        props.setProperty("org.quartz.scheduler.instanceId", "DRM_Scheduler_ID_" + String.valueOf(Math.random() * 10000));
        props.setProperty("org.quartz.threadPool.threadCount", "10");

        ssf.initialize(props);

        scheduler = ssf.getScheduler();
    }
    
    public DeviceLogger getLogger(){
        return this.logger;
    }
    
    public void setLogger(DeviceLogger log){
        this.logger = log;
    }
    
    public Scheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public MqttHelper getMqttHelper() {
        return mqttHelper;
    }

    public void setMqttHelper(MqttHelper mqttHelper) {
        this.mqttHelper = mqttHelper;
    }

    public FTDevice getfTDeviceHelper() {
        return fTDeviceHelper;
    }

    public void setfTDeviceHelper(FTDevice fTDeviceHelper) {
        this.fTDeviceHelper = fTDeviceHelper;
    }

    public hidDevMCP2200 getMcp2200Helper() {
        return mcp2200Helper;
    }

    public void setMcp2200Helper(hidDevMCP2200 mcp2200Helper) {
        this.mcp2200Helper = mcp2200Helper;
    }

    public TcpUdpHelper getTcpUdpHelper() {
        return tcpUdpHelper;
    }

    public void setTcpUdpHelper(TcpUdpHelper tcpUdpHelper) {
        this.tcpUdpHelper = tcpUdpHelper;
    }

    public com.alvotro.drm_30.Security7.SnmpHelper getSnmpHelper() {
        return snmpHelper;
    }

    public void setSnmpHelper(com.alvotro.drm_30.Security7.SnmpHelper snmpHelper) {
        this.snmpHelper = snmpHelper;
    }

    public ModbusHelper getModbusHelper() {
        return modbusHelper;
    }

    public void setModbusHelper(ModbusHelper modbusHelper) {
        this.modbusHelper = modbusHelper;
    }

    public HttpHelper getHttpHelper() {
        return httpHelper;
    }

    public void setHttpHelper(HttpHelper httpHelper) {
        this.httpHelper = httpHelper;
    }

    public DeviceNonSerObject() {
    }

    public SimpleStringProperty getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(SimpleStringProperty connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public SimpleStringProperty getInfoStatus() {
        return infoStatus;
    }

    public void setInfoStatus(SimpleStringProperty infoStatus) {
        this.infoStatus = infoStatus;
    }

    public SimpleStringProperty getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(SimpleStringProperty errorStatus) {
        this.errorStatus = errorStatus;
    }

    public SimpleStringProperty getRetryStatus() {
        return retryStatus;
    }

    public void setRetryStatus(SimpleStringProperty retryStatus) {
        this.retryStatus = retryStatus;
    }

    public SimpleStringProperty getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(SimpleStringProperty lastSeen) {
        this.lastSeen = lastSeen;
    }

    public SimpleBooleanProperty getDisconnect() {
        return disconnect;
    }

    public void setDisconnect(SimpleBooleanProperty disconnect) {
        this.disconnect = disconnect;
    }
}
