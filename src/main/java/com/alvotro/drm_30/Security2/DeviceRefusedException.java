package com.alvotro.drm_30.Security2;

public class DeviceRefusedException extends Exception{

	/**
	 * Instantiates a new ftdi connector.
	 */
	public DeviceRefusedException() {

	}

	/**
	 * Instantiates a new ftdi connector.
	 *
	 * @param errorMessage the error message
	 */
	public DeviceRefusedException(String errorMessage) {
        super(errorMessage);
    }
}
