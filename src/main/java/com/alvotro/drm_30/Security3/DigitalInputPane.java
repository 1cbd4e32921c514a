package com.alvotro.drm_30.Security3;

import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.InputOutput.io;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/** Class for the DigitalTile  MonView, showing its ports as digital input tiles.
 *@see Device
 */
public class DigitalInputPane extends IoGroupPane{

	/** The icon on. */
	String iconOn = "/img/light_on.png";
	/** The icon off. */
	String	iconOff = "/img/light_off.png";


	/** The image view for lights */
	ImageView onImageView = new ImageView(new Image(iconOn));

	/** The off image view. */
	ImageView offImageView = new ImageView(new Image(iconOff));

	/* (non-Javadoc)
	 * @see com.alvotro.drm_30.Security3.Device#createTile(com.alvotro.drm_30.InputOutput.io)
	 */
	@Override
	public com.alvotro.drm_30.Security1.IoTile createTile( io in_io ) {

		// Make it DIgital input
		return new com.alvotro.drm_30.Security1.DigitalTile(this , in_io, IoType.DigitalInput );
	} 

	/** Nothing to build here, just the tiles.
	 */
	@Override
	void buildContent() {

	}
}
