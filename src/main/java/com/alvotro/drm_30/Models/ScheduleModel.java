/*
 * Holds one schedule entry: a cron expression, digital output numbers with one shared state,
 * analog output values and garage door states, plus a Quartz JobKey built from a millisecond
 * timestamp ID. The digital and analog lists can be read back as comma-joined strings.
 */
package com.alvotro.drm_30.Models;

import com.alvotro.drm_30.Enums.GarrageDoorStates;
import com.alvotro.drm_30.Enums.ioStates;

import java.util.ArrayList;

import org.quartz.JobKey;

public class ScheduleModel {
	String cronExpr; 
	public String getDouts() {
		// Joins with commas, so ["1","3"] gives "1,3"; an empty list gives an empty string.
		String res=String.join(",", do_numbers);
		return  res;
	}
	public String getAouts() {
		String res=String.join(",", ao_states);
		return  res;
		
	}
	public String getGdouts() {
		String res=String.join(",", gd_states.toString());
		return  res;
	}
	/**
	 * Setters store the caller's list itself and getters return the live list, so changes on
	 * either side are shared.
	 */
	ArrayList <String> do_numbers=new  ArrayList <String> ();
	ArrayList <String> ao_states=new  ArrayList <String>();
	ArrayList <GarrageDoorStates> gd_states=new  ArrayList <GarrageDoorStates>();
	ioStates do_state;
	
	public int getDoCount() {
		return doCount;
	}
	public void setDoCount(int doCount) {
		this.doCount = doCount;
	}
	int doCount;
	public String getVer() {
		return ver;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	String ver;
	public String getNext() {
		return next;
	}
	public void setNext(String next) {
		this.next = next;
	}
	public ioStates getDo_state() {
		return do_state;
	}
	public void setDo_state(ioStates do_state) {
		this.do_state = do_state;
	}

	
	public ArrayList<String> getDo_numbers() {
		return do_numbers;
	}
	public void setDo_numbers(ArrayList<String> do_numbers2) {
		this.do_numbers = do_numbers2;
	}
	public ArrayList<String> getAo_states() {
		return ao_states;
	}
	public void setAo_states(ArrayList<String> ao_states2) {
		this.ao_states = ao_states2;
	}
	public ArrayList<GarrageDoorStates> getGd_states() {
		return gd_states;
	}
	public void setGd_states(ArrayList<GarrageDoorStates> gd_states2) {
		this.gd_states = gd_states2;
	}
	/**
	 * Field initializers run before the constructor body, so this timestamp is already set when
	 * the key is built from it.
	 */
	String modelID = String.valueOf(System.currentTimeMillis());
	public String getID() {
		return modelID;
	}
	public void setID(String modelID2) {
		this.modelID = modelID2;
	}
	String next;
	public JobKey getKey() {
		return key;
	}
	public void setKey(JobKey key2) {
		this.key = key2;
	}
	JobKey key;
	/**
	 * The key is made once here from the initial ID; setID later does not change it, so ID and key
	 * stay matched only if both setters are called.
	 */
	public ScheduleModel()
	{
		key = new JobKey(modelID);
		this.ver = "3.8";
	}
	
	
	public String getCronExpr() {
		return cronExpr;
	}
	public void setCronExpr(String modelOldCron) {
		this.cronExpr = modelOldCron;
	}
	
}
