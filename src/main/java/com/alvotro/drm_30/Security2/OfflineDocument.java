package com.alvotro.drm_30.Security2;

public class OfflineDocument extends Exception{

	/**
	 * Instantiates a new offline document.
	 */
	public OfflineDocument() {

	}

	/**
	 * Instantiates a new offline document.
	 *
	 * @param errorMessage the error message
	 */
	public OfflineDocument(String errorMessage) {
        // getMessage returns this text; the no-argument constructor leaves it null.
        super(errorMessage);
    }
}
