/*
 * Fills an IoGroupPane grid with one garage door tile per port, relying on the base layout and
 * adding no extra controls.
 */
package com.alvotro.drm_30.Security3;

import com.alvotro.drm_30.InputOutput.io;

/**
 * The Class GarageDoorPane.
 */
public class GarageDoorPane extends IoGroupPane{

	/* (non-Javadoc)
	 * @see com.alvotro.drm_30.Security3.Device#createTile(com.alvotro.drm_30.InputOutput.io)
	 */
	@Override
	public com.alvotro.drm_30.Security1.IoTile createTile( io in_io ) {
		// Called once per port by layoutTiles.
		return new com.alvotro.drm_30.Security1.GarageDoorTile(this , in_io );
	}

	/* (non-Javadoc)
	 * @see com.alvotro.drm_30.Security3.Device#buildContent()
	 */
	@Override
	void buildContent() {

	}

}
