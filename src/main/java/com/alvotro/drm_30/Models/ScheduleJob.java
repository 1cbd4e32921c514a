package com.alvotro.drm_30.Models;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.RequestType;
import com.alvotro.drm_30.Enums.ioStates;
import com.alvotro.drm_30.Security7.OfflineDocument;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that writes a schedule's states to a device's digital, analog and door outputs; the
 * JobDataMap must hold "Device" and "Model".
 */
public class ScheduleJob implements Job {
    //==========================================================
    //=========================================================
    //Field
    Device dev;
    ScheduleModel model;

    //=========================================================
    //=========================================================
    //Methods
    //==============================================================================
    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        //step 1
        OfflineDocument._checkDevice((Object) (" Executing: "+jec.getJobDetail().getKey()));
        //step 2
        JobDataMap jdm = jec.getJobDetail().getJobDataMap();
        // Quartz creates a new Job instance for each run, so these fields only live for this
        // execution.
        dev = (Device)jdm.get("Device");
        model = (ScheduleModel)jdm.get("Model");
        //step 3
        //DO
        // 3.1
        if(dev.getIoPorts().get(IoType.DigitalOutput).getIo().size() > 0 && !dev.issSkipDO()){
            //3.2
            if(model.getDo_state() == ioStates.SET_ALL){
                for(int i=0; i< dev.getIoPorts().get(IoType.DigitalOutput).getIo().size(); i++){
                    // In SET_ALL, do_numbers holds one state per output by position, so it needs
                    // at least as many entries as there are outputs.
                    dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(i).setState(model.getDo_numbers().get(i),dev.isAutoRefresh());
                }
                //write
                dev.getIoPorts().get(IoType.DigitalOutput).setRequestForWriteAll(RequestType.schedule);
                //3.3
            }else{
                for(int i=0; i<model.getDo_numbers().size(); i++){
                    // Otherwise do_numbers holds 1-based output numbers: "3" selects index 2.
                    int numb = Integer.parseInt(model.getDo_numbers().get(i))-1;
                    // ON writes "1"; every other state writes "0".
                    dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(numb).setState(model.getDo_state() == ioStates.ON?"1":"0",dev.isAutoRefresh());
                    dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(numb).setRequestForWriteState(RequestType.schedule);
                }
            }
        }

        //AO
        if(dev.getIoPorts().get(IoType.AnalogOutput).getIo().size() > 0 && !dev.issSkipAO()){
            //3.5
            for(int i=0; i<model.getAo_states().size(); i++){
                // States map to outputs by position, so there must be no more states than outputs.
                dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i).setState(model.getAo_states().get(i),dev.isAutoRefresh());
                dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i).setRequestForWriteState(RequestType.schedule);
            }
        }

        //GD
        if(dev.getIoPorts().get(IoType.GarrageDoor).getIo().size() > 0 && !dev.issSkipGD()){
            for(int i=0; i<model.getGd_states().size(); i++){
                dev.getIoPorts().get(IoType.GarrageDoor).getIo().get(i).setState(model.getGd_states().get(i).toString(),dev.isAutoRefresh());
                dev.getIoPorts().get(IoType.GarrageDoor).getIo().get(i).setRequestForWriteState(RequestType.schedule);
            }
        }

        //step 4
        if(jec.getNextFireTime() != null){
            // The next fire time is null when the trigger will not fire again, and the model then
            // shows "Never".
            model.setNext(jec.getNextFireTime().toString());
        }else{
            model.setNext("Never");
        }
        OfflineDocument._checkDevice((Object) ("END Executing: "+jec.getJobDetail().getKey()+" "
                +(jec.getNextFireTime() != null ? jec.getNextFireTime().toString() : "Never")));
    }
}
