/*
 * Shows a logger view instead of tiles: layoutTiles places the logger controller's pane in a new
 * grid, while refreshing and content building do nothing.
 */
package com.alvotro.drm_30.Security3;

import com.alvotro.drm_30.Controllers.LoggerWindowController;
import com.alvotro.drm_30.InputOutput.io;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * The Class LoggerPane.
 */
public class LoggerPane extends IoGroupPane{


	/* (non-Javadoc)
	 * @see com.alvotro.drm_30.Security3.Device#layoutTiles()
	 */
	@Override
	public void layoutTiles(){
		// The new grid lacks the style class that the IoGroupPane constructor added to the
		// original one.
		deviceGrid = new GridPane();
		LoggerWindowController logger= new LoggerWindowController(device); 		
		Pane pan = logger.getLoggerPane();
		deviceGrid.add(logger.getLoggerPane() , 0 , 0); 		
		com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(pan);
	}

	/* (non-Javadoc)
	 * @see com.alvotro.drm_30.Security3.Device#refreshTiles()
	 */
	@Override
	public void refreshTiles(){

	}

	/* (non-Javadoc)
	 * @see com.alvotro.drm_30.Security3.Device#createTile(com.alvotro.drm_30.InputOutput.io)
	 */
	@Override
	public com.alvotro.drm_30.Security1.IoTile createTile( io in_io ) {
		// Returns no tile, since this class's layoutTiles never calls createTile.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.alvotro.drm_30.Security3.Device#buildContent()
	 */
	@Override
	void buildContent() {

	}

}
