package com.alvotro.drm_30.Security2;

/**
 * Extends Exception, not RuntimeException, so methods throwing it must declare it.
 */
public class WebDocument extends Exception{

	/**
	 * Instantiates a new web document.
	 */
	public WebDocument() {

	}

	/**
	 * Instantiates a new web document.
	 *
	 * @param errorMessage the error message
	 */
	public WebDocument(String errorMessage) {
        super(errorMessage);
    }
}
