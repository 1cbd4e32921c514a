package com.alvotro.drm_30.Security3;

import com.alvotro.drm_30.InputOutput.io;

/**
 * The Class WebDocument.
 */
public class WebDocument extends Device{

	/* (non-Javadoc)
	 * @see com.alvotro.drm_30.Security3.Device#createTile(com.alvotro.drm_30.InputOutput.io)
	 */
	@Override
	public com.alvotro.drm_30.Security1.OfflineDocument createTile( io in_io ) {
		return new com.alvotro.drm_30.Security1.Device(this , in_io );
	}

	/* (non-Javadoc)
	 * @see com.alvotro.drm_30.Security3.Device#buildContent()
	 */
	@Override
	void buildContent() {

	}

}
