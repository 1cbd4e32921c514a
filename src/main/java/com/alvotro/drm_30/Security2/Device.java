package com.alvotro.drm_30.Security2;

/**
 * A checked exception, so callers must catch it or declare it.
 */
public class Device extends Exception{

	/**
	 * Instantiates a new device.
	 */
	public Device() {

	}

	/**
	 * Instantiates a new device.
	 *
	 * @param errorMessage the error message
	 */
	public Device(String errorMessage) {
        super(errorMessage);
    }
}
