package com.alvotro.drm_30.Security2;

public class FTDI_Connector extends Exception{

	/**
	 * Instantiates a new ftdi connector.
	 */
	public FTDI_Connector() {

	}

	/**
	 * Instantiates a new ftdi connector.
	 *
	 * @param errorMessage the error message
	 */
	public FTDI_Connector(String errorMessage) {
        super(errorMessage);
    }
}
