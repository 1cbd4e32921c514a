package com.alvotro.drm_30.Parameter;

public interface ParameterListener {	
	public abstract void Event(String ParameterName);
}
