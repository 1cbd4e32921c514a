package com.alvotro.drm_30.Security3;

import com.alvotro.drm_30.InputOutput.io;

/**
 * The Class WiFi16_Base.
 */
public class WiFi16_Base extends Device{

	/* (non-Javadoc)
	 * @see com.alvotro.drm_30.Security3.Device#createTile(com.alvotro.drm_30.InputOutput.io)
	 */
	@Override
	public com.alvotro.drm_30.Security1.OfflineDocument createTile( io in_io ) {
		return new com.alvotro.drm_30.Security1.VCP_Template(this , in_io );
	}

	/* (non-Javadoc)
	 * @see com.alvotro.drm_30.Security3.Device#buildContent()
	 */
	@Override
	void buildContent() {

	}

}
