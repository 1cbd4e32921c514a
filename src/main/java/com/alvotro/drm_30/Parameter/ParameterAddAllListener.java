/*
 * Callback with one method that receives a new parameter count as an int.
 */
package com.alvotro.drm_30.Parameter;

public interface ParameterAddAllListener {	
	public abstract void onSetAll(int NewParameterCount);
}
