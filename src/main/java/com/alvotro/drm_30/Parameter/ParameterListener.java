/*
 * Callback with one method that receives a parameter name as a string.
 */
package com.alvotro.drm_30.Parameter;

public interface ParameterListener {	
	public abstract void onValueChanged(String ParameterName);
}
