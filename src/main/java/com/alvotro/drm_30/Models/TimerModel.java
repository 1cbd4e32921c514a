/*
 * Holds output states for a countdown timer together with its total and remaining time. The
 * three-count constructor fills the digital, analog and garage door lists with defaults. The
 * caller starts a run with initTimeLeft and steps it with decTimeLeft, and isTimeToSet reports the
 * moment right after initialization. The get...outs methods flatten the lists into strings.
 */
package com.alvotro.drm_30.Models;

import com.alvotro.drm_30.Enums.GarrageDoorStates;

import java.util.ArrayList;

public class TimerModel {
	ArrayList <String> do_states=new ArrayList<String>();
	ArrayList <String> ao_states;
	ArrayList <GarrageDoorStates> gd_states;
	int timeLeft;
	public String getVer() {
		return ver;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	String ver;
	public TimerModel ()
	{
		gd_states=new  ArrayList <GarrageDoorStates> ();
		ao_states=new  ArrayList <String>();
		this.ver = "3.8";
	}
	/**
	 * Digital and analog slots start as "0" and each garage door as STOP, e.g. (2,1,1) gives do
	 * [0,0], ao [0], gd [STOP].
	 */
	public TimerModel (int Don,int Aon,int Gdn)
	{
		for(int i = 0;i<Don;i++)
		{
			do_states.add("0");
		}
		gd_states=new  ArrayList <GarrageDoorStates> ();
		for(int i = 0;i<Gdn;i++)
		{
			gd_states.add(GarrageDoorStates.STOP);
		}
		ao_states=new  ArrayList <String>();
		for(int i = 0;i<Aon;i++)
		{
			ao_states.add("0");
		}
	}
	
	public ArrayList<String> getDo_states() {
		return do_states;
	}
	public void setDo_states(ArrayList<String> do_states) {
		this.do_states = do_states;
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
	public void setGd_states(ArrayList<GarrageDoorStates> gd_states) {
		this.gd_states = gd_states;
	}
	public int getTimeLeft() {
		return timeLeft;
	}
	/**
	 * There is no floor, so calling this past zero makes timeLeft negative.
	 */
	public void decTimeLeft() {
		this.timeLeft--;
	}
	/**
	 * True only while timeLeft still equals totalTime, that is after initTimeLeft and before the
	 * first decrement.
	 */
	public boolean isTimeToSet() {
		return timeLeft==totalTime ;
	}
	public void initTimeLeft() {
		this.timeLeft=totalTime;
	}
	public void setTimeLeft(int timeLeft) {
		this.timeLeft = timeLeft;
	}
	public int getTotalTime() {
		return totalTime;
	}
	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}
	int totalTime;
	public String getDouts()
	{
		String res = "";
		// Values are concatenated with no separator: ["1","0","1"] gives "101".
		for(int i = 0; i <do_states.size();i++)
		{
			res+=do_states.get(i);
		}
		return res;
	}
	public String getAouts()
	{
		String res = "";
		int i =0;
		// The guard avoids reading index -1; for ["5","7"] the loop adds "5," and leaves i at 1
		// for the final "7".
		if (ao_states.isEmpty()) return res;
		for(; i <ao_states.size()-1;i++)
		{
			res+=ao_states.get(i)+",";
		}
		res+=ao_states.get(i);
		return res;
	}
	public String getGDouts()
	{
		String res = "";
		int i =0;
		if (gd_states.isEmpty()) return res;
		for(; i <gd_states.size()-1;i++)
		{
			res+=gd_states.get(i)+",";
		}
		// Each state is written through its enum toString, with the same comma layout as getAouts.
		res+=gd_states.get(i);
		return res;
	}
}
